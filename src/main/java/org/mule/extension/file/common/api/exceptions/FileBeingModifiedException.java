/*
 * Thrown straight out of AbstractFileInputStreamSupplier.get when the two size reads differ,
 * rather than deferred into an ExceptionInputStream.
 */
package org.mule.extension.file.common.api.exceptions;

import org.mule.runtime.api.exception.MuleRuntimeException;
import org.mule.runtime.api.i18n.I18nMessage;

/**
 * The file's size changed between two checks, so it is still being written.
 */
public class FileBeingModifiedException extends MuleRuntimeException {

  public FileBeingModifiedException(I18nMessage message) {
    super(message);
  }
}
