package com.applovin.mediation;

/**
 * Stand-in for the AppLovin MAX SDK: the reward of a watched rewarded ad (the project reads none of it).
 */
public class MaxReward {
}
