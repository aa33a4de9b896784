package com.alnolix.mpos.sdk.utils;

/**
 * Unset fields default to 0 and null. Each createServerResponse call returns a new MCMResponse
 * holding the values at that moment, so the builder can be reused.
 */
public class MCMResponseBuilder {

    private int responseCode;
    private String response;

    /**
     * This method will create an MCMResponse from the responseCode and response.
     * @return object of MCMResponse from the responseCode and response.
     */
    public MCMResponse createServerResponse() {
        return new MCMResponse(responseCode, response);
    }

    /**
     * This method will initialize the response.
     * @return this MCMResponseBuilder.
     */
    public MCMResponseBuilder setResponse(String response) {
        this.response = response;
        return this;
    }

    /**
     * This method will initialize the responseCode.
     * @return this MCMResponseBuilder.
     */
    public MCMResponseBuilder setResponseCode(int responseCode) {
        this.responseCode = responseCode;
        return this;
    }
}
