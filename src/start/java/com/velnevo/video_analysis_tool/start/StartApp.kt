package com.velnevo.video_analysis_tool.start

import android.net.Uri
import com.velnevo.video_analysis_tool.backend.BackendStandIn
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File
import kotlin.system.exitProcess

/**
 * Starts the app (README, "Start the app"): the backend stand-in on 127.0.0.1, then the app in the
 * Robolectric host through MainActivity's launcher intent, or through a link or a video share when
 * given; after its start has run, the first screen is written to a PNG file.
 *
 *     --link URI        open this link (e.g. com.visualeyes.visualeyesuser://callback/reset-password?token=T)
 *     --share FILE      share this video into the app (repeat for several)
 *     --seconds N       how long the start may run before the picture (default 8)
 *     --out FILE        the picture (default target/start/first-screen.png)
 */
fun main(args: Array<String>) {
    val shares = mutableListOf<String>()
    var i = 0
    while (i < args.size) {
        val value = args.getOrNull(i + 1) ?: usage("${args[i]} needs a value")
        when (args[i]) {
            "--link" -> System.setProperty(AppStart.LINK, value)
            "--share" -> shares += File(value).absolutePath.also { if (!File(it).isFile) usage("no file $it") }
            "--seconds" -> System.setProperty(AppStart.SECONDS, value.toDoubleOrNull()?.toString() ?: usage("--seconds takes a number"))
            "--out" -> System.setProperty(AppStart.OUT, value)
            else -> usage("unknown option ${args[i]}")
        }
        i += 2
    }
    if (shares.isNotEmpty()) System.setProperty(AppStart.SHARES, shares.joinToString(File.pathSeparator))
    // Up before the app, whose start already talks to it.
    BackendStandIn.start(AppStart.BACKEND_PORT)
    val result = try {
        JUnitCore().run(AppStart::class.java)
    } finally {
        BackendStandIn.stop()
    }
    result.failures.forEach { System.err.println(it.trace) }
    exitProcess(if (result.wasSuccessful()) 0 else 1)
}

private fun usage(problem: String): Nothing {
    System.err.println("$problem\nusage: [--link URI | --share FILE...] [--seconds N] [--out FILE]")
    exitProcess(2)
}

/** The run itself, inside the Robolectric host (an Android 15 device, 411x891 dp). */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class AppStart {

    @Test
    fun start() {
        val link = System.getProperty(LINK)
        val shares = System.getProperty(SHARES)?.split(File.pathSeparator)?.map { Uri.fromFile(File(it)) }
        val intent = when {
            link != null -> AppHost.linkIntent(link)
            shares != null -> AppHost.shareIntent(shares)
            else -> AppHost.launcherIntent()
        }
        val controller = AppHost.start(intent, System.getProperty(SECONDS)?.toDouble() ?: 8.0)
        val out = File(System.getProperty(OUT) ?: "target/start/first-screen.png")
        AppHost.screenshot(controller.get(), out)
        println("First screen: ${AppHost.route(controller.get())} -> ${out.absolutePath}")
        controller.pause().stop().destroy()
    }

    companion object {
        /** The port of the backend setting (res/values/settings.xml). */
        const val BACKEND_PORT = 54321
        const val LINK = "start.link"
        const val SHARES = "start.shares"
        const val SECONDS = "start.seconds"
        const val OUT = "start.out"
    }
}
