package com.valnetia.roamreaderunifiedapi.callback;

/**
 * Called once a release has closed the reader.
 */
public interface ReleaseHandler {

    void done();
}
