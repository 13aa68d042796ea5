package dev.app.builder.properties

import java.nio.file.Path
import java.nio.file.Paths

/**
 * The path is resolved on every call, so a CONFIG_PATH set at run time, as the tests do, takes
 * effect.
 */
object PropertyConfigLoader {

    /**
     * The local config repository: the CONFIG_PATH directory, else "config" in the working
     * directory. It is absolute, as cfg4j resolves relative paths against the home directory.
     */
    fun getConfigurationProperties(): Path =
        Paths.get(System.getProperty(AppProperties.ConfigPath) ?: "config").toAbsolutePath()
}
