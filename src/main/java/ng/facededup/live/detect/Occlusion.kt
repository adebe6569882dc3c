package ng.facededup.live.detect

/**
 * Face-occlusion verdict.
 */
enum class Occlusion {
    CLEAR,      // no obstruction
    MASK,       // face mask
    GLASSES,    // sunglasses / glasses
    /**
     * OcclusionDetector.classify returns this for every frame.
     */
    UNKNOWN;    // occlusion could not be determined
}
