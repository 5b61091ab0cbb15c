// Stand-in for the AppLovin MAX SDK: the reward of a watched rewarded ad (the project reads none of it).
package com.applovin.mediation;

public class MaxReward {
}
