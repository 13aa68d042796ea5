/*
 * Builds a cfg4j provider on top of the parent's environment and source and copies every resolved
 * property into JVM system properties. The source is wrapped in a CachedSourceConfig. Nested types
 * are bound under the "dev.app" prefix. Link, extends, tag and placeholder resolvers are added,
 * with the tags set to the env and app names.
 */
package dev.app.builder.config

import org.cfg4j.provider.ConfigurationProvider
import org.cfg4j.provider.ConfigurationProviderBuilder
import org.cfg4j.provider.bind.NestedCustomTypeBindStrategy
import org.cfg4j.source.resolve.ExtendsPropertiesResolver
import org.cfg4j.source.resolve.LinkPropertiesResolver
import org.cfg4j.source.resolve.PlaceholderPropertiesResolver
import org.cfg4j.source.resolve.TaggedPropertiesResolver
import java.util.HashSet

class CustomProviderConfig(private val serviceConfig: AppServiceConfig) : AbstractAppConfig(serviceConfig) {

    /**
     * A new provider, and with it a new cache, is built on every call.
     */
    private fun configurationProvider(): ConfigurationProvider {
        return ConfigurationProviderBuilder()
            .withConfigurationSource(CachedSourceConfig(chooseConfigurationSource()))
            .withBindStrategy(NestedCustomTypeBindStrategy("dev.app"))
            .withEnvironment(chooseEnvironment())
            .withPropertyResolver(LinkPropertiesResolver())
            .withPropertyResolver(ExtendsPropertiesResolver())
            .withPropertyResolver(TaggedPropertiesResolver(HashSet(listOf(serviceConfig.envName(), serviceConfig.appName()))))
            .withPropertyResolver(PlaceholderPropertiesResolver())
            .build()
    }

    fun initProperties() {
        // Existing system properties with the same keys are overwritten.
        configurationProvider().allConfigurationAsProperties()
            .forEach { System.setProperty(it.key.toString(), it.value.toString()) }
    }

}
