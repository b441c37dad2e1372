package com.velnevo.video_analysis_tool.start

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.Uri
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.OnBackPressedDispatcher
import androidx.navigation.NavController
import androidx.test.core.app.ApplicationProvider
import com.velnevo.video_analysis_tool.MainActivity
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import java.io.File
import java.time.Duration

/**
 * Runs the app in the Robolectric host: the intents a launcher, a browser or a share sheet would send
 * to it, the start through MainActivity, time passing on the main thread while the background works,
 * and a picture of the screen.
 */
object AppHost {

    val context: Context get() = ApplicationProvider.getApplicationContext()

    /** What the home-screen icon sends: the package's launcher intent, as the manifest declares it. */
    fun launcherIntent(): Intent =
        requireNotNull(context.packageManager.getLaunchIntentForPackage(context.packageName)) {
            "The manifest declares no MAIN/LAUNCHER activity"
        }

    /** A link opened from a browser or a mail app. */
    fun linkIntent(link: String): Intent =
        Intent(Intent.ACTION_VIEW, Uri.parse(link)).addCategory(Intent.CATEGORY_BROWSABLE)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)

    /** Videos shared from another app's share sheet: one gives SEND, more give SEND_MULTIPLE. */
    fun shareIntent(videos: List<Uri>): Intent =
        if (videos.size == 1) {
            Intent(Intent.ACTION_SEND).setType("video/*").putExtra(Intent.EXTRA_STREAM, videos[0])
        } else {
            Intent(Intent.ACTION_SEND_MULTIPLE).setType("video/*")
                .putParcelableArrayListExtra(Intent.EXTRA_STREAM, ArrayList(videos))
        }

    /** Starts the activity that the system resolves [intent] to (it must be MainActivity) and lets it run [seconds]. */
    fun start(intent: Intent, seconds: Double = 3.0): ActivityController<MainActivity> {
        val target = context.packageManager.resolveActivity(intent, 0)?.activityInfo?.name
        check(target == MainActivity::class.java.name) { "The manifest routes $intent to $target, not MainActivity" }
        val controller = Robolectric.buildActivity(MainActivity::class.java, intent).setup()
        run(seconds)
        return controller
    }

    /** Lets [seconds] pass: the background threads run in real time, the main thread's clock in steps. */
    fun run(seconds: Double) {
        val step = Duration.ofMillis(50)
        repeat((seconds * 20).toInt().coerceAtLeast(1)) {
            Thread.sleep(step.toMillis())
            shadowOf(Looper.getMainLooper()).idleFor(step)
        }
    }

    /** Runs until [done] holds or [seconds] have passed; returns whether it held. */
    fun runUntil(seconds: Double = 10.0, done: () -> Boolean): Boolean {
        repeat((seconds * 20).toInt()) {
            if (done()) return true
            run(0.05)
        }
        return done()
    }

    /**
     * The nav graph's controller, reached from where NavHost hands it to the activity: its back
     * handler, whose action holds the navigator that reports to the controller.
     */
    fun navController(activity: ComponentActivity): NavController? {
        val field = OnBackPressedDispatcher::class.java.getDeclaredField("onBackPressedCallbacks").apply { isAccessible = true }
        val queue = ArrayDeque<Any>((field.get(activity.onBackPressedDispatcher) as Iterable<*>).filterNotNull())
        val seen = HashSet<Any>()
        while (queue.isNotEmpty() && seen.size < 5000) {
            val next = queue.removeFirst()
            if (next is NavController) return next
            if (!seen.add(next)) continue
            var type: Class<*>? = next.javaClass
            while (type != null && type != Any::class.java) {
                for (f in type.declaredFields) {
                    if (f.type.isPrimitive || java.lang.reflect.Modifier.isStatic(f.modifiers)) continue
                    val value = runCatching { f.isAccessible = true; f.get(next) }.getOrNull() ?: continue
                    val name = value.javaClass.name
                    // Navigation's and the back handler's own objects and lambdas; not the coroutine
                    // machinery, which leads everywhere.
                    if (name.startsWith("kotlinx.") || name.startsWith("androidx.compose.runtime")) continue
                    if (name.startsWith("androidx.navigation") || name.startsWith("androidx.activity") || '$' in name) queue.add(value)
                }
                type = type.superclass
            }
        }
        return null
    }

    /** The route of the screen shown, e.g. "onboarding" or "chat/{conversationId}?...". */
    fun route(activity: ComponentActivity): String? = navController(activity)?.currentDestination?.route

    /** Draws the activity's window as it stands into a PNG file. */
    fun screenshot(activity: Activity, file: File) {
        val view = activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bitmap))
        file.absoluteFile.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }
}
