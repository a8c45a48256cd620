/*
 * Holds an optional distributionName that overrides the app name Nyx uses.
 */
package com.kotcrab.nyx

open class NyxPluginExtension {
    var distributionName: String? = null
}
