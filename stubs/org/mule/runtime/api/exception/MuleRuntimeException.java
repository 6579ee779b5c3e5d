// Stands in for the runtime's MuleRuntimeException: an unchecked exception made from a message.
package org.mule.runtime.api.exception;

import org.mule.runtime.api.i18n.I18nMessage;

public class MuleRuntimeException extends RuntimeException {

  public MuleRuntimeException(I18nMessage message) {
    super(message.getMessage());
  }

  public MuleRuntimeException(I18nMessage message, Throwable cause) {
    super(message.getMessage(), cause);
  }
}
