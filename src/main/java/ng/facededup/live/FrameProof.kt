package ng.facededup.live

import org.json.JSONArray
import org.json.JSONObject

/**
 * One proof frame, optionally tagged with the action it proves.
 */
data class FrameProof(
    val imageB64: String,
    /** The action this frame proves. */
    val provesAction: String? = null,
) {
    fun toJson(): JSONObject = JSONObject().apply {
        put("image_b64", imageB64)
        // With org.json, putting a null value removes the key, so proves_action is omitted when
        // unset.
        put("proves_action", provesAction)
    }
}

/**
 * Keeps list order; an empty list yields an empty array.
 */
internal fun List<FrameProof>.toJsonArray(): JSONArray =
    JSONArray().also { arr -> forEach { arr.put(it.toJson()) } }
