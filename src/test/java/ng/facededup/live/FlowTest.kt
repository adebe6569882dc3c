/*
 * Runs whole checks end to end against the local Backend and the scripted camera clip, then
 * inspects each FacededupResult: its outcome, error code, server JSON, payload JSON or encrypted
 * payload. Every test goes through Host.check, which builds a LivenessController on a Robolectric
 * activity and pumps the main looper until a result arrives. Host.newProcess runs before each test
 * so the challenge config and public key caches start empty, which keeps the config request count
 * independent of test order. The backend is stopped after each test, and tests that need other
 * server settings replace it first.
 */
package ng.facededup.live

import android.graphics.BitmapFactory
import android.util.Base64
import ng.facededup.live.flow.PublicKeyProvider
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode
import standin.Backend

/** After the capture: remote config, submission, echo, delivery, licence and failures, each through the start with the stand-in camera and backend. */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class FlowTest {
    // The server asks for one blink, without illumination, so each check is short.
    private var backend = Backend(actions = listOf("blink"), count = 1, randomize = false, illumination = false).start()

    /**
     * The blink clip matches the default backend's single blink action, so each check can finish
     * quickly.
     */
    @Before fun newProcess() { Host.newProcess(); Host.blinkClip() }

    /**
     * Stops whichever backend is current, including one a test swapped in.
     */
    @After fun stop() = backend.stop()

    /**
     * Reads backend.url when called, so a test that replaces the backend must call this
     * afterwards; security null with returnImagesOnly false gives plain delivery unless a test
     * overrides them.
     */
    private fun config(security: SecurityConfig? = null, returnImagesOnly: Boolean = false) =
        FacededupConfig(baseUrl = backend.url, subjectId = "s1", security = security, returnImagesOnly = returnImagesOnly)

    /**
     * Two checks run in one process. Both must prompt Smile before Blink, in the order the server
     * gave. Neither may record illumination, since the server turned it off. The backend must see
     * exactly one config GET, so the second check has to use the cached config.
     */
    @Test fun remoteChallengeConfigIsUsedInOrderAndCachedForTheProcess() {
        backend.stop()
        backend = Backend(actions = listOf("smile", "blink"), count = 2, randomize = false, illumination = false).start()
        // The smile segment is added to the blink one so that both actions the server asks for
        // occur in the clip.
        Host.clip("600\n300 eyes=0.1\n600\n500 smile=0.9\n")
        repeat(2) {
            val run = Host.check(config())
            // Prompts are recorded as "big | hint"; cutting at " |" keeps the headline, and
            // distinct collapses repeats so only the order of first appearance is compared.
            val labels = run.prompts.map { it.substringBefore(" |") }.filter { it == "Smile" || it == "Blink" }.distinct()
            assertEquals(listOf("Smile", "Blink"), labels)
            assertNull(run.controller.lastIllum)
            assertEquals("live", run.results.single().outcome)
        }
        assertEquals(1, backend.requests.count { it == "GET /v1/sdk/challenge-config" })
    }

    @Test fun checkIsSubmittedAndTheServersVerdictReturnedAsTheFullPayload() {
        // The location provider is injected before start, and only its first value, 6.45, is
        // checked as lat in the submitted payload.
        val r = Host.check(config(), setup = { it.activeLocationProvider = { doubleArrayOf(6.45, 3.39, 12.0) } }).results.single()
        val server = JSONObject(r.rawJson!!)
        val payload = JSONObject(r.payloadJson!!)
        assertEquals(6.45, payload.getJSONObject("location").getDouble("lat"), 0.0)
        assertTrue(payload.getJSONObject("device").has("root_suspected") && payload.getJSONObject("network").has("connection_type"))
        assertEquals("live", r.outcome)
        assertTrue(r.isLive)
        // The result score is the server score scaled to a whole percentage and truncated by
        // toInt: a server score of 0.87 gives 87.
        assertEquals((100 * server.getDouble("score")).toInt(), r.score)
        assertTrue(server.getJSONObject("checks").getBoolean("actions_proven"))
        assertEquals(server.getString("request_id"), r.requestId)
        assertTrue(payload.getBoolean("is_live"))
        // The first frame is decoded and measured; the 360 by 480 bound checks that frames are
        // downscaled before they go into the result.
        val frame = Base64.decode(r.frameImagesB64.first(), Base64.DEFAULT)
        val size = BitmapFactory.decodeByteArray(frame, 0, frame.size).let { it.width to it.height }
        assertTrue(size.toString(), size.first <= 360 && size.second <= 480)
    }

    /**
     * With screen=1 in the scene, the local presentation-attack score overrides the server's
     * verdict, so the outcome is not_live and the raw JSON carries local_pad_override.
     */
    @Test fun strongLocalPadScoreTurnsLiveIntoNotLive() {
        Host.clip("600 screen=1\n300 eyes=0.1 screen=1\n")
        val r = Host.check(config()).results.single()
        assertEquals("not_live", r.outcome)
        assertEquals("presentation_attack_suspected", JSONObject(r.rawJson!!).getString("local_pad_override"))
    }

    /**
     * With submitToServer false the backend gets no POST at all; the result is captured and lists
     * the actions done on the device, here the one blink.
     */
    @Test fun echoModeCapturesLocallyAndSendsNothing() {
        val r = Host.check(config().copy(submitToServer = false)).results.single()
        assertEquals("captured", r.outcome)
        assertEquals("blink", JSONObject(r.rawJson!!).getJSONArray("client_actions").getString(0))
        assertFalse(backend.requests.any { it.startsWith("POST") })
    }

    @Test fun resultIsDeliveredInEachMode() {
        val encrypted = Host.check(config(SecurityConfig(), returnImagesOnly = true)).results.single()
        assertEquals("captured", encrypted.outcome)
        // The backend's private key must open the payload, so it was encrypted with the key the
        // backend served; the decrypted result must hold no image data.
        val payload = Decrypt.v2(encrypted.encryptedPayload!!, backend.keyPair.private).getJSONObject("result")
        assertEquals("live", payload.getString("outcome"))
        assertFalse(payload.has("best_face_image") || payload.getJSONObject("selfie_image").has("image"))

        val images = Host.check(config(returnImagesOnly = true)).results.single()
        val onlyImages = JSONObject(images.payloadJson!!)
        assertEquals("captured", images.outcome)
        assertTrue(onlyImages.getJSONObject("selfie_image").has("image") && onlyImages.getJSONArray("liveliness_images").length() == 1)

        // An embedded key source here ends in ENCRYPTION_FAILED with no encrypted payload, still
        // as a single result.
        val embedded = Host.check(config(SecurityConfig(publicKeySource = SecurityConfig.KeySource.EMBEDDED))).results.single()
        assertEquals(FacededupError.ENCRYPTION_FAILED, embedded.errorCode)
        assertNull(embedded.encryptedPayload)
    }

    @Test fun licenceIsRequiredAndAnUnverifiedCertificateRefused() {
        // requireLicense without a certificate gives LICENSE_MISSING; a certificate that does not
        // verify gives LICENSE_INVALID.
        assertEquals(FacededupError.LICENSE_MISSING, Host.check(config().copy(requireLicense = true)).results.single().errorCode)
        assertEquals(FacededupError.LICENSE_INVALID, Host.check(config().copy(licenseCert = "eyJ0ZW5hbnRfaWQiOiJ0In0.c2ln")).results.single().errorCode)
    }

    @Test fun failuresEndTheCheckWithTheirOutcome() {
        // The backend is stopped before this check, so submission cannot connect and the check
        // reports NETWORK.
        backend.stop()
        Host.passClip()
        assertEquals(FacededupError.NETWORK, Host.check(config().copy(actionCount = 1, activeIllumination = false)).results.single().errorCode)
        assertEquals(FacededupError.CAMERA, Host.check(config(), Host.activity(camera = false)).results.single().errorCode)
        // A clip with faces=0, with the looper clock moving 1000 ms a turn, lets the check's time
        // limit pass quickly and gives TIMEOUT.
        Host.clip("1000 faces=0")
        assertEquals(FacededupError.TIMEOUT, Host.check(config(), pumpMs = 1000).results.single().errorCode)

        val act = Host.activity()
        val run = Host.check(config(), act, stop = { it.ui.big == "Look at the camera" })
        // Host.check has already backed out once because stop held. This second back press checks
        // that no further result comes, since run.results is the same list the result callback
        // appends to.
        act.onBackPressedDispatcher.onBackPressed()
        assertEquals(1, run.results.size)
        assertEquals(FacededupError.CANCELLED, run.results[0].outcome)
        assertEquals(FacededupError.CANCELLED, run.results[0].errorCode)
    }
}
