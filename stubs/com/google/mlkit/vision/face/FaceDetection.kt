// Stand-in for ML Kit face detection (com.google.mlkit:face-detection is not served here): only
// the members FaceAnalyzer calls. It reports the faces that the stand-in camera drew into the
// frame it is given (standin/Scene.kt); InputImage and Task are the served ML Kit and gms classes.
package com.google.mlkit.vision.face

import android.graphics.Rect
import com.google.android.gms.tasks.Task
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.vision.common.InputImage
import standin.Scene

class Face internal constructor(
    val boundingBox: Rect,
    val headEulerAngleX: Float,
    val headEulerAngleY: Float,
    val headEulerAngleZ: Float,
    val smilingProbability: Float?,
    val leftEyeOpenProbability: Float?,
    val rightEyeOpenProbability: Float?,
    val trackingId: Int?,
)

object FaceDetection {
    fun getClient(options: FaceDetectorOptions): FaceDetector = FaceDetector(options)
}

class FaceDetector internal constructor(private val options: FaceDetectorOptions) {
    fun process(image: InputImage): Task<List<Face>> = Tasks.forResult(
        Scene.facesIn(image.bitmapInternal).mapIndexed { i, d ->
            val p = d.pose
            val classify = options.classificationMode == FaceDetectorOptions.CLASSIFICATION_MODE_ALL
            Face(
                d.box, p.pitch, p.yaw, p.roll,
                if (classify) p.smile else null, if (classify) p.eyes else null, if (classify) p.eyes else null,
                if (options.tracking) p.id + i else null,
            )
        },
    )
}

class FaceDetectorOptions private constructor(internal val classificationMode: Int, internal val tracking: Boolean) {
    class Builder {
        private var classificationMode = 0
        private var tracking = false
        fun setPerformanceMode(@Suppress("UNUSED_PARAMETER") mode: Int) = this
        fun setClassificationMode(mode: Int) = apply { classificationMode = mode }
        fun setLandmarkMode(@Suppress("UNUSED_PARAMETER") mode: Int) = this
        fun enableTracking() = apply { tracking = true }
        fun build() = FaceDetectorOptions(classificationMode, tracking)
    }

    companion object {
        const val PERFORMANCE_MODE_FAST = 1
        const val LANDMARK_MODE_NONE = 1
        const val CLASSIFICATION_MODE_ALL = 2
    }
}
