/*
 * Reified-type wrappers over cfg4j provider lookups and binding, plus a system-property read that
 * throws when the key is absent.
 */
package dev.app.builder.extension

import org.cfg4j.provider.ConfigurationProvider
import org.cfg4j.provider.GenericType

/**
 * The provider does the conversion to T.
 */
inline fun <reified T> ConfigurationProvider.getProperty(key: String): T =
    getProperty(key, T::class.java)

/**
 * The anonymous GenericType subclass keeps T's full generic signature, such as List<String>, which
 * T::class.java would erase.
 */
inline fun <reified T> ConfigurationProvider.getGenericTypeProperty(key: String): T =
    getProperty<T>(key, object : GenericType<T>() {})

inline fun <reified T> ConfigurationProvider.bind(key: String): T =
    bind(key, T::class.java)

fun getRequiredProperty(key: String): String =
    System.getProperty(key) ?: throw IllegalStateException("No configs for $key key")
