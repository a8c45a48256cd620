/*
 * These tests run real Gradle builds of a generated one-class application in a child process, with
 * NYX_HOME pointed at a per-test temporary folder. Each test then checks the resulting apps/ and
 * bin/ tree and runs the linked bin/app launcher. appProject builds the project, run starts
 * processes, gradle asserts on the exit code, and command invokes the launcher.
 */
package com.kotcrab.nyx

import org.junit.Assert.*
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import java.io.File
import java.nio.file.Files
import java.nio.file.LinkOption
import java.util.Properties

class NyxPluginTest {
    /**
     * The rule gives each test a fresh root folder and deletes it afterwards.
     */
    @get:Rule
    val tmp = TemporaryFolder()

    /**
     * Lazy, because TemporaryFolder creates its root only before each test, so creating the folder
     * at construction time would fail.
     */
    private val nyxHome by lazy { tmp.newFolder("nyx") }

    private fun appProject(extra: String = ""): File {
        val metadata = javaClass.getResourceAsStream("/plugin-under-test-metadata.properties")
        // The build file quotes and comma-joins the plugin classpath, for example '/x/a.jar',
        // '/y/b.jar', so it can be passed to files(...).
        val classpath = Properties().apply { load(metadata) }.getProperty("implementation-classpath")
                .split(File.pathSeparator).joinToString { "'$it'" }
        // newFolder fails if the name already exists, so each test may call appProject only once.
        val dir = tmp.newFolder("app")
        // The empty settings file makes this folder a root build of its own.
        File(dir, "settings.gradle").writeText("")
        // The extra text comes after apply plugin, so it can configure the plugin's extension.
        File(dir, "build.gradle").writeText("buildscript { dependencies { classpath files($classpath) } }\n" +
                "apply plugin: 'com.kotcrab.nyx'\nmainClassName = 'Main'\n$extra")
        File(dir, "src/main/java").mkdirs()
        File(dir, "src/main/java/Main.java").writeText(
                "public class Main { public static void main(String[] a) { System.out.println(String.join(\" \", a)); } }")
        return dir
    }

    private fun run(vararg command: String, dir: File = tmp.root, nyxHomeSet: Boolean = true): Pair<Int, String> {
        // Merging stderr into stdout lets one read capture the whole log.
        val builder = ProcessBuilder(*command).directory(dir).redirectErrorStream(true)
        // Any NYX_HOME inherited from the environment is removed, so children see only the
        // temporary folder, or no value at all.
        builder.environment().remove(Nyx.NYX_HOME)
        if (nyxHomeSet) builder.environment()[Nyx.NYX_HOME] = nyxHome.path
        val process = builder.start()
        // The output is read to the end before waitFor, so a full pipe cannot stall the child.
        val output = process.inputStream.bufferedReader().readText()
        return process.waitFor() to output
    }

    private fun gradle(app: File, task: String, version: String = "1.0", exitCode: Int = 0): String {
        // The project version becomes the version folder name, so "2.0" maps to apps/app/2.0.
        val (code, output) = run("gradle", "--no-daemon", task, "-Pversion=$version", dir = app)
        // The build log is the assertion message, so a failure shows it.
        assertEquals(output, exitCode, code)
        return output
    }

    private fun command(vararg args: String) = run(File(nyxHome, "bin/app").path, *args).second

    /**
     * NOFOLLOW_LINKS checks the bin link itself, not its target.
     */
    private fun exists(path: String) = Files.exists(File(nyxHome, path).toPath(), LinkOption.NOFOLLOW_LINKS)

    @Test
    fun installUnlinkAndLink() {
        val app = appProject()
        gradle(app, "installNyx")
        assertTrue(command("a", "b").endsWith("\na b\n"))

        gradle(app, "unlinkNyx")
        assertFalse(exists("bin/app"))
        assertTrue(exists("apps/app/1.0/bin/app"))

        gradle(app, "linkNyx")
        assertTrue(command("c").endsWith("\nc\n"))

        // Linking version 2.0, which was never installed, must fail the build.
        val output = gradle(app, "linkNyx", "2.0", exitCode = 1)
        assertTrue(output, output.contains("Version 2.0 of app is not installed in Nyx repository."))

        gradle(app, "uninstallNyx")
        assertFalse(exists("apps/app/1.0") || exists("bin/app"))
    }

    @Test
    fun uninstallOtherVersionThenAll() {
        val app = appProject()
        gradle(app, "installNyx", "2.0")
        gradle(app, "installNyx")
        // canonicalFile resolves the link, showing that the latest install, 1.0, is the linked
        // one.
        assertEquals(File(nyxHome, "apps/app/1.0/bin/app").canonicalFile, File(nyxHome, "bin/app").canonicalFile)

        // Removing the unlinked 2.0 must leave the 1.0 launcher working.
        gradle(app, "uninstallNyx", "2.0")
        assertFalse(exists("apps/app/2.0"))
        assertTrue(command("d").endsWith("\nd\n"))

        gradle(app, "uninstallAllNyx")
        assertFalse(exists("apps/app") || exists("bin/app"))
    }

    @Test
    fun installUnderDistributionName() {
        gradle(appProject("nyx.distributionName = 'tool'"), "installNyx")
        // Only the folder under apps follows the distribution name; the launcher stays bin/app.
        assertTrue(exists("apps/tool/1.0/bin/app") && exists("bin/app"))
    }

    @Test
    fun failsWithoutNyxHome() {
        // run is called directly because gradle() cannot clear NYX_HOME.
        val (code, output) = run("gradle", "--no-daemon", "linkNyx", dir = appProject(), nyxHomeSet = false)
        assertEquals(1, code)
        assertTrue(output, output.contains("NYX_HOME is not defined in system environment variables, aborting."))
    }
}
