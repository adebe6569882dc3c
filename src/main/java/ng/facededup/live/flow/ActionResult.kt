/*
 * Outcomes of one prompted action; runFlow retries, restarts or ends on each.
 */
package ng.facededup.live.flow

enum class ActionResult { PASSED, PRESENCE_LOST, TIMEOUT, CONTINUITY_LOST, DEVICE_MOVED }
