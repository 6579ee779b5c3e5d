package org.mule.extension.file.common.api;

/**
 * A file connector's configuration.
 */
public interface FileConnectorConfig {
}
