package com.alnolix.mpos.sdk.callbacks;

import com.alnolix.mpos.sdk.data.SecurityQuestion;

import java.util.List;

/**
 * The security questions that can be assigned to an account.
 */
public interface GetSecurityQuestionsCallback {
    void done(Integer statusCode, List<SecurityQuestion> securityQuestions);
}
