/*
 * Groups a user's chain, store and terminal ids with Configuration, Session, Processor and
 * UserInfo objects. All of these are set once by the constructor and read back through getters,
 * and toString prints them together with a version string.
 */
package com.alnolix.mpos.sdk.data;

public class UserProfile{
    private final String chainId;
    private final Configuration configuration;
    private final Session session;
    private final String storeId;
    private final String terminalId;
    private final UserInfo userInfo;
    private final Processor processor;
    /**
     * Starts as "1" and no method here changes it. It has no getter, and toString is its only
     * reader.
     */
    private String version = "1";

    public UserProfile(String chainId, Configuration configuration, Session session, String storeId, String terminalId, UserInfo userInfo, Processor processor) {
        this.chainId = chainId;
        this.configuration = configuration;
        this.session = session;
        this.storeId = storeId;
        this.terminalId = terminalId;
        this.userInfo = userInfo;
        this.processor = processor;
    }


    public String getChainId() {
        return chainId;
    }

    public Configuration getConfiguration() {
        return configuration;
    }

    public Processor getProcessor() {
        return processor;
    }

    public Session getSession() {
        return session;
    }

    public String getStoreId() {
        return storeId;
    }

    public String getTerminalId() {
        return terminalId;
    }

    public UserInfo getUserInfo() {
        return userInfo;
    }

    @Override
    public String toString() {
        // Nested objects print through their own toString, so the userInfo part expands to the
        // full UserInfo text. Null values print as null.
        final StringBuilder sb = new StringBuilder();
        sb.append("UserProfile{");
        sb.append("chainId=\'").append(chainId).append('\'');
        sb.append(", configuration=").append(configuration);
        sb.append(", session=").append(session);
        sb.append(", storeId=\'").append(storeId).append('\'');
        sb.append(", terminalId=\'").append(terminalId).append('\'');
        sb.append(", userInfo=").append(userInfo);
        sb.append(", processor=").append(processor);
        sb.append(", version=\'").append(version).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
