// Stand-in for Facebook Audience Network (not served by any registry): a failed load (never
// reported by the stand-in).
package com.facebook.ads;

public class AdError {
}
