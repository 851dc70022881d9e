// Stand-in for Facebook Audience Network (not served by any registry): an ad, as listeners see it.
package com.facebook.ads;

public interface Ad {
}
