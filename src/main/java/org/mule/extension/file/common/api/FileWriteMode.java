/*
 * Three write modes as plain constants, with no behaviour of their own.
 */
package org.mule.extension.file.common.api;

/**
 * How content is written to a file.
 */
public enum FileWriteMode {
  OVERWRITE, APPEND, CREATE_NEW
}
