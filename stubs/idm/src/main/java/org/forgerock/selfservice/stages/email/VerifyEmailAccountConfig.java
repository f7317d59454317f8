// A stand-in for IDM, the identity-management server: not IDM itself.
package org.forgerock.selfservice.stages.email;

import java.util.Locale;
import java.util.Map;

import org.forgerock.selfservice.core.config.StageConfig;

/** The settings of {@link VerifyEmailAccountStage}: where and how the verification email goes. */
public class VerifyEmailAccountConfig implements StageConfig {
    private String emailServiceUrl;
    private Map<String, String> emailServiceParameters;
    private Map<Locale, String> subjectTranslations;
    private String from;
    private Map<Locale, String> messageTranslations;
    private String mimeType;
    private String verificationLink;
    private String verificationLinkToken;
    private String identityEmailField;

    @Override
    public String getName() {
        return "verifyEmailAccount";
    }

    @Override
    public String getProgressStageClassName() {
        return VerifyEmailAccountStage.class.getName();
    }

    public String getEmailServiceUrl() {
        return emailServiceUrl;
    }

    public VerifyEmailAccountConfig setEmailServiceUrl(String emailServiceUrl) {
        this.emailServiceUrl = emailServiceUrl;
        return this;
    }

    public Map<String, String> getEmailServiceParameters() {
        return emailServiceParameters;
    }

    public VerifyEmailAccountConfig setEmailServiceParameters(Map<String, String> emailServiceParameters) {
        this.emailServiceParameters = emailServiceParameters;
        return this;
    }

    public Map<Locale, String> getSubjectTranslations() {
        return subjectTranslations;
    }

    public VerifyEmailAccountConfig setSubjectTranslations(Map<Locale, String> subjectTranslations) {
        this.subjectTranslations = subjectTranslations;
        return this;
    }

    public String getFrom() {
        return from;
    }

    public VerifyEmailAccountConfig setFrom(String from) {
        this.from = from;
        return this;
    }

    public Map<Locale, String> getMessageTranslations() {
        return messageTranslations;
    }

    public VerifyEmailAccountConfig setMessageTranslations(Map<Locale, String> messageTranslations) {
        this.messageTranslations = messageTranslations;
        return this;
    }

    public String getMimeType() {
        return mimeType;
    }

    public VerifyEmailAccountConfig setMimeType(String mimeType) {
        this.mimeType = mimeType;
        return this;
    }

    public String getVerificationLink() {
        return verificationLink;
    }

    public VerifyEmailAccountConfig setVerificationLink(String verificationLink) {
        this.verificationLink = verificationLink;
        return this;
    }

    public String getVerificationLinkToken() {
        return verificationLinkToken;
    }

    public VerifyEmailAccountConfig setVerificationLinkToken(String verificationLinkToken) {
        this.verificationLinkToken = verificationLinkToken;
        return this;
    }

    public String getIdentityEmailField() {
        return identityEmailField;
    }

    public VerifyEmailAccountConfig setIdentityEmailField(String identityEmailField) {
        this.identityEmailField = identityEmailField;
        return this;
    }
}
