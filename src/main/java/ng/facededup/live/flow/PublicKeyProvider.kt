/*
 * Chooses the public key that the encrypted liveness result is wrapped to. A backend session key
 * is tried first when session keys are enabled; otherwise the configured source decides. Each key
 * carries an id, base64 SPKI, a key-exchange name and a session id, and one process-wide cache
 * holds the last remotely fetched key with its fetch time.
 */
package ng.facededup.live.flow

import android.util.Base64
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import ng.facededup.live.FacededupConfig
import ng.facededup.live.SecurityConfig
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.security.KeyFactory
import java.security.MessageDigest
import java.security.spec.X509EncodedKeySpec
import java.util.UUID

/**
 * Resolves the public key the SDK encrypts the liveness payload to: a session
 * key when enabled, otherwise the integrator, embedded or remote key (remote
 * falls back to a still-valid cached key, then to the embedded one).
 *
 * The embedded key ships empty. When no security config is set or response
 * encryption is off, no key is resolved.
 */
object PublicKeyProvider {

    /**
     * sessionId is filled only for session keys and is blank for every other source.
     */
    data class Key(val keyId: String, val spkiB64: String, val keyExchange: String, val sessionId: String)

    /**
     * Written only after a successful remote fetch with cachePublicKey set; read when a later
     * remote fetch fails.
     */
    @Volatile private var cache: Pair<Key, Long>? = null

    /** Resolve the wrap key, or null when response encryption is not configured. */
    suspend fun resolve(config: FacededupConfig): Key? = withContext(Dispatchers.IO) {
        val sec = config.security ?: return@withContext null
        if (!sec.responseEncryption) return@withContext null

        // A failed session request falls through to the configured source.
        if (sec.sessionKeys) fetchSession(config.baseUrl)?.let { return@withContext it }

        when (sec.publicKeySource) {
            SecurityConfig.KeySource.EMBEDDED -> embedded()
            SecurityConfig.KeySource.INTEGRATOR -> {
                val b64 = sec.integratorPublicKeyB64
                // A blank integrator key falls back to the embedded one; otherwise its id is
                // hashed and its exchange inferred.
                if (b64.isNullOrEmpty()) embedded() else Key(keyId(b64), b64, inferKx(b64), "")
            }
            SecurityConfig.KeySource.REMOTE -> {
                val url = sec.publicKeyUrl
                    ?: (config.baseUrl.trimEnd('/') + "/v1/sdk/public-key")
                val fetched = fetchRemote(url)
                if (fetched != null) {
                    if (sec.cachePublicKey) cache = fetched to System.currentTimeMillis()
                    fetched
                } else {
                    // Falls back to a cached key within cacheDurationMinutes, else the embedded
                    // one.
                    cachedValid(sec.cacheDurationMinutes) ?: embedded()
                }
            }
        }
    }

    /**
     * Its exchange name is fixed rather than inferred.
     */
    private fun embedded(): Key = Key("", "", "RSA-4096", "")

    private fun cachedValid(ttlMinutes: Int): Key? {
        val (k, at) = cache ?: return null
        // The TTL is in minutes; for example, 10 allows a key up to 600000 ms old.
        return if (System.currentTimeMillis() - at <= ttlMinutes * 60_000L) k else null
    }

    /**
     * A non-200 reply or any thrown error gives null. A missing or empty keyExchange is inferred
     * from the key.
     */
    private fun fetchRemote(url: String): Key? = runCatching {
        val c = URL(url).openConnection() as HttpURLConnection
        try {
            c.requestMethod = "GET"; c.connectTimeout = 8000; c.readTimeout = 8000
            if (c.responseCode != 200) return@runCatching null
            val j = JSONObject(c.inputStream.bufferedReader().use { it.readText() })
            val pub = j.getString("publicKey")
            val alg = j.optJSONObject("algorithm")
            Key(j.getString("keyId"), pub, alg?.optString("keyExchange")?.ifEmpty { inferKx(pub) } ?: inferKx(pub), "")
        } finally {
            c.disconnect()
        }
    }.getOrNull()

    /** POST /v1/sdk/session — fetches a key together with a sessionId. */
    private fun fetchSession(baseURL: String): Key? = runCatching {
        val c = URL(baseURL.trimEnd('/') + "/v1/sdk/session").openConnection() as HttpURLConnection
        try {
            c.requestMethod = "POST"; c.doOutput = true; c.connectTimeout = 8000; c.readTimeout = 8000
            c.setRequestProperty("Content-Type", "application/json")
            // The body carries a fresh random transaction id.
            c.outputStream.use { it.write(JSONObject().put("transaction_id", UUID.randomUUID().toString()).toString().toByteArray(Charsets.UTF_8)) }
            if (c.responseCode != 200) return@runCatching null
            val j = JSONObject(c.inputStream.bufferedReader().use { it.readText() })
            val pub = j.getString("publicKey")
            val alg = j.optJSONObject("algorithm")
            // A reply without sessionId makes getString throw, so the whole call returns null.
            Key(j.getString("keyId"), pub, alg?.optString("keyExchange")?.ifEmpty { inferKx(pub) } ?: inferKx(pub), j.getString("sessionId"))
        } finally {
            c.disconnect()
        }
    }.getOrNull()

    /**
     * Id is the first 8 bytes of the SHA-256 of the decoded SPKI, as 16 lowercase hex characters.
     */
    fun keyId(spkiB64: String): String {
        val d = MessageDigest.getInstance("SHA-256").digest(Base64.decode(spkiB64, Base64.DEFAULT))
        return d.copyOf(8).joinToString("") { "%02x".format(it) }
    }

    /**
     * A key that parses as an EC SPKI is ECIES-P256; any failure, including bad base64, yields
     * RSA-4096.
     */
    fun inferKx(spkiB64: String): String = runCatching {
        val kf = KeyFactory.getInstance("EC")
        kf.generatePublic(X509EncodedKeySpec(Base64.decode(spkiB64, Base64.DEFAULT)))
        "ECIES-P256"
    }.getOrDefault("RSA-4096")
}
