package ng.facededup.live

import androidx.compose.ui.graphics.Color

/** Default frame caps (width, height, JPEG quality) for the selfie and action captures. */
private const val DEFAULT_MAX_WIDTH = 540
/**
 * Width and height keep a 3:4 portrait ratio (540 x 720); the echo spec's 360 x 480 keeps the same
 * ratio.
 */
private const val DEFAULT_MAX_HEIGHT = 720
private const val DEFAULT_JPEG_QUALITY = 85
/**
 * Action frames are capped smaller at the same 3:4 ratio: 480 x 640 is 307,200 pixels, about 79%
 * of the selfie's 388,800.
 */
private const val ACTION_MAX_WIDTH = 480
private const val ACTION_MAX_HEIGHT = 640
/**
 * JPEG quality runs 0 to 100; action frames trade detail for size at 70 against the selfie's 85.
 */
private const val ACTION_JPEG_QUALITY = 70

/**
 * Full configuration for a liveness session: endpoint, subject, licensing,
 * branding and the frame-size caps, kept in this one object.
 *
 * - [selfieSpec] caps the selfie.
 * - [actionSpec] caps the action frames.
 * - [echoFrameSpec] caps the echo-challenge frames; it may be `null`.
 */
data class FacededupConfig(
    val baseUrl: String,
    val subjectId: String,
    val licenseCert: String? = null,
    val encryptedResultOnly: Boolean = true,
    val requireLicense: Boolean = false,
    val returnImagesOnly: Boolean = true,
    val security: SecurityConfig? = SecurityConfig(),
    val submitToServer: Boolean = true,
    val showResultJson: Boolean = false,
    val activeIllumination: Boolean = true,
    val actionCount: Int = 3,
    val maxFrames: Int = 8,
    val brandColor: Color = Color(0xFF0F585B),
    val pageColor: Color = Color(0xFFEDF1F3),
    val cardColor: Color = Color.White,
    val successColor: Color = Color(0xFF16A34A),
    val errorColor: Color = Color(0xFFEF4444),
    val titleSize: Float = 22f,
    val hintSize: Float = 14f,
    val selfieSpec: FrameSpec = FrameSpec(DEFAULT_MAX_WIDTH, DEFAULT_MAX_HEIGHT, DEFAULT_JPEG_QUALITY),
    val actionSpec: FrameSpec = FrameSpec(ACTION_MAX_WIDTH, ACTION_MAX_HEIGHT, ACTION_JPEG_QUALITY),
    val echoFrameSpec: FrameSpec? = FrameSpec(360, 480, 60),
)
