// Stand-in for CameraX's use cases (androidx.camera:camera-core is not served here; the camera is
// a device): only the members CameraController calls. Frames come from the clip that
// ProcessCameraProvider plays (see standin/Scene.kt).
package androidx.camera.core

import android.graphics.Bitmap
import java.util.concurrent.Executor

abstract class UseCase

class CameraSelector private constructor() {
    companion object {
        @JvmField val DEFAULT_FRONT_CAMERA = CameraSelector()
    }
}

interface ImageInfo {
    val rotationDegrees: Int
}

interface ImageProxy : AutoCloseable {
    val imageInfo: ImageInfo
    fun toBitmap(): Bitmap
    override fun close()
}

class Preview private constructor() : UseCase() {
    /** Stand-in: receives each frame the camera shows. */
    fun interface SurfaceProvider {
        fun onFrame(frame: Bitmap)
    }

    internal var surfaceProvider: SurfaceProvider? = null

    fun setSurfaceProvider(provider: SurfaceProvider?) { surfaceProvider = provider }

    class Builder {
        fun build() = Preview()
    }
}

class ImageAnalysis private constructor() : UseCase() {
    fun interface Analyzer {
        fun analyze(image: ImageProxy)
    }

    internal var executor: Executor? = null
    internal var analyzer: Analyzer? = null

    fun setAnalyzer(executor: Executor, analyzer: Analyzer) { this.executor = executor; this.analyzer = analyzer }

    /** Only the latest frame is analysed: a frame that comes while the analyzer is busy is dropped. */
    class Builder {
        fun setBackpressureStrategy(@Suppress("UNUSED_PARAMETER") strategy: Int) = this
        fun build() = ImageAnalysis()
    }

    companion object {
        const val STRATEGY_KEEP_ONLY_LATEST = 0
    }
}
