/*
 * Opens a file's content only after a stability check: get() reads fresh attributes, waits
 * timeBetweenSizeCheck milliseconds, reads them again, and opens the content only when both sizes
 * match. Failures of the check are thrown from get() itself, while failures to open are deferred
 * into an ExceptionInputStream. Subclasses supply the two abstract reads, returning null
 * attributes for a file that is gone.
 */
package org.mule.extension.file.common.api;

import static java.lang.String.format;
import static org.mule.runtime.api.i18n.I18nMessageFactory.createStaticMessage;

import java.io.InputStream;
import java.util.function.Supplier;

import org.mule.extension.file.common.api.exceptions.DeletedFileWhileReadException;
import org.mule.extension.file.common.api.exceptions.FileBeingModifiedException;
import org.mule.extension.file.common.api.stream.ExceptionInputStream;
import org.mule.runtime.api.exception.MuleRuntimeException;
import org.mule.runtime.api.i18n.I18nMessage;

/**
 * Supplies a file's content once the file has stopped changing size.
 */
public abstract class AbstractFileInputStreamSupplier implements Supplier<InputStream> {

  protected final FileAttributes attributes;
  /**
   * Boxed, so null can mean no check; get() treats null, 0 and negative values alike.
   */
  private final Long timeBetweenSizeCheck;

  protected AbstractFileInputStreamSupplier(FileAttributes attributes, Long timeBetweenSizeCheck) {
    this.attributes = attributes;
    this.timeBetweenSizeCheck = timeBetweenSizeCheck;
  }

  /**
   * Checks, when {@code timeBetweenSizeCheck} is above 0, that the file's size is the same twice that far apart, then opens
   * its content. A failure to open comes back as an {@link ExceptionInputStream}.
   */
  @Override
  public InputStream get() {
    if (timeBetweenSizeCheck != null && timeBetweenSizeCheck > 0) {
      // With 50 ms, sizes 120 then 120 go on to open the content, while 120 then 180 throw
      // FileBeingModifiedException; the size held in the attributes field plays no part.
      long initialSize = getUpdatedSize();
      try {
        Thread.sleep(timeBetweenSizeCheck);
      } catch (InterruptedException e) {
        // Restores the interrupt flag before failing, so code further up still sees the
        // interruption.
        Thread.currentThread().interrupt();
        throw new MuleRuntimeException(createStaticMessage(format("Interrupted while checking the size of file '%s'",
                                                                  attributes.getPath())),
                                       e);
      }
      if (initialSize != getUpdatedSize()) {
        throw new FileBeingModifiedException(createStaticMessage(format("File '%s' is still being written",
                                                                        attributes.getPath())));
      }
    }
    // Any exception from opening, including a DeletedFileWhileReadException from the connected
    // subclass, is returned inside an ExceptionInputStream and thrown on its first read rather
    // than here.
    try {
      return getContentInputStream();
    } catch (Exception e) {
      return new ExceptionInputStream(e);
    }
  }

  private long getUpdatedSize() {
    FileAttributes updatedAttributes = getUpdatedAttributes();
    // A null means the file is gone; onFileDeleted as defined here throws, so getSize below is
    // reached only with attributes.
    if (updatedAttributes == null) {
      onFileDeleted();
    }
    return updatedAttributes.getSize();
  }

  protected void onFileDeleted() {
    throw new DeletedFileWhileReadException(deletedMessage());
  }

  /**
   * Keeps the failure that revealed the deletion as the cause; the connected subclass calls this
   * one.
   */
  protected void onFileDeleted(Exception cause) {
    throw new DeletedFileWhileReadException(deletedMessage(), cause);
  }

  private I18nMessage deletedMessage() {
    return createStaticMessage(format("File '%s' was deleted while it was being read", attributes.getPath()));
  }

  /**
   * @return the file's attributes as they are now, or {@code null} when the file is gone
   */
  protected abstract FileAttributes getUpdatedAttributes();

  protected abstract InputStream getContentInputStream();
}
