/*
 * Relays lifecycle events to the application object, calling its onMoveToForeground whenever an
 * ON_START event arrives.
 */
package valrarix.com.galaxy;

public class FlashlightApplication_LifecycleAdapter implements androidx.lifecycle.GeneratedAdapter {
  final FlashlightApplication application;

  FlashlightApplication_LifecycleAdapter(FlashlightApplication application) {
    this.application = application;
  }

  @Override
  public void callMethods(androidx.lifecycle.LifecycleOwner source, androidx.lifecycle.Lifecycle.Event event,
      boolean onAny, androidx.lifecycle.MethodCallsLogger logger) {
    boolean hasLogger = logger != null;
    // Catch-all dispatch passes are ignored, so the foreground hook runs only on the ON_START
    // pass.
    if (onAny) {
      return;
    }
    if (event == androidx.lifecycle.Lifecycle.Event.ON_START) {
      // A supplied logger can veto the call; without one the call always runs.
      if (!hasLogger || logger.approveCall("onMoveToForeground", 1)) {
        application.onMoveToForeground();
      }
    }
  }
}
