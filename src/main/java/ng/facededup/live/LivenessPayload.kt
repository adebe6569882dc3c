package ng.facededup.live

import org.json.JSONArray
import org.json.JSONObject

/**
 * The full liveness payload handed to the host: verdict, images and the device, network and
 * location context. Its images sit under best_face_image, selfie_image.image and
 * liveliness_images[].image, as in the images-only payload.
 */
internal object LivenessPayload {
    private fun img(b64: String) = JSONObject().put("image_type", "image_type_2").put("image", b64)

    fun build(
        outcome: String, isLive: Boolean, score: Int?, selfieImageB64: String?, frameImagesB64: List<String>,
        device: JSONObject?, network: JSONObject?, location: JSONObject?,
    ): JSONObject = JSONObject().apply {
        put("type", "liveness")
        put("outcome", outcome)
        put("is_live", isLive)
        put("score", score ?: JSONObject.NULL)
        selfieImageB64?.let { put("best_face_image", it) }
        put("selfie_image", selfieImageB64?.let { img(it) } ?: JSONObject.NULL)
        put("liveliness_images", JSONArray().also { a -> frameImagesB64.forEach { a.put(img(it)) } })
        put("device", device ?: JSONObject.NULL)
        put("network", network ?: JSONObject.NULL)
        put("location", location ?: JSONObject.NULL)
    }
}
