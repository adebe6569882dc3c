// Stand-in for CameraX's ProcessCameraProvider (androidx.camera:camera-lifecycle is not served
// here; the camera is a device). Binding starts a sensor thread that plays the clip named by the
// system property facededup.camera.clip (no clip: frames with no face) at about 15 frames a second:
// each frame goes to the Preview's surface provider and, when the analyzer is free, to the
// ImageAnalysis analyzer. Unbinding, or the owner's destruction, stops it.
package androidx.camera.lifecycle

import android.content.Context
import android.graphics.Bitmap
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageInfo
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.core.UseCase
import androidx.concurrent.futures.ResolvableFuture
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.ListenableFuture
import standin.Clip
import standin.Scene
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.atomic.AtomicBoolean
import kotlin.concurrent.thread

class ProcessCameraProvider private constructor() {
    @Volatile private var sensor: Thread? = null

    fun bindToLifecycle(owner: LifecycleOwner, @Suppress("UNUSED_PARAMETER") selector: CameraSelector, vararg useCases: UseCase) {
        unbindAll()
        val preview = useCases.filterIsInstance<Preview>().firstOrNull()
        val analysis = useCases.filterIsInstance<ImageAnalysis>().firstOrNull()
        val clip = Clip.fromSetting()
        owner.lifecycle.addObserver(LifecycleEventObserver { _, e -> if (e == Lifecycle.Event.ON_DESTROY) unbindAll() })
        sensor = thread(name = "standin-camera", isDaemon = true) {
            val start = System.nanoTime()
            val busy = AtomicBoolean(false)
            var n = 0L
            try {
                while (!Thread.currentThread().isInterrupted) {
                    val frame = Scene.render(clip.poseAt((System.nanoTime() - start) / 1_000_000), n++)
                    preview?.surfaceProvider?.onFrame(frame)
                    val ex = analysis?.executor
                    val an = analysis?.analyzer
                    if (ex != null && an != null && busy.compareAndSet(false, true)) {
                        ex.execute { an.analyze(Frame(frame) { busy.set(false) }) }
                    }
                    Thread.sleep(66)
                }
            } catch (_: InterruptedException) {
            } catch (_: RejectedExecutionException) {
            }
        }
    }

    fun unbindAll() {
        sensor?.interrupt()
        sensor = null
    }

    private class Frame(private val bitmap: Bitmap, private val onClose: () -> Unit) : ImageProxy {
        override val imageInfo = object : ImageInfo { override val rotationDegrees = 0 }
        override fun toBitmap() = bitmap
        override fun close() = onClose()
    }

    companion object {
        fun getInstance(@Suppress("UNUSED_PARAMETER") context: Context): ListenableFuture<ProcessCameraProvider> =
            ResolvableFuture.create<ProcessCameraProvider>().apply { set(ProcessCameraProvider()) }
    }
}
