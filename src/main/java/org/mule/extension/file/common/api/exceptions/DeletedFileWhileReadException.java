/*
 * Thrown when a size check finds no attributes, or, with the failure as its cause, when a
 * connected supplier judges a failed open to be a deletion.
 */
package org.mule.extension.file.common.api.exceptions;

import org.mule.runtime.api.exception.MuleRuntimeException;
import org.mule.runtime.api.i18n.I18nMessage;

/**
 * The file was deleted while it was being read.
 */
public class DeletedFileWhileReadException extends MuleRuntimeException {

  public DeletedFileWhileReadException(I18nMessage message) {
    super(message);
  }

  public DeletedFileWhileReadException(I18nMessage message, Throwable cause) {
    super(message, cause);
  }
}
