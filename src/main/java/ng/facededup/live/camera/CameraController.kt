package ng.facededup.live.camera

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Matrix
import android.util.Base64
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import com.google.android.gms.tasks.Tasks
import com.google.mlkit.common.sdkinternal.MlKitContext
import com.google.mlkit.vision.common.InputImage
import ng.facededup.live.FacededupConfig
import ng.facededup.live.FrameProof
import ng.facededup.live.FrameSpec
import ng.facededup.live.detect.FaceAnalyzer
import ng.facededup.live.detect.FaceState
import ng.facededup.live.detect.LightingAnalyzer
import ng.facededup.live.detect.Occlusion
import ng.facededup.live.detect.OcclusionDetector
import ng.facededup.live.detect.PadAnalyzer
import java.io.ByteArrayOutputStream
import java.util.concurrent.Executors

/**
 * The camera pipeline: the front camera's preview, and each analysed frame through face
 * detection ([FaceAnalyzer] → [FaceState] to [onFace]), lighting at the face, screen-replay PAD and
 * occlusion. Selfie and action frames are grabbed from the latest frame as JPEG [FrameProof]s.
 */
class CameraController(
    private val context: Context,
    private val config: FacededupConfig,
    private val onFace: (FaceState) -> Unit,
) {
    private val faces = FaceAnalyzer()
    private val lighting = LightingAnalyzer()
    private val pad = PadAnalyzer()
    private val occlusion = OcclusionDetector(context)
    private val executor = Executors.newSingleThreadExecutor()
    private var provider: ProcessCameraProvider? = null

    init {
        // ML Kit starts from its init provider; where that provider has not run, InputImage
        // needs its context set up here. Once set up, this does nothing.
        MlKitContext.initializeIfNeeded(context)
    }

    @Volatile private var latest: Bitmap? = null
    @Volatile private var face = FaceState()
    @Volatile var lightingState = LightingAnalyzer.LightingState()
        private set
    @Volatile var occlusionState = Occlusion.UNKNOWN
        private set

    /** Binds the front camera to [owner] with its preview in [view]; [onError] when it can't start. */
    fun start(owner: LifecycleOwner, view: PreviewView, onError: (Throwable) -> Unit) {
        val future = ProcessCameraProvider.getInstance(context)
        future.addListener({
            try {
                val p = future.get().also { provider = it }
                val preview = Preview.Builder().build().also { it.setSurfaceProvider(view.surfaceProvider) }
                val analysis = ImageAnalysis.Builder().setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST).build()
                analysis.setAnalyzer(executor, ::analyze)
                p.unbindAll()
                p.bindToLifecycle(owner, CameraSelector.DEFAULT_FRONT_CAMERA, preview, analysis)
            } catch (t: Throwable) {
                onError(t)
            }
        }, ContextCompat.getMainExecutor(context))
    }

    private fun analyze(image: ImageProxy) {
        try {
            val raw = image.toBitmap()
            val rot = image.imageInfo.rotationDegrees
            val frame = if (rot == 0) raw else
                Bitmap.createBitmap(raw, 0, 0, raw.width, raw.height, Matrix().apply { postRotate(rot.toFloat()) }, true)
            val f = faces.toState(Tasks.await(faces.client().process(InputImage.fromBitmap(frame, 0))), frame.width, frame.height, true)
            latest = frame
            face = f
            // The face's centre is mirrored for the preview; the frame itself is not.
            lightingState = if (f.present) lighting.analyze(frame, 1f - f.cx, f.cy) else lighting.analyze(frame)
            synchronized(pad) { pad.analyze(frame) }
            occlusionState = if (f.present) occlusion.classify(frame) else Occlusion.UNKNOWN
            onFace(f)
        } catch (_: Exception) {
            // A frame that can't be analysed is skipped.
        } finally {
            image.close()
        }
    }

    fun resetPad() = synchronized(pad) { pad.reset() }

    fun padSnapshot(): PadAnalyzer.Snapshot = synchronized(pad) { pad.snapshot() }

    /** Mean luma at the face in the latest analysed frame, or -1 with no face. */
    fun sampleFaceLuma(): Float = if (face.present) lightingState.faceLuma else -1f

    fun grabSelfie(): FrameProof? = grab(config.selfieSpec, null)

    fun grabFrame(label: String): FrameProof? = grab(config.actionSpec, label)

    private fun grab(spec: FrameSpec, label: String?): FrameProof? {
        val frame = latest ?: return null
        val out = ByteArrayOutputStream()
        Bitmap.createScaledBitmap(frame, spec.width, spec.height, true).compress(Bitmap.CompressFormat.JPEG, spec.quality, out)
        return FrameProof(Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP), label)
    }

    fun stop() {
        provider?.unbindAll()
        executor.shutdown()
        occlusion.close()
    }
}
