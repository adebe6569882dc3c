package ng.facededup.live.flow

/**
 * Immutable UI state for the whole check.
 */
data class UiState(
    val phase: Phase = Phase.POSITION,
    val big: String = "Position your face",
    val hint: String = "Hold your phone at eye level, good light",
    val ring: Float = 0f,
    val ovalOk: Boolean = false,
    val positionScore: Float = 0f,
    val wrong: Boolean = false,
    val alert: Boolean = false,
    val step: Int = 0,
    val steps: Int = 0,
    val dir: String? = null,
    val passTick: Int = 0,
    val failTick: Int = 0,
    val outcome: String? = null,
    val score: Int? = null,
    val rawJson: String? = null,
    val bestImageB64: String? = null,
    val flashColor: Int? = null,
)
