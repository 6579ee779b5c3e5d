// Stands in for the runtime's ConnectionException: a checked exception for a connection that fails.
package org.mule.runtime.api.connection;

public class ConnectionException extends Exception {

  public ConnectionException(String message) {
    super(message);
  }
}
