package ng.facededup.live

import android.graphics.Bitmap
import android.util.Base64
import kotlinx.coroutines.runBlocking
import ng.facededup.live.flow.LivenessController
import ng.facededup.live.flow.PublicKeyProvider
import ng.facededup.live.flow.prepare
import ng.facededup.live.flow.requestIdOf
import ng.facededup.live.flow.submitResult
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import standin.Backend
import java.io.ByteArrayOutputStream
import java.io.IOException

/** The SDK's network calls against the backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class BackendTest {
    private val backend = Backend(keyAlg = "RSA").start()

    @Before fun newProcess() = Host.newProcess()

    @After fun stop() = backend.stop()

    private fun resolve(sec: SecurityConfig?) = runBlocking { PublicKeyProvider.resolve(FacededupConfig(backend.url, "s1", security = sec)) }

    @Test fun publicKeyResolvesFromEachSource() {
        val remote = resolve(SecurityConfig())!!
        assertEquals(PublicKeyProvider.keyId(remote.spkiB64), remote.keyId)
        assertEquals("RSA-OAEP-256", remote.keyExchange)
        val session = resolve(SecurityConfig(sessionKeys = true))!!
        assertTrue(session.sessionId.isNotEmpty())
        assertEquals(remote.spkiB64, session.spkiB64)
        val integrator = resolve(SecurityConfig(publicKeySource = SecurityConfig.KeySource.INTEGRATOR, integratorPublicKeyB64 = remote.spkiB64))!!
        assertEquals(remote.keyId to "RSA-4096", integrator.keyId to integrator.keyExchange)
        assertEquals("", resolve(SecurityConfig(publicKeySource = SecurityConfig.KeySource.EMBEDDED))!!.spkiB64)
        assertNull(resolve(SecurityConfig(responseEncryption = false)))
        backend.stop()
        assertEquals(remote, resolve(SecurityConfig()))
        assertEquals("", resolve(SecurityConfig(cacheDurationMinutes = -1))!!.spkiB64)
    }

    @Test fun submissionIsJudgedByTheServer() {
        val c = LivenessController(Host.activity(), FacededupConfig(backend.url, "s1")) {}
        val rid = prepare(c).getOrThrow()
        assertNotEquals(rid, requestIdOf(c))
        val jpeg = ByteArrayOutputStream().also { Bitmap.createBitmap(48, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 80, it) }
        val proof = FrameProof(Base64.encodeToString(jpeg.toByteArray(), Base64.NO_WRAP), "blink")
        val ch = JSONObject().put("session_id", "x").put("nonce", "n").put("method", "face_liveness")
        val pad = JSONObject().put("local_gate", false)
        val good = submitResult(c, doubleArrayOf(6.5, 3.4, 10.0), listOf(proof), rid, listOf("blink"), "tok", pad, ch)
        assertEquals("live", good.getString("outcome"))
        assertEquals(1.0, good.getDouble("score"), 0.0)

        val forged = submitResult(c, null, listOf(proof.copy(imageB64 = "bm90IGFuIGltYWdl")), "forged", listOf("blink"), null, pad, ch)
        assertEquals("not_live", forged.getString("outcome"))
        assertFalse(forged.getJSONObject("checks").getBoolean("request_id") || forged.getJSONObject("checks").getBoolean("actions_proven"))
        backend.stop()
        assertTrue(prepare(c).isFailure)
        assertThrows(IOException::class.java) { requestIdOf(c) }
    }
}
