/*
 * Holds a session token and its expiry as two final strings. The constructor's idToken becomes
 * sessionToken and expirationDate becomes expiresTime, and toString labels the expiry
 * "expirationDate".
 */
package com.alnolix.mpos.sdk.data;

public class Session {

    private final String sessionToken;
    private final String expiresTime;

    public Session(String idToken, String expirationDate) {
        this.sessionToken = idToken;
        this.expiresTime = expirationDate;
    }

    public String getExpiresTime() {
        return expiresTime;
    }

    public String getSessionToken() {
        return sessionToken;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("Session{");
        sb.append("sessionToken='").append(sessionToken).append('\'');
        sb.append(", expirationDate='").append(expiresTime).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
