/*
 * Unit tests for AbstractConnectedFileInputStreamSupplier, driven through TestSupplier, a subclass
 * whose two boolean flags choose whether its attributes hook answers and whether a content failure
 * counts as a deleted file. Each test mocks a ConnectionSource that hands out a mocked FileSystem
 * or throws ConnectionException, calls one public method of the supplier, and checks the outcome
 * with Mockito verify or JUnit asserts. The content tests follow a lifecycle:
 * getContentInputStream takes a connection that the supplier holds on to,
 * getConnectionUsedForContentInputStream reports it, and
 * releaseConnectionUsedForContentInputStream gives it back.
 */
package org.mule.extension.file.common.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.rules.ExpectedException.none;
import static org.mockito.Mockito.doNothing;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.times;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.io.InputStream;
import java.util.Optional;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExpectedException;
import org.mule.extension.file.common.api.connection.ConnectionSource;
import org.mule.extension.file.common.api.exceptions.DeletedFileWhileReadException;
import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.exception.MuleRuntimeException;
import org.mule.runtime.api.i18n.I18nMessageFactory;

public class ConnectedFileInputStreamSupplierTestCase {

  /**
   * ExpectedException lets a test declare the exception it expects before the call that throws;
   * statements after that call do not run.
   */
  @Rule
  public ExpectedException expectedException = none();

  @Test
  public void getUpdatedAttributes_success() throws Exception {
    FileSystem fs = mock(FileSystem.class);
    FileAttributes attrs = mock(FileAttributes.class);
    ConnectionSource<FileSystem> source = mock(ConnectionSource.class);
    when(source.getConnection()).thenReturn(fs);
    doNothing().when(source).releaseConnection();

    // true makes the attributes hook return attrs; false means a content failure is not classed as
    // a deletion.
    TestSupplier supplier = new TestSupplier(attrs, 1L, source, fs, true, false);

    FileAttributes result = supplier.getUpdatedAttributes();

    assertEquals(attrs, result);
    // Together these show the attributes lookup takes one connection and gives it back before
    // returning, whereas the content tests below find the connection still held after
    // getContentInputStream.
    verify(source).getConnection();
    verify(source).releaseConnection();
  }

  @Test
  public void getUpdatedAttributes_connectionException() throws Exception {
    FileAttributes attrs = mock(FileAttributes.class);
    ConnectionSource<FileSystem> source = mock(ConnectionSource.class);

    // getConnection fails with the checked ConnectionException, which the test expects to reach
    // the caller as the unchecked MuleRuntimeException.
    when(source.getConnection()).thenThrow(new ConnectionException("fail"));

    // No FileSystem is needed, since no connection is ever obtained.
    TestSupplier supplier = new TestSupplier(attrs, 1L, source, null, true, false);

    expectedException.expect(MuleRuntimeException.class);

    supplier.getUpdatedAttributes();
  }

  @Test
  public void getContentInputStream_success() throws Exception {
    FileSystem fs = mock(FileSystem.class);
    FileAttributes attrs = mock(FileAttributes.class);
    ConnectionSource<FileSystem> source = mock(ConnectionSource.class);
    InputStream is = mock(InputStream.class);

    when(source.getConnection()).thenReturn(fs);

    TestSupplier supplier = new TestSupplier(attrs, 1L, source, fs, false, false);
    // The content hook returns whatever stream was set here, so setInputStream must come before
    // getContentInputStream or the result is null.
    supplier.setInputStream(is);

    InputStream result = supplier.getContentInputStream();

    assertEquals(is, result);
  }

  @Test
  public void getContentInputStream_connectionException() throws Exception {
    FileAttributes attrs = mock(FileAttributes.class);
    ConnectionSource<FileSystem> source = mock(ConnectionSource.class);

    when(source.getConnection()).thenThrow(new ConnectionException("fail"));

    // Same failure on the content path, which must likewise surface as MuleRuntimeException.
    TestSupplier supplier = new TestSupplier(attrs, 1L, source, null, false, false);

    expectedException.expect(MuleRuntimeException.class);
    supplier.getContentInputStream();
  }

  @Test
  public void getContentInputStream_fileWasDeleted() throws Exception {
    FileSystem fs = mock(FileSystem.class);
    FileAttributes attrs = mock(FileAttributes.class);
    ConnectionSource<FileSystem> source = mock(ConnectionSource.class);

    when(source.getConnection()).thenReturn(fs);

    // The last flag makes the content hook throw MuleRuntimeException and makes fileWasDeleted
    // accept it, which the base class is expected to turn into DeletedFileWhileReadException.
    TestSupplier supplier = new TestSupplier(attrs, 1L, source, fs, false, true);

    expectedException.expect(DeletedFileWhileReadException.class);

    supplier.getContentInputStream();
  }

  @Test
  public void releaseConnectionUsedForContentInputStream_releasesOnce() throws Exception {
    FileSystem fs = mock(FileSystem.class);
    FileAttributes attrs = mock(FileAttributes.class);
    ConnectionSource<FileSystem> source = mock(ConnectionSource.class);

    when(source.getConnection()).thenReturn(fs);
    doNothing().when(source).releaseConnection();

    TestSupplier supplier = new TestSupplier(attrs, 1L, source, fs, false, false);
    supplier.setInputStream(mock(InputStream.class));

    supplier.getContentInputStream();
    supplier.releaseConnectionUsedForContentInputStream();
    // The second release must do nothing, so releaseConnection on the source is counted exactly
    // once.
    supplier.releaseConnectionUsedForContentInputStream();

    verify(source, times(1)).releaseConnection();
  }

  @Test
  public void getConnectionUsedForContentInputStream_returnsPresent() throws Exception {
    FileSystem fs = mock(FileSystem.class);
    FileAttributes attrs = mock(FileAttributes.class);
    ConnectionSource<FileSystem> source = mock(ConnectionSource.class);

    when(source.getConnection()).thenReturn(fs);

    TestSupplier supplier = new TestSupplier(attrs, 1L, source, fs, false, false);
    supplier.setInputStream(mock(InputStream.class));

    supplier.getContentInputStream();

    // Present here because the connection taken by getContentInputStream has not been released
    // yet.
    Optional<FileSystem> result = supplier.getConnectionUsedForContentInputStream();

    assertTrue(result.isPresent());
    assertEquals(fs, result.get());
  }

  @Test
  public void getConnectionUsedForContentInputStream_returnsEmptyAfterRelease() throws Exception {
    FileSystem fs = mock(FileSystem.class);
    FileAttributes attrs = mock(FileAttributes.class);
    ConnectionSource<FileSystem> source = mock(ConnectionSource.class);

    when(source.getConnection()).thenReturn(fs);
    doNothing().when(source).releaseConnection();

    TestSupplier supplier = new TestSupplier(attrs, 1L, source, fs, false, false);
    supplier.setInputStream(mock(InputStream.class));

    supplier.getContentInputStream();

    supplier.releaseConnectionUsedForContentInputStream();

    // After the release the supplier no longer reports a connection.
    Optional<FileSystem> result = supplier.getConnectionUsedForContentInputStream();

    assertFalse(result.isPresent());
  }

  /**
   * Fixes the answers of three base-class hooks through constructor flags, so each test steers the
   * paths in the base class without a real file system.
   */
  private static class TestSupplier extends AbstractConnectedFileInputStreamSupplier<FileSystem> {

    private final FileSystem fs;
    private final boolean returnUpdatedAttributes;
    private final boolean fileWasDeleted;
    private InputStream inputStream;
    private boolean contentProvided = false;

    TestSupplier(FileAttributes attributes,
                 Long timeBetweenSizeCheck,
                 ConnectionSource<FileSystem> connectionSource,
                 FileSystem fs,
                 boolean returnUpdatedAttributes,
                 boolean fileWasDeleted) {
      super(attributes, timeBetweenSizeCheck, connectionSource);
      this.fs = fs;
      this.returnUpdatedAttributes = returnUpdatedAttributes;
      this.fileWasDeleted = fileWasDeleted;
    }

    void setInputStream(InputStream is) {
      this.inputStream = is;
    }

    @Override
    protected FileAttributes getUpdatedAttributes(FileSystem fileSystem) {
      // true returns the inherited attributes, and false fails any call.
      if (returnUpdatedAttributes) {
        // attributes is the inherited field filled from the first constructor argument.
        return attributes;
      }
      throw new RuntimeException("Should not be called");
    }

    @Override
    protected InputStream getContentInputStream(FileSystem fileSystem) {
      contentProvided = true;
      // Throwing instead of returning the stream mimics a read that fails because the file
      // vanished; fileWasDeleted then decides how the base class classifies it.
      if (fileWasDeleted) {
        throw new MuleRuntimeException(I18nMessageFactory.createStaticMessage("deleted"));
      }
      return inputStream;
    }

    @Override
    protected boolean fileWasDeleted(MuleRuntimeException e) {
      // Ignores the exception and answers with the flag, so a test picks the classification
      // outright.
      return fileWasDeleted;
    }
  }
}
