/*
 * Registers a Log4j2 configuration factory that claims every configuration type and builds the
 * logging setup in code, ignoring the contents of any configuration source. Both getConfiguration
 * overloads use only a name string to label the result, then read LOG_TYPE and LOG_LEVEL to choose
 * appenders and the root level. Each appender builder registers its appender on the shared builder
 * and returns that appender's name. An async root logger then references every returned name.
 */
package dev.app.logger

import java.net.URI
import java.util.Objects
import java.util.Optional
import java.util.stream.Stream
import org.apache.logging.log4j.Level
import org.apache.logging.log4j.core.LoggerContext
import org.apache.logging.log4j.core.appender.ConsoleAppender
import org.apache.logging.log4j.core.config.Configuration
import org.apache.logging.log4j.core.config.ConfigurationFactory
import org.apache.logging.log4j.core.config.ConfigurationSource
import org.apache.logging.log4j.core.config.Order
import org.apache.logging.log4j.core.config.builder.api.ConfigurationBuilder
import org.apache.logging.log4j.core.config.builder.api.ConfigurationBuilderFactory
import org.apache.logging.log4j.core.config.builder.api.LayoutComponentBuilder
import org.apache.logging.log4j.core.config.builder.impl.BuiltConfiguration
import org.apache.logging.log4j.core.config.plugins.Plugin

@Plugin(name = "AppConfigurationFactory", category = ConfigurationFactory.CATEGORY)
@Order(1)
class CustomLoggerFactoryConfig : ConfigurationFactory() {

	/**
	 * "*" matches any configuration file extension, so this factory is offered every source.
	 */
	override fun getSupportedTypes(): Array<out String> = arrayOf("*")
	override fun getConfiguration(loggerContext: LoggerContext?, source: ConfigurationSource?): Configuration {
		// A null source becomes the string "null", which is then used only as the configuration
		// name.
		return getConfig(loggerContext, source.toString())
	}

	override fun getConfiguration(loggerContext: LoggerContext?, name: String?, configLocation: URI?): Configuration {
		return getConfig(loggerContext, name.toString())
	}

	private fun getConfig(loggerContext: LoggerContext?, name: String): Configuration {
		val builder = ConfigurationBuilderFactory.newConfigurationBuilder()
		return createConfiguration(builder, name)
	}

	private fun createConfiguration(builder: ConfigurationBuilder<BuiltConfiguration>, name: String): Configuration {
		// The system property wins over the environment variable. For example, "fluentd, file"
		// becomes [fluentd, file]. An unset value gives "", which splits to [""], and the empty
		// tail is dropped, leaving an empty list that selects only the pattern console appender.
		val logType = Stream.of(System.getProperty(LogType), System.getenv(LogType))
			.filter { Objects.nonNull(it) }
			.findFirst()
			.orElse("")
			.replace(" ", "")
			.split(",".toRegex())
			.dropLastWhile { it.isEmpty() }

		// Level.getLevel returns null for an unknown name, so an unknown or unset LOG_LEVEL falls
		// back to INFO.
		val logLevel = Optional.ofNullable(System.getProperty("LOG_LEVEL"))
			.flatMap { Optional.ofNullable(Level.getLevel(it)) }
			.orElse(Level.INFO)

		// Sets the level of Log4j's internal status logging, not the level of application logs.
		builder.setStatusLevel(Level.INFO)
		addAppenders(builder, name, logType, logLevel)
		return builder.build()
	}

	private fun addAppenders(
		builder: ConfigurationBuilder<BuiltConfiguration>,
		name: String,
		logTypes: List<String>,
		logLevel: Level
	) {
		val refs = mutableListOf<String>()
		builder.setConfigurationName(name)

		// The JSON console appender replaces the pattern console appender, so at most one of them
		// is added.
		if (logTypes.contains("fluentd")) {
			refs.add(fluentdBuilder(builder))
		} else {
			refs.add(patternLayoutBuilder(builder))
		}
		if (logTypes.contains("file")) {
			// Pattern-layout rolling file that keeps up to 100 indexed archives.
			refs.add(rollingAccessFile(builder, PatternLayout, "100"))
		}
		if (logTypes.contains("fluentb")) {
			// Same rolling file with the JSON layout and no max value passed.
			refs.add(rollingAccessFile(builder, DefaultJsonLayout, null))
		}
		if (logTypes.contains("logentries")) {
			refs.add(logentries(builder))
		}

		// The reference names must match the names the appenders were registered under, or the
		// root logger points at nothing.
		builder
			.newAsyncRootLogger(logLevel)
			.also { rootLogger ->
				refs.forEach { rootLogger.add(builder.newAppenderRef(it)) }
			}
			.run { builder.add(this) }

		builder.build()
	}

	private fun patternLayoutBuilder(builder: ConfigurationBuilder<BuiltConfiguration>): String {
		builder.add(
			builder
				.newAppender(Console, Console)
				.addAttribute("target", ConsoleAppender.Target.SYSTEM_OUT)
				.addComponent(
					builder.newLayout(PatternLayout)
						.addAttribute(
							"pattern",
							"%highlight{%d{HH:mm:ss.SS}[%-5level][%X{traceId}][%-10t]%-40.40logger{1.} : %msg}%throwable%n"
						)
				)
		)
		return Console
	}

	private fun fluentdBuilder(builder: ConfigurationBuilder<BuiltConfiguration>): String {
		builder.add(
			builder
				.newAppender(Fluentd, Console)
				.addAttribute("target", ConsoleAppender.Target.SYSTEM_OUT)
				.addComponent(getJsonLayoutBuilder(builder))
		)
		return Fluentd
	}

	private fun logentries(builder: ConfigurationBuilder<BuiltConfiguration>): String {
		builder.add(
			builder
				.newAppender(Logentries, Logentries)
				.addAttribute("name", Logentries)
				.addAttribute("token", System.getProperty("LOG_TOKEN"))
				.addAttribute("logHostName", true)
				.addAttribute("hostName", System.getProperty("component.name"))
				.addComponent(
					builder
						.newLayout(PatternLayout)
						.addAttribute("pattern", Pattern)
				)
		)
		return Logentries
	}

	private fun rollingAccessFile(
		builder: ConfigurationBuilder<BuiltConfiguration>,
		layout: String,
		maxRoll: String?
	): String {
		// Rolls at startup, once per unit of the finest date field in filePattern (here a day), or
		// when the file reaches 20 MB, whichever comes first.
		val triggeringPolicy = builder
			.newComponent("Policies")
			.addComponent(builder.newComponent("OnStartupTriggeringPolicy"))
			.addComponent(builder.newComponent("TimeBasedTriggeringPolicy").addAttribute("interval", 1))
			.addComponent(builder.newComponent("SizeBasedTriggeringPolicy").addAttribute("size", "20 MB"))

		val defaultStrategy = builder
			.newComponent("DefaultRolloverStrategy")
			.addAttribute("max", maxRoll)

		builder.add(
			builder.newAppender(File, "RollingRandomAccessFile")
				.addAttribute("fileName", "logs/application.log")
				.addAttribute("filePattern", "logs/\$\${date:yyyy-MM}/application-%d{MM-dd-yyyy}-%i.log.gz")
				.addComponent(getLayout(builder, layout))
				.addComponent(triggeringPolicy)
				.addComponent(defaultStrategy)
		)

		return File
	}

	private fun getLayout(builder: ConfigurationBuilder<BuiltConfiguration>, layout: String): LayoutComponentBuilder {
		// Any layout other than DefaultJsonLayout falls back to the pattern layout.
		return if (layout == DefaultJsonLayout) {
			getJsonLayoutBuilder(builder)
		} else {
			getPatternLayoutBuilder(builder)
		}
	}

	private fun getPatternLayoutBuilder(builder: ConfigurationBuilder<BuiltConfiguration>): LayoutComponentBuilder {
		return builder.newLayout(PatternLayout)
			.addAttribute("Pattern", Pattern)
	}

	private fun getJsonLayoutBuilder(builder: ConfigurationBuilder<BuiltConfiguration>): LayoutComponentBuilder {
		// Adds dev.app.logger to plugin scanning, so the DefaultJsonLayout name is resolved there
		// as well as among Log4j's own plugins.
		return builder.setPackages("dev.app.logger")
			.newLayout(DefaultJsonLayout)
			.addAttribute("compact", true)
			.addAttribute("eventEol", true)
	}

	private companion object {
		const val Console = "CONSOLE"
		const val File = "FILE"
		const val Logentries = "LOGENTRIES"
		const val Fluentd = "FLUENTD"
		const val LogType = "LOG_TYPE"
		const val PatternLayout = "PatternLayout"
		const val DefaultJsonLayout = "DefaultJsonLayout"
		const val Pattern = "%d{HH:mm:ss.SSS} [%t] %-5level %logger{36} - %msg%n"
	}

}
