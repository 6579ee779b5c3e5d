/*
 * Unit tests for AbstractFileInputStreamSupplier, each built from an inline subclass that answers
 * its two hooks: getUpdatedAttributes, which gives fresh attributes or null, and
 * getContentInputStream, which opens the content. The second constructor argument is set to null,
 * zero or a positive number to turn the size check in get() off or on, and the attribute answers
 * are varied to reach each outcome: content opened, file deleted, or file still being modified.
 * Further tests check that a failing content hook is deferred into the returned stream and that
 * onFileDeleted throws when called directly.
 */
package org.mule.extension.file.common.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.rules.ExpectedException.none;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

import java.io.InputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExpectedException;
import org.mule.extension.file.common.api.exceptions.DeletedFileWhileReadException;
import org.mule.extension.file.common.api.exceptions.FileBeingModifiedException;
import org.mule.extension.file.common.api.stream.ExceptionInputStream;
import org.mule.runtime.api.exception.MuleRuntimeException;
import org.mule.runtime.api.i18n.I18nMessageFactory;

public class FileInputStreamSupplierTestCase {

  @Rule
  public ExpectedException expectedException = none();

  @Test
  public void get_noSizeCheck_callsContentInputStream() {
    class NoSizeCheckSupplier extends AbstractFileInputStreamSupplier {

      boolean called = false;

      NoSizeCheckSupplier() {
        // null for the time between size checks: get() is expected to open the content without
        // needing fresh attributes.
        super(mock(FileAttributes.class), null);
      }

      @Override
      protected FileAttributes getUpdatedAttributes() {
        // Returning null is harmless only because the check is off; with it on, null attributes
        // mean a deleted file, as get_withFileDeleted shows.
        return null;
      }

      @Override
      protected InputStream getContentInputStream() {
        called = true;
        return mock(InputStream.class);
      }
    }

    NoSizeCheckSupplier supplier = new NoSizeCheckSupplier();
    supplier.get();

    assertTrue(supplier.called);
  }

  @Test
  public void get_zeroSizeCheck_callsContentInputStream() {
    class ZeroSizeCheckSupplier extends AbstractFileInputStreamSupplier {

      boolean called = false;

      ZeroSizeCheckSupplier() {
        // Zero behaves like null and also skips the size check.
        super(mock(FileAttributes.class), 0L);
      }

      @Override
      protected FileAttributes getUpdatedAttributes() {
        return null;
      }

      @Override
      protected InputStream getContentInputStream() {
        called = true;
        return mock(InputStream.class);
      }
    }

    ZeroSizeCheckSupplier supplier = new ZeroSizeCheckSupplier();
    supplier.get();

    assertTrue(supplier.called);
  }

  @Test
  public void get_withStableFileSize_callsContentInputStream() {
    class StableSizeSupplier extends AbstractFileInputStreamSupplier {

      int callCount = 0;

      StableSizeSupplier() {
        // A positive value turns the check on, so get() reads sizes from getUpdatedAttributes
        // before opening the content.
        super(mock(FileAttributes.class), 1L);
      }

      @Override
      protected FileAttributes getUpdatedAttributes() {
        FileAttributes attrs = mock(FileAttributes.class);

        // Every call reports 42, so consecutive readings match and the file counts as stable, even
        // though the constructor's mock reports size 0.
        when(attrs.getSize()).thenReturn(42L);

        return attrs;
      }

      @Override
      protected InputStream getContentInputStream() {
        callCount++;
        return mock(InputStream.class);
      }
    }

    StableSizeSupplier supplier = new StableSizeSupplier();
    supplier.get();

    // The content is opened exactly once, after the size check passes.
    assertEquals(1L, supplier.callCount);
  }

  @Test
  public void get_withFileDeleted_throwsDeletedFileWhileReadException() {
    expectedException.expect(DeletedFileWhileReadException.class);

    // A positive check with getUpdatedAttributes returning null: the missing attributes are
    // expected to be read as a deleted file.
    AbstractFileInputStreamSupplier supplier = new AbstractFileInputStreamSupplier(mock(FileAttributes.class), 10L) {

      @Override
      protected FileAttributes getUpdatedAttributes() {
        return null;
      }

      @Override
      protected InputStream getContentInputStream() {
        return null;
      }
    };

    supplier.get();
  }

  @Test
  public void get_withFileBeingModified_throwsFileBeingModifiedException() {
    expectedException.expect(FileBeingModifiedException.class);

    AbstractFileInputStreamSupplier supplier = new AbstractFileInputStreamSupplier(mock(FileAttributes.class), 10L) {

      // Grows by one on each call, so no two readings ever match.
      long size = 0;

      @Override
      protected FileAttributes getUpdatedAttributes() {
        FileAttributes mockFileAttributes = mock(FileAttributes.class);
        // size += 1 is evaluated on each call, so calls report 1, 2, 3 in turn; the first pair
        // already differs (1 vs 2), which must end in FileBeingModifiedException.
        when(mockFileAttributes.getSize()).thenReturn(size += 1);
        return mockFileAttributes;
      }

      @Override
      protected InputStream getContentInputStream() {
        return null;
      }
    };

    supplier.get();
  }

  @Test
  public void get_contentInputStreamThrows_returnsExceptionInputStream() throws Exception {
    // With the check off, get() must not throw even though the hook fails; the failure is carried
    // inside the returned stream.
    AbstractFileInputStreamSupplier supplier = new AbstractFileInputStreamSupplier(mock(FileAttributes.class), null) {

      @Override
      protected FileAttributes getUpdatedAttributes() {
        return null;
      }

      @Override
      protected InputStream getContentInputStream() {
        throw new RuntimeException("fail");
      }
    };

    InputStream is = supplier.get();
    assertTrue(is instanceof ExceptionInputStream);

    // Reading it gives the failure of getContentInputStream, so it is never taken for an empty file.
    expectedException.expect(RuntimeException.class);
    expectedException.expectMessage("fail");
    is.read();
  }

  @Test
  public void onFileDeleted_throwsDeletedFileWhileReadException() {
    expectedException.expect(DeletedFileWhileReadException.class);

    AbstractFileInputStreamSupplier supplier = new AbstractFileInputStreamSupplier(mock(FileAttributes.class), null) {

      @Override
      protected FileAttributes getUpdatedAttributes() {
        return null;
      }

      @Override
      protected InputStream getContentInputStream() {
        return null;
      }
    };

    // Called directly rather than through get(), onFileDeleted is expected to throw at once.
    supplier.onFileDeleted();
  }

  @Test
  public void onFileDeletedWithException_throwsDeletedFileWhileReadException() {
    expectedException.expect(DeletedFileWhileReadException.class);

    AbstractFileInputStreamSupplier supplier = new AbstractFileInputStreamSupplier(mock(FileAttributes.class), null) {

      @Override
      protected FileAttributes getUpdatedAttributes() {
        return null;
      }

      @Override
      protected InputStream getContentInputStream() {
        return null;
      }
    };

    // The overload taking a MuleRuntimeException cause is expected to throw the same deletion
    // exception.
    supplier.onFileDeleted(new MuleRuntimeException(I18nMessageFactory.createStaticMessage("fail")));
  }
}
