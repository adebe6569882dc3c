/*
 * Sets up an ML Kit face detector in fast mode, with smile and eye classification and tracking ids
 * but no landmarks. It then turns a detection result into one FaceState. Callers run detection
 * through client and pass the returned faces, with the frame size, to toState. toState picks the
 * face with the largest box and reports its position and size as fractions of the frame.
 */
package ng.facededup.live.detect

import com.google.mlkit.vision.face.Face
import com.google.mlkit.vision.face.FaceDetection
import com.google.mlkit.vision.face.FaceDetector
import com.google.mlkit.vision.face.FaceDetectorOptions

/** Wraps ML Kit Face Detection: builds a FaceState for the most prominent face. */
class FaceAnalyzer {
    private val detector = FaceDetection.getClient(
        FaceDetectorOptions.Builder()
            .setPerformanceMode(FaceDetectorOptions.PERFORMANCE_MODE_FAST)
            .setClassificationMode(FaceDetectorOptions.CLASSIFICATION_MODE_ALL) // smile + eyes
            .setLandmarkMode(FaceDetectorOptions.LANDMARK_MODE_NONE)
            .enableTracking()
            .build()
    )

    fun client(): FaceDetector = detector

    /** @param frontMirror true for front camera (selfie mirror) */
    fun toState(faces: List<Face>, imgW: Int, imgH: Int, frontMirror: Boolean): FaceState {
        // An empty list or a bad frame size gives the default state, where present is false.
        if (faces.isEmpty() || imgW <= 0 || imgH <= 0) return FaceState()
        // The largest box area wins.
        val f = faces.maxBy { it.boundingBox.let { b -> b.width() * b.height() } }
        val b = f.boundingBox
        // For example, a 240×320 box in a 480×640 frame gives a coverage of 0.25.
        val coverage = (b.width().toFloat() * b.height()) / (imgW.toFloat() * imgH)
        var cx = b.exactCenterX() / imgW
        val cy = b.exactCenterY() / imgH
        var yaw = f.headEulerAngleY
        // Front-camera results are flipped so that left and right match the mirrored preview.
        // Pitch and roll are not changed.
        if (frontMirror) { cx = 1f - cx; yaw = -yaw } // mirror preview horizontally
        // multi is still set when several faces exist, even though only the largest is used.
        // Missing probabilities become smile 0 and eyes open 1, so missing data never looks like a
        // blink.
        return FaceState(
            present = true, multi = faces.size > 1,
            cx = cx.coerceIn(0f, 1f), cy = cy.coerceIn(0f, 1f), coverage = coverage.coerceIn(0f, 1f),
            yaw = yaw, pitch = f.headEulerAngleX, roll = f.headEulerAngleZ,
            smile = f.smilingProbability ?: 0f,
            leftEye = f.leftEyeOpenProbability ?: 1f,
            rightEye = f.rightEyeOpenProbability ?: 1f,
            trackingId = f.trackingId
        )
    }
}
