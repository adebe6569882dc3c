package ng.facededup.live

import android.graphics.BitmapFactory
import android.os.Looper
import android.util.Base64
import androidx.camera.view.PreviewView
import ng.facededup.live.camera.CameraController
import ng.facededup.live.detect.FaceState
import ng.facededup.live.detect.LightingAnalyzer.Verdict
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList

/** The camera pipeline, from a stand-in frame to what the flow reads. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CameraTest {
    private fun pipeline(clip: String, frames: Int = 8): Pair<CameraController, FaceState> {
        Host.clip(clip)
        val act = Host.activity()
        val faces = CopyOnWriteArrayList<FaceState>()
        val cam = CameraController(act, FacededupConfig("http://127.0.0.1:9", "s1"), { faces += it })
        cam.start(act, PreviewView(act)) { throw AssertionError(it) }
        val end = System.currentTimeMillis() + 20_000
        while (cam.padSnapshot().frames < frames && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16))
            Thread.sleep(10)
        }
        return cam to faces.last()
    }

    private fun size(b64: String) = Base64.decode(b64, Base64.DEFAULT).let { BitmapFactory.decodeByteArray(it, 0, it.size) }.let { it.width to it.height }

    @Test fun frameBecomesFaceStateLightingPadAndGrabbedJpegs() {
        val (cam, f) = pipeline("1000 cx=0.4 yaw=20 smile=0.7")
        assertTrue(f.present && !f.multi)
        assertEquals(0.6f, f.cx, 0.03f)
        assertEquals(-20f, f.yaw)
        assertEquals(0.7f, f.smile)
        assertEquals(0.42f * 0.56f, f.coverage, 0.02f)
        assertEquals(Verdict.OK, cam.lightingState.verdict)
        assertEquals("genuine", cam.padSnapshot().verdict)
        assertTrue(cam.sampleFaceLuma() > 100f)
        val selfie = cam.grabSelfie()!!
        assertNull(selfie.provesAction)
        assertEquals(540 to 720, size(selfie.imageB64))
        val action = cam.grabFrame("smile")!!
        assertEquals("smile", action.provesAction)
        assertEquals(480 to 640, size(action.imageB64))
        cam.resetPad()
        assertTrue(cam.padSnapshot().frames < 3)
        cam.stop()
    }

    @Test fun darkSceneScreenReplayAndNoFaceAreTold() {
        pipeline("1000 light=0.2").first.run { assertEquals(Verdict.DARK, lightingState.verdict); stop() }
        pipeline("1000 screen=1", frames = 16).first.run { assertEquals("attack_suspected", padSnapshot().verdict); stop() }
        val (cam, f) = pipeline("1000 faces=0")
        assertFalse(f.present)
        assertEquals(-1f, cam.sampleFaceLuma())
        cam.stop()
    }
}
