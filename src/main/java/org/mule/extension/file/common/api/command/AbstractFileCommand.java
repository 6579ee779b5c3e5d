/*
 * Holds the path logic shared by file commands, generic over the connector's path type I.
 * resolvePath turns user strings into absolute paths under the file system's base path,
 * resolveExistingPath and assureParentFolderExists check those paths, and mkdirs creates a folder
 * under a lock taken from the file system. Subclasses provide the primitive path operations; the
 * exception helpers only build exceptions, and their callers throw them.
 */
package org.mule.extension.file.common.api.command;

import static java.lang.String.format;
import static org.mule.runtime.api.i18n.I18nMessageFactory.createStaticMessage;

import java.util.concurrent.locks.Lock;

import org.mule.extension.file.common.api.FileSystem;
import org.mule.extension.file.common.api.exceptions.FileAlreadyExistsException;
import org.mule.extension.file.common.api.exceptions.IllegalPathException;
import org.mule.runtime.api.exception.MuleRuntimeException;

/**
 * The base of a connector's file commands.
 *
 * @param <F> the connector's {@link FileSystem}
 * @param <I> the connector's path type
 */
public abstract class AbstractFileCommand<F extends FileSystem, I> {

  /**
   * Passed to getBasePath on every resolution and asked for the mkdirs lock.
   */
  protected final F fileSystem;

  protected AbstractFileCommand(F fileSystem) {
    this.fileSystem = fileSystem;
  }

  /**
   * @return {@code filePath} resolved against the file system's base path, absolute; the base path itself when it is
   *         {@code null}
   */
  protected I resolvePath(String filePath) {
    I basePath = getBasePath(fileSystem);
    // A null name stands for the base path itself; e.g. base out and name a.txt give out/a.txt,
    // which is then made absolute.
    I path = filePath == null ? basePath : resolvePath(basePath, filePath);
    return getAbsolutePath(path);
  }

  /**
   * Resolves the same way as resolvePath, then fails with IllegalPathException naming the absolute
   * path when nothing is there.
   */
  protected I resolveExistingPath(String filePath) {
    I path = resolvePath(filePath);
    if (!exists(path)) {
      throw pathNotFoundException(path);
    }
    return path;
  }

  /**
   * Makes sure that the folder of {@code path} exists, creating it when {@code createParentFolder} allows.
   */
  protected void assureParentFolderExists(I path, boolean createParentFolder) {
    // An existing path needs no folder check, so this returns even when creation is not allowed.
    if (exists(path)) {
      return;
    }
    I parentFolder = getParent(path);
    // Only the direct parent is checked; how many levels doMkDirs creates is up to the subclass.
    if (!exists(parentFolder)) {
      if (createParentFolder) {
        mkdirs(parentFolder);
      } else {
        throw new IllegalPathException(createStaticMessage(format("Can't write to path '%s' because its folder doesn't exist. "
            + "Set 'createParentDirectories' to true to create it", pathToString(path))));
      }
    }
  }

  /**
   * Creates the folder under the file system's lock for it, unless it exists by then.
   */
  protected void mkdirs(I directoryPath) {
    // The id is built from the folder's string, so two calls for the same folder share a lock only
    // when the factory returns the same lock for the same id.
    Lock lock = fileSystem.createMuleLock(format("mkdirs-%s", pathToString(directoryPath)));
    lock.lock();
    try {
      // Checked again under the lock so that a caller who waited while another created the folder
      // does not create it a second time.
      if (!exists(directoryPath)) {
        doMkDirs(directoryPath);
      }
    } finally {
      // Unlocked in finally so that a failing doMkDirs cannot leave the lock held.
      lock.unlock();
    }
  }

  protected boolean isVirtualDirectory(String fileName) {
    // Matches these two exact names only; null gives false, and names such as ... or .hidden are
    // not matched.
    return ".".equals(fileName) || "..".equals(fileName);
  }

  /**
   * These helpers return the exception rather than throw it, so callers write throw with them, as
   * resolveExistingPath does with pathNotFoundException.
   */
  protected IllegalPathException cannotReadDirectoryException(I path) {
    return new IllegalPathException(createStaticMessage(format("Cannot read path '%s' because it is a directory",
                                                               pathToString(path))));
  }

  protected IllegalPathException cannotListFileException(I path) {
    return new IllegalPathException(createStaticMessage(format("Cannot list path '%s' because it is a file",
                                                               pathToString(path))));
  }

  protected IllegalPathException pathNotFoundException(I path) {
    return new IllegalPathException(createStaticMessage(format("Path '%s' doesn't exist", pathToString(path))));
  }

  protected FileAlreadyExistsException alreadyExistsException(I path) {
    return new FileAlreadyExistsException(createStaticMessage(format("Path '%s' already exists", pathToString(path))));
  }

  protected MuleRuntimeException exception(String message) {
    return new MuleRuntimeException(createStaticMessage(message));
  }

  protected MuleRuntimeException exception(String message, Exception cause) {
    return new MuleRuntimeException(createStaticMessage(message), cause);
  }

  protected abstract boolean exists(I path);

  protected abstract I getParent(I path);

  /**
   * Receives the raw FileSystem field, as resolvePath passes it.
   */
  protected abstract I getBasePath(FileSystem fileSystem);

  protected abstract I resolvePath(I basePath, String filePath);

  protected abstract I getAbsolutePath(I path);

  protected abstract String pathToString(I path);

  protected abstract void doMkDirs(I directoryPath);
}
