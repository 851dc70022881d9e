/*
 * Lists the two light modes: steady flashlight or strobe.
 */
package valrarix.com.galaxy;

public enum FlashMode {
    FLASHLIGHT, STROBE
}
