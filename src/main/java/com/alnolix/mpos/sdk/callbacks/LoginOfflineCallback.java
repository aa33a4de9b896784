package com.alnolix.mpos.sdk.callbacks;

import com.alnolix.mpos.sdk.data.UserProfile;

/**
 * Result of logging in offline: the user's profile when the status code is 0.
 */
public interface LoginOfflineCallback {
    void done(Integer statusCode, UserProfile userProfile);
}
