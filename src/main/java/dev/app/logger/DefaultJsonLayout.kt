/*
 * Registers a Log4j layout plugin named DefaultJsonLayout so that a logging configuration can
 * declare it as a layout element. Log4j calls the static factory with the active configuration and
 * the compact and eventEol attributes, and the factory passes them to JsonLayout's builder
 * unchanged.
 */
package dev.app.logger

import org.apache.logging.log4j.core.Layout
import org.apache.logging.log4j.core.config.Configuration
import org.apache.logging.log4j.core.config.Node
import org.apache.logging.log4j.core.config.plugins.Plugin
import org.apache.logging.log4j.core.config.plugins.PluginAttribute
import org.apache.logging.log4j.core.config.plugins.PluginConfiguration
import org.apache.logging.log4j.core.config.plugins.PluginFactory
import org.apache.logging.log4j.core.layout.JsonLayout

/**
 * The JSON layout of the fluentd and fluentb log types: one JSON object per event, written by
 * log4j-core's JsonLayout.
 */
@Plugin(name = "DefaultJsonLayout", category = Node.CATEGORY, elementType = Layout.ELEMENT_TYPE, printObject = true)
object DefaultJsonLayout {

	@JvmStatic
	@PluginFactory
	fun createLayout(
		@PluginConfiguration configuration: Configuration,
		@PluginAttribute("compact") compact: Boolean,
		@PluginAttribute("eventEol") eventEol: Boolean
	): JsonLayout = JsonLayout.newBuilder()
		.setConfiguration(configuration)
		.setCompact(compact)
		.setEventEol(eventEol)
		.build()
}
