/*
 * Tests configuration loading from start to end. Each loading test sets system properties, runs
 * CustomProviderConfig to copy the resolved configuration into system properties, and then checks
 * the keys. Other tests cover the Spring-backed provider, its typed and binding extensions, the
 * hourly cache and the environment mode checks. Every test changes global system properties, so a
 * snapshot taken at construction is put back after each test.
 */
package dev.app.builder

import com.google.common.base.Ticker
import dev.app.builder.config.AppServiceConfig
import dev.app.builder.config.CachedSourceConfig
import dev.app.builder.config.CustomProviderConfig
import dev.app.builder.extension.bind
import dev.app.builder.extension.getGenericTypeProperty
import dev.app.builder.extension.getProperty
import dev.app.builder.extension.getRequiredProperty
import dev.app.spring.config.DefaultSpringConfig
import dev.app.spring.config.SpringSourceConfig
import org.cfg4j.source.context.environment.DefaultEnvironment
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertFalse
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.assertThrows
import org.junit.jupiter.api.io.TempDir
import org.springframework.core.env.MapPropertySource
import org.springframework.core.env.StandardEnvironment
import java.nio.file.Files
import java.nio.file.Path
import java.util.Properties
import java.util.concurrent.TimeUnit

/**
 * Target of provider.bind under the server prefix; port() reads server.port, and the test expects
 * tls() to be bound in turn under server.tls.
 */
interface Server {
    fun port(): Int
    fun tls(): Tls
}

interface Tls {
    fun enabled(): Boolean
}

class ConfigJobsTest {
    /**
     * JUnit builds a new instance for each test, so this copy holds the properties as they stood
     * just before that test.
     */
    private val saved = Properties().apply { putAll(System.getProperties()) }

    /**
     * setProperties replaces the whole set, which also drops keys a test added, such as APP_ENV or
     * CONFIG_PATH.
     */
    @AfterEach
    fun restore() = System.setProperties(saved)

    /**
     * Leaving env null leaves APP_ENV unset, so the environment falls back to local.
     */
    private fun initProperties(env: String? = null, service: String = "api") {
        System.setProperty("app", "shop")
        System.setProperty("service", service)
        env?.let { System.setProperty("APP_ENV", it) }
        CustomProviderConfig(AppServiceConfig()).initProperties()
    }

    @Test
    fun `local reads the classpath file and resolves links, extends, tags and placeholders`() {
        // With no APP_ENV this is the local case.
        initProperties()
        assertEquals("jdbc:local", System.getProperty("db.url"))
        assertNull(System.getProperty("db.pool"))
        assertEquals("9090", System.getProperty("child.port"))
        assertEquals("localhost", System.getProperty("child.host"))
        assertEquals("1", System.getProperty("child.nested.x"))
        assertEquals("8080", System.getProperty("alias.port"))
        assertEquals("1", System.getProperty("alias.nested.x"))
        // A link entry is removed once its target's keys are copied, and nothing is put back here
        // because the target has no value of its own.
        assertNull(System.getProperty("alias"))
        // The extends marker is removed after the parent's keys are merged in.
        assertNull(System.getProperty("child.\$extends"))
        // Placeholders are filled from system properties at load time.
        assertEquals(System.getProperty("user.home") + "/data", System.getProperty("data"))
        // An unset placeholder is left as written rather than blanked.
        assertEquals("\${no.such.property}", System.getProperty("unset"))
    }

    @Test
    fun `dev merges the config directory over the classpath file`(@TempDir dir: Path) {
        // _links/common.yaml supplies shared keys, and shop/api.yaml is the file for app shop and
        // service api.
        Files.createDirectories(dir.resolve("_links"))
        Files.writeString(dir.resolve("_links/common.yaml"), "shared: yes-please\ndb:\n  url: jdbc:link\n")
        Files.createDirectories(dir.resolve("shop"))
        Files.writeString(dir.resolve("shop/api.yaml"), "db:\n  url: jdbc:dev\n")
        // Must be set before loading, since the config directory is located from this property.
        System.setProperty("CONFIG_PATH", dir.toString())
        initProperties("dev")
        // The service file wins over the link file and both win over the classpath file, while
        // keys only in the classpath file, such as child.port, remain.
        assertEquals("jdbc:dev", System.getProperty("db.url"))
        assertEquals("yes-please", System.getProperty("shared"))
        assertEquals("9090", System.getProperty("child.port"))
    }

    @Test
    fun `other environments read the app env service folder and need the classpath file`() {
        // In qa, keys such as child.port that the local case loads are absent.
        initProperties("qa")
        assertEquals("jdbc:qa", System.getProperty("db.url"))
        assertNull(System.getProperty("child.port"))
        // A service with no file fails to load instead of giving an empty configuration.
        assertThrows<IllegalStateException> { initProperties("qa", "missing") }
    }

    /**
     * addFirst puts this map ahead of the system and OS sources, so these string values win; the
     * typed extensions convert them.
     */
    private val springEnvironment = StandardEnvironment().apply {
        propertySources.addFirst(
            MapPropertySource("test", mutableMapOf<String, Any>("version" to "1.2", "ports" to "1,2,3", "server.port" to "80", "server.tls.enabled" to "true"))
        )
    }

    @Test
    fun `spring provider reads the spring environment`() {
        val provider = DefaultSpringConfig(springEnvironment).configurationProvider()
        assertEquals("1.2", provider.allConfigurationAsProperties().getProperty("version"))
    }

    @Test
    fun `extensions convert, bind nested interfaces and require properties`() {
        val provider = DefaultSpringConfig(springEnvironment).configurationProvider()
        // The string 80 is converted to Int, and "1,2,3" becomes a list of integers through its
        // generic type.
        assertEquals(80, provider.getProperty<Int>("server.port"))
        assertEquals(listOf(1, 2, 3), provider.getGenericTypeProperty<MutableList<Int>>("ports"))
        val server = provider.bind<Server>("server")
        assertEquals(80, server.port())
        assertTrue(server.tls().enabled())
        // An absent key throws IllegalStateException.
        assertThrows<IllegalStateException> { getRequiredProperty("no.such.key") }
    }

    @Test
    fun `cached source reads again only after an hour`() {
        val values = mutableMapOf<String, Any>("key" to "first")
        val environment = StandardEnvironment().apply { propertySources.addFirst(MapPropertySource("test", values)) }
        var nanos = 0L
        // The fake Ticker lets the test move time by assigning nanos, with no sleeping.
        val cached = CachedSourceConfig(SpringSourceConfig(environment), object : Ticker() {
            override fun read() = nanos
        })
        val env = DefaultEnvironment()
        assertEquals("first", cached.getConfiguration(env).getProperty("key"))
        // The backing map is changed after the first read so the test can see when the cache reads
        // the source again.
        values["key"] = "second"
        // At 59 minutes the cached value is still returned; at 61 the hour is over and the new
        // value is read.
        nanos = TimeUnit.MINUTES.toNanos(59)
        assertEquals("first", cached.getConfiguration(env).getProperty("key"))
        nanos = TimeUnit.MINUTES.toNanos(61)
        assertEquals("second", cached.getConfiguration(env).getProperty("key"))
    }

    @Test
    fun `only APP_ENV prod is prod mode`() {
        // With APP_ENV unset, prod mode is off.
        assertFalse(AppEnvironment.isProdMode())
        // The check is case-sensitive, so PROD counts as local mode.
        System.setProperty("APP_ENV", "PROD")
        assertTrue(AppEnvironment.isLocalMode())
        System.setProperty("APP_ENV", "prod")
        assertTrue(AppEnvironment.isProdMode())
    }
}
