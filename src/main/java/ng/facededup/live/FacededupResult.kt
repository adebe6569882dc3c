/*
 * Carries one liveness check's outcome, score, images, error code and optional payload fields.
 */
package ng.facededup.live

data class FacededupResult(
    val outcome: String,
    val isLive: Boolean,
    val score: Int?,
    val selfieImageB64: String?,
    val frameImagesB64: List<String>,
    val errorCode: String?,
    val rawJson: String?,
    val payloadJson: String? = null,
    val encryptedPayload: String? = null,
    val subjectId: String? = null,
    val requestId: String? = null,
) {
    /**
     * Only the exact, case-sensitive outcome live counts as passed.
     */
    val passed: Boolean get() = outcome == "live"
}
