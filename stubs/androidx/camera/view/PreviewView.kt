// Stand-in for CameraX's PreviewView (androidx.camera:camera-view is not served here): a view that
// shows the latest frame of the stand-in camera, mirrored like a front camera's preview and
// scaled to fill the view.
package androidx.camera.view

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.view.View
import androidx.camera.core.Preview

class PreviewView(context: Context) : View(context) {
    @Volatile private var frame: Bitmap? = null

    val surfaceProvider = Preview.SurfaceProvider { f -> frame = f; postInvalidate() }

    override fun onDraw(canvas: Canvas) {
        val f = frame ?: return
        val s = maxOf(width.toFloat() / f.width, height.toFloat() / f.height)
        canvas.save()
        canvas.translate(width / 2f, height / 2f)
        canvas.scale(-s, s)
        canvas.drawBitmap(f, -f.width / 2f, -f.height / 2f, null)
        canvas.restore()
    }
}
