// Stand-in for the bind strategies of a cfg4j fork that no registry serves.
package org.cfg4j.provider.bind

import org.cfg4j.provider.ConfigurationProvider
import org.cfg4j.provider.GenericTypeInterface
import java.lang.reflect.Proxy

interface BindStrategy {
    fun <T> bind(provider: ConfigurationProvider, prefix: String, type: Class<T>): T
}

/**
 * Binds an interface to a proxy: a method returning an interface from a package under
 * [packagePrefix] is bound in turn under `prefix.method`, any other reads `prefix.method`.
 */
class NestedCustomTypeBindStrategy(private val packagePrefix: String) : BindStrategy {
    override fun <T> bind(provider: ConfigurationProvider, prefix: String, type: Class<T>): T =
        type.cast(Proxy.newProxyInstance(type.classLoader, arrayOf(type)) { _, method, _ ->
            val key = "$prefix.${method.name}"
            val returnType = method.returnType
            if (returnType.isInterface && returnType.packageName.startsWith(packagePrefix)) {
                provider.bind(key, returnType)
            } else {
                provider.getProperty<Any>(key, GenericTypeInterface { method.genericReturnType })
            }
        })
}
