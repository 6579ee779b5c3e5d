/*
 * Unchecked, as a MuleRuntimeException; AbstractFileCommand.alreadyExistsException builds it with
 * the path in its message for callers to throw.
 */
package org.mule.extension.file.common.api.exceptions;

import org.mule.runtime.api.exception.MuleRuntimeException;
import org.mule.runtime.api.i18n.I18nMessage;

/**
 * The target of an operation already exists.
 */
public class FileAlreadyExistsException extends MuleRuntimeException {

  public FileAlreadyExistsException(I18nMessage message) {
    super(message);
  }
}
