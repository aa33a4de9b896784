/*
 * Immutable holder for a user's account details: name parts, phones and email, locale, title, user
 * name, account flags and security questions. The single constructor fixes every value, getters
 * expose them, and toString renders all twelve on one line.
 */
package com.alnolix.mpos.sdk.data;

import java.util.List;

public class UserInfo {
    private final AccountFlags accountFlags;
    private final String cellPhone;
    private final String firstName;
    private final String lastName;
    private final String locale;
    private final String middleNameInitial;
    private final String otherPhone;
    private final String primaryEmail;
    /**
     * Stored and returned as the same list reference passed to the constructor, with no copy.
     */
    private final List<SecurityQuestion> securityQuestions;
    private final String title;
    private final String workPhone;
    /**
     * Has no getter in this class; toString is the only member here that reads it.
     */
    private final String userName;

    /**
     * Takes twelve values in declaration order. Any of them may be null, and none is checked or
     * trimmed.
     */
    public UserInfo(AccountFlags accountFlags, String cellPhone, String firstName, String lastName, String locale, String middleNameInitial, String otherPhone, String primaryEmail, List<SecurityQuestion> securityQuestions, String title, String workPhone, String userName) {
        this.accountFlags = accountFlags;
        this.cellPhone = cellPhone;
        this.firstName = firstName;
        this.lastName = lastName;
        this.locale = locale;
        this.middleNameInitial = middleNameInitial;
        this.otherPhone = otherPhone;
        this.primaryEmail = primaryEmail;
        this.securityQuestions = securityQuestions;
        this.title = title;
        this.workPhone = workPhone;
        this.userName = userName;
    }

    public AccountFlags getAccountFlags() {
        return accountFlags;
    }

    public String getCellPhone() {
        return cellPhone;
    }

    public String getFirstName() {
        return firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public String getLocale() {
        return locale;
    }

    public String getMiddleNameInitial() {
        return middleNameInitial;
    }

    public String getOtherPhone() {
        return otherPhone;
    }

    public String getPrimaryEmail() {
        return primaryEmail;
    }

    public List<SecurityQuestion> getSecurityQuestions() {
        return securityQuestions;
    }

    public String getTitle() {
        return title;
    }

    public String getWorkPhone() {
        return workPhone;
    }

    @Override
    public String toString() {
        // String fields are wrapped in single quotes (each \' escape just produces a quote), while
        // accountFlags and securityQuestions print through their own toString without quotes. A
        // null value prints as null, so a null firstName shows as firstName='null'.
        final StringBuilder sb = new StringBuilder();
        sb.append("UserInfo{");
        sb.append("accountFlags=").append(accountFlags);
        sb.append(", cellPhone=\'").append(cellPhone).append('\'');
        sb.append(", firstName=\'").append(firstName).append('\'');
        sb.append(", lastName=\'").append(lastName).append('\'');
        sb.append(", locale=\'").append(locale).append('\'');
        sb.append(", middleNameInitial=\'").append(middleNameInitial).append('\'');
        sb.append(", otherPhone=\'").append(otherPhone).append('\'');
        sb.append(", primaryEmail=\'").append(primaryEmail).append('\'');
        sb.append(", securityQuestions=").append(securityQuestions);
        sb.append(", title=\'").append(title).append('\'');
        sb.append(", workPhone=\'").append(workPhone).append('\'');
        sb.append(", userName=\'").append(userName).append('\'');
        sb.append('}');
        return sb.toString();
    }
}
