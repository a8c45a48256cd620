// Stand-in for the Nyx repository library: versions live in $NYX_HOME/apps/<app>/<version>/,
// linked commands in $NYX_HOME/bin/ as symbolic links to the files of a version's bin/.
package com.kotcrab.nyx

import java.io.File
import java.nio.file.Files

class NyxApp(private val name: String) {
    private val home = File(System.getenv(Nyx.NYX_HOME))
    private val appDir = File(home, "apps/$name")
    private val binDir = File(home, "bin")

    fun createInstaller(version: String) = Installer(version)

    inner class Installer(private val version: String) {
        val tmpInstallDir = File(home, "tmp/$name").apply { deleteRecursively(); mkdirs() }

        fun applyNewVersion() {
            versionDir(version).deleteRecursively()
            appDir.mkdirs()
            Files.move(tmpInstallDir.toPath(), versionDir(version).toPath())
            linkVersion(version)
        }
    }

    fun linkVersion(version: String) {
        check(versionDir(version).isDirectory) { "Version $version of $name is not installed in Nyx repository." }
        removeLinks(appDir)
        binDir.mkdirs()
        File(versionDir(version), "bin").listFiles()?.forEach {
            Files.createSymbolicLink(File(binDir, it.name).toPath(), it.toPath())
        }
    }

    fun unlinkVersion(version: String) = removeLinks(versionDir(version))

    fun uninstall(version: String) = remove(versionDir(version))

    fun uninstallAll() = remove(appDir)

    private fun versionDir(version: String) = File(appDir, version)

    private fun remove(dir: File) {
        removeLinks(dir)
        dir.deleteRecursively()
    }

    private fun removeLinks(target: File) {
        binDir.listFiles()?.filter {
            Files.isSymbolicLink(it.toPath()) && Files.readSymbolicLink(it.toPath()).startsWith(target.toPath())
        }?.forEach { it.delete() }
    }
}
