package ng.facededup.live.flow

import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ng.facededup.live.FacededupConfig
import ng.facededup.live.LicenseCert
import ng.facededup.live.detect.ContinuityTracker
import ng.facededup.live.detect.FaceState
import org.json.JSONArray
import org.json.JSONObject

class LivenessController(
    val config: FacededupConfig,
    // App package id of the host app.
    var appPackage: String = "",
    // Optional network signals provider (null = no network signals).
    var networkSignals: (() -> JSONObject?)? = null,
    // Optional device signals provider; returns a JSONObject or null.
    var deviceSignals: (() -> JSONObject?)? = null,
    // This client's licence claims; its tenant id selects the remote challenge config.
    private var licenseClaims: LicenseCert.Claims? = null,
) {
    var onCue: (String) -> Unit = {}

    @Volatile private var face: FaceState? = null
    private val tracker = ContinuityTracker()
    @Volatile private var continuityBreak: String? = null

    // Optional location supplier. Off (null) by default so a host that never opts in
    // collects no location; a live host may overwrite the fix.
    var locationProvider: (() -> DoubleArray?)? = null
    // Optional suspending location supplier.
    var activeLocationProvider: (suspend () -> DoubleArray?)? = null
    @Volatile internal var geoFix: DoubleArray? = null

    private val pool = listOf("blink", "smile", "turn_left", "turn_right", "look_up", "look_down")
    private var chConfig: ResolvedChallenge? = null

    // Last known fix, else a fresh one from the location supplier.
    private fun geo(): DoubleArray? = geoFix ?: locationProvider?.invoke()

    /**
     * A remote illumination setting overrides the local one.
     */
    private val illumOn: Boolean get() = chConfig?.illumination ?: config.activeIllumination

    private companion object {
        private val cfgCache = ConcurrentHashMap<String, Pair<ResolvedChallenge, Long>>()
    }

    private suspend fun fetchChallengeConfig(): ResolvedChallenge? = withContext(Dispatchers.IO) {
        val t = licenseClaims?.tenantId ?: ""
        // Entries live for 30 minutes (1_800_000 ms) and are shared by every controller, keyed by
        // tenant id; with no claims the key is the empty string.
        cfgCache[t]?.let { (c, at) -> if (System.currentTimeMillis() - at <= 1_800_000L) return@withContext c }
        try {
            var u = config.baseUrl.trimEnd('/') + "/v1/sdk/challenge-config"
            if (t.isNotEmpty()) u += "?tenant=" + URLEncoder.encode(t, "UTF-8")
            (URL(u).openConnection() as HttpURLConnection).run {
                requestMethod = "GET"; connectTimeout = 6000; readTimeout = 6000
                if (responseCode != 200) return@withContext null
                val j = JSONObject(inputStream.bufferedReader().readText())
                val arr = j.optJSONArray("actions") ?: return@withContext null
                val acts = (0 until arr.length()).map { arr.getString(it) }
                if (acts.isEmpty()) return@withContext null
                val rc = ResolvedChallenge(acts, j.optInt("count", config.actionCount),
                    j.optBoolean("illumination", config.activeIllumination),
                    j.optBoolean("randomize", true))
                cfgCache[t] = rc to System.currentTimeMillis()
                rc
            }
        } catch (_: Throwable) { cfgCache[t]?.first }
    }

    /**
     * Pick a replacement action that is not already in the challenge. If the failing
     * action is the only motion gesture (turn/look), the replacement must be a motion
     * gesture too, so the challenge keeps one.
     */
    private fun swapAction(actions: List<String>, failingIdx: Int): String? {
        val motion = setOf("turn_left", "turn_right", "look_up", "look_down")
        val failing = actions[failingIdx]
        val allowedPool = chConfig?.actions ?: pool
        // Only a motion gesture that is the sole one left forces a motion replacement.
        val mustStayMotion = failing in motion && actions.filterIndexed { i, a -> i != failingIdx && a in motion }.isEmpty()
        val prefer = listOf("blink", "smile", "turn_left", "turn_right", "look_up", "look_down")
        // Returns null when every allowed action is already used.
        return prefer.firstOrNull { it in allowedPool && it !in actions && (!mustStayMotion || it in motion) }
    }

    /** Feed realtime face data to inform UI + continuity. */
    fun onFace(f: FaceState) {
        face = f
        when (ui.phase) {
            Phase.POSITION, Phase.HOLD -> ui = ui.copy(
                inOval = f.inOval(), step = positionScore(f))
            else -> {}
        }
        // Checks run only once the tracker is locked, and the first break reason is kept.
        if (tracker.isLocked() && continuityBreak == null) {
            val st = tracker.update(f, now())
            if (st != ContinuityTracker.Status.OK) continuityBreak = st.name
        }
    }

    /** 0..1 pre-check progress from distance-to-center, frontal pose and face coverage. */
    private fun positionScore(f: FaceState): Float {
        if (!f.present || f.multi) return 0f
        // Each axis falls to 0 at its limit: cx 0.59 (off by 0.09 of 0.18) scores 0.5 on that
        // axis, so a centred cy makes center 0.75.
        val center = 1f - ((kotlin.math.abs(f.cx - 0.5f) / 0.18f).coerceIn(0f, 1f) +
            (kotlin.math.abs(f.cy - 0.5f) / 0.20f).coerceIn(0f, 1f)) / 2f
        val forward = 1f - ((kotlin.math.abs(f.yaw) / 14f).coerceIn(0f, 1f) +
            (kotlin.math.abs(f.pitch) / 16f).coerceIn(0f, 1f)) / 2f
        // The divisor is about 0.3, so coverage 0.12 gives 0 and 0.42 or more gives 1; for
        // example, 0.27 gives 0.5.
        val fill = ((f.coverage - 0.12f) / 0.29999998f).coerceIn(0f, 1f)
        // The weaker of centring and pose limits the score, and low coverage scales it down.
        return (minOf(center, forward) * fill).coerceIn(0f, 1f)
    }

    private fun challenge(): JSONObject {
        val poolNow = chConfig?.actions ?: pool
        val n = (chConfig?.count ?: config.actionCount).coerceAtLeast(1)
        val actions = if (chConfig?.randomize == false) {
            // In order mode the first n are taken as listed, with no motion guarantee.
            poolNow.take(n)
        } else {
            // Guarantee at least one motion gesture (turn/look) when the pool has one;
            // the rest are drawn at random from the remaining pool.
            val motionSet = setOf("turn_left", "turn_right", "look_up", "look_down")
            val motionOpts = poolNow.filter { it in motionSet }
            // poolNow is never empty, because a remote list with no actions is dropped as null.
            val first = if (motionOpts.isNotEmpty()) motionOpts.random() else poolNow.first()
            // A pool smaller than n yields fewer actions than n.
            val rest = (poolNow - first).shuffled().take((n - 1).coerceAtLeast(0))
            (listOf(first) + rest).shuffled()
        }
        return JSONObject().apply {
            put("session_id", UUID.randomUUID().toString())
            put("nonce", UUID.randomUUID().toString())
            put("method", "face_liveness")
            put("actions", JSONArray(actions))
        }
    }

}
