package ng.facededup.live

import ng.facededup.live.flow.PublicKeyProvider
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.spec.ECGenParameterSpec
import java.util.Base64

/** The public crypto calls and the licence rules. */
@RunWith(RobolectricTestRunner::class)
class CryptoTest {
    private val ec: KeyPair = KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
    private val rsa: KeyPair = KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
    private fun spki(k: KeyPair) = Base64.getEncoder().encodeToString(k.public.encoded)
    private val result = """{"outcome":"live","score":91}"""

    @Test fun v1EnvelopesDecryptWithThePrivateKey() {
        for ((keys, alg) in listOf(rsa to "RSA-OAEP-256", ec to "ecies-p256")) {
            val env = JSONObject(ResultCrypto.encrypt(result.toByteArray(), "tenant-1", spki(keys), alg)!!)
            assertEquals("tenant-1", env.getString("tenant_id"))
            assertEquals(PublicKeyProvider.keyId(spki(keys)), env.getString("key_id"))
            assertEquals(result, Decrypt.v1(env.toString(), keys.private))
        }
        assertNull(ResultCrypto.encrypt(result.toByteArray(), "t", spki(rsa), "AES-KW"))
        assertNull(ResultCrypto.encrypt(result.toByteArray(), "t", spki(rsa), "ECIES-P256"))
    }

    @Test fun v2BlobDecryptsWithThePrivateKey() {
        for ((keys, kx) in listOf(rsa to "RSA-4096", ec to "ECIES-P256")) {
            val blob = ResultCrypto.encryptV2(result, "kid-1", spki(keys), kx, "sess-9", "sdk-1", "tx-7")!!
            val out = Decrypt.v2(blob, keys.private)
            val meta = out.getJSONObject("meta")
            assertEquals(listOf("kid-1", "sess-9", "sess-9", "tx-7", "2.0"),
                listOf("keyId", "headerSessionId", "sessionId", "transactionId", "version").map { meta.getString(it) })
            assertEquals(91, out.getJSONObject("result").getInt("score"))
        }
        assertNull(ResultCrypto.encryptV2("not json", "k", spki(ec), "ECIES", "", "", ""))
    }

    @Test fun keyIdAndKeyExchangeFollowTheKey() {
        val id = PublicKeyProvider.keyId(spki(ec))
        assertTrue(id.matches(Regex("[0-9a-f]{16}")))
        assertEquals("ECIES-P256", PublicKeyProvider.inferKx(spki(ec)))
        assertEquals("RSA-4096", PublicKeyProvider.inferKx(spki(rsa)))
    }

    @Test fun licenceCertificatesAreRefusedWithoutTheVendorsKey() {
        fun code(cert: String) = (LicenseCert.validate(cert, "ng.host").exceptionOrNull() as LicenseCert.LicenseException).failure.code
        val claims = Base64.getUrlEncoder().withoutPadding().encodeToString(
            """{"tenant_id":"t","app_package":"ng.host","exp":4102444800}""".toByteArray())
        val signature = java.security.Signature.getInstance("SHA256withECDSA").run { initSign(ec.private); update(claims.toByteArray()); sign() }
        assertEquals(FacededupError.LICENSE_INVALID, code("$claims." + Base64.getUrlEncoder().withoutPadding().encodeToString(signature)))
        assertEquals(FacededupError.LICENSE_INVALID, code("no-dot"))
        assertEquals(FacededupError.LICENSE_INVALID, code("$claims.%%%"))
    }
}
