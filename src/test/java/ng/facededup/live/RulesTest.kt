/*
 * Tests the detection rules one component at a time, with no camera clip or backend involved.
 * Scenes are drawn as a grey oval face on a grey background, so face and background brightness can
 * be set independently. jpeg turns those scenes into the Base64 frames that FrameFreshness reads.
 * Each test feeds fixed inputs and compares them with exact verdicts, so together the tests pin
 * where each rule's boundaries lie.
 */
package ng.facededup.live

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.util.Base64
import ng.facededup.live.detect.AdaptiveBrightness
import ng.facededup.live.detect.ContinuityTracker
import ng.facededup.live.detect.ContinuityTracker.Status
import ng.facededup.live.detect.FaceState
import ng.facededup.live.detect.LightingAnalyzer
import ng.facededup.live.detect.LightingAnalyzer.Verdict
import ng.facededup.live.detect.MotionMonitor
import ng.facededup.live.detect.PadAnalyzer
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import java.io.ByteArrayOutputStream

/** The rules the check rests on. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RulesTest {
    /**
     * A framed face: present, centred, covering 0.25, tracking id 1. Variants are made with copy,
     * so each case differs from it in one field.
     */
    private val face = FaceState(present = true, cx = 0.5f, cy = 0.5f, coverage = 0.25f, trackingId = 1)

    @Test fun continuityTrackerStaysLockedToOneFace() {
        val t = ContinuityTracker()
        // Before lock the tracker reports OK even for a face far off centre.
        assertEquals(Status.OK, t.update(face.copy(cx = 0.9f), 0))
        t.lock(face, 0)
        assertEquals(Status.OK, t.update(face.copy(cx = 0.52f), 100))
        // A move from 0.5 to 0.52 at 100 ms is OK, but a jump to 0.8 at 150 ms is TELEPORT.
        assertEquals(Status.TELEPORT, t.update(face.copy(cx = 0.8f), 150))
        assertEquals(Status.MULTI, t.update(face.copy(multi = true), 200))
        t.lock(face, 0)
        // Empty frames at 0 to 40 ms after the lock stay OK, and the one at 60 ms is LOST, so a
        // short absence is tolerated.
        repeat(5) { assertEquals(Status.OK, t.update(FaceState(), 10L * it)) }
        assertEquals(Status.LOST, t.update(FaceState(), 60))
        t.lock(face, 0)
        // After a gap, a face returning with a different tracking id is IDENTITY_CHANGED.
        repeat(2) { t.update(FaceState(), 10) }
        assertEquals(Status.IDENTITY_CHANGED, t.update(face.copy(trackingId = 2), 30))
        t.lock(face, 0)
        // An id change with no gap in between is accepted, and the same id returning after a gap
        // is OK.
        assertEquals(Status.OK, t.update(face.copy(trackingId = 2), 30))
        repeat(2) { t.update(FaceState(), 40) }
        assertEquals(Status.OK, t.update(face.copy(trackingId = 2), 50))
    }

    @Test fun adaptiveBrightnessRaisesStepwiseAndNeverDropsBelowBaseline() {
        val b = AdaptiveBrightness(0.4f)
        // Each ramp call moves the applied level toward the decided target; sixty calls are
        // assumed to reach it, and only the last value is compared.
        fun settle() = (1..60).map { b.ramp() }.last()
        b.decide(60f)
        assertEquals(0.55f, settle(), 0.001f)
        // A reading of 62, close to the previous 60, leaves the level at 0.55; 70 raises it a step
        // to 0.70, so levels climb from 0.4 in steps of 0.15.
        b.decide(62f)
        assertEquals(0.55f, settle(), 0.001f)
        b.decide(70f)
        assertEquals(0.70f, settle(), 0.001f)
        // Neither -1 nor a bright 120 lowers 0.70. Three readings of 240 bring the level back to
        // the 0.4 baseline.
        b.decide(-1f)
        b.decide(120f)
        assertEquals(0.70f, settle(), 0.001f)
        repeat(3) { b.decide(240f) }
        assertEquals(0.4f, settle(), 0.001f)
    }

    /**
     * The oval spans about x 19 to 77 and y 5 to 83 of the 96 by 96 frame, so face and background
     * lumas are measured apart.
     */
    private fun scene(faceLuma: Int, bgLuma: Int) = Bitmap.createBitmap(96, 96, Bitmap.Config.ARGB_8888).also {
        val c = Canvas(it)
        c.drawColor(Color.rgb(bgLuma, bgLuma, bgLuma))
        c.drawOval(19f, 5f, 77f, 83f, Paint().apply { color = Color.rgb(faceLuma, faceLuma, faceLuma) })
    }

    @Test fun lightingVerdictsFollowFaceAndBackground() {
        val a = LightingAnalyzer()
        // Pairs are face luma to background luma. For example, a 90 face against 200 is BACKLIT,
        // while a 150 face against 252 is GLARE.
        val cases = listOf(40 to 40 to Verdict.DARK, 90 to 200 to Verdict.BACKLIT, 250 to 100 to Verdict.OVEREXPOSED,
            150 to 252 to Verdict.GLARE, 58 to 100 to Verdict.DIM_FACE, 150 to 130 to Verdict.OK)
        for ((lumas, verdict) in cases) {
            val s = a.analyze(scene(lumas.first, lumas.second))
            assertEquals("$lumas", verdict, s.verdict)
            // A title is expected exactly when the verdict is not OK.
            assertEquals(verdict == Verdict.OK, s.title == null)
        }
    }

    @Test fun padVerdictNeedsSixFramesAndFollowsTheSmoothedScore() {
        // Below six frames the verdict is insufficient even at 0.9. At six frames the first value
        // decides: 0.65 is attack_suspected, 0.4 is uncertain and 0.39 is genuine.
        assertEquals("insufficient", PadAnalyzer.Snapshot(0.9f, 0.9f, 5).verdict)
        assertEquals(listOf("attack_suspected", "uncertain", "genuine"),
            listOf(0.65f, 0.4f, 0.39f).map { PadAnalyzer.Snapshot(it, 1f, 6).verdict })
        val pad = PadAnalyzer()
        // Six frames of the scene that lights as OK score 0.2 within 0.05, inside genuine; reset
        // brings the frame count back to zero.
        repeat(6) { pad.analyze(scene(150, 130)) }
        assertEquals(6, pad.snapshot().frames)
        assertEquals(0.2f, pad.snapshot().screenScore, 0.05f)
        pad.reset()
        assertEquals(0, pad.snapshot().frames)
    }

    /**
     * JPEG at quality 90 with Base64 NO_WRAP, the form FrameFreshness.analyze reads.
     */
    private fun jpeg(b: Bitmap) = Base64.encodeToString(ByteArrayOutputStream().also { b.compress(Bitmap.CompressFormat.JPEG, 90, it) }.toByteArray(), Base64.NO_WRAP)

    @Test fun frameFreshnessFindsLoopedFrames() {
        val frames = listOf(scene(200, 20), scene(20, 200), scene(120, 60)).map(::jpeg)
        // The entry that is not an image is skipped rather than failing, so frames counts 3.
        val fresh = FrameFreshness.analyze(frames + "not an image")
        assertEquals(3, fresh.getInt("frames"))
        assertEquals(3, fresh.getInt("unique"))
        assertFalse(fresh.getBoolean("looped"))
        // Three copies of frame 0 followed by frame 1 give a longest identical run of 3. Only
        // neighbours are counted as duplicate pairs, which gives 2 rather than 3, and the sequence
        // is looped.
        val looped = FrameFreshness.analyze(listOf(frames[0], frames[0], frames[0], frames[1]))
        assertEquals(3, looped.getInt("max_identical_run"))
        assertEquals(2, looped.getInt("exact_duplicate_pairs"))
        assertTrue(looped.getBoolean("looped"))
        // A single frame is never looped.
        assertFalse(FrameFreshness.analyze(listOf(frames[0])).getBoolean("looped"))
    }

    @Test fun faceStateFramingAndActionProgress() {
        assertTrue(face.inOval())
        // Each variant breaks framing in one way: coverage 0.11, cx 0.69, yaw 15, multi set, or no
        // face.
        for (off in listOf(face.copy(coverage = 0.11f), face.copy(cx = 0.69f), face.copy(yaw = 15f), face.copy(multi = true), FaceState()))
            assertFalse("$off", off.inOval())
        // Yaw -18 completes turn_left and gives 0 for turn_right. Pitch -16 completes look_down,
        // both eyes at 0.25 complete blink and smile 0.55 completes smile. nod on the untouched
        // face gives 0.
        assertEquals(1f, face.copy(yaw = -18f).actionProgress("turn_left"))
        assertEquals(0f, face.copy(yaw = -18f).actionProgress("turn_right"))
        assertEquals(1f, face.copy(pitch = -16f).actionProgress("look_down"))
        assertEquals(1f, face.copy(leftEye = 0.25f, rightEye = 0.25f).actionProgress("blink"), 0.001f)
        assertEquals(1f, face.copy(smile = 0.55f).actionProgress("smile"))
        assertEquals(0f, face.actionProgress("nod"))
    }

    @Test fun deviceStabilityFromTiltTakesTheShortWayRound() {
        val m = MotionMonitor(RuntimeEnvironment.getApplication())
        // With no sensor added to the shadow SensorManager, available is false, yet stability is
        // still computed from the three given angles.
        assertFalse(m.available)
        assertEquals(MotionMonitor.Stability.STABLE, m.stability(0f, 4f, 0f))
        // An angle of 350 is only 10 away the short way round, so it is SOFT rather than HARD; 20
        // on the third axis is HARD.
        assertEquals(MotionMonitor.Stability.SOFT, m.stability(350f, 0f, 0f))
        assertEquals(MotionMonitor.Stability.HARD, m.stability(0f, 0f, 20f))
    }
}
