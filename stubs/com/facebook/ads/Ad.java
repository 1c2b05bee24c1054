/* Stand-in for the Facebook Audience Network SDK's ad (see RewardedVideoAd). */
package com.facebook.ads;

public interface Ad {
}
