package com.alnolix.mpos.sdk.response;

import java.io.Serializable;

/**
 * Base of the responses: the status code of the request that gave it.
 */
public class BaseResponse2 implements Serializable {

    private Integer responseCode;

    public BaseResponse2() {
    }

    public Integer getResponseCode() {
        return responseCode;
    }

    public void setResponseCode(Integer responseCode) {
        this.responseCode = responseCode;
    }
}
