/*
 * Screens of a check, shown in the order runFlow sets them.
 */
package ng.facededup.live.flow

enum class Phase { POSITION, HOLD, ACTION, ILLUM, SUBMIT, DONE, ERROR }
