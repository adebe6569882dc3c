// Stand-in for the liveness backend (the vendor's server can't be had here): a small HTTP server
// on 127.0.0.1 (JDK HttpServer) serving the SDK's paths. Its settings come from system properties
// (facededup.backend.port, .keyAlg = EC or RSA, .actions, .count, .illumination, .randomize) or
// the constructor. It makes its key pair at start, remembers the request ids it issues and really
// checks each submission. Run on its own: see the README.
package standin

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import org.json.JSONArray
import org.json.JSONObject
import java.io.ByteArrayInputStream
import java.net.InetSocketAddress
import java.security.KeyPair
import java.security.KeyPairGenerator
import java.security.MessageDigest
import java.security.spec.ECGenParameterSpec
import java.util.Base64
import java.util.Collections
import java.util.UUID
import javax.imageio.ImageIO

class Backend(
    port: Int = Integer.getInteger("facededup.backend.port", 0),
    val keyAlg: String = System.getProperty("facededup.backend.keyAlg", "EC"),
    val actions: List<String> = System.getProperty("facededup.backend.actions", "turn_left,turn_right,look_up,look_down,blink,smile").split(','),
    val count: Int = Integer.getInteger("facededup.backend.count", 3),
    val illumination: Boolean = System.getProperty("facededup.backend.illumination", "true").toBoolean(),
    val randomize: Boolean = System.getProperty("facededup.backend.randomize", "true").toBoolean(),
) {
    /** The key pair whose public half the SDK encrypts results to. */
    val keyPair: KeyPair = if (keyAlg == "RSA") KeyPairGenerator.getInstance("RSA").apply { initialize(2048) }.generateKeyPair()
        else KeyPairGenerator.getInstance("EC").apply { initialize(ECGenParameterSpec("secp256r1")) }.generateKeyPair()
    private val spkiB64 = Base64.getEncoder().encodeToString(keyPair.public.encoded)
    private val keyId = MessageDigest.getInstance("SHA-256").digest(keyPair.public.encoded).copyOf(8).joinToString("") { "%02x".format(it) }
    private val issued = Collections.synchronizedSet(HashSet<String>())
    /** Every request served, as "METHOD path". */
    val requests: MutableList<String> = Collections.synchronizedList(ArrayList())
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
    val url: String get() = "http://127.0.0.1:${server.address.port}"

    init {
        server.createContext("/") { ex -> ex.use { answer(it) } }
    }

    fun start() = apply { server.start() }

    fun stop() = server.stop(0)

    private fun answer(ex: HttpExchange) {
        requests += "${ex.requestMethod} ${ex.requestURI.path}"
        val body = ex.requestBody.readBytes().toString(Charsets.UTF_8)
        val key = JSONObject().put("keyId", keyId).put("publicKey", spkiB64)
            .put("algorithm", JSONObject().put("keyExchange", if (keyAlg == "RSA") "RSA-OAEP-256" else "ECIES-P256"))
        val out: JSONObject? = when ("${ex.requestMethod} ${ex.requestURI.path}") {
            "GET /v1/sdk/challenge-config" -> JSONObject().put("actions", JSONArray(actions)).put("count", count)
                .put("illumination", illumination).put("randomize", randomize)
            "GET /v1/sdk/public-key" -> key
            "POST /v1/sdk/session" -> key.put("sessionId", UUID.randomUUID().toString())
            "POST /v1/sdk/prepare", "POST /v1/sdk/request-id" -> JSONObject().put("request_id", UUID.randomUUID().toString().also { issued += it })
            "POST /v1/sdk/liveness" -> judge(JSONObject(body))
            else -> null
        }
        val bytes = (out ?: JSONObject().put("error", "not_found")).toString().toByteArray()
        ex.responseHeaders.add("Content-Type", "application/json")
        ex.sendResponseHeaders(if (out == null) 404 else 200, bytes.size.toLong())
        ex.responseBody.write(bytes)
    }

    /** Checks a submission; live when the request id, the action proofs and the PAD gate hold. */
    private fun judge(s: JSONObject): JSONObject {
        val frames = s.optJSONArray("frames") ?: JSONArray()
        val proofs = (0 until frames.length()).map { frames.getJSONObject(it) }
        val actions = s.optJSONArray("client_actions") ?: JSONArray()
        val checks = JSONObject()
            .put("request_id", s.optString("request_id") in issued)
            .put("actions_proven", actions.length() > 0 && (0 until actions.length()).all { i ->
                proofs.any { it.optString("proves_action") == actions.getString(i) && isImage(it.optString("image_b64")) }
            })
            .put("pad", s.optJSONObject("pad")?.optBoolean("local_gate", true) == false)
        s.optJSONObject("illumination")?.let { checks.put("illumination", it.optBoolean("responded")) }
        checks.put("fresh", s.optJSONObject("freshness")?.optBoolean("looped", true) == false)
        val names = checks.keys().asSequence().toList()
        val live = checks.getBoolean("request_id") && checks.getBoolean("actions_proven") && checks.getBoolean("pad")
        return JSONObject().put("request_id", s.optString("request_id")).put("outcome", if (live) "live" else "not_live")
            .put("score", names.count { checks.getBoolean(it) }.toDouble() / names.size).put("checks", checks)
    }

    private fun isImage(b64: String) = runCatching { ImageIO.read(ByteArrayInputStream(Base64.getDecoder().decode(b64))) != null }.getOrDefault(false)

    companion object {
        /** Starts the stand-in and serves until the process is stopped. */
        @JvmStatic fun main(args: Array<String>) {
            val b = Backend().start()
            println("backend stand-in at ${b.url} (${b.keyAlg} key ${b.keyId})")
            Thread.currentThread().join()
        }
    }
}
