// Stand-in for the AppLovin MAX SDK: the configuration handed over after initialisation (the project reads none).
package com.applovin.sdk;

public class AppLovinSdkConfiguration {
}
