package ng.facededup.live.flow

import android.graphics.Color
import android.os.Build
import kotlinx.coroutines.delay
import kotlinx.coroutines.withTimeoutOrNull
import ng.facededup.live.FrameProof
import ng.facededup.live.IntegrityScanner
import org.json.JSONArray
import org.json.JSONObject
import java.util.concurrent.CancellationException
import kotlin.random.Random

class LivenessController {
    private val FLOW_TIMEOUT_MS: Long
    var lastIllum: JSONObject? = null
    private var deviceSignals: (() -> JSONObject?)? = null
    private var networkSignals: (() -> JSONObject?)? = null
    private var lastDevice: JSONObject? = null
    private var lastNetwork: JSONObject? = null
    private var lastLocation: JSONObject? = null

    internal fun deviceContext(): JSONObject {
        val device = JSONObject()
        device.put("platform", "android")
        device.put("os", "android")
        device.put("os_version", Build.VERSION.RELEASE)
        device.put("model", Build.MODEL)
        device.put("manufacturer", Build.MANUFACTURER)
        val integ = IntegrityScanner.scan()
        val keys = integ.keys()
        // Same-named keys overwrite earlier ones, and device signals then override integrity keys.
        while (keys.hasNext()) { val k = keys.next(); device.put(k, integ.get(k)) }
        deviceSignals?.invoke()?.let { p ->
            val it = p.keys()
            while (it.hasNext()) { val k = it.next(); device.put(k, p.get(k)) }
        }

        val network = networkSignals?.invoke() ?: JSONObject()
        val context = JSONObject()
        context.put("device", device)
        context.put("network", network)
        // Location is added only when geo() returns a value, read as lat, lng, accuracy.
        geo()?.let { a ->
            val loc = JSONObject().put("lat", a[0]).put("lng", a[1]).put("accuracy_m", a[2])
            context.put("location", loc)
            lastLocation = loc
        }
        context.put("timing", JSONObject())
        lastDevice = device
        lastNetwork = network
        return context
    }

    private suspend fun illumination(frames: ArrayList<FrameProof>) {
        // White, a random wash, then near-black, so the middle flash differs from run to run.
        val seq = listOf(Color.WHITE, randomWash(), 0xFF111111.toInt())
        val arr = JSONArray()
        var bright = -1f
        var dim = -1f
        seq.forEachIndexed { idx, c ->
            ui = ui.copy(phase = Phase.ILLUM, instruction = "Hold still", sub = "", toast = false, challengeType = null, illumColor = c)
            delay(220)
            camera.grabFrame("illum")?.let { frames.add(it) }
            val avg = camera.sampleFaceLuma()
            // The mask drops alpha, so white is written as "#FFFFFF".
            val o = JSONObject(); o.put("color", "#%06X".format(c and 0xFFFFFF)); o.put("luma", avg)
            arr.put(o)
            // First (white) and last (dark) flashes give the brightness delta
            if (idx == 0) bright = avg
            if (idx == seq.size - 1) dim = avg
            delay(80)
        }
        ui = ui.copy(illumColor = null)
        // A negative luma reading on either end counts as responded; otherwise white must beat
        // dark by more than 5, e.g. 120 vs 110 gives delta 10 (true), 100 vs 97 gives 3 (false).
        val responded = bright < 0f || dim < 0f || bright - dim > 5f
        lastIllum = JSONObject().apply { put("sequence", arr); put("responded", responded); put("delta", bright - dim) }
    }

    private fun randomWash(): Int {
        // Each channel is 80..255 (the upper bound is exclusive), so the wash is never dark.
        val r = Random.nextInt(80, 256); val g = Random.nextInt(80, 256); val b = Random.nextInt(80, 256)
        // Alpha is forced opaque; r=0x80, g=0xC0, b=0xFF gives 0xFF80C0FF.
        return (0xFF shl 24) or (r shl 16) or (g shl 8) or b
    }

    suspend fun run() {
        try {
            val finished = withTimeoutOrNull(FLOW_TIMEOUT_MS) { runFlow() }
            if (finished == null) {
                ui = ui.copy(phase = Phase.ERROR, instruction = "Timed out", sub = "Couldn't complete \u2014 check camera permission & lighting", kind = "error")
                finishError("timeout")
            }
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            // Surface any other failure instead of leaving the flow stuck.
            ui = ui.copy(phase = Phase.ERROR, instruction = "Something went wrong", sub = t.message ?: "Please try again", kind = "error")
            finishError("unknown_error")
        }
    }

}
