/*
 * Locks a path by asking the runtime's LockFactory for a lock keyed by the URL's external form, so
 * instances built for the same URL from the same factory work on whatever lock the factory returns
 * for that key. The owned flag records whether this instance holds that lock, which makes tryLock
 * and release idempotent per instance, while isLocked probes without keeping the lock.
 */
package org.mule.extension.file.common.api.lock;

import static java.lang.String.format;
import static org.mule.runtime.api.i18n.I18nMessageFactory.createStaticMessage;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.locks.Lock;

import org.mule.runtime.api.exception.MuleRuntimeException;
import org.mule.runtime.api.lock.LockFactory;

/**
 * A {@link PathLock} on a file, local or remote, identified by its URL and backed by the runtime's {@link LockFactory}.
 */
public class URLPathLock implements PathLock {

  private final URL url;
  private final Lock lock;
  /**
   * Per instance: another instance for the same URL starts false even while this one holds the
   * shared lock.
   */
  private boolean owned = false;

  public URLPathLock(URL url, LockFactory lockFactory) {
    this.url = url;
    this.lock = lockFactory.createLock(url.toExternalForm());
  }

  @Override
  public boolean tryLock() {
    // A second tryLock on an owning instance returns true without locking again, so one release
    // balances it; a ReentrantLock acquired twice would otherwise have a hold count of 2.
    if (!owned) {
      owned = lock.tryLock();
    }
    return owned;
  }

  /**
   * True while this instance owns the lock. Otherwise it probes with a {@code tryLock()}: a probe that succeeds is undone and
   * answers false; one that fails means that another holds the lock, and answers true.
   */
  @Override
  public boolean isLocked() {
    if (owned) {
      return true;
    }
    if (lock.tryLock()) {
      lock.unlock();
      return false;
    }
    return true;
  }

  @Override
  public void release() {
    if (!owned) {
      return;
    }
    try {
      lock.unlock();
    } catch (IllegalMonitorStateException e) {
      // the lock was already gone: nothing left to release
    } finally {
      // Cleared in finally, so the instance counts as free even when unlock failed.
      owned = false;
    }
  }

  public URI getUri() {
    try {
      return url.toURI();
    } catch (URISyntaxException e) {
      // URL.toURI fails for URLs that are not valid URIs, such as one with an unescaped space, and
      // the failure becomes unchecked.
      throw new MuleRuntimeException(createStaticMessage(format("'%s' is not a valid URI", url)), e);
    }
  }

  /**
   * The URL's path, whatever its scheme.
   */
  @Override
  public Path getPath() {
    return Paths.get(getUri().getPath());
  }
}
