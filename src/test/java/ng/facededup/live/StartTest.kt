/*
 * Drives whole checks from a host activity through Host.check and inspects what the user sees:
 * Compose texts, recorded prompts, window brightness, flash colours and the controller's counters.
 * Host.newProcess runs before each test, so every check fetches its own config. The stop callback
 * runs on every looper turn. Tests use it to end a check early and to sample state or send
 * gyroscope events while the check runs.
 */
package ng.facededup.live

import android.graphics.Color
import android.hardware.Sensor
import android.hardware.SensorManager
import android.view.ViewGroup
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewRootForTest
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import ng.facededup.live.flow.Phase
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.SensorEventBuilder
import org.robolectric.shadows.ShadowSensor
import standin.Backend

/** Start, coaching, illumination and the actions, each through the start as a host app runs it. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest {
    private var backend = Backend().start()

    @Before fun newProcess() = Host.newProcess()

    @After fun stop() = backend.stop()

    /**
     * No security and a full payload, for tests that care only about the capture flow.
     */
    private fun config() = FacededupConfig(baseUrl = backend.url, subjectId = "s1", security = null, returnImagesOnly = false)

    @Test fun hostStartsCheckOverItsScreenAndGetsOneResult() {
        Host.passClip()
        val act = Host.activity()
        val content: ViewGroup = act.findViewById(android.R.id.content)!!
        val shown = mutableSetOf<String>()
        // Gathers the Text property of a node and, recursively, of all its children.
        fun texts(n: SemanticsNode): List<String> = n.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } + n.children.flatMap(::texts)
        // Each turn, the first ComposeView under content has its unmerged semantics texts
        // collected; returning false lets the check run to its result.
        val run = Host.check(FacededupConfig(baseUrl = backend.url, subjectId = "s1"), act, stop = {
            val screen = (0 until content.childCount).map(content::getChildAt).filterIsInstance<ComposeView>().firstOrNull()
            (screen?.getChildAt(0) as? ViewRootForTest)?.let { shown += texts(it.semanticsOwner.unmergedRootSemanticsNode) }
            false
        })
        assertTrue(shown.toString(), shown.containsAll(listOf("Hold still", "Keep your face in the oval", "Step 1 of 4", "Outcome: captured")))
        assertEquals(1, run.results.size)
        assertEquals("captured", run.results[0].outcome)
        // The default config, with its own security settings, must deliver a non-empty encrypted
        // payload.
        assertTrue(run.results[0].encryptedPayload!!.isNotEmpty())
        assertTrue(run.prompts.any { it.startsWith("Hold still") } && run.prompts.any { it.startsWith("Verifying") })
        // Counts changes in the recorded prompt sequence, so three separate Get ready prompts are
        // required.
        assertEquals(3, run.prompts.count { it.startsWith("Get ready") })
        // Once the result is delivered, the check's screen must be gone from the host's content
        // view.
        assertEquals(0, content.childCount)
    }

    @Test fun coachesIntoTheOvalAndBrightensTheScreenInTheDark() {
        for ((clip, prompt) in listOf("1000 faces=0" to "Look at the camera", "1000 w=0.2 h=0.25" to "Move closer",
            "1000 cx=0.2" to "Center your face", "1000 yaw=30" to "Face forward", "1000 faces=2 w=0.3" to "One face only")) {
            Host.clip(clip)
            assertEquals(prompt, Host.check(config(), seconds = 20, stop = { it.ui.big == prompt }).controller.ui.big)
        }
        Host.clip("1000 light=0.2")
        val act = Host.activity()
        var brighter = false
        // The lighting prompt and window brightness above 0.5 must hold on the same turn.
        Host.check(config(), act, seconds = 20, stop = {
            brighter = it.ui.big == "Find better light" && act.window.attributes.screenBrightness > 0.5f
            brighter
        })
        assertTrue(brighter)
    }

    @Test fun illuminationFlashesWhiteWashAndDarkAndRecordsTheFaceLuma() {
        Host.passClip()
        val flashes = mutableListOf<Int>()
        // A colour is added only when it differs from the last one, and the check stops once an
        // illumination record exists.
        val run = Host.check(config(), stop = { c ->
            c.ui.flashColor?.let { if (flashes.lastOrNull() != it) flashes += it }
            c.lastIllum != null
        })
        val record = run.controller.lastIllum!!
        val seq = record.getJSONArray("sequence")
        // The flashes are white first and 0xFF111111 last, three distinct colours, matching the
        // first and third entries of the record's sequence.
        assertEquals(listOf(Color.WHITE, 0xFF111111.toInt()), listOf(flashes.first(), flashes.last()))
        assertEquals(3, flashes.size)
        assertEquals("#FFFFFF", seq.getJSONObject(0).getString("color"))
        assertEquals("#111111", seq.getJSONObject(2).getString("color"))
        assertTrue((0 until 3).all { seq.getJSONObject(it).getDouble("luma") > 0 })
        // responded must hold exactly when delta exceeds 5: a delta of 7 counts, 3 does not.
        assertEquals(record.getDouble("delta") > 5, record.getBoolean("responded"))
    }

    @Test fun actionTimingOutThreeTimesIsSwappedForOneThatPasses() {
        backend.stop()
        // The server asks for one action, smile, which the clip never performs; its only movement
        // is a yaw change.
        backend = Backend(actions = listOf("smile", "turn_left"), count = 1, randomize = false, illumination = false).start()
        Host.clip("1500\n400 yaw=25\n")
        val run = Host.check(config(), seconds = 120)
        // The swap prompt's hint is empty, hence the trailing separator; a Turn left prompt must
        // follow it.
        val swap = run.prompts.indexOf("Let's try something else | ")
        assertTrue(run.prompts.toString(), swap > 0 && run.prompts.subList(swap, run.prompts.size).any { it.startsWith("Turn left") })
        // Three timeouts lead to exactly one swap, and the check still ends live.
        assertEquals(3, run.controller.uxTimeouts)
        assertEquals(1, run.controller.uxSwaps)
        assertEquals("live", run.results.single().outcome)
    }

    @Test fun deviceMotionWarnsThenRestartsThenFails() {
        Host.passClip()
        val act = Host.activity()
        val sensors = shadowOf(act.getSystemService(SensorManager::class.java))
        val gyro = ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE).also { sensors.addSensor(it) }
        // A shake of 3 on the first axis is sent on each turn in the ACTION phase, and 0
        // otherwise.
        val run = Host.check(config(), act, stop = { c ->
            val shake = if (c.ui.phase == Phase.ACTION) 3f else 0f
            sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(gyro).setValues(floatArrayOf(shake, 0f, 0f)).build())
            false
        })
        assertEquals(FacededupError.DEVICE_MOTION, run.results.single().errorCode)
        val order = listOf("Move your head, not the phone", "Restarting for security", "Verification failed")
            .map { p -> run.prompts.indexOfFirst { it.startsWith(p) } }
        assertTrue(order.toString(), order[0] >= 0 && order == order.sorted())
    }
}
