/*
 * Describes one file; the suppliers read getSize to tell whether it is still growing and getPath
 * for their messages.
 */
package org.mule.extension.file.common.api;

/**
 * What a connector knows of a file.
 */
public interface FileAttributes {

  long getSize();

  boolean isRegularFile();

  boolean isDirectory();

  boolean isSymbolicLink();

  String getPath();

  String getName();
}
