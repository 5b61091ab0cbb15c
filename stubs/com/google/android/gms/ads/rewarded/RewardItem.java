// Stand-in for the Google Mobile Ads SDK: the reward a watched rewarded ad earned (the project reads none of it).
package com.google.android.gms.ads.rewarded;

public class RewardItem {
}
