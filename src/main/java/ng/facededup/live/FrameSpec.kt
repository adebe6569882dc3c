package ng.facededup.live

/**
 * Width, height and quality of the emitted frame images.
 */
data class FrameSpec(
    /** The width of each emitted frame image. */
    val width: Int,
    /** The height of each emitted frame image. */
    val height: Int,
    /** The quality frames are encoded at. */
    val quality: Int,
)
