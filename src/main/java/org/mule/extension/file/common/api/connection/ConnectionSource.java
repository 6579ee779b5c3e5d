/*
 * Each getConnection that succeeds is matched by one releaseConnection in
 * AbstractConnectedFileInputStreamSupplier.
 */
package org.mule.extension.file.common.api.connection;

import org.mule.runtime.api.connection.ConnectionException;

/**
 * Lends a connection and takes it back. The connector hands one in.
 */
public interface ConnectionSource<T> {

  T getConnection() throws ConnectionException;

  void releaseConnection();
}
