// Stand-in for Google's User Messaging Platform (not served by any registry): holds the listener
// told when the consent form is gone.
package com.google.android.ump;

public interface ConsentForm {
    interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError formError);
    }
}
