/*
 * Tracks how much the device is moving and how it is oriented, using the gyroscope,
 * linear-acceleration and rotation-vector sensors. After start() registers all three at game rate,
 * onSensorChanged keeps a smoothed rotation speed, a smoothed acceleration in g and the yaw, pitch
 * and roll angles in degrees. stability() and tilt() read those values against a reference
 * orientation supplied by the caller. The fields are volatile so that readers on other threads see
 * the latest values.
 */
package ng.facededup.live.detect

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import kotlin.math.abs
import kotlin.math.sqrt

/**
 * Device motion + orientation, read from the gyroscope, linear acceleration and
 * rotation vector sensors.
 */
class MotionMonitor(context: Context) : SensorEventListener {
    enum class Stability { STABLE, SOFT, HARD }

    private val sm = context.getSystemService(Context.SENSOR_SERVICE) as? SensorManager
    private val gyro = sm?.getDefaultSensor(Sensor.TYPE_GYROSCOPE)
    private val rotVec = sm?.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)
    private val linAccel = sm?.getDefaultSensor(Sensor.TYPE_LINEAR_ACCELERATION)

    @Volatile var motionLevel: Float = 0f
        private set
    @Volatile var accel: Float = 0f
        private set
    @Volatile var pitch: Float = 0f; private set
    @Volatile var roll: Float = 0f; private set
    @Volatile var yaw: Float = 0f; private set   // degrees

    private val rotM = FloatArray(9)
    private val orient = FloatArray(3)

    /**
     * Depends only on the gyroscope, so this can be true while the rotation-vector or acceleration
     * sensor is missing.
     */
    val available: Boolean get() = gyro != null

    fun start() {
        gyro?.let { sm?.registerListener(this, it, SensorManager.SENSOR_DELAY_GAME) }
        rotVec?.let { sm?.registerListener(this, it, SensorManager.SENSOR_DELAY_GAME) }
        linAccel?.let { sm?.registerListener(this, it, SensorManager.SENSOR_DELAY_GAME) }
    }

    fun stop() {
        sm?.unregisterListener(this)
        // Only the smoothed motion values are zeroed, so the next start() smooths from rest; the
        // orientation angles keep their last readings.
        motionLevel = 0f; accel = 0f
    }

    override fun onSensorChanged(e: SensorEvent) {
        when (e.sensor.type) {
            Sensor.TYPE_GYROSCOPE -> {
                val m = sqrt(e.values[0] * e.values[0] + e.values[1] * e.values[1] + e.values[2] * e.values[2])
                // Exponential average of the rotation speed with weight 0.2, so a steady 1 rad/s
                // reads 0.2, then 0.36, then 0.488.
                motionLevel = 0.8f * motionLevel + 0.2f * m
            }
            Sensor.TYPE_LINEAR_ACCELERATION -> {
                // Magnitude in units of g.
                val g = sqrt(e.values[0] * e.values[0] + e.values[1] * e.values[1] + e.values[2] * e.values[2]) / 9.81f
                // Weight 0.3 reacts faster than the gyroscope average; a steady 9.81 m/s²
                // converges toward 1.0.
                accel = 0.7f * accel + 0.3f * g
            }
            Sensor.TYPE_ROTATION_VECTOR -> {
                SensorManager.getRotationMatrixFromVector(rotM, e.values)
                SensorManager.getOrientation(rotM, orient)
                yaw = Math.toDegrees(orient[0].toDouble()).toFloat()
                pitch = Math.toDegrees(orient[1].toDouble()).toFloat()
                roll = Math.toDegrees(orient[2].toDouble()).toFloat()
            }
        }
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

    /** Largest orientation change (degrees) from a reference orientation. */
    private fun tiltDelta(a: Float, b: Float): Float {
        val d = abs(a - b)
        // Takes the shorter way round the circle, so 170 against -170 gives 340, reported as 20
        // degrees.
        return if (d > 180f) 360f - d else d
    }
    fun tilt(refYaw: Float, refPitch: Float, refRoll: Float): Float =
        maxOf(tiltDelta(yaw, refYaw), tiltDelta(pitch, refPitch), tiltDelta(roll, refRoll))

    fun stability(refYaw: Float, refPitch: Float, refRoll: Float): Stability {
        val tilt = tilt(refYaw, refPitch, refRoll)
        return when {
            // HARD is tested first, so any one metric over its hard limit wins even when the
            // others are calm.
            motionLevel > 1.0f || accel > 0.55f || tilt > 12f -> Stability.HARD
            motionLevel > 0.35f || accel > 0.22f || tilt > 5f -> Stability.SOFT
            else -> Stability.STABLE
        }
    }
}
