/*
 * Applies the application plugin, registers a nyx extension, and adds five tasks in the nyx group
 * that install, link, unlink or uninstall this project in a Nyx repository. Each task first checks
 * that the Nyx home environment variable is defined, then builds a NyxApp from the app name and
 * acts on the project's version string. The app name comes from the extension's distributionName,
 * or else from the main distribution's baseName. installNyx depends on installDist and copies that
 * task's output into the installer's temporary directory before applying the new version.
 */
package com.kotcrab.nyx

import org.gradle.api.GradleException
import org.gradle.api.Plugin
import org.gradle.api.Project
import org.gradle.api.distribution.DistributionContainer
import org.gradle.api.tasks.Sync

class NyxPlugin : Plugin<Project> {

    override fun apply(project: Project) {
        project.run {
            // Applied first so that the installDist task and the distributions extension used
            // below exist.
            pluginManager.apply("application")
            extensions.create("nyx", NyxPluginExtension::class.java)

            tasks.create("installNyx").apply {
                dependsOn.add("installDist")
                description = "Install this application into Nyx repository."
                group = NYX_GROUP

                // Work sits in doFirst, so the Nyx home check and the name lookup happen only when
                // the task runs, after the build script has had a chance to set the extension.
                doFirst {
                    checkNyxHomeDefined()

                    val installer = getNyxApp(project).createInstaller(project.getVersionString())
                    project.copy { copySpec ->
                        copySpec.includeEmptyDirs = true
                        // Reads the directory installDist wrote, whatever name the app has in Nyx.
                        copySpec.from((project.tasks.getByName("installDist") as Sync).destinationDir)
                        copySpec.into(installer.tmpInstallDir.toString())
                    }

                    // Runs after the copy has finished, so the temporary directory already holds
                    // the installDist output.
                    installer.applyNewVersion()
                }
            }

            tasks.create("linkNyx").apply {
                description = "Link commands for this application. Only possible if current application version is already installed."
                group = NYX_GROUP

                doFirst {
                    checkNyxHomeDefined()
                    getNyxApp(project).linkVersion(project.getVersionString())
                }
            }

            tasks.create("unlinkNyx").apply {
                description = "Removes commands of this application without deleting application files."
                group = NYX_GROUP

                doFirst {
                    checkNyxHomeDefined()
                    getNyxApp(project).unlinkVersion(project.getVersionString())
                }
            }

            tasks.create("uninstallNyx").apply {
                description = "Removes this application from Nyx repository."
                group = NYX_GROUP

                doFirst {
                    checkNyxHomeDefined()
                    getNyxApp(project).uninstall(project.getVersionString())
                }
            }

            tasks.create("uninstallAllNyx").apply {
                description = "Completely removes this application from Nyx repository (including all other versions)."
                group = NYX_GROUP

                doFirst {
                    checkNyxHomeDefined()
                    getNyxApp(project).uninstallAll()
                }
            }
        }
    }

    private fun checkNyxHomeDefined() {
        if (!Nyx.NYX_HOME_DEFINED) throw GradleException("${Nyx.NYX_HOME} is not defined in system environment variables, aborting.")
    }

    private fun getNyxApp(target: Project): NyxApp {
        return NyxApp(getAppName(target))
    }

    /**
     * For example, a null distributionName with main baseName "tool" gives "tool", while
     * distributionName "x" gives "x".
     */
    private fun getAppName(target: Project): String {
        return target.getNyxExtension().distributionName
                ?: target.getDistributionsExtension().getByName("main").baseName
    }
}

const val NYX_GROUP = "nyx"

fun Project.getNyxExtension(): NyxPluginExtension = this.extensions.getByType(NyxPluginExtension::class.java)

fun Project.getDistributionsExtension() = this.extensions.getByType(DistributionContainer::class.java)

/**
 * Project.version is Any, so toString turns it into the version key passed to NyxApp, and gives
 * "unspecified" when no version is set.
 */
fun Project.getVersionString() = this.version.toString()
