package example

import android.Manifest
import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Looper
import androidx.fragment.app.FragmentActivity
import ng.facededup.live.FacededupConfig
import ng.facededup.live.FacededupResult
import ng.facededup.live.flow.LivenessController
import ng.facededup.live.flow.Phase
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import standin.Backend
import standin.Clip
import java.io.File
import java.time.Duration

/**
 * An example host app, run under Robolectric (the README's start command): it starts the backend
 * stand-in, lets the stand-in camera play stubs/clips/pass.clip, starts a check from its activity
 * and prints each new prompt and the result, saving screenshots under target/.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ExampleHostApp {
    @Test fun run() {
        val backend = Backend().start()
        System.setProperty(Clip.PROPERTY, File("stubs/clips/pass.clip").absolutePath)
        val host = Robolectric.buildActivity(FragmentActivity::class.java).setup().get()
        shadowOf(host.application).grantPermissions(Manifest.permission.CAMERA)

        var result: FacededupResult? = null
        val check = LivenessController(host, FacededupConfig(baseUrl = backend.url, subjectId = "example-subject")) { result = it }
        check.start()

        var prompt = ""
        val shots = mutableSetOf<String>()
        while (result == null) {
            val ui = check.ui
            if ("${ui.big} | ${ui.hint}" != prompt) { prompt = "${ui.big} | ${ui.hint}"; println("prompt: $prompt") }
            val shot = when { ui.outcome != null -> "result"; ui.dir != null -> "action"; ui.phase == Phase.POSITION && ui.positionScore > 0f -> "positioning"; else -> null }
            if (shot != null && shots.add(shot)) screenshot(host, shot)
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            Thread.sleep(10)
        }
        println("result: $result")
        backend.stop()
    }

    private fun screenshot(host: FragmentActivity, name: String) {
        val view = host.window.decorView
        val bmp = Bitmap.createBitmap(view.width.coerceAtLeast(1), view.height.coerceAtLeast(1), Bitmap.Config.ARGB_8888)
        view.draw(Canvas(bmp))
        File("target/screen-$name.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: target/screen-$name.png")
    }
}
