package ng.facededup.live

import android.util.Base64
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.math.BigInteger
import java.security.KeyFactory
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.PublicKey
import java.security.SecureRandom
import java.security.interfaces.ECPublicKey
import java.security.spec.ECGenParameterSpec
import java.security.spec.MGF1ParameterSpec
import java.security.spec.X509EncodedKeySpec
import javax.crypto.Cipher
import javax.crypto.KeyAgreement
import javax.crypto.Mac
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.OAEPParameterSpec
import javax.crypto.spec.PSource
import javax.crypto.spec.SecretKeySpec

/**
 * Client-side encryption of a liveness result.
 *
 *   { "v":1, "tenant_id":..., "key_id":<hex of first 8 bytes of sha256(SPKI)>, "alg":...,
 *     keys..., base64 fields }
 *
 * v1 (per-request): RSA-OAEP-256, or ECIES P-256 (eph ECDH -> HKDF-SHA256
 *   info="facededup-ecies-v1" -> A256GCM, sent epk/iv/ciphertext/tag).
 *
 * v2 (session): the result is wrapped in a {meta, result} structure,
 *   sealed with AES-256-GCM and returned as ONE Base64 string:
 *     0xFD(magic) 0x01(ver) flags keyIdLen keyId sidLen sessionId iv tag epkLen epk ciphertext
 *   flags bit0 = transport (0 RSA, 1 ECIES); key field = RSA-wrapped AES key or
 *   sender ephemeral pubkey. All crypto from the JDK.
 */
object ResultCrypto {

    private val ECIES_INFO = "facededup-ecies-v1".toByteArray()
    private val rng = SecureRandom()

    /**
     * Encrypt [plaintext] UTF-8 JSON for [tenantId] using the tenant SPKI
     * [encPubKeyB64] (base64 SubjectPublicKeyInfo) and [encAlg]. Returns the JSON
     * envelope string, or null on any failure.
     */
    fun encrypt(plaintext: ByteArray, tenantId: String, encPubKeyB64: String, encAlg: String): String? {
        return try {
            val spki = Base64.decode(encPubKeyB64, Base64.DEFAULT)
            // key_id is the first 8 bytes of SHA-256 over the decoded SPKI bytes, as 16 lowercase
            // hex characters.
            val keyId = sha256(spki).copyOf(8).joinToString("") { "%02x".format(it) }
            val env = JSONObject()
                .put("v", 1)
                .put("tenant_id", tenantId)
                .put("key_id", keyId)

            // Matching ignores case; any other algorithm name returns null and nothing is
            // encrypted.
            when (encAlg.uppercase()) {
                "RSA-OAEP-256" -> {
                    // A fresh AES key per call; only its RSA-wrapped form leaves this method.
                    val aesKey = ByteArray(32).also { rng.nextBytes(it) }
                    val (iv, ct, tag) = aesGcmSeal(aesKey, plaintext)
                    env.put("alg", "RSA-OAEP-256+A256GCM")
                        .put("enc_key", b64(rsaOaepWrap(aesKey, spki)))
                        .put("iv", b64(iv))
                        .put("ciphertext", b64(ct))
                        .put("tag", b64(tag))
                }
                "ECIES-P256" -> {
                    val (epkX963, aesKey) = eciesDerive(spki)
                    val (iv, ct, tag) = aesGcmSeal(aesKey, plaintext)
                    env.put("alg", "ECIES-P256+A256GCM")
                        .put("epk", b64(epkX963))
                        .put("iv", b64(iv))
                        .put("ciphertext", b64(ct))
                        .put("tag", b64(tag))
                }
                else -> return null
            }
            env.toString()
        } catch (t: Throwable) {
            null
        }
    }

    /**
     * v2 session-key result. [resultJson] is the plaintext liveness result;
     * [keyExchange] starting with "ECIES" selects ECIES, anything else RSA;
     * [sessionId] is carried in the header but is NOT authenticated by the GCM tag.
     * Returns ONE Base64 string (0xFD binary), or null on failure.
     */
    fun encryptV2(
        resultJson: String, keyId: String, spkiB64: String, keyExchange: String,
        sessionId: String, sdkVersion: String, transactionId: String
    ): String? {
        return try {
            val spki = Base64.decode(spkiB64, Base64.DEFAULT)
            val nonce = ByteArray(12).also { rng.nextBytes(it) }
            val meta = JSONObject()
                .put("version", "2.0").put("sessionId", sessionId)
                .put("transactionId", transactionId).put("sdkVersion", sdkVersion)
                .put("nonce", b64(nonce)).put("timestamp", System.currentTimeMillis())
            // JSONObject(resultJson) throws if the result is not a JSON object, which the catch
            // turns into null.
            val plaintext = JSONObject().put("meta", meta).put("result", JSONObject(resultJson))
                .toString().toByteArray(Charsets.UTF_8)

            // Shared 32-byte AES key per transport; the key field carries the transport payload.
            val iv: ByteArray
            val body: ByteArray
            val tag: ByteArray
            val aesKeyField: ByteArray
            // Prefix match ignoring case, so "ecies-p256" selects ECIES; any other value,
            // including an empty one, uses RSA.
            val useEcies = keyExchange.uppercase().startsWith("ECIES")
            if (useEcies) {
                val (epkX963, k) = eciesDerive(spki)
                val (i, c, t) = aesGcmSeal(k, plaintext)
                iv = i; body = c; tag = t
                aesKeyField = epkX963
            } else {
                val k = ByteArray(32).also { rng.nextBytes(it) }
                val (i, c, t) = aesGcmSeal(k, plaintext)
                iv = i; body = c; tag = t
                aesKeyField = rsaOaepWrap(k, spki)
            }

            val keyIdB = keyId.toByteArray(Charsets.UTF_8)
            val sessIdB = sessionId.toByteArray(Charsets.UTF_8)
            val b = ByteArrayOutputStream()
            b.write(0xFD)                                  // magic
            b.write(0x01)                                  // version 1
            b.write(if (useEcies) 0x01 else 0x00)          // flags bit0 = transport
            // Each length prefix is one byte, so keyId and sessionId must each encode to at most
            // 255 UTF-8 bytes for the header to parse.
            b.write(keyIdB.size); b.write(keyIdB)
            b.write(sessIdB.size); b.write(sessIdB)
            // iv (12 bytes) and tag (16 bytes) have fixed sizes, so they carry no length prefix.
            b.write(iv)
            b.write(tag)
            // Two-byte big-endian length: a 65-byte ECIES key gives 0x00 0x41; a 256-byte RSA-2048
            // block gives 0x01 0x00.
            b.write((aesKeyField.size ushr 8) and 0xff); b.write(aesKeyField.size and 0xff)
            b.write(aesKeyField)
            // The ciphertext runs to the end of the buffer, so it needs no length.
            b.write(body)
            Base64.encodeToString(b.toByteArray(), Base64.NO_WRAP)
        } catch (t: Throwable) {
            null
        }
    }

    /** AES-256-GCM seal: returns (iv, ciphertext, tag). Cipher tag is last 16 bytes. */
    private fun aesGcmSeal(key: ByteArray, pt: ByteArray): Triple<ByteArray, ByteArray, ByteArray> {
        // A new random 12-byte IV for every seal, so no key and IV pair is reused.
        val iv = ByteArray(12).also { rng.nextBytes(it) }
        val c = Cipher.getInstance("AES/GCM/NoPadding")
        c.init(Cipher.ENCRYPT_MODE, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
        val out = c.doFinal(pt)
        // The JCE GCM cipher appends the 128-bit tag to the ciphertext; it is split off to be sent
        // separately.
        val ct = out.copyOf(out.size - 16)
        val tag = out.copyOfRange(out.size - 16, out.size)
        return Triple(iv, ct, tag)
    }

    private fun rsaOaepWrap(aesKey: ByteArray, spki: ByteArray): ByteArray {
        val pub: PublicKey = KeyFactory.getInstance("RSA").generatePublic(X509EncodedKeySpec(spki))
        val c = Cipher.getInstance("RSA/ECB/OAEPPadding")
        // Pins SHA-256 for both the OAEP digest and MGF1 instead of relying on provider defaults.
        val spec = OAEPParameterSpec(
            "SHA-256", "MGF1", MGF1ParameterSpec.SHA256, PSource.PSpecified.DEFAULT
        )
        c.init(Cipher.ENCRYPT_MODE, pub, spec)
        return c.doFinal(aesKey)
    }

    /** Returns (ephemeral x9.63 uncompressed pub, 32-byte AES key). */
    private fun eciesDerive(spki: ByteArray): Pair<ByteArray, ByteArray> {
        // A non-EC SPKI fails this cast; the callers' catch turns that into null.
        val tenantPub = KeyFactory.getInstance("EC").generatePublic(X509EncodedKeySpec(spki)) as ECPublicKey
        val kpg = KeyPairGenerator.getInstance("EC").apply {
            initialize(ECGenParameterSpec("secp256r1"))
        }
        val eph = kpg.generateKeyPair()
        val ka = KeyAgreement.getInstance("ECDH").apply {
            init(eph.private)
            doPhase(tenantPub, true)
        }
        val sharedX = ka.generateSecret() // raw ECDH x-coordinate
        val aesKey = hkdfSha256(sharedX, ByteArray(0) /* empty salt */, ECIES_INFO, 32)
        val epkX963 = x963(eph.public as ECPublicKey)
        return epkX963 to aesKey
    }

    /** RFC 5869 HKDF-SHA256 (empty salt -> HashLen zeros). */
    private fun hkdfSha256(ikm: ByteArray, salt: ByteArray, info: ByteArray, len: Int): ByteArray {
        // Extract
        val mac = Mac.getInstance("HmacSHA256")
        val realSalt = if (salt.isEmpty()) ByteArray(32) else salt
        mac.init(SecretKeySpec(realSalt, "HmacSHA256"))
        val prk = mac.doFinal(ikm)
        // Expand
        val out = ByteArray(len)
        var pos = 0
        var t = ByteArray(0)
        var counter = 1
        // Each round yields 32 bytes: len 32 takes one round with counter 1; len 40 takes two,
        // using 8 bytes of the second.
        while (pos < len) {
            mac.init(SecretKeySpec(prk, "HmacSHA256"))
            mac.update(t); mac.update(info); mac.update(counter.toByte())
            t = mac.doFinal()
            val n = minOf(t.size, len - pos)
            System.arraycopy(t, 0, out, pos, n)
            pos += n; counter++
        }
        return out
    }

    /**
     * BigInteger.toByteArray is signed, so a coordinate with its top bit set comes back as 33
     * bytes with a leading 0x00, which is dropped. Shorter values are left-padded with zeros, e.g.
     * 31 bytes become 0x00 followed by them.
     */
    private fun fixed32(v: BigInteger): ByteArray {
        val b = v.toByteArray()
        return when {
            b.size == 32 -> b
            b.size == 33 && b[0] == 0.toByte() -> b.copyOfRange(1, 33)
            else -> ByteArray(32).also { System.arraycopy(b, 0, it, 32 - b.size, b.size) }
        }
    }

    /** x9.63 uncompressed: 0x04 || X(32) || Y(32). */
    private fun x963(key: ECPublicKey): ByteArray {
        return byteArrayOf(0x04) + fixed32(key.w.affineX) + fixed32(key.w.affineY)
    }

    private fun sha256(d: ByteArray): ByteArray =
        MessageDigest.getInstance("SHA-256").digest(d)

    private fun b64(d: ByteArray): String = Base64.encodeToString(d, Base64.NO_WRAP)
}
