package com.alnolix.mpos.sdk.data;

/**
 * What the user still has to do on the account: accept the processor's terms and conditions,
 * set security questions, change the password.
 */
public class AccountFlags {

    private final boolean termsAndConditionsAccepted;
    private final boolean securityQuestionsSet;
    private final boolean passwordChangeRequired;

    public AccountFlags(boolean termsAndConditionsAccepted, boolean securityQuestionsSet, boolean passwordChangeRequired) {
        this.termsAndConditionsAccepted = termsAndConditionsAccepted;
        this.securityQuestionsSet = securityQuestionsSet;
        this.passwordChangeRequired = passwordChangeRequired;
    }

    public boolean isTermsAndConditionsAccepted() {
        return termsAndConditionsAccepted;
    }

    public boolean isSecurityQuestionsSet() {
        return securityQuestionsSet;
    }

    public boolean isPasswordChangeRequired() {
        return passwordChangeRequired;
    }
}
