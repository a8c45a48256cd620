// Stand-in for the Nyx repository library: only the members that NyxPlugin calls.
package com.kotcrab.nyx

object Nyx {
    const val NYX_HOME = "NYX_HOME"
    val NYX_HOME_DEFINED = System.getenv(NYX_HOME) != null
}
