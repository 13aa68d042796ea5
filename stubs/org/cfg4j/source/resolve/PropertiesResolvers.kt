// Stand-in for the property resolvers of a cfg4j fork that no registry serves.
package org.cfg4j.source.resolve

import java.util.Properties

/**
 * Rewrites the properties read from a configuration source in place.
 */
fun interface PropertiesResolver {
    fun resolve(properties: Properties)
}

/**
 * Hands each `from.*` key to [put] as `to.*`, with its value.
 */
private fun Properties.copyKeys(from: String, to: String, put: (String, Any) -> Unit) =
    entries.toList().forEach { (k, v) -> if (k.toString().startsWith("$from.")) put(to + k.toString().removePrefix(from), v) }

/**
 * `x=$link(d)` takes the value of `d`, and every `d.*` key as `x.*`; the link entry goes.
 */
class LinkPropertiesResolver : PropertiesResolver {
    override fun resolve(properties: Properties) {
        properties.entries.mapNotNull { entry -> LINK.matchEntire(entry.value.toString())?.let { entry.key.toString() to it.groupValues[1] } }
            .forEach { (key, target) ->
                properties.remove(key)
                properties[target]?.let { properties[key] = it }
                properties.copyKeys(target, key) { k, v -> properties[k] = v }
            }
    }

    private companion object {
        val LINK = Regex("\\\$link\\((.+)\\)")
    }
}

/**
 * `p.$extends=q` gives `p` every `q.*` key it does not set itself; the extends entry goes.
 */
class ExtendsPropertiesResolver : PropertiesResolver {
    override fun resolve(properties: Properties) {
        properties.keys.map { it.toString() }.filter { it.endsWith(EXTENDS) }.forEach { key ->
            val parent = properties.remove(key).toString()
            val child = key.removeSuffix(EXTENDS)
            properties.copyKeys(parent, child) { k, v -> properties.putIfAbsent(k, v) }
        }
    }

    private companion object {
        const val EXTENDS = ".\$extends"
    }
}

/**
 * A key with a `$tag` segment is kept without it, over the untagged key, when the tag is one of
 * [tags], and dropped otherwise.
 */
class TaggedPropertiesResolver(private val tags: Set<String>) : PropertiesResolver {
    override fun resolve(properties: Properties) {
        properties.keys.map { it.toString().split('.') }.filter { segments -> segments.any { it.startsWith("$") } }
            .forEach { segments ->
                val value = properties.remove(segments.joinToString("."))
                val (tagged, plain) = segments.partition { it.startsWith("$") }
                if (tagged.all { tags.contains(it.substring(1)) }) {
                    properties[plain.joinToString(".")] = value
                }
            }
    }
}

/**
 * `${name}` inside a value becomes the system property `name`; an unset one stays as written.
 */
class PlaceholderPropertiesResolver : PropertiesResolver {
    override fun resolve(properties: Properties) {
        properties.entries.filter { it.value is String }.forEach { entry ->
            entry.setValue(PLACEHOLDER.replace(entry.value as String) { System.getProperty(it.groupValues[1]) ?: it.value })
        }
    }

    private companion object {
        val PLACEHOLDER = Regex("""\$\{([^}]+)}""")
    }
}
