package com.applovin.sdk;

/**
 * Stand-in for the AppLovin MAX SDK: the configuration handed over after initialisation (the project reads none).
 */
public class AppLovinSdkConfiguration {
}
