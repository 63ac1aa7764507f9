/*
 * Settings passed to Selrotia.start: the environment, the flush interval in seconds (30 unless
 * set) and two push-token switches. The copy constructor copies each field, but the environment
 * object itself is shared.
 */
package com.selrotia.androidsdk;

public class SelrotiaConfig {
    public SelrotiaEnvironment environment;
    public int flushIntervalSeconds = 30;
    public boolean managePushTokens = true;
    public boolean collectTokenWhenAnonymous = false;

    public SelrotiaConfig(SelrotiaEnvironment environment) {
        this.environment = environment;
    }

    SelrotiaConfig(SelrotiaConfig config) {
        this.environment = config.environment;
        this.flushIntervalSeconds = config.flushIntervalSeconds;
        this.managePushTokens = config.managePushTokens;
        this.collectTokenWhenAnonymous = config.collectTokenWhenAnonymous;
    }
}
