/*
 * Where the light goes: the screen, the camera LED, or both.
 */
package valrarix.com.galaxy;

public enum FlashOutput {
    SCREEN, LED, SCREEN_AND_LED
}
