/*
 * Tests the Log4j setup that LOG_TYPE selects. Each test sets system properties and starts a fresh
 * LoggerContext, so the registered configuration factory builds a configuration from them. The
 * test then inspects the resulting appenders, layouts and root logger. Every context is tracked so
 * it can be stopped after each test, and the logging properties are cleared at the same time.
 */
package dev.app.logger

import com.fasterxml.jackson.databind.ObjectMapper
import com.logentries.log4j2.LogentriesAppender
import com.logentries.net.AsyncLogger
import org.apache.logging.log4j.Level
import org.apache.logging.log4j.core.Appender
import org.apache.logging.log4j.core.LoggerContext
import org.apache.logging.log4j.core.appender.RollingRandomAccessFileAppender
import org.apache.logging.log4j.core.async.AsyncLoggerConfig
import org.apache.logging.log4j.core.impl.Log4jLogEvent
import org.apache.logging.log4j.core.layout.JsonLayout
import org.apache.logging.log4j.core.layout.PatternLayout
import org.apache.logging.log4j.message.SimpleMessage
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.Test

class CustomLoggerFactoryConfigTest {
    /**
     * Holds every context a test starts, including the second one some tests start.
     */
    private val contexts = mutableListOf<LoggerContext>()

    @AfterEach
    fun stop() {
        contexts.forEach { it.stop() }
        // Clears every key that start may have set, so the next test begins from the no-LOG_TYPE
        // default.
        listOf("LOG_TYPE", "LOG_LEVEL", "LOG_TOKEN", "component.name").forEach { System.clearProperty(it) }
    }

    /** Starts a logger context, which asks the registered configuration factory as Log4j does. */
    private fun start(vararg properties: Pair<String, String>): LoggerContext {
        // Set before start, since the configuration is built when the context starts.
        properties.forEach { (key, value) -> System.setProperty(key, value) }
        // Added to contexts before starting, so a start that throws still gets stopped in cleanup.
        return LoggerContext("test").also { contexts.add(it) }.apply { start() }
    }

    /**
     * getValue throws when no appender has that name, which fails the test.
     */
    private fun LoggerContext.appender(name: String): Appender = configuration.appenders.getValue(name)

    @Test
    fun `no LOG_TYPE logs to the console on an async root logger at LOG_LEVEL`() {
        val context = start("LOG_LEVEL" to "WARN")
        // With LOG_TYPE unset, the console appender is the only one.
        assertEquals(listOf("CONSOLE"), context.configuration.appenders.keys.toList())
        assertTrue(context.appender("CONSOLE").layout is PatternLayout)
        assertTrue(context.configuration.rootLogger is AsyncLoggerConfig)
        assertEquals(Level.WARN, context.configuration.rootLogger.level)
        // An unknown level name falls back to INFO instead of failing.
        assertEquals(Level.INFO, start("LOG_LEVEL" to "LOUD").configuration.rootLogger.level)
    }

    @Test
    fun `fluentd writes one JSON object per event to the console`() {
        val layout = start("LOG_TYPE" to "fluentd").appender("FLUENTD").layout as JsonLayout
        val event = Log4jLogEvent.newBuilder().setLevel(Level.INFO).setLoggerName("test").setMessage(SimpleMessage("hello")).build()
        val json = layout.toSerializable(event)
        // The serialized event ends with CRLF right after its closing brace.
        assertTrue(json.endsWith("}\r\n"))
        assertEquals("hello", ObjectMapper().readTree(json)["message"].asText())
    }

    @Test
    fun `file and fluentb log to the rolling file with pattern and JSON layouts`() {
        val file = start("LOG_TYPE" to "file").appender("FILE")
        assertTrue(file is RollingRandomAccessFileAppender && file.layout is PatternLayout)
        // fluentb uses the same FILE appender name as file and differs in its JSON layout.
        assertTrue(start("LOG_TYPE" to "fluentb").appender("FILE").layout is JsonLayout)
    }

    @Test
    fun `logentries sends with LOG_TOKEN`() {
        val token = "2bfbea1e-10c3-4419-bdad-7e6435882e1f"
        val appender = start("LOG_TYPE" to "logentries", "LOG_TOKEN" to token, "component.name" to "test-host").appender("LOGENTRIES")
        // The token is held in private fields, so the test reads the appender's manager and then
        // its asyncLogger by reflection; renaming those fields breaks this.
        val manager = LogentriesAppender::class.java.getDeclaredField("manager").apply { isAccessible = true }.get(appender)
        val asyncLogger = manager.javaClass.getDeclaredField("asyncLogger").apply { isAccessible = true }.get(manager)
        // Checks that LOG_TOKEN reaches the sending logger unchanged.
        assertEquals(token, (asyncLogger as AsyncLogger).token)
    }
}
