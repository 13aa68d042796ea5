/*
 * Registers a cfg4j configuration provider fed from the Spring environment, and a reactive router
 * with health, version and log-level endpoints plus static files. Both beans read the injected
 * environment: the provider reads it through SpringSourceConfig, and the /version route reads it
 * directly.
 */
package dev.app.spring.config

import dev.app.builder.config.AbstractAppConfig
import dev.app.builder.config.AppServiceConfig
import org.apache.logging.log4j.Level
import org.apache.logging.log4j.LogManager
import org.apache.logging.log4j.core.LoggerContext
import org.apache.logging.log4j.core.config.Configurator
import org.cfg4j.provider.ConfigurationProvider
import org.cfg4j.provider.ConfigurationProviderBuilder
import org.cfg4j.provider.bind.NestedCustomTypeBindStrategy
import org.springframework.context.annotation.Bean
import org.springframework.core.ParameterizedTypeReference
import org.springframework.core.env.ConfigurableEnvironment
import org.springframework.core.io.ClassPathResource
import org.springframework.web.reactive.function.server.RouterFunction
import org.springframework.web.reactive.function.server.ServerResponse
import org.springframework.web.reactive.function.server.router
import reactor.core.publisher.Flux
import reactor.core.publisher.Mono

open class DefaultSpringConfig(private val environment: ConfigurableEnvironment) : AbstractAppConfig(AppServiceConfig()) {
    @Bean
    fun configurationProvider(): ConfigurationProvider {
        // Builds the provider over SpringSourceConfig, so cfg4j sees whatever Spring's property
        // sources hold; binding is given the "dev.app" package name.
        return ConfigurationProviderBuilder()
            .withConfigurationSource(SpringSourceConfig(environment))
            .withBindStrategy(NestedCustomTypeBindStrategy("dev.app"))
            .withEnvironment(chooseEnvironment())
            .build()
    }

    @Bean
    open fun defaultRoutes(): RouterFunction<ServerResponse> {
        return router {
            GET("/status") { _ ->
                mono("ok")
            }

            GET("/version") { _ ->
                mono(environment.getProperty("version") ?: "")
            }
            HEAD("/") {
                mono("ok")
            }
            // Sets the level of the named logger and replies with the levels of all configured loggers
            GET("/log/{loggerName}/level/{level}") {
                val loggerName = it.pathVariable("loggerName")
                // An unrecognised level name maps to the null default, so for example
                // /log/app/level/loud answers 400 before any logger is changed.
                val level = Level.toLevel(it.pathVariable("level"), null) ?: return@GET ServerResponse.badRequest().build()
                Configurator.setLevel(loggerName, level)
                // Casts to the core LoggerContext to reach its configuration's logger map.
                val ctx = LogManager.getContext(false) as LoggerContext
                ServerResponse.ok().body(
                    Mono.fromCallable {
                        ctx.configuration.loggers.entries.joinToString(transform = { e ->
                            e.key + " : " + e.value.level + "\n"
                        })
                    },
                    object : ParameterizedTypeReference<String>() {}
                )
            }
            // Declared last, so the explicit routes match first and any other path falls back to
            // files under the classpath static folder.
            resources("/**", ClassPathResource("static/"))
        }
    }

    /**
     * Replies 200 with a single-element stream holding the text.
     */
    private fun mono(body: String) = ServerResponse.ok().body(Flux.just(body), object : ParameterizedTypeReference<String>() {})
}
