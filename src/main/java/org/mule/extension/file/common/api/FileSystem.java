/*
 * Declares the file operations a connector offers over string paths, with each list or read result
 * pairing content with the connector's own attributes type A. Alongside them, createMuleLock gives
 * the runtime lock that AbstractFileCommand.mkdirs takes for each folder, keyed by an id string.
 * LocalFileExample implements only createMuleLock and throws UnsupportedOperationException from
 * the rest.
 */
package org.mule.extension.file.common.api;

import java.io.InputStream;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.function.Predicate;

import org.mule.runtime.extension.api.runtime.operation.Result;

/**
 * The file system that a connector works on.
 *
 * @param <A> the connector's {@link FileAttributes}
 */
public interface FileSystem<A extends FileAttributes> {

  List<Result<InputStream, A>> list(FileConnectorConfig config, String directoryPath, boolean recursive, Predicate<A> matcher);

  Result<InputStream, A> read(FileConnectorConfig config, String filePath, boolean lock);

  void copy(FileConnectorConfig config, String sourcePath, String targetPath, boolean overwrite,
            boolean createParentDirectories, String renameTo);

  void move(FileConnectorConfig config, String sourcePath, String targetPath, boolean overwrite,
            boolean createParentDirectories, String renameTo);

  void delete(String filePath);

  void rename(String filePath, String newName, boolean overwrite);

  void createDirectory(String directoryPath);

  void changeToBaseDir();

  /**
   * @return the runtime's lock for the given id
   */
  Lock createMuleLock(String id);
}
