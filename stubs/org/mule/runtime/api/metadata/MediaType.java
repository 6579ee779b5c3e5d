// Stands in for the runtime's MediaType: the type only, as nothing here calls a member of it.
package org.mule.runtime.api.metadata;

public final class MediaType {

  private MediaType() {}
}
