/*
 * Supplies the app, service and environment names that pick which configuration
 * CustomProviderConfig loads, with app and service going through getRequiredProperty.
 */
package dev.app.builder.config

import dev.app.builder.extension.getRequiredProperty
import dev.app.builder.properties.AppProperties

class AppServiceConfig {

    fun appName(): String = getRequiredProperty(AppProperties.AppNameProperty)

    fun serviceName(): String = getRequiredProperty(AppProperties.ServiceNameProperty)

    /**
     * A missing environment means local, as in AppEnvironment.
     */
    fun envName(): String = System.getProperty(AppProperties.AppEnv) ?: "local"
}
