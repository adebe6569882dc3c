/*
 * Holds the error codes as compile-time string constants, so failures can be compared and reported
 * by fixed values rather than repeated literals.
 */
package ng.facededup.live

/** Stable, machine-readable error codes. */
object FacededupError {
    const val CAMERA = "camera_unavailable"
    /**
     * All four license codes start with "license_".
     */
    const val LICENSE_MISSING = "license_missing"
    const val LICENSE_EXPIRED = "license_expired"
    const val LICENSE_INVALID = "license_invalid"
    const val LICENSE_BUNDLE_MISMATCH = "license_bundle_mismatch"
    const val NETWORK = "network_error"
    const val SERVER = "server_error"
    const val TIMEOUT = "timeout"
    const val CANCELLED = "cancelled"
    const val ENCRYPTION_FAILED = "encryption_failed"
    const val DEVICE_MOTION = "device_motion"
    const val UNKNOWN = "unknown_error"
}
