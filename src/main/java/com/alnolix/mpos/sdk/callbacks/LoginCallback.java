package com.alnolix.mpos.sdk.callbacks;

import com.alnolix.mpos.sdk.data.UserProfile;

/**
 * Result of logging in: the user's profile (with the session) when the status code is 0.
 */
public interface LoginCallback {
    void done(Integer statusCode, UserProfile userProfile);
}
