package dev.app.builder.properties

class AppProperties {
    companion object {
        /**
         * Property key names for the app name, service name, environment and local config directory.
         */
        const val AppNameProperty = "app"
        const val ServiceNameProperty = "service"
        const val AppEnv = "APP_ENV"
        const val ConfigPath = "CONFIG_PATH"
    }
}
