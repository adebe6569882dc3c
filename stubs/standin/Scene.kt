// Stand-in for what a real camera looks at: the scene of a clip file, shared by the camera
// stand-in (androidx.camera.*), which draws each frame, and the face-detection stand-in
// (com.google.mlkit.vision.face), which reports the faces drawn into the frame it is given.
package standin

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import java.io.File
import java.util.WeakHashMap
import kotlin.random.Random

/**
 * One pose of a clip: how many faces, the face box (centre and size as fractions of the frame),
 * the head angles as the detector reports them (yaw is the camera's view, so the user's left
 * turn is a positive yaw), smile and eye-open probabilities, the tracking id, the scene's light
 * (1 = normal) and whether the face is replayed on a screen.
 */
data class Pose(
    val faces: Int = 1, val cx: Float = 0.5f, val cy: Float = 0.5f, val w: Float = 0.42f, val h: Float = 0.56f,
    val yaw: Float = 0f, val pitch: Float = 0f, val roll: Float = 0f, val smile: Float = 0.05f, val eyes: Float = 0.9f,
    val id: Int = 1, val light: Float = 1f, val screen: Boolean = false,
)

/**
 * A clip: lines of `<milliseconds> [key=value ...]` (keys as in [Pose]; `#` starts a comment),
 * played in a loop. An empty clip shows no face.
 */
class Clip(private val segments: List<Pair<Long, Pose>>) {
    private val total = segments.sumOf { it.first }

    fun poseAt(ms: Long): Pose {
        if (total <= 0) return Pose(faces = 0)
        var t = ms % total
        for ((d, p) in segments) { if (t < d) return p; t -= d }
        return segments.last().second
    }

    companion object {
        /** The system property that names the clip file the camera stand-in plays. */
        const val PROPERTY = "facededup.camera.clip"

        fun fromSetting(): Clip = System.getProperty(PROPERTY)?.let { parse(File(it).readText()) } ?: Clip(emptyList())

        fun parse(text: String): Clip = Clip(text.lines().map { it.substringBefore('#').trim() }.filter { it.isNotEmpty() }.map { line ->
            val words = line.split(Regex("\\s+"))
            val kv = words.drop(1).associate { it.substringBefore('=') to it.substringAfter('=') }
            fun f(k: String, d: Float) = kv[k]?.toFloat() ?: d
            val p = Pose()
            words[0].toLong() to Pose(
                kv["faces"]?.toInt() ?: p.faces, f("cx", p.cx), f("cy", p.cy), f("w", p.w), f("h", p.h),
                f("yaw", p.yaw), f("pitch", p.pitch), f("roll", p.roll), f("smile", p.smile), f("eyes", p.eyes),
                kv["id"]?.toInt() ?: p.id, f("light", p.light), kv["screen"] == "1",
            )
        })
    }
}

/** Draws frames of a pose and remembers, for each frame drawn, where its faces are. */
object Scene {
    const val WIDTH = 480
    const val HEIGHT = 640

    class Drawn(val box: Rect, val pose: Pose)

    private val drawn = WeakHashMap<Bitmap, List<Drawn>>()

    fun facesIn(frame: Bitmap?): List<Drawn> = synchronized(drawn) { frame?.let { drawn[it] } } ?: emptyList()

    /**
     * A plain background with a skin-coloured oval in each face box; the face moves a little from
     * frame to frame and light sensor noise is added, so no two frames are equal. A screen replay
     * is washed out, shows the display's pixel grid and flickers from frame to frame.
     */
    fun render(p: Pose, n: Long): Bitmap {
        val bmp = Bitmap.createBitmap(WIDTH, HEIGHT, Bitmap.Config.ARGB_8888)
        val c = Canvas(bmp)
        fun shade(v: Int) = (v * p.light).toInt().coerceIn(0, 255)
        c.drawColor(Color.rgb(shade(96), shade(104), shade(112)))
        val skin = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.rgb(shade(226), shade(182), shade(152)) }
        val boxes = (0 until p.faces).map { i ->
            val jx = Random.nextFloat() * 0.02f - 0.01f
            val jy = Random.nextFloat() * 0.02f - 0.01f
            val cx = (p.cx + jx + i * 0.45f) * WIDTH
            val cy = (p.cy + jy) * HEIGHT
            val r = RectF(cx - p.w * WIDTH / 2, cy - p.h * HEIGHT / 2, cx + p.w * WIDTH / 2, cy + p.h * HEIGHT / 2)
            c.drawOval(r, skin)
            Drawn(Rect(r.left.toInt(), r.top.toInt(), r.right.toInt(), r.bottom.toInt()), p)
        }
        val px = IntArray(WIDTH * HEIGHT)
        bmp.getPixels(px, 0, WIDTH, 0, 0, WIDTH, HEIGHT)
        val flicker = if (n % 2 == 0L) 6 else -6
        var seed = Random.nextInt() or 1
        for (i in px.indices) {
            seed = seed xor (seed shl 13); seed = seed xor (seed ushr 17); seed = seed xor (seed shl 5)
            var d = (seed and 7) - 3
            var v = px[i]
            if (p.screen) {
                val x = i % WIDTH; val y = i / WIDTH
                d += flicker + if ((x * 64 / WIDTH + y * 64 / HEIGHT) % 2 == 0) 8 else -8
                v = Color.rgb(Color.red(v) / 8 + 212, Color.green(v) / 8 + 212, Color.blue(v) / 8 + 212)
            }
            px[i] = Color.rgb((Color.red(v) + d).coerceIn(0, 255), (Color.green(v) + d).coerceIn(0, 255), (Color.blue(v) + d).coerceIn(0, 255))
        }
        bmp.setPixels(px, 0, WIDTH, 0, 0, WIDTH, HEIGHT)
        synchronized(drawn) { drawn[bmp] = boxes }
        return bmp
    }
}
