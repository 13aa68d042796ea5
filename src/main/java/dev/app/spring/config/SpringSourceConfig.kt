/*
 * Adapts Spring's environment into a cfg4j configuration source that builds a fresh, flat
 * Properties snapshot on every read, so init and reload have nothing to do.
 */
package dev.app.spring.config

import org.cfg4j.source.ConfigurationSource
import org.cfg4j.source.context.environment.Environment
import org.springframework.core.env.ConfigurableEnvironment
import org.springframework.core.env.EnumerablePropertySource
import java.util.Properties

class SpringSourceConfig(private val springEnvironment: ConfigurableEnvironment) : ConfigurationSource {
    override fun init() {

    }

    override fun reload() {

    }

    override fun getConfiguration(environment: Environment): Properties {
        val props = Properties()
        // Only enumerable sources can list their names. Values come from the environment, so a
        // name found in several sources takes the highest-precedence value. The cfg4j environment
        // argument is ignored.
        springEnvironment.propertySources.filterIsInstance(EnumerablePropertySource::class.java)
            .flatMap { source -> source.propertyNames.toList() }
            .forEach {
                props.setProperty(it, springEnvironment.getProperty(it))
            }
        return props
    }

}
