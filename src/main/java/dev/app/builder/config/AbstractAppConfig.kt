/*
 * Picks the cfg4j environment and configuration source for subclasses, using the environment, app
 * and service names from the AppServiceConfig. The "dev" and "local" environments use a
 * DefaultEnvironment, and every other environment uses a fixed app/env/service path. In "dev" the
 * classpath YAML file is merged with files from a local config directory: its _links YAML files
 * plus the app's own service file. Everywhere else only the classpath file is used, and it must
 * exist.
 */
package dev.app.builder.config

import dev.app.builder.properties.PropertyConfigLoader
import org.apache.logging.log4j.LogManager
import org.cfg4j.source.ConfigurationSource
import org.cfg4j.source.classpath.ClasspathConfigurationSource
import org.cfg4j.source.compose.MergeConfigurationSource
import org.cfg4j.source.context.environment.DefaultEnvironment
import org.cfg4j.source.context.environment.Environment
import org.cfg4j.source.context.environment.ImmutableEnvironment
import org.cfg4j.source.files.FilesConfigurationSource
import java.io.File
import java.io.IOException
import java.nio.file.Paths

abstract class AbstractAppConfig(private val appServiceConfig: AppServiceConfig) {

    protected fun chooseEnvironment(): Environment {
        // "local" shares the DefaultEnvironment with "dev", but only "dev" gets the local files
        // merged in by chooseConfigurationSource.
        return if (listOf("dev", "local").contains(appServiceConfig.envName())) {
            DefaultEnvironment()
        } else {
            // For example, app "shop", env "qa" and service "api" give the path "shop/qa/api".
            ImmutableEnvironment(servicePropertiesPath())
        }
    }

    protected fun chooseConfigurationSource(): ConfigurationSource {
        // For example, service "api" gives "api.yaml", which is used both as the classpath
        // resource name and as the local file name.
        val serviceConfigFileName = "${appServiceConfig.serviceName()}$YamlFormat"
        return if (appServiceConfig.envName() == "dev") {
            // In dev the classpath config is merged with the local repository config
            val listOfSources = listOf(
                getResourceConfigurationSource(serviceConfigFileName),
                getLocalRepositoryConfigurationSource(serviceConfigFileName)
            ).filterNotNull()
            MergeConfigurationSource(*listOfSources.toTypedArray())
        } else {
            // Outside "dev" there is no fallback, so a missing classpath file stops startup with
            // an exception.
            getResourceConfigurationSource(serviceConfigFileName)
                ?: throw IllegalStateException("Configuration for $serviceConfigFileName not found in classpath")
        }
    }

    private fun getLocalRepositoryConfigurationSource(serviceConfigName: String): ConfigurationSource? {
        val configPath = PropertyConfigLoader.getConfigurationProperties()
        // Returning null when the directory is absent leaves dev with the classpath source alone.
        if (!configPath.toFile().exists()) {
            return null
        }
        // listFiles returns null when the path is not a readable directory; that case is logged
        // and treated as an empty list.
        val links = configPath.resolve("_links").toFile().listFiles()
            ?: arrayOf<File>().also { logger.warn("_links config directory not found") }

        val configPaths = links
            .filter { it.isFile && it.name.endsWith(YamlFormat) }
            .map { it.toPath() }
            .toMutableList()
            .apply {
                // The service file is added after all _links files, and its existence is not
                // checked here.
                add(
                    configPath
                        .resolve(appServiceConfig.appName())
                        .resolve(serviceConfigName)
                )
            }
        return FilesConfigurationSource { configPaths }
    }

    private fun getResourceConfigurationSource(serviceConfigName: String): ConfigurationSource? {
        return try {
            // The stream only probes whether the resource exists, and use closes it; the returned
            // source reads the same name relative to the classpath.
            javaClass.classLoader.getResourceAsStream(serviceConfigName).use {
                if (it != null) {
                    ClasspathConfigurationSource { listOf(Paths.get(serviceConfigName)) }
                } else {
                    null
                }
            }
        } catch (ex: IOException) {
            // An I/O failure while probing is treated the same as a missing resource.
            logger.warn("Error loading classpath resources {}", serviceConfigName, ex)
            null
        }
    }

    private fun servicePropertiesPath(): String {
        return "${appServiceConfig.appName()}/${appServiceConfig.envName()}/${appServiceConfig.serviceName()}"
    }

    private companion object {
        private val logger = LogManager.getLogger()
        private const val YamlFormat = ".yaml"
    }
}
