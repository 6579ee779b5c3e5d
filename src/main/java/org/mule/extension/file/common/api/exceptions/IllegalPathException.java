/*
 * AbstractFileCommand throws it for a missing parent folder and builds it for missing paths,
 * directories read and files listed.
 */
package org.mule.extension.file.common.api.exceptions;

import org.mule.runtime.api.exception.MuleRuntimeException;
import org.mule.runtime.api.i18n.I18nMessage;

/**
 * A path that can't be used for the operation.
 */
public class IllegalPathException extends MuleRuntimeException {

  public IllegalPathException(I18nMessage message) {
    super(message);
  }
}
