/*
 * Prod mode means system property APP_ENV is exactly "prod"; anything else is local.
 */
package dev.app.builder

object AppEnvironment {

    fun isLocalMode(): Boolean = !isProdMode()

    fun isProdMode(): Boolean = "prod" == System.getProperty("APP_ENV")
}
