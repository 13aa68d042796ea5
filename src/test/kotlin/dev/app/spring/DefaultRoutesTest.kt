/*
 * Tests the default routes from DefaultSpringConfig by binding a WebTestClient straight to the
 * router function, with no server. Each client gets its own environment, and its map source is
 * added first so that the given properties take precedence.
 */
package dev.app.spring

import dev.app.spring.config.DefaultSpringConfig
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.springframework.core.env.MapPropertySource
import org.springframework.core.env.StandardEnvironment
import org.springframework.test.web.reactive.server.WebTestClient
import org.springframework.test.web.reactive.server.expectBody

class DefaultRoutesTest {

    private fun client(vararg properties: Pair<String, Any>): WebTestClient {
        val environment = StandardEnvironment().apply { propertySources.addFirst(MapPropertySource("test", mapOf(*properties))) }
        // Only the router function is exercised, not the full server setup that ExampleService
        // builds.
        return WebTestClient.bindToRouterFunction(DefaultSpringConfig(environment).defaultRoutes()).build()
    }

    /**
     * Sends a GET, requires 200 and returns the body as a String for assertions.
     */
    private fun WebTestClient.body(uri: String) = get().uri(uri).exchange().expectStatus().isOk.expectBody<String>()

    @Test
    fun `status and head answer ok`() {
        client().body("/status").isEqualTo("ok")
        client().head().uri("/").exchange().expectStatus().isOk
    }

    @Test
    fun `version answers the version property, empty when unset`() {
        client("version" to "1.2.3").body("/version").isEqualTo("1.2.3")
        // An unset version still answers 200, with an empty body.
        client().get().uri("/version").exchange().expectStatus().isOk.expectBody().isEmpty
    }

    @Test
    fun `log sets a logger level and lists the configured loggers`() {
        client().body("/log/dev.app.example/level/DEBUG").value { assertTrue(it.contains("dev.app.example : DEBUG")) }
        // An unknown level name is rejected with 400.
        client().get().uri("/log/dev.app.example/level/LOUD").exchange().expectStatus().isBadRequest
    }

    @Test
    fun `static files are served from the classpath`() {
        // The text checked must appear in the classpath page.
        client().body("/index.html").value { assertTrue(it.contains("Example service")) }
    }
}
