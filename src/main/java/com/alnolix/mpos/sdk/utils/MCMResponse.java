package com.alnolix.mpos.sdk.utils;

/**
 * An immutable pair of an integer response code and a response string, usually built with
 * MCMResponseBuilder.
 */
public class MCMResponse {

    /**
     * A primitive int, so it is never null; 0 when built from a builder that never set it.
     */
    private final int responseCode;
    private final String response;

    /**
     * This constructor will initialize response code and response message.
     * @param responseCode Response code of type integer.
     * @param response response message of type string.
     */
    public MCMResponse(int responseCode, String response) {
        this.responseCode = responseCode;
        this.response = response;
    }

    /**
     * This method will return the response.
     * @return response.
     */
    public String getResponse() {
        return response;
    }

    /**
     * This method will return the Response Code.
     * @return responseCode.
     */
    public int getResponseCode() {
        return responseCode;
    }
}
