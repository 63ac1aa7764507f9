package com.selrotia.androidsdk;

/**
 * Where events are sent. The endpoint ends in "/", since "events" is appended to it.
 */
public class SelrotiaEnvironment {
    public static final SelrotiaEnvironment TEST = new SelrotiaEnvironment("http://localhost:8080/");

    private final String apiEndpoint;

    public SelrotiaEnvironment(String apiEndpoint) {
        this.apiEndpoint = apiEndpoint;
    }

    public String getApiEndpoint() {
        return apiEndpoint;
    }
}
