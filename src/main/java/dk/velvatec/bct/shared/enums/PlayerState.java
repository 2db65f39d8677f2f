/*
 * The three player states: playing, fading and stopped.
 */
package dk.velvatec.bct.shared.enums;

public enum PlayerState {
    Playing,
    Fading,
    Stopped
}
