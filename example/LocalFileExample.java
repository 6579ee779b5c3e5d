/*
 * Drives the library against a local folder: for each file named on the command line it checks and
 * creates the parent folder through AbstractFileCommand, writes the file, and reads it back twice
 * through the size-checking suppliers, once directly and once over a borrowed connection. It then
 * takes and releases a URLPathLock on the file's URL. One map of ReentrantLocks keyed by id backs
 * every lock, so mkdirs calls and URLPathLock instances that ask for the same id share one lock.
 * LocalFileExample supplies the path operations over java.nio, LocalAttributes supplies a file's
 * attributes, and LocalFileSystem supplies only the lock.
 */
import static java.lang.String.format;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.mule.runtime.api.i18n.I18nMessageFactory.createStaticMessage;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.Predicate;

import org.mule.extension.file.common.api.AbstractConnectedFileInputStreamSupplier;
import org.mule.extension.file.common.api.AbstractFileInputStreamSupplier;
import org.mule.extension.file.common.api.FileAttributes;
import org.mule.extension.file.common.api.FileConnectorConfig;
import org.mule.extension.file.common.api.FileSystem;
import org.mule.extension.file.common.api.command.AbstractFileCommand;
import org.mule.extension.file.common.api.connection.ConnectionSource;
import org.mule.extension.file.common.api.exceptions.IllegalPathException;
import org.mule.extension.file.common.api.lock.URLPathLock;
import org.mule.runtime.api.exception.MuleRuntimeException;
import org.mule.runtime.api.lock.LockFactory;
import org.mule.runtime.extension.api.runtime.operation.Result;

/**
 * The library used on a local folder. This example stands in for the connector (a file system, attributes and a command
 * over java.nio) and for the runtime (a LockFactory of ReentrantLocks kept by id).
 *
 * Run after the build: java -cp target/classes example/LocalFileExample.java FOLDER FILE...
 */
public class LocalFileExample extends AbstractFileCommand<LocalFileExample.LocalFileSystem, Path> {

  /**
   * Milliseconds that get() sleeps between its two size reads; any value above 0 turns the check
   * on, so each read here takes at least 50 ms.
   */
  private static final long TIME_BETWEEN_SIZE_CHECK = 50;

  /**
   * Base path that every resolvePath call resolves against; getBasePath returns it whatever file
   * system is passed.
   */
  private final Path folder;

  LocalFileExample(LocalFileSystem fileSystem, Path folder) {
    super(fileSystem);
    this.folder = folder;
  }

  public static void main(String[] args) throws Exception {
    Map<String, Lock> locks = new ConcurrentHashMap<>();
    // computeIfAbsent returns the same ReentrantLock for an id every time, which is what lets a
    // second URLPathLock on the same URL, or a second mkdirs of a folder, meet the first one's
    // lock.
    LockFactory lockFactory = id -> locks.computeIfAbsent(id, key -> new ReentrantLock());
    LocalFileSystem fileSystem = new LocalFileSystem(lockFactory);
    LocalFileExample command = new LocalFileExample(fileSystem, Paths.get(args[0]));

    for (int i = 1; i < args.length; i++) {
      // Relative names land under the folder and are then made absolute, e.g. folder out and name
      // a/b.txt give out/a/b.txt under the working directory; an absolute name replaces the
      // folder, as Path.resolve does.
      Path file = command.resolvePath(args[i]);
      try {
        // With creation not allowed this passes only when the file or its direct parent already
        // exists; on a first run with a/b.txt it throws IllegalPathException, which is printed and
        // does not stop the loop.
        command.assureParentFolderExists(file, false);
        System.out.println(format("%s: its folder exists", args[i]));
      } catch (IllegalPathException e) {
        System.out.println(format("%s: refused: %s", args[i], e.getMessage()));
      }
      // With creation allowed the missing parent is made through mkdirs under its lock, and
      // Files.createDirectories also makes any missing folders above it, so the write below has
      // somewhere to go.
      command.assureParentFolderExists(file, true);
      // Writes the text as UTF-8 and replaces any earlier content, so print can decode it with
      // UTF_8 and the size recorded next matches what is read.
      Files.writeString(file, format("content of %s%n", args[i]));

      // Records the size once, now; the suppliers below do not use it for their size check, only
      // its path for their messages.
      LocalAttributes attributes = new LocalAttributes(file);
      // Each size check reads fresh attributes, and a null from LocalAttributes.of, when the file
      // is gone, makes get() throw DeletedFileWhileReadException.
      print("read", new AbstractFileInputStreamSupplier(attributes, TIME_BETWEEN_SIZE_CHECK) {

        @Override
        protected FileAttributes getUpdatedAttributes() {
          return LocalAttributes.of(file);
        }

        @Override
        protected InputStream getContentInputStream() {
          return open(file);
        }
      });

      // Always lends the same file system and has nothing to give back, so release does nothing
      // here; the supplier still calls it once per borrow.
      ConnectionSource<LocalFileSystem> connectionSource = new ConnectionSource<>() {

        @Override
        public LocalFileSystem getConnection() {
          return fileSystem;
        }

        @Override
        public void releaseConnection() {}
      };
      // Borrows a connection for each of the two size checks and returns it at once, but keeps the
      // one used to open the content until releaseConnectionUsedForContentInputStream.
      AbstractConnectedFileInputStreamSupplier<LocalFileSystem> connectedSupplier =
          new AbstractConnectedFileInputStreamSupplier<>(attributes, TIME_BETWEEN_SIZE_CHECK, connectionSource) {

            @Override
            protected FileAttributes getUpdatedAttributes(LocalFileSystem connection) {
              return LocalAttributes.of(file);
            }

            @Override
            protected InputStream getContentInputStream(LocalFileSystem connection) {
              return open(file);
            }

            // Treats a failed open as a deletion when the file no longer exists; this is reached
            // only when the file vanishes after the size checks, since a missing file fails those
            // first, and the resulting DeletedFileWhileReadException reaches the caller on the
            // first read of the returned stream.
            @Override
            protected boolean fileWasDeleted(MuleRuntimeException e) {
              return !Files.exists(file);
            }
          };
      // print reads and closes the content before the finally gives the connection back, and the
      // release also runs when opening failed, since the connection is kept as soon as it is
      // borrowed.
      try {
        print("read over a connection", connectedSupplier);
      } finally {
        connectedSupplier.releaseConnectionUsedForContentInputStream();
      }
      // Prints true after the release, as the release clears the kept connection.
      System.out.println(format("%s: connection released: %s", args[i],
                                connectedSupplier.getConnectionUsedForContentInputStream().isEmpty()));

      // The lock id is this file URL in external form, so the same file gives the same id, and so
      // the same ReentrantLock, in every URLPathLock below.
      URL url = file.toUri().toURL();
      URLPathLock pathLock = new URLPathLock(url, lockFactory);
      // True here, as no one holds this file's lock: earlier iterations release theirs, and mkdirs
      // uses ids of another form.
      System.out.println(format("%s: tryLock: %s", args[i], pathLock.tryLock()));
      // Expected true: the probe runs on another thread, which cannot take the lock this thread
      // holds.
      System.out.println(format("%s: locked, seen from another thread: %s", args[i], isLockedElsewhere(url, lockFactory)));
      pathLock.release();
      // After the release the other thread's probe takes and drops the lock, so this prints false.
      System.out.println(format("%s: released, locked: %s", args[i], isLockedElsewhere(url, lockFactory)));
    }

    try {
      // Unless a file of this name was passed above, this throws IllegalPathException whose
      // message carries the absolute path.
      command.resolveExistingPath("missing.txt");
    } catch (IllegalPathException e) {
      System.out.println(format("missing.txt: %s", e.getMessage()));
    }
  }

  private static void print(String step, AbstractFileInputStreamSupplier supplier) throws IOException {
    // try-with-resources closes the stream, an ExceptionInputStream included, and readAllBytes is
    // where a deferred open failure is thrown.
    try (InputStream content = supplier.get()) {
      System.out.print(format("%s: %s", step, new String(content.readAllBytes(), UTF_8)));
    }
  }

  private static InputStream open(Path file) {
    try {
      return Files.newInputStream(file);
    } catch (IOException e) {
      // Wraps the checked IOException as MuleRuntimeException, the type the connected supplier
      // catches before asking fileWasDeleted.
      throw new MuleRuntimeException(createStaticMessage(format("Cannot open '%s'", file)), e);
    }
  }

  private static boolean isLockedElsewhere(URL url, LockFactory lockFactory) throws Exception {
    // Runs the probe on a pool thread because a ReentrantLock held by the calling thread would let
    // that thread's tryLock succeed, and isLocked would answer false; get() waits for the answer.
    return CompletableFuture.supplyAsync(() -> new URLPathLock(url, lockFactory).isLocked()).get();
  }

  @Override
  protected boolean exists(Path path) {
    return Files.exists(path);
  }

  @Override
  protected Path getParent(Path path) {
    return path.getParent();
  }

  @Override
  protected Path getBasePath(FileSystem fileSystem) {
    // Ignores its argument: every path resolves under the folder given to the constructor.
    return folder;
  }

  @Override
  protected Path resolvePath(Path basePath, String filePath) {
    return basePath.resolve(filePath);
  }

  @Override
  protected Path getAbsolutePath(Path path) {
    // Made absolute against the working directory without removing . or .. segments or following
    // symbolic links.
    return path.toAbsolutePath();
  }

  @Override
  protected String pathToString(Path path) {
    return path.toString();
  }

  @Override
  protected void doMkDirs(Path directoryPath) {
    try {
      // Creates every missing folder on the way and does nothing when the folder already exists as
      // a directory; an IOException becomes MuleRuntimeException through exception(message,
      // cause).
      Files.createDirectories(directoryPath);
    } catch (IOException e) {
      throw exception(format("Cannot create folder '%s'", directoryPath), e);
    }
  }

  /**
   * A file's attributes read with java.nio.
   */
  static class LocalAttributes implements FileAttributes {

    private final Path path;
    /**
     * Read once at construction; the other answers query the disk each time they are called, so
     * they can differ from the file as it was then.
     */
    private final long size;

    LocalAttributes(Path path) throws IOException {
      this.path = path;
      // Throws IOException when the file is missing or unreadable, which of() turns into null.
      this.size = Files.size(path);
    }

    /**
     * @return the attributes of the file as it is now, or null when it is gone
     */
    static LocalAttributes of(Path path) {
      try {
        return new LocalAttributes(path);
      } catch (IOException e) {
        return null;
      }
    }

    @Override
    public long getSize() {
      return size;
    }

    @Override
    public boolean isRegularFile() {
      return Files.isRegularFile(path);
    }

    @Override
    public boolean isDirectory() {
      return Files.isDirectory(path);
    }

    @Override
    public boolean isSymbolicLink() {
      return Files.isSymbolicLink(path);
    }

    @Override
    public String getPath() {
      return path.toString();
    }

    @Override
    public String getName() {
      return path.getFileName().toString();
    }
  }

  /**
   * The local disk as a file system; only the runtime's lock is served, the rest is not needed here.
   */
  static class LocalFileSystem implements FileSystem<LocalAttributes> {

    private final LockFactory lockFactory;

    LocalFileSystem(LockFactory lockFactory) {
      this.lockFactory = lockFactory;
    }

    @Override
    public Lock createMuleLock(String id) {
      // Hands every lock id to the factory given in, so AbstractFileCommand.mkdirs locks through
      // the same map as the URLPathLocks.
      return lockFactory.createLock(id);
    }

    @Override
    public List<Result<InputStream, LocalAttributes>> list(FileConnectorConfig config, String directoryPath,
                                                           boolean recursive, Predicate<LocalAttributes> matcher) {
      throw new UnsupportedOperationException();
    }

    @Override
    public Result<InputStream, LocalAttributes> read(FileConnectorConfig config, String filePath, boolean lock) {
      throw new UnsupportedOperationException();
    }

    @Override
    public void copy(FileConnectorConfig config, String sourcePath, String targetPath, boolean overwrite,
                     boolean createParentDirectories, String renameTo) {
      throw new UnsupportedOperationException();
    }

    @Override
    public void move(FileConnectorConfig config, String sourcePath, String targetPath, boolean overwrite,
                     boolean createParentDirectories, String renameTo) {
      throw new UnsupportedOperationException();
    }

    @Override
    public void delete(String filePath) {
      throw new UnsupportedOperationException();
    }

    @Override
    public void rename(String filePath, String newName, boolean overwrite) {
      throw new UnsupportedOperationException();
    }

    @Override
    public void createDirectory(String directoryPath) {
      throw new UnsupportedOperationException();
    }

    @Override
    public void changeToBaseDir() {
      throw new UnsupportedOperationException();
    }
  }
}
