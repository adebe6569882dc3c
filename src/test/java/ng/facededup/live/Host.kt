package ng.facededup.live

import android.Manifest
import android.os.Looper
import androidx.fragment.app.FragmentActivity
import ng.facededup.live.flow.LivenessController
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import standin.Clip
import java.io.File
import java.time.Duration

/** Plays a host app in tests: the stand-in camera's clip, a host activity, a check run to its result. */
object Host {
    fun clip(text: String) {
        val f = File.createTempFile("clip", ".txt").apply { deleteOnExit(); writeText(text) }
        System.setProperty(Clip.PROPERTY, f.path)
    }

    fun passClip() = System.setProperty(Clip.PROPERTY, File("stubs/clips/pass.clip").absolutePath)

    fun activity(camera: Boolean = true): FragmentActivity =
        Robolectric.buildActivity(FragmentActivity::class.java).setup().get().also {
            if (camera) shadowOf(it.application).grantPermissions(Manifest.permission.CAMERA)
        }

    class Run(val controller: LivenessController, val results: List<FacededupResult>, val prompts: List<String>)

    /**
     * Starts a check from a host activity and pumps the main looper until a result comes, [stop]
     * holds, or [seconds] of real time pass; [pumpMs] is how far the looper's clock moves a turn.
     */
    fun check(
        config: FacededupConfig, act: FragmentActivity = activity(), seconds: Long = 90, pumpMs: Long = 16,
        setup: (LivenessController) -> Unit = {}, stop: (LivenessController) -> Boolean = { false },
    ): Run {
        val results = mutableListOf<FacededupResult>()
        val c = LivenessController(act, config) { results += it }
        setup(c)
        c.start()
        val prompts = mutableListOf<String>()
        val end = System.currentTimeMillis() + seconds * 1000
        while (results.isEmpty() && !stop(c) && System.currentTimeMillis() < end) {
            val p = "${c.ui.big} | ${c.ui.hint}"
            if (prompts.lastOrNull() != p) prompts += p
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(pumpMs))
            Thread.sleep(10)
        }
        return Run(c, results, prompts)
    }
}
