/*
 * Outcome events an ad loader reports; the activities here finish themselves only on onExit.
 */
package valrarix.com.galaxy;

public interface FinishCallback {
    void onDismissed();
    void onExit();
    void onFailed();
    void onReady();
}
