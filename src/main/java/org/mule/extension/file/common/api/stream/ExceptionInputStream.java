/*
 * Throws the exception passed in, the same instance on every read: an unchecked one as it is, a
 * checked one inside an IOException. The bulk reads inherited from InputStream go through read and
 * throw too.
 */
package org.mule.extension.file.common.api.stream;

import java.io.IOException;
import java.io.InputStream;

/**
 * Stands where a file's content could not be opened: every read throws the exception of that failure, so that it is never
 * read as an empty file.
 */
public class ExceptionInputStream extends InputStream {

  private final Exception exception;

  public ExceptionInputStream(Exception exception) {
    this.exception = exception;
  }

  @Override
  public int read() throws IOException {
    if (exception instanceof RuntimeException) {
      throw (RuntimeException) exception;
    }
    throw new IOException(exception);
  }
}
