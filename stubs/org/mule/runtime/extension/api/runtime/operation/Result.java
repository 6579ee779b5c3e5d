// Stands in for the runtime's Result of an operation: the type only, as nothing here calls a member of it.
package org.mule.runtime.extension.api.runtime.operation;

public final class Result<T, A> {

  private Result() {}
}
