// Stand-in for the additions of a cfg4j fork that no registry serves (bind strategies and
// property resolvers). Compiled from stubs/ it comes before cfg4j-core's builder of this name;
// everything else is handed to cfg4j-core's SimpleConfigurationProvider.
package org.cfg4j.provider

import org.cfg4j.provider.bind.BindStrategy
import org.cfg4j.source.ConfigurationSource
import org.cfg4j.source.context.environment.DefaultEnvironment
import org.cfg4j.source.context.environment.Environment
import org.cfg4j.source.empty.EmptyConfigurationSource
import org.cfg4j.source.resolve.PropertiesResolver
import java.util.Properties

class ConfigurationProviderBuilder {
    private var configurationSource: ConfigurationSource = EmptyConfigurationSource()
    private var environment: Environment = DefaultEnvironment()
    private var bindStrategy: BindStrategy? = null
    private val resolvers = mutableListOf<PropertiesResolver>()

    fun withConfigurationSource(configurationSource: ConfigurationSource) = apply { this.configurationSource = configurationSource }

    fun withEnvironment(environment: Environment) = apply { this.environment = environment }

    fun withBindStrategy(bindStrategy: BindStrategy) = apply { this.bindStrategy = bindStrategy }

    fun withPropertyResolver(resolver: PropertiesResolver) = apply { resolvers.add(resolver) }

    fun build(): ConfigurationProvider {
        configurationSource.init()
        val simple = SimpleConfigurationProvider(ResolvingSource(configurationSource, resolvers.toList()), environment)
        val strategy = bindStrategy
        return object : ConfigurationProvider by simple {
            override fun <T> bind(prefix: String, type: Class<T>): T =
                if (strategy != null) strategy.bind(this, prefix, type) else simple.bind(this, prefix, type)
        }
    }

    /**
     * Applies the resolvers, in the order added, to a copy of each read of the source.
     */
    private class ResolvingSource(
        private val source: ConfigurationSource,
        private val resolvers: List<PropertiesResolver>
    ) : ConfigurationSource by source {
        override fun getConfiguration(environment: Environment): Properties =
            Properties().apply {
                putAll(source.getConfiguration(environment))
                resolvers.forEach { it.resolve(this) }
            }
    }
}
