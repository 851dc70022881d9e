package base;

import android.app.Activity;

/**
 * Common base of the app's older screens. It adds nothing to Activity.
 */
public class BaseActivity extends Activity {
}
