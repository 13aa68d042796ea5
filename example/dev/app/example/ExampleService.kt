/*
 * Starts the example service. It first copies the loaded configuration into system properties,
 * then builds a Spring context from ExampleService, whose imported DefaultSpringConfig supplies
 * the web setup. It then serves that context's web handler over Reactor Netty until the server is
 * disposed.
 */
package dev.app.example

import dev.app.builder.config.AppServiceConfig
import dev.app.builder.config.CustomProviderConfig
import dev.app.spring.config.DefaultSpringConfig
import org.springframework.context.annotation.AnnotationConfigApplicationContext
import org.springframework.context.annotation.Import
import org.springframework.http.server.reactive.ReactorHttpHandlerAdapter
import org.springframework.web.reactive.config.EnableWebFlux
import org.springframework.web.server.adapter.WebHttpHandlerBuilder
import reactor.netty.http.server.HttpServer

/**
 * An example service: loads its configuration into system properties, then serves the default
 * routes on 127.0.0.1:8080.
 */
@EnableWebFlux
@Import(DefaultSpringConfig::class)
class ExampleService

fun main() {
    // Runs before the context is created so that the context's environment, which includes system
    // properties, already holds the loaded values.
    CustomProviderConfig(AppServiceConfig()).initProperties()
    val context = AnnotationConfigApplicationContext(ExampleService::class.java)
    // bindNow binds at once and throws if the address cannot be bound; blocking on onDispose keeps
    // main running until the server shuts down.
    HttpServer.create()
        .host("127.0.0.1")
        .port(8080)
        .handle(ReactorHttpHandlerAdapter(WebHttpHandlerBuilder.applicationContext(context).build()))
        .bindNow()
        .onDispose()
        .block()
}
