package ng.facededup.live

import android.util.Base64
import org.json.JSONObject
import java.security.KeyFactory
import java.security.Signature
import java.security.spec.X509EncodedKeySpec

/**
 * Licence certificate: `base64url(claims JSON) "." base64url(ECDSA-SHA256 signature)`, signed by
 * the vendor. The signature is checked against the vendor's verification key, then the expiry
 * (`exp`, epoch seconds) and the app package (`app_package`).
 *
 * The verification key ships empty, like the embedded encryption key, so no certificate
 * verifies until a build carries the vendor's key.
 */
object LicenseCert {
    private const val VERIFY_KEY_B64 = ""

    data class Claims(val tenantId: String, val encPubKeyB64: String, val encAlg: String)

    enum class Failure(val code: String) {
        INVALID(FacededupError.LICENSE_INVALID),
        EXPIRED(FacededupError.LICENSE_EXPIRED),
        BUNDLE_MISMATCH(FacededupError.LICENSE_BUNDLE_MISMATCH),
    }

    class LicenseException(val failure: Failure) : Exception(failure.code)

    fun validate(cert: String, appPackage: String): Result<Claims> = runCatching {
        val parts = cert.trim().split('.')
        if (parts.size != 2) throw LicenseException(Failure.INVALID)
        val body = decode(parts[0])
        if (!verified(body, decode(parts[1]))) throw LicenseException(Failure.INVALID)
        val j = try { JSONObject(String(body, Charsets.UTF_8)) } catch (_: Exception) { throw LicenseException(Failure.INVALID) }
        if (j.optLong("exp", 0L) * 1000 < System.currentTimeMillis()) throw LicenseException(Failure.EXPIRED)
        if (j.optString("app_package") != appPackage) throw LicenseException(Failure.BUNDLE_MISMATCH)
        Claims(j.optString("tenant_id"), j.optString("enc_pub_key"), j.optString("enc_alg"))
    }

    private fun decode(s: String): ByteArray = try {
        Base64.decode(s, Base64.URL_SAFE or Base64.NO_WRAP or Base64.NO_PADDING)
    } catch (_: IllegalArgumentException) { throw LicenseException(Failure.INVALID) }

    private fun verified(body: ByteArray, sig: ByteArray): Boolean = try {
        val key = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(Base64.decode(VERIFY_KEY_B64, Base64.DEFAULT)))
        Signature.getInstance("SHA256withECDSA").run { initVerify(key); update(body); verify(sig) }
    } catch (_: Exception) { false }
}
