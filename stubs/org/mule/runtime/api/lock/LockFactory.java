// Stands in for the runtime's LockFactory: the hosting runtime hands one in.
package org.mule.runtime.api.lock;

import java.util.concurrent.locks.Lock;

public interface LockFactory {

  Lock createLock(String lockId);
}
