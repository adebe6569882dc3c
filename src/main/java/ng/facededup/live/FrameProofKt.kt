@file:JvmName("FrameProofKt")

package ng.facededup.live

import org.json.JSONArray

/**
 * Keeps list order; an empty list yields an empty array.
 */
internal fun List<FrameProof>.toJsonArray(): JSONArray =
    JSONArray().also { arr -> forEach { arr.put(it.toJson()) } }
