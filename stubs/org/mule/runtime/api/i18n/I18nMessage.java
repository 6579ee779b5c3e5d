// Stands in for the runtime's I18nMessage: a message that only holds its text.
package org.mule.runtime.api.i18n;

public class I18nMessage {

  private final String message;

  I18nMessage(String message) {
    this.message = message;
  }

  public String getMessage() {
    return message;
  }
}
