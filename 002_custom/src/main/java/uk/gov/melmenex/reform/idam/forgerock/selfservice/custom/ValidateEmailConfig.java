package uk.gov.melmenex.reform.idam.forgerock.selfservice.custom;

import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;

import org.forgerock.selfservice.core.config.StageConfig;

/**
 * Configuration for the "idamValidateEmail" self-service stage. It holds the settings of the base
 * verify-email stage plus the duplicate-registration check and the identity query endpoint.
 */
public class ValidateEmailConfig implements StageConfig {
    private static final String NAME = "idamValidateEmail";
    /**
     * Defaults to false, so the duplicate-registration check is off unless configured. Must not be
     * set to null, because the stage unboxes it to a primitive boolean.
     */
    private Boolean enableDuplicateUserRegistrationCheck = false;
    private String emailServiceUrl;
    /**
     * The stage copies this map for each request and puts "userGivenName" and "userSn" into the
     * copy. LinkedHashMap keeps entries in insertion order.
     */
    private Map<String, String> emailServiceParameters = new LinkedHashMap<>();
    private Map<Locale, String> subjectTranslations;
    private String from;
    private Map<Locale, String> messageTranslations;
    private String mimeType;
    private String verificationLink;
    private String verificationLinkToken;
    private String identityEmailField;
    private String userGivenName;
    private String userSn;
    private String identityServiceUrl;

    /**
     * {@inheritDoc}
     */
    @Override
    public String getName() {
        return NAME;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public String getProgressStageClassName() {
        // Ties this config to ValidateEmailStage, which handles it.
        return ValidateEmailStage.class.getName();
    }

    public Boolean getEnableDuplicateUserRegistrationCheck() {
        return enableDuplicateUserRegistrationCheck;
    }

    public void setEnableDuplicateUserRegistrationCheck(Boolean enableDuplicateUserRegistrationCheck) {
        this.enableDuplicateUserRegistrationCheck = enableDuplicateUserRegistrationCheck;
    }

    /**
     * Gets the email service endpoint
     *
     * @return the email endpoint
     */
    public String getEmailServiceUrl() {
        return emailServiceUrl;
    }
    /**
     * Sets the custom email endpoint.
     *
     * @param emailServiceUrl
     *         the email endpoint
     *
     * @return instance of this
     */
    public ValidateEmailConfig setEmailServiceUrl(String emailServiceUrl) {
        this.emailServiceUrl = emailServiceUrl;
        return this;
    }

    /**
     * Gets the custom email parameters
     *
     * @return the email parameters
     */
    public Map<String, String> getEmailServiceParameters() {
        return emailServiceParameters;
    }

    /**
     * Set the additional, transparent parameters that are being sent to the email service
     *
     * @param emailServiceParameters
     *         the email parameters
     *
     * @return this
     */
    public ValidateEmailConfig setEmailServiceParameters(Map<String, String> emailServiceParameters) {
        // A null argument is ignored and the current map is kept, so the getter never returns
        // null. A non-null map is stored as given, not copied.
        if (emailServiceParameters != null) {
            this.emailServiceParameters = emailServiceParameters;
        }
        return this;
    }

    /**
     * Gets the rendered translation of subject strings
     *
     * @return the subject translation
     */
    public Map<Locale, String> getSubjectTranslations() {
        return subjectTranslations;
    }
    /**
     * Sets subject translation
     * @param subjectTranslations
     *          the subject translations
     * @return instance of this
     */
    public ValidateEmailConfig setSubjectTranslations(
        Map<Locale, String> subjectTranslations) {
        this.subjectTranslations = subjectTranslations;
        return this;
    }
    /**
     * Gets the rendered translation of message strings
     *
     * @return the message translation
     */
    public Map<Locale, String> getMessageTranslations() {
        return messageTranslations;
    }

    /**
     * Sets the message translation
     *
     * @param messageTranslations
     *          the message body translations
     * @return this
     */
    public ValidateEmailConfig setMessageTranslations(Map<Locale, String> messageTranslations) {
        this.messageTranslations = messageTranslations;
        return this;
    }
    /**
     * Gets the mimetype of the email
     *
     * @return the mimetype
     */
    public String getMimeType() {
        return mimeType;
    }

    /**
     * Set the mimetype of the email config
     *
     * @param mimeType
     *          Mimetype i.e. text/plain or text/html
     * @return this
     */
    public ValidateEmailConfig setMimeType(String mimeType) {
        this.mimeType = mimeType;
        return this;
    }
    /**
     * Gets the sender email address
     *
     * @return the email address
     */
    public String getFrom() {
        return from;
    }
    /**
     * Sets the sender email address
     *
     * @param from
     *          Sender email address.
     * @return instance of this
     */
    public ValidateEmailConfig setFrom(String from) {
        this.from = from;
        return this;
    }

    /**
     * Gets the verification link token
     *
     * @return the token name
     */
    public String getVerificationLinkToken() {
        return verificationLinkToken;
    }

    /**
     * Sets the verification link token
     *
     * @param verificationLinkToken
     *          The token name
     * @return instance of this
     */
    public ValidateEmailConfig setVerificationLinkToken(String verificationLinkToken) {
        this.verificationLinkToken = verificationLinkToken;
        return this;
    }
    /**
     * Gets the verification link
     *
     * @return the url
     */
    public String getVerificationLink() {
        return verificationLink;
    }

    /**
     * Set the verification link
     *
     * @param verificationLink
     *          The verification link
     * @return instance of this
     */
    public ValidateEmailConfig setVerificationLink(String verificationLink) {
        this.verificationLink = verificationLink;
        return this;
    }

    /**
     * Gets the email field name from the identity source where the
     * email registration will be validated
     *
     * @return the email field name
     */
    public String getIdentityEmailField() {
        return identityEmailField;
    }
    /**
     * Sets the email field name
     *
     * @param identityEmailField
     *          The identity field
     * @return this
     */
    public ValidateEmailConfig setIdentityEmailField(String identityEmailField) {
        this.identityEmailField = identityEmailField;
        return this;
    }

    /**
     * Gets the identity service url
     *
     * @return the identity service url
     */
    public String getIdentityServiceUrl() {
        return identityServiceUrl;
    }

    /**
     * Sets the identity service url
     *
     * @param identityServiceUrl
     *          The identity service url
     * @return instance of this
     */
    public ValidateEmailConfig setIdentityServiceUrl(String identityServiceUrl) {
        this.identityServiceUrl = identityServiceUrl;
        return this;
    }

    /**
     * Unlike most setters here, the userGivenName and userSn setters return void and cannot be
     * chained.
     */
    public String getUserGivenName() {
        return userGivenName;
    }

    public void setUserGivenName(String userGivenName) {
        this.userGivenName = userGivenName;
    }

    public String getUserSn() {
        return userSn;
    }

    public void setUserSn(String userSn) {
        this.userSn = userSn;
    }

    /**
     * Compares all thirteen fields.
     */
    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        ValidateEmailConfig that = (ValidateEmailConfig) o;
        return Objects.equals(enableDuplicateUserRegistrationCheck, that.enableDuplicateUserRegistrationCheck) && Objects.equals(emailServiceUrl, that.emailServiceUrl) && Objects.equals(emailServiceParameters, that.emailServiceParameters) && Objects.equals(subjectTranslations, that.subjectTranslations) && Objects.equals(from, that.from) && Objects.equals(messageTranslations, that.messageTranslations) && Objects.equals(mimeType, that.mimeType) && Objects.equals(verificationLink, that.verificationLink) && Objects.equals(verificationLinkToken, that.verificationLinkToken) && Objects.equals(identityEmailField, that.identityEmailField) && Objects.equals(identityServiceUrl, that.identityServiceUrl) && Objects.equals(userGivenName, that.userGivenName) && Objects.equals(userSn, that.userSn);
    }

    @Override
    public int hashCode() {
        // Uses the same fields as equals, so equal configs hash alike.
        return Objects.hash(enableDuplicateUserRegistrationCheck, emailServiceUrl, emailServiceParameters, subjectTranslations, from, messageTranslations, mimeType, verificationLink, verificationLinkToken, identityEmailField, identityServiceUrl, userGivenName, userSn);
    }
}
