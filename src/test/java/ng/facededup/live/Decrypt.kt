package ng.facededup.live

import org.json.JSONObject
import java.math.BigInteger
import java.security.KeyFactory
import java.security.PrivateKey
import java.security.interfaces.ECPrivateKey
import java.security.spec.ECPoint
import java.security.spec.ECPublicKeySpec
import java.security.spec.MGF1ParameterSpec
import java.util.Base64
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PSource
import javax.crypto.spec.SecretKeySpec

/** What the private key's holder does with ResultCrypto's output. */
object Decrypt {
    private fun b64(s: String) = Base64.getDecoder().decode(s)

    /** The v1 JSON envelope's plaintext. */
    fun v1(envelope: String, key: PrivateKey): String {
        val j = JSONObject(envelope)
        val aes = if (j.getString("alg").startsWith("RSA")) rsa(b64(j.getString("enc_key")), key) else ecies(b64(j.getString("epk")), key)
        return String(gcm(aes, b64(j.getString("iv")), b64(j.getString("ciphertext")) + b64(j.getString("tag"))))
    }

    /** The v2 blob's {meta, result}, with the header's key id and session id put into meta. */
    fun v2(blob: String, key: PrivateKey): JSONObject {
        val d = b64(blob)
        require(d[0] == 0xFD.toByte() && d[1] == 1.toByte())
        var i = 3
        fun field(len: Int) = d.copyOfRange(i, i + len).also { i += len }
        val keyId = String(field(d[i++].toInt() and 0xff))
        val sessionId = String(field(d[i++].toInt() and 0xff))
        val iv = field(12)
        val tag = field(16)
        val keyLen = ((d[i].toInt() and 0xff) shl 8) or (d[i + 1].toInt() and 0xff)
        i += 2
        val keyField = field(keyLen)
        val aes = if (d[2].toInt() and 1 == 1) ecies(keyField, key) else rsa(keyField, key)
        val out = JSONObject(String(gcm(aes, iv, d.copyOfRange(i, d.size) + tag)))
        out.getJSONObject("meta").put("keyId", keyId).put("headerSessionId", sessionId)
        return out
    }

    private fun gcm(key: ByteArray, iv: ByteArray, ctAndTag: ByteArray): ByteArray =
        Cipher.getInstance("AES/GCM/NoPadding").run {
            init(Cipher.DECRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv)); doFinal(ctAndTag)
        }

    private fun rsa(wrapped: ByteArray, key: PrivateKey): ByteArray = Cipher.getInstance("RSA/ECB/OAEPPadding").run {
        init(Cipher.DECRYPT_MODE, key, OAEPParameterSpec("SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT))
        doFinal(wrapped)
    }

    private fun ecies(epk: ByteArray, key: PrivateKey): ByteArray {
        val params = (key as ECPrivateKey).params
        val point = ECPoint(BigInteger(1, epk.copyOfRange(1, 33)), BigInteger(1, epk.copyOfRange(33, 65)))
        val pub = KeyFactory.getInstance("EC").generatePublic(ECPublicKeySpec(point, params))
        val shared = KeyAgreement.getInstance("ECDH").run { init(key); doPhase(pub, true); generateSecret() }
        val mac = Mac.getInstance("HmacSHA256")
        mac.init(SecretKeySpec(ByteArray(32), "HmacSHA256"))
        val prk = mac.doFinal(shared)
        mac.init(SecretKeySpec(prk, "HmacSHA256"))
        return mac.doFinal("facededup-ecies-v1".toByteArray() + byteArrayOf(1))
    }
}
