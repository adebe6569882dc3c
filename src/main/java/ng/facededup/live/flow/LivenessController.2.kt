package ng.facededup.live.flow

import android.util.Base64
import androidx.compose.runtime.mutableStateOf
import java.util.concurrent.ConcurrentHashMap
import ng.facededup.live.FacededupConfig
import ng.facededup.live.FacededupResult
import ng.facededup.live.LicenseCert
import ng.facededup.live.LivenessClient
import ng.facededup.live.LivenessPayload
import ng.facededup.live.ResultCrypto
import ng.facededup.live.camera.CameraController
import ng.facededup.live.detect.ContinuityTracker
import ng.facededup.live.detect.FaceState
import ng.facededup.live.detect.MotionMonitor
import org.json.JSONArray
import org.json.JSONObject

class LivenessController(
    internal val client: LivenessClient,
    /** Subject's enrollment key. */
    internal val subjectId: String,
    val config: FacededupConfig = FacededupConfig(licenseToken = "", enrollmentId = subjectId),
) {

    companion object {
        // Lifetime of a cached resolved challenge config (30 min).
        private const val CFG_TTL_MS = 1_800_000L
        /**
         * Shared by every controller in the process; CFG_TTL_MS bounds how long an entry is used.
         */
        private val cfgCache = ConcurrentHashMap<String, Pair<ResolvedChallenge, Long>>()
    }

    lateinit var camera: CameraController


    var motion: MotionMonitor? = null

    private var locationProvider: (() -> DoubleArray?)? = null
    private var activeLocationProvider: (suspend () -> DoubleArray?)? = null
    @Volatile internal var geoFix: DoubleArray? = null

    private var networkSignals: (() -> JSONObject?)? = null

    private var deviceSignals: (() -> JSONObject?)? = null

    var attestation: (suspend (String) -> String?)? = null

    // ── state ─────────────────────────────────────────────────────────────
    var onResult: ((FacededupResult) -> Unit)? = null
    @Volatile private var resultSent = false

    private var chConfig: ResolvedChallenge? = null
    @Volatile private var continuityBreak: String? = null
    private var v2Key: PublicKeyProvider.Key? = null

    internal var uxSwaps = 0
    internal var uxTimeouts = 0

    private var appPackage: String = ""

    /**
     * Only the first call delivers a result; later calls return at once, so the earliest outcome
     * wins.
     */
    private fun finish(rawResult: FacededupResult) {
        if (resultSent) return
        resultSent = true


        // Frames are shrunk before branching, so every delivery path below carries the shrunk
        // frames.
        val result = if (rawResult.frameImagesB64.isNotEmpty())
            rawResult.copy(frameImagesB64 = rawResult.frameImagesB64.map { shrinkForEcho(it) })
        else rawResult

        val encrypting = config.security?.responseEncryption == true
        if (encrypting) {
            // Build the cleartext payload and encrypt it under the backend key.
            val pj = stripImageBytes(result.payloadJson ?: payloadJson(result))
            // With no v2Key, enc stays null and the caller gets outcome "error" with errorCode
            // "encryption_failed".
            val enc = v2Key?.let {
                ResultCrypto.encryptV2(
                    pj, it.keyId, it.spkiB64, it.keyExchange, it.sessionId, "android-2.0.0-beta.55",
                    result.requestId ?: subjectId,
                )
            }
            // Liveness and score travel only inside the encrypted payload.
            onResult?.invoke(
                FacededupResult(
                    outcome = if (enc != null && result.errorCode == null) "captured" else "error",
                    isLive = false, score = null, selfieImageB64 = result.selfieImageB64,
                    frameImagesB64 = result.frameImagesB64,
                    errorCode = if (enc != null) result.errorCode else "encryption_failed",
                    rawJson = null, payloadJson = null, encPayload = enc,
                    enrollmentId = null, requestId = null,
                ),
            )
            return
        }

        // The images-only path ships no liveness verdict, and isLive is always false here.
        if (config.returnImagesOnly) {
            onResult?.invoke(
                FacededupResult(
                    outcome = if (result.errorCode != null) "error" else "captured",
                    isLive = false, score = null,
                    selfieImageB64 = result.selfieImageB64, frameImagesB64 = result.frameImagesB64,
                    errorCode = result.errorCode, rawJson = null,
                    payloadJson = imagesOnlyPayload(result.selfieImageB64, result.frameImagesB64, subjectId, result.requestId),
                    enrollmentId = subjectId, requestId = result.requestId,
                ),
            )
            return
        }

        val out = if (result.payloadJson != null) {
            result
        } else {
            val pj = payloadJson(result)
            val lic = licenseClaims
            // enc is null when no license claims are held or when encryption returns null.
            val enc = lic?.let {
                ResultCrypto.encrypt(pj.toByteArray(Charsets.UTF_8), it.tenantId, it.encPubKeyB64, it.encAlg)
            }
            // With encryptedResultOnly, cleartext images and JSON are dropped; a failed encryption
            // becomes an error result, not a cleartext one.
            if (licenseClaims != null && config.encryptedResultOnly) {
                if (enc != null) {
                    result.copy(
                        selfieImageB64 = null, frameImagesB64 = emptyList(),
                        rawJson = null, payloadJson = null, encPayload = enc,
                    )
                } else {
                    result.copy(
                        outcome = "error", isLive = false, score = null,
                        selfieImageB64 = null, frameImagesB64 = emptyList(),
                        errorCode = "encryption_failed",
                        rawJson = null, payloadJson = null, encPayload = null,
                    )
                }
            } else {
                result.copy(payloadJson = pj, encPayload = enc)
            }
        }
        onResult?.invoke(out)
    }

    /**
     * Any failure, including a null echoFrameSpec, returns the input unchanged.
     */
    private fun shrinkForEcho(b64: String): String = try {
        val spec = config.echoFrameSpec ?: throw IllegalStateException("echo off")
        val bytes = Base64.decode(b64, Base64.NO_WRAP)
        val src = android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            ?: throw IllegalStateException("decode failed")
        // The 1f cap means frames are never enlarged; for example, 1280x720 into a 640x480 spec
        // gives scale min(0.5, 0.667, 1) = 0.5, so the output is 640x360.
        val scale = minOf(
            spec.width.toFloat() / src.width, spec.height.toFloat() / src.height, 1f,
        )
        val out = if (scale < 1f)
            android.graphics.Bitmap.createScaledBitmap(
                src, (src.width * scale).toInt().coerceAtLeast(1),
                (src.height * scale).toInt().coerceAtLeast(1), true,
            ) else src
        val baos = java.io.ByteArrayOutputStream()
        out.compress(android.graphics.Bitmap.CompressFormat.JPEG, spec.quality, baos)
        // The scaled bitmap is recycled only when it is a separate object, so src is not recycled
        // twice.
        if (out !== src) out.recycle()
        src.recycle()
        val s = Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP)
        // The re-encoded frame is kept only if it is actually shorter than the original.
        if (s.length < b64.length) s else b64
    } catch (_: Throwable) { b64 }

    private fun imagesOnlyPayloadImg(b: String) =
        JSONObject().put("image_type", "image_type_2").put("image", b)

    private fun imagesOnlyPayload(
        selfie: String?, frames: List<String>, subjectId: String?, requestId: String?,
    ): String = JSONObject().apply {
        put("type", "liveness")
        // user_id and request_id are left out when null, but selfie_image is always present, as
        // JSON null when there is no selfie.
        if (subjectId != null) put("user_id", subjectId)
        if (requestId != null) put("request_id", requestId)
        put("selfie_image", if (selfie != null) imagesOnlyPayloadImg(selfie) else JSONObject.NULL)
        put("liveliness_images", JSONArray().also { a -> frames.forEach { a.put(imagesOnlyPayloadImg(it)) } })
    }.toString()

    private fun payloadJson(r: FacededupResult): String {
        var device = lastDevice; var network = lastNetwork; var location = lastLocation

        // Sections in rawJson override the cached last* values, and malformed JSON is ignored,
        // leaving those values in place.
        r.rawJson?.let { raw ->
            runCatching {
                val resp = JSONObject(raw)
                resp.optJSONObject("device")?.let { device = it }
                resp.optJSONObject("network")?.let { network = it }
                resp.optJSONObject("location")?.let { location = it }
            }
        }

        // deviceContext only fills device or network when still missing; location has no such
        // fallback and may stay null.
        if (device == null || network == null) {
            val dc = deviceContext()
            if (device == null) device = dc.optJSONObject("device")
            if (network == null) network = dc.optJSONObject("network")
        }
        return LivenessPayload.build(
            outcome = r.outcome, isLive = r.isLive, score = r.score,
            selfieImageB64 = r.selfieImageB64, frameImagesB64 = r.frameImagesB64,
            device = device, network = network, location = location,
        ).toString()
    }

    private var lastDevice: JSONObject? = null
    private var lastNetwork: JSONObject? = null
    private var lastLocation: JSONObject? = null


    private val phoneStillThresh = 0.6f
    private val deviceTiltMax = 8.0f
    private val motionHoldMs = 2000L

    private var motionViolations = 0

    private var licenseClaims: LicenseCert.Claims? = null

    private fun finishError(code: String, outcome: String = "error") {
        // camera is lateinit, so it is checked first; stop failures are swallowed so the error
        // result is still delivered.
        if (::camera.isInitialized) try { camera.stop() } catch (_: Throwable) {}
        finish(
            FacededupResult(
                outcome = outcome, isLive = false, score = null,
                selfieImageB64 = null, frameImagesB64 = emptyList(),
                errorCode = code, rawJson = null,
            ),
        )
    }

    @Volatile private var face = FaceState()
    private val uiState = mutableStateOf(UiState())
    var ui: UiState
        get() = uiState.value
        private set(v) { uiState.value = v }
    /**
     * Returns -1 until the camera is assigned.
     */
    val currentFaceLuma: Float get() = if (::camera.isInitialized) camera.lightingState.faceLuma else -1f

    private val faceShakeMax = 7.0f
    private var onCue: (String) -> Unit = {}



    internal var lastIllum: JSONObject? = null

    private val lookPitchDeg = 14.0f
    private val pitchBaselineN = 6

    private val pool = listOf("turn_left", "turn_right", "look_up", "look_down", "blink", "smile")
    private val holdMs = 650L
    private val tickMs = 60L
    private val PAD_REJECT = 0.65f
    private val FLOW_TIMEOUT_MS = 90_000L
    private val tracker = ContinuityTracker()
}
