package com.kotcrab.nyx

import org.gradle.api.Project
import org.gradle.api.distribution.DistributionContainer

const val NYX_GROUP = "nyx"

/**
 * Throws if NyxPlugin was not applied, since it registers this extension.
 */
fun Project.getNyxExtension(): NyxPluginExtension = this.extensions.getByType(NyxPluginExtension::class.java)

fun Project.getDistributionsExtension() = this.extensions.getByType(DistributionContainer::class.java)

fun Project.getVersionString() = this.version.toString()
