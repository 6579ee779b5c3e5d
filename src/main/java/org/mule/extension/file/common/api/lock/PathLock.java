/*
 * Contract of a lock held on one path; URLPathLock implements it over a runtime lock.
 */
package org.mule.extension.file.common.api.lock;

import java.nio.file.Path;

/**
 * A lock on a path.
 */
public interface PathLock {

  boolean tryLock();

  boolean isLocked();

  void release();

  Path getPath();
}
