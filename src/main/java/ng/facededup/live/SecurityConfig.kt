package ng.facededup.live

/**
 * Defaults turn on response encryption with a remotely fetched public key, cached for 30 minutes.
 */
data class SecurityConfig(
    val responseEncryption: Boolean = true,
    val mode: String = "ASYMMETRIC",
    val hybridEncryption: Boolean = true,
    val publicKeySource: KeySource = KeySource.REMOTE,
    val publicKeyUrl: String? = null,
    val integratorPublicKeyB64: String? = null,
    val cachePublicKey: Boolean = true,
    val cacheDurationMinutes: Int = 30,
    // Encrypt the result with a shared session key instead of a per-request envelope.
    val sessionKeys: Boolean = false
) {
    enum class KeySource { REMOTE, EMBEDDED, INTEGRATOR }
}
