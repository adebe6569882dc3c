package ng.facededup.live

import android.Manifest
import android.os.Looper
import androidx.fragment.app.FragmentActivity
import ng.facededup.live.flow.LivenessController
import ng.facededup.live.flow.PublicKeyProvider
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

    /** A face that blinks about once a second, for checks the server limits to a blink. */
    fun blinkClip() = clip("600\n300 eyes=0.1\n")

    /** Forgets what a process caches (challenge config, public key), as a new process would. */
    fun newProcess() {
        LivenessController::class.java.getDeclaredField("cfgCache").apply { isAccessible = true }.let { (it.get(null) as MutableMap<*, *>).clear() }
        PublicKeyProvider::class.java.getDeclaredField("cache").apply { isAccessible = true }.set(PublicKeyProvider, null)
    }

    fun activity(camera: Boolean = true): FragmentActivity =
        Robolectric.buildActivity(FragmentActivity::class.java).setup().get().also {
            if (camera) shadowOf(it.application).grantPermissions(Manifest.permission.CAMERA)
            else shadowOf(it.application).denyPermissions(Manifest.permission.CAMERA)
        }

    class Run(val controller: LivenessController, val results: List<FacededupResult>, val prompts: List<String>)

    /**
     * Starts a check from a host activity and pumps the main looper until a result comes, [stop]
     * (asked each turn) holds, or [seconds] of real time pass; [pumpMs] is how far the looper's
     * clock moves a turn. Prompts are recorded as "big | hint" each time they change.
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
        // A check still running is ended as its user would: by backing out.
        if (results.isEmpty()) act.onBackPressedDispatcher.onBackPressed()
        shadowOf(Looper.getMainLooper()).idle()
        return Run(c, results, prompts)
    }
}
