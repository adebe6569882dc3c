package ng.facededup.live.flow

import ng.facededup.live.FrameFreshness
import ng.facededup.live.FrameProof
import ng.facededup.live.toJsonArray
import org.json.JSONArray
import org.json.JSONObject

// The flow's calls to the backend, made with the controller's client and state.

/** Takes a location fix from the host's active location hook into the controller's geoFix. */
internal suspend fun runBackground(c: LivenessController) {
    val provider = c.activeLocationProvider ?: return
    runCatching { provider() }.getOrNull()?.let { c.geoFix = it }
}

/** The host's attestation token over the challenge nonce, or null without an attestation hook. */
internal suspend fun fetchToken(c: LivenessController, ch: JSONObject): String? =
    c.attestation?.invoke(ch.getString("nonce"))

/** Asks the backend for this check's request id ahead of the submission. */
internal fun prepare(c: LivenessController): Result<String> = runCatching {
    c.client.post("/v1/sdk/prepare", JSONObject().put("subject_id", c.subjectId)).getString("request_id")
}

/** Fetches a request id on demand, when prepare failed. */
internal fun requestIdOf(c: LivenessController): String =
    c.client.post("/v1/sdk/request-id", JSONObject().put("subject_id", c.subjectId)).getString("request_id")

/** Sends the check (challenge, proofs, device context, PAD, illumination, freshness) and returns the server's verdict. */
internal fun submitResult(
    c: LivenessController, fix: DoubleArray?, chosen: List<FrameProof>, rid: String, actions: List<String>,
    token: String?, padJson: JSONObject, ch: JSONObject,
): JSONObject {
    val body = JSONObject().apply {
        put("request_id", rid)
        put("subject_id", c.subjectId)
        put("session_id", ch.getString("session_id"))
        put("nonce", ch.getString("nonce"))
        put("method", ch.getString("method"))
        put("client_actions", JSONArray(actions))
        put("attestation_token", token ?: JSONObject.NULL)
        put("device_context", c.deviceContext())
        fix?.let { put("location", JSONObject().put("lat", it[0]).put("lng", it[1]).put("accuracy_m", it[2])) }
        put("pad", padJson)
        c.lastIllum?.let { put("illumination", it) }
        put("freshness", FrameFreshness.analyze(chosen.map { it.imageB64 }))
        put("ux", JSONObject().put("timeouts", c.uxTimeouts).put("swaps", c.uxSwaps))
        put("frames", chosen.toJsonArray())
        put("sdk_version", SDK_VERSION)
    }
    return c.client.post("/v1/sdk/liveness", body)
}
