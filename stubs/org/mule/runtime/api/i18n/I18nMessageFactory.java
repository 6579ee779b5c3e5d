// Stands in for the runtime's I18nMessageFactory: only static messages are made.
package org.mule.runtime.api.i18n;

public class I18nMessageFactory {

  private I18nMessageFactory() {}

  public static I18nMessage createStaticMessage(String message) {
    return new I18nMessage(message);
  }
}
