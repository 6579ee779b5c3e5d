/*
 * Adds connection handling to the size-checking supplier: each size check borrows a connection
 * from the ConnectionSource and gives it back before get() goes on. The connection that opens the
 * content is instead kept in a field for the life of the stream and given back only by
 * releaseConnectionUsedForContentInputStream. Subclasses supply the reads for a given connection
 * and decide whether a failed open means the file was deleted.
 */
package org.mule.extension.file.common.api;

import static java.lang.String.format;
import static java.util.Optional.ofNullable;
import static org.mule.runtime.api.i18n.I18nMessageFactory.createStaticMessage;

import java.io.InputStream;
import java.util.Optional;

import org.mule.extension.file.common.api.connection.ConnectionSource;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.exception.MuleRuntimeException;

/**
 * An {@link AbstractFileInputStreamSupplier} that reads over a connection borrowed from a {@link ConnectionSource}. The
 * connection used for the content is kept while the stream is read, until
 * {@link #releaseConnectionUsedForContentInputStream()}.
 */
public abstract class AbstractConnectedFileInputStreamSupplier<T extends FileSystem> extends AbstractFileInputStreamSupplier {

  private final ConnectionSource<T> connectionSource;
  /**
   * Set on every content open, before the open is tried, and cleared only by the release method;
   * callers release it before calling get() again, since a second open overwrites it.
   */
  private T connectionUsedForContentInputStream;

  protected AbstractConnectedFileInputStreamSupplier(FileAttributes attributes, Long timeBetweenSizeCheck,
                                                     ConnectionSource<T> connectionSource) {
    super(attributes, timeBetweenSizeCheck);
    this.connectionSource = connectionSource;
  }

  @Override
  protected FileAttributes getUpdatedAttributes() {
    // Borrowed outside the try so that the release runs only for a connection actually obtained,
    // keeping borrows and releases paired.
    T connection = getConnection();
    try {
      return getUpdatedAttributes(connection);
    } finally {
      connectionSource.releaseConnection();
    }
  }

  @Override
  protected InputStream getContentInputStream() {
    // Kept before the open so that a failed open still leaves a connection to release; if
    // getConnection itself throws, the field keeps its old value and fileWasDeleted is not asked.
    connectionUsedForContentInputStream = getConnection();
    try {
      return getContentInputStream(connectionUsedForContentInputStream);
    } catch (MuleRuntimeException e) {
      // When the subclass judges the failure a deletion, onFileDeleted throws
      // DeletedFileWhileReadException with e as its cause in place of e; otherwise e is rethrown
      // unchanged.
      if (fileWasDeleted(e)) {
        onFileDeleted(e);
      }
      throw e;
    }
  }

  private T getConnection() {
    try {
      return connectionSource.getConnection();
    } catch (ConnectionException e) {
      // Turns the checked ConnectionException into an unchecked one naming the file, since
      // Supplier.get cannot throw checked exceptions.
      throw new MuleRuntimeException(createStaticMessage(format("Could not obtain a connection to read file '%s'",
                                                                attributes.getPath())),
                                     e);
    }
  }

  public Optional<T> getConnectionUsedForContentInputStream() {
    return ofNullable(connectionUsedForContentInputStream);
  }

  /**
   * Gives back the connection used for the content, once.
   */
  public void releaseConnectionUsedForContentInputStream() {
    if (connectionUsedForContentInputStream != null) {
      // Cleared before releasing, so a second call does nothing, even when the first release
      // threw.
      connectionUsedForContentInputStream = null;
      connectionSource.releaseConnection();
    }
  }

  protected abstract FileAttributes getUpdatedAttributes(T connection);

  protected abstract InputStream getContentInputStream(T connection);

  /**
   * @return whether the failure to open the content means that the file was deleted
   */
  protected abstract boolean fileWasDeleted(MuleRuntimeException e);
}
