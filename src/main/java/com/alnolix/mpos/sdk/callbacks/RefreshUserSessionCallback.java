package com.alnolix.mpos.sdk.callbacks;

import com.alnolix.mpos.sdk.data.UserProfile;

/**
 * Result of refreshing the session: the user's profile with the new session when the status code is 0.
 */
public interface RefreshUserSessionCallback {
    void done(Integer statusCode, UserProfile userProfile);
}
