package ng.facededup.live.flow

import ng.facededup.live.detect.FaceState
import org.json.JSONObject
import kotlin.math.abs

private const val SDK_VERSION = "android-2.0.0-beta.55"

/** Strip the image bytes from the payload JSON; returns the input unchanged if it cannot be parsed. */
private fun stripImageBytes(json: String): String =
    runCatching {
        val o = JSONObject(json)
        o.remove("best_face_image")
        o.optJSONObject("selfie_image")?.remove("image")
        o.optJSONArray("liveliness_images")?.let { a ->
            for (i in 0 until a.length()) a.optJSONObject(i)?.remove("image")
        }
        o.toString()
    }.getOrElse { json }

/** Single direction for an action, or null for an unknown action. */
private fun dirOf(action: String) = when (action) {
    "look_up" -> ""; "look_down" -> "down"
    "turn_left" -> "left"; "turn_right" -> "right"; else -> null
}

private fun FaceState.inOvalLoose() =
    present && !multi && coverage in 0.10f..0.70f &&
        abs(cx - 0.5f) < 0.28f && abs(cy - 0.5f) < 0.30f
