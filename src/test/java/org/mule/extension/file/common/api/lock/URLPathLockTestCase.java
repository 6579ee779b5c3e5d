/*
 * Unit tests for URLPathLock, which takes its lock from a LockFactory keyed by the URL's external
 * form. setUp stubs that key, so the lock URLPathLock obtains is the mock. The tests cover several
 * behaviors: tryLock passes the lock's answer through; isLocked is true while this instance holds
 * the lock, and otherwise it probes with tryLock and unlocks again if the probe succeeds. release
 * unlocks only after a successful tryLock and swallows IllegalMonitorStateException. getPath and
 * getUri convert the URL and wrap a URISyntaxException in a RuntimeException.
 */
package org.mule.extension.file.common.api.lock;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.mockito.Mockito.doThrow;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Path;

import org.junit.Before;
import org.junit.Test;
import org.mule.runtime.api.lock.LockFactory;

public class URLPathLockTestCase {

  private LockFactory lockFactory;
  private java.util.concurrent.locks.Lock lock;
  private URL url;
  private URLPathLock pathLock;

  @Before
  public void setUp() throws Exception {
    lockFactory = mock(LockFactory.class);
    lock = mock(java.util.concurrent.locks.Lock.class);
    url = new URL("file:///tmp/testfile.txt");
    // The stub answers only for this exact key, so a lock created under any other name would be
    // Mockito's default null.
    when(lockFactory.createLock(url.toExternalForm())).thenReturn(lock);
    pathLock = new URLPathLock(url, lockFactory);
  }

  @Test
  public void testTryLock_success() {
    when(lock.tryLock()).thenReturn(true);
    assertTrue(pathLock.tryLock());
  }

  @Test
  public void testTryLock_failure() {
    when(lock.tryLock()).thenReturn(false);
    assertFalse(pathLock.tryLock());
  }

  @Test
  public void testIsLocked_whenOwned() {
    when(lock.tryLock()).thenReturn(true);
    pathLock.tryLock();
    assertTrue(pathLock.isLocked());
  }

  @Test
  public void testIsLocked_whenNotOwned_andLockAvailable() {
    when(lock.tryLock()).thenReturn(true);
    // No tryLock was made through pathLock, so isLocked probes; the probe succeeds, meaning nobody
    // holds the lock, and the probe's hold is given back at once.
    assertFalse(pathLock.isLocked());
    verify(lock).unlock();
  }

  /**
   * The probe fails here, so isLocked reports true. The lock is held elsewhere, so unlock must not
   * be called.
   */
  @Test
  public void testIsLocked_whenNotOwned_andLockNotAvailable() {
    when(lock.tryLock()).thenReturn(false);
    assertTrue(pathLock.isLocked());
    verify(lock, never()).unlock();
  }

  @Test
  public void testRelease_whenLocked() {
    when(lock.tryLock()).thenReturn(true);
    pathLock.tryLock();
    pathLock.release();
    verify(lock).unlock();
  }

  @Test
  public void testRelease_whenNotLocked() {
    // Without a prior successful tryLock there is nothing to give back.
    pathLock.release();
    verify(lock, never()).unlock();
  }

  @Test
  public void testRelease_ignoresIllegalMonitorStateException() {
    when(lock.tryLock()).thenReturn(true);
    // unlock now throws, yet release must complete without propagating the exception.
    doThrow(new IllegalMonitorStateException()).when(lock).unlock();
    pathLock.tryLock();
    pathLock.release();
    verify(lock).unlock();
  }

  @Test
  public void testGetPath() throws Exception {
    Path path = pathLock.getPath();
    assertEquals(new URI("file:///tmp/testfile.txt"), path.toUri());
  }

  @Test
  public void testGetUri() throws Exception {
    URI uri = pathLock.getUri();
    assertEquals(new URI("file:///tmp/testfile.txt"), uri);
  }

  @Test
  public void testGetPath_invalidURI() throws Exception {
    // The URL constructor accepts the space in the path, but converting it to a URI fails.
    URL badUrl = new URL("ftp://localhost/test file.txt");
    URLPathLock badLock = new URLPathLock(badUrl, lockFactory);
    try {
      badLock.getPath();
      fail("Expected RuntimeException");
    } catch (RuntimeException e) {
      assertTrue(e.getCause() instanceof URISyntaxException);
    }
  }

  @Test
  public void testGetUri_invalidURI() throws Exception {
    // A URL with nothing after the scheme cannot be turned into a URI.
    URL badUrl = new URL("file:");
    URLPathLock badLock = new URLPathLock(badUrl, lockFactory);
    try {
      badLock.getUri();
      fail("Expected RuntimeException");
    } catch (RuntimeException e) {
      assertTrue(e.getCause() instanceof URISyntaxException);
    }
  }
}
