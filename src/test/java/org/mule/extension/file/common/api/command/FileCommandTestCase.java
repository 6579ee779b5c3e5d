/*
 * Unit tests for the shared helpers of AbstractFileCommand, run through a minimal concrete
 * subclass over a file system that does nothing. Most tests wrap the command in a Mockito spy and
 * stub its hooks (exists, getParent, getBasePath, the two-argument resolvePath, getAbsolutePath).
 * The base-class logic under test then runs against controlled answers, and the tests verify which
 * hooks it called. The mkdirs tests use a mocked file system whose createMuleLock hands back a
 * mock Lock, so locking and unlocking can be checked. The exception-factory tests only check the
 * exception type, message fragments and the preserved cause.
 */
package org.mule.extension.file.common.api.command;

import static org.mockito.Mockito.any;
import static org.mockito.Mockito.anyString;
import static org.mockito.Mockito.atLeastOnce;
import static org.mockito.Mockito.doNothing;
import static org.mockito.Mockito.doReturn;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.spy;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.when;

import java.io.InputStream;
import java.nio.file.Path;
import java.util.List;
import java.util.function.Predicate;

import org.junit.Assert;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.ExpectedException;
import org.mule.extension.file.common.api.FileAttributes;
import org.mule.extension.file.common.api.FileConnectorConfig;
import org.mule.extension.file.common.api.FileSystem;
import org.mule.extension.file.common.api.FileWriteMode;
import org.mule.extension.file.common.api.exceptions.FileAlreadyExistsException;
import org.mule.extension.file.common.api.exceptions.IllegalPathException;
import org.mule.extension.file.common.api.lock.PathLock;
import org.mule.runtime.api.exception.MuleRuntimeException;
import org.mule.runtime.api.metadata.MediaType;
import org.mule.runtime.extension.api.runtime.operation.Result;

public class FileCommandTestCase {

  /**
   * Tests that expect a failure declare the exception type just before the failing call, and they
   * pass only if that call throws it.
   */
  @Rule
  public ExpectedException expectedException = ExpectedException.none();

  /**
   * Fills the FileSystem type parameter; no test here reads these zero, false and null answers.
   */
  private static class DummyAttributes implements FileAttributes {

    @Override
    public long getSize() {
      return 0;
    }

    @Override
    public boolean isRegularFile() {
      return false;
    }

    @Override
    public boolean isDirectory() {
      return false;
    }

    @Override
    public boolean isSymbolicLink() {
      return false;
    }

    @Override
    public String getPath() {
      return null;
    }

    @Override
    public String getName() {
      return null;
    }
  }

  /**
   * Every method is a no-op or returns null, except createMuleLock, so code that takes a lock on a
   * real instance still gets a usable lock.
   */
  private static class DummyFileSystem implements FileSystem<DummyAttributes> {

    @Override
    public List<Result<InputStream, DummyAttributes>> list(FileConnectorConfig config, String directoryPath, boolean recursive,
                                                           Predicate<DummyAttributes> matcher) {
      return null;
    }

    @Override
    public Result<InputStream, DummyAttributes> read(FileConnectorConfig config, String filePath, boolean lock) {
      return null;
    }

    public void write(String filePath, InputStream content, FileWriteMode mode, boolean lock, boolean createParentDirectories,
                      String encoding) {}

    @Override
    public void copy(FileConnectorConfig config, String sourcePath, String targetPath, boolean overwrite,
                     boolean createParentDirectories, String renameTo) {}

    @Override
    public void move(FileConnectorConfig config, String sourcePath, String targetPath, boolean overwrite,
                     boolean createParentDirectories, String renameTo) {}

    @Override
    public void delete(String filePath) {}

    @Override
    public void rename(String filePath, String newName, boolean overwrite) {}

    @Override
    public void createDirectory(String directoryPath) {}

    public PathLock lock(Path path) {
      return null;
    }

    /**
     * A fresh mock on each call: its lock and unlock calls succeed and do nothing, and the caller
     * cannot verify them because it holds no reference.
     */
    public java.util.concurrent.locks.Lock createMuleLock(String id) {
      return mock(java.util.concurrent.locks.Lock.class);
    }

    public MediaType getFileMessageMediaType(FileAttributes attributes) {
      return null;
    }

    public void verifyNotLocked(Path path) {

    }

    @Override
    public void changeToBaseDir() {

    }

    public String getBasePath() {
      return null;
    }
  }

  /**
   * Its hooks give fixed answers (false, null) unless a spy stubs them; getAbsolutePath and
   * pathToString return their argument unchanged, so "/foo" stays "/foo".
   */
  private static class DummyCommand extends AbstractFileCommand<DummyFileSystem, String> {

    DummyCommand(DummyFileSystem fs) {
      super(fs);
    }

    @Override
    protected boolean exists(String path) {
      return false;
    }

    @Override
    protected String getParent(String path) {
      return null;
    }

    @Override
    protected String getBasePath(FileSystem fileSystem) {
      return null;
    }

    @Override
    protected String resolvePath(String basePath, String filePath) {
      return null;
    }

    @Override
    protected String getAbsolutePath(String path) {
      return path;
    }

    @Override
    protected String pathToString(String path) {
      return path;
    }

    @Override
    protected void doMkDirs(String directoryPath) {}
  }

  @Test
  public void assureParentFolderExists_parentExists() {
    DummyCommand cmd = spy(new DummyCommand(new DummyFileSystem()));
    String path = "/foo/bar.txt";
    // when() on a spy calls the real exists once while stubbing; here that returns false and has
    // no side effects.
    when(cmd.exists(path)).thenReturn(true);

    // There is no assertion: the test passes if the call returns without throwing, even with
    // createParent false, because the path itself is reported to exist.
    cmd.assureParentFolderExists(path, false);
  }

  @Test
  public void assureParentFolderExists_createParent() {
    DummyCommand cmd = spy(new DummyCommand(new DummyFileSystem()));
    String path = "/foo/bar.txt";
    String parent = "/foo";
    when(cmd.exists(path)).thenReturn(false);
    when(cmd.getParent(path)).thenReturn(parent);
    when(cmd.exists(parent)).thenReturn(false);
    // doNothing stops the real mkdirs, with its locking, from running, so the verify only checks
    // that "/foo", the parent and not the file path, was asked for.
    doNothing().when(cmd).mkdirs(parent);

    cmd.assureParentFolderExists(path, true);
    verify(cmd).mkdirs(parent);
  }

  @Test
  public void assureParentFolderExists_noCreateParent_throws() {
    DummyCommand cmd = spy(new DummyCommand(new DummyFileSystem()));
    String path = "/foo/bar.txt";
    String parent = "/foo";
    when(cmd.exists(path)).thenReturn(false);
    when(cmd.getParent(path)).thenReturn(parent);
    when(cmd.exists(parent)).thenReturn(false);

    // With createParent false and neither "/foo/bar.txt" nor "/foo" existing, the call must fail
    // instead of creating the directory.
    expectedException.expect(IllegalPathException.class);
    cmd.assureParentFolderExists(path, false);
  }

  @Test
  public void mkdirs_createsDirectory() {
    // A mock rather than the dummy, so createMuleLock can be stubbed to return a lock the test
    // keeps a reference to and can verify.
    DummyFileSystem fs = mock(DummyFileSystem.class);
    java.util.concurrent.locks.Lock lock = mock(java.util.concurrent.locks.Lock.class);

    when(fs.createMuleLock(anyString())).thenReturn(lock);
    DummyCommand cmd = spy(new DummyCommand(fs));
    String dir = "/foo/bar";
    when(cmd.exists(dir)).thenReturn(false);
    doNothing().when(cmd).doMkDirs(dir);

    cmd.mkdirs(dir);
    // Exactly one lock and one unlock: mkdirs holds the lock around its existence check and the
    // creation.
    verify(lock).lock();
    verify(lock).unlock();
    verify(cmd).doMkDirs(dir);
  }

  @Test
  public void mkdirs_directoryAlreadyExists() {
    DummyFileSystem fs = mock(DummyFileSystem.class);
    java.util.concurrent.locks.Lock lock = mock(java.util.concurrent.locks.Lock.class);

    when(fs.createMuleLock(anyString())).thenReturn(lock);
    DummyCommand cmd = spy(new DummyCommand(fs));
    String dir = "/foo/bar";
    // doReturn stubs the spy without invoking the real exists, which in this test would otherwise
    // be called once during stubbing.
    doReturn(true).when(cmd).exists(dir);

    cmd.mkdirs(dir);
    verify(lock).lock();
    verify(lock).unlock();
    // The directory already exists, so the lock is still taken and released, exists is consulted,
    // and no creation is attempted.
    verify(cmd, never()).doMkDirs(dir);
    verify(cmd, atLeastOnce()).exists(dir);
  }

  @Test
  public void resolvePath_withFilePath() {
    DummyCommand cmd = spy(new DummyCommand(new DummyFileSystem()));
    String base = "/base";
    String filePath = "file.txt";
    String resolved = "/base/file.txt";
    // any() matches whatever FileSystem the command passes to getBasePath.
    when(cmd.getBasePath(any())).thenReturn(base);
    when(cmd.resolvePath(base, filePath)).thenReturn(resolved);
    when(cmd.getAbsolutePath(resolved)).thenReturn(resolved);

    // The one-argument resolvePath chains the stubs: base "/base" joined with "file.txt" gives
    // "/base/file.txt", which getAbsolutePath returns unchanged.
    Assert.assertEquals(resolved, cmd.resolvePath(filePath));
  }

  @Test
  public void resolvePath_nullFilePath_returnsBaseAbsolute() {
    DummyCommand cmd = spy(new DummyCommand(new DummyFileSystem()));
    String base = "/base";
    when(cmd.getBasePath(any())).thenReturn(base);
    when(cmd.getAbsolutePath(base)).thenReturn(base);
    // With a null file path the result is the absolute form of the base path alone, "/base".
    Assert.assertEquals(base, cmd.resolvePath(null));
  }

  @Test
  public void isVirtualDirectory_true() {
    // "." and ".." count as virtual directories; an ordinary name such as "foo" does not.
    DummyCommand cmd = new DummyCommand(new DummyFileSystem());
    Assert.assertTrue(cmd.isVirtualDirectory("."));
    Assert.assertTrue(cmd.isVirtualDirectory(".."));
  }

  @Test
  public void isVirtualDirectory_false() {
    DummyCommand cmd = new DummyCommand(new DummyFileSystem());
    Assert.assertFalse(cmd.isVirtualDirectory("foo"));
  }

  @Test
  public void resolveExistingPath_exists() {
    DummyCommand cmd = spy(new DummyCommand(new DummyFileSystem()));
    String filePath = "file.txt";
    String resolved = "/base/file.txt";
    // resolveExistingPath resolves first and then checks existence of the resolved
    // "/base/file.txt", not of the raw "file.txt".
    when(cmd.resolvePath(filePath)).thenReturn(resolved);
    when(cmd.exists(resolved)).thenReturn(true);

    Assert.assertEquals(resolved, cmd.resolveExistingPath(filePath));
  }

  @Test
  public void resolveExistingPath_notExists_throws() {
    DummyCommand cmd = spy(new DummyCommand(new DummyFileSystem()));
    String filePath = "file.txt";
    String resolved = "/base/file.txt";
    when(cmd.resolvePath(filePath)).thenReturn(resolved);
    when(cmd.exists(resolved)).thenReturn(false);

    // When the resolved path does not exist, the call throws IllegalPathException instead of
    // returning the path.
    expectedException.expect(IllegalPathException.class);
    cmd.resolveExistingPath(filePath);
  }

  @Test
  public void cannotReadDirectoryException() {
    // The exception factories are called on a plain command with "/foo"; only fragments of the
    // built messages are checked.
    DummyCommand cmd = new DummyCommand(new DummyFileSystem());
    String path = "/foo";
    IllegalPathException ex = cmd.cannotReadDirectoryException(path);
    Assert.assertTrue(ex.getMessage().contains("Cannot read path"));
  }

  @Test
  public void cannotListFileException() {
    DummyCommand cmd = new DummyCommand(new DummyFileSystem());
    String path = "/foo";
    IllegalPathException ex = cmd.cannotListFileException(path);
    Assert.assertTrue(ex.getMessage().contains("Cannot list path"));
  }

  @Test
  public void pathNotFoundException() {
    DummyCommand cmd = new DummyCommand(new DummyFileSystem());
    String path = "/foo";
    IllegalPathException ex = cmd.pathNotFoundException(path);
    Assert.assertTrue(ex.getMessage().contains("doesn't exist"));
  }

  @Test
  public void alreadyExistsException() {
    DummyCommand cmd = new DummyCommand(new DummyFileSystem());
    String path = "/foo";
    FileAlreadyExistsException ex = cmd.alreadyExistsException(path);
    Assert.assertTrue(ex.getMessage().contains("already exists"));
  }

  @Test
  public void exception_message() {
    DummyCommand cmd = new DummyCommand(new DummyFileSystem());
    // Both exception overloads wrap the message in a MuleRuntimeException, and the two-argument
    // overload also keeps the given cause as getCause().
    RuntimeException ex = cmd.exception("fail");
    Assert.assertTrue(ex instanceof MuleRuntimeException);
    Assert.assertTrue(ex.getMessage().contains("fail"));
  }

  @Test
  public void exception_message_cause() {
    DummyCommand cmd = new DummyCommand(new DummyFileSystem());
    Exception cause = new Exception("cause");
    RuntimeException ex = cmd.exception("fail", cause);
    Assert.assertTrue(ex instanceof MuleRuntimeException);
    Assert.assertTrue(ex.getMessage().contains("fail"));
    Assert.assertEquals(cause, ex.getCause());
  }
}
