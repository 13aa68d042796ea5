/*
 * Wraps another ConfigurationSource so the properties for each environment are fetched once and
 * reused for an hour after loading. init and reload go straight to the wrapped source, and entries
 * already cached stay until they expire. A null environment yields empty Properties without
 * calling the wrapped source. An optional Ticker replaces the clock used for expiry.
 */
package dev.app.builder.config

import com.google.common.base.Ticker
import com.google.common.cache.CacheBuilder
import com.google.common.cache.CacheLoader
import com.google.common.cache.LoadingCache
import org.apache.logging.log4j.LogManager
import org.cfg4j.source.ConfigurationSource
import org.cfg4j.source.context.environment.Environment
import java.util.Optional
import java.util.Properties
import java.util.concurrent.TimeUnit

class CachedSourceConfig @JvmOverloads constructor(
    private val delegated: ConfigurationSource,
    ticker: Ticker? = null
) : ConfigurationSource {

    /**
     * Keys are Optional because a Guava cache does not accept null keys.
     */
    private val cache: LoadingCache<Optional<Environment>, Properties> =
        Optional.ofNullable(ticker)
            .map { CacheBuilder.newBuilder().ticker(it) }
            .orElseGet { CacheBuilder.newBuilder() }
            .expireAfterWrite(1, TimeUnit.HOURS)
            .build(object : CacheLoader<Optional<Environment>, Properties>() {
                override fun load(environment: Optional<Environment>): Properties {
                    return environment
                        .map {
                            logger.info("Loading properties for $it")
                            delegated.getConfiguration(it)
                        }
                        .orElseGet { Properties() }
                }
            })

    override fun getConfiguration(environment: Environment): Properties {
        // getUnchecked rethrows failures from the loader as unchecked exceptions.
        return cache.getUnchecked(Optional.ofNullable(environment))
    }

    override fun init() {
        delegated.init()
    }

    override fun reload() {
        delegated.reload()
    }

    private companion object {
        private val logger = LogManager.getLogger(CachedSourceConfig::class.java)
    }
}
