/*
 * Holds the model's service addresses and VCI flags as plain fields with accessors. Two addresses
 * are static, so every instance shares one value, while the rest belong to each profile object.
 * Setters store what they are given without checks, so a null or empty address is kept as it is.
 */
package com.draronex.settings;

/** The model's settings: the cloud addresses that AppConstant builds from the channel host. */
public class ModelProfile {

    /**
     * Static: setVinDatabaseUri and setEcuDataUri change this value for all profiles at once, and
     * the last call wins.
     */
    private static String vinDatabaseUri;
    private static String ecuDataUri;
    /**
     * The only address here with a getter; DiagnosticApplicationPlugin.login passes it to the
     * session manager, so a null value reaches the login unchanged.
     */
    private String cloudPadServiceUri;
    private String cloudUpgradeServiceUri;
    private String cloudCheckUIUri;
    private String cloudOSSServiceUri;
    private String cloudLogServiceUri;
    private String cloudEcuDataBaseUri;
    private String dtcOnlineServiceUri;
    private String staticResourceBaseUri;
    private String cloudAppUpgradeUri;
    private String cloudOSSUploadBaseUri;
    private String cloudResRequestUri;
    private String vciCheckingVerUri;
    private String idmUrlHead;
    private String emailSendUri;
    /**
     * Boxed Boolean flags start as null, so their getters return null until a value is stored;
     * unboxing one into a boolean without a null check throws NullPointerException.
     */
    private Boolean bleVCI;
    /**
     * Returned as stored; no default port takes its place when it is null.
     */
    private String customSerialPort;
    private Boolean supportRebootVic;
    private Boolean vciIntegrated;

    public static void setVinDatabaseUri(String uri) {
        vinDatabaseUri = uri;
    }

    public static void setEcuDataUri(String uri) {
        ecuDataUri = uri;
    }

    public String getCloudPadServiceUri() {
        return cloudPadServiceUri;
    }

    public void setCloudPadServiceUri(String cloudPadServiceUri) {
        this.cloudPadServiceUri = cloudPadServiceUri;
    }

    public void setCloudUpgradeServiceUri(String cloudUpgradeServiceUri) {
        this.cloudUpgradeServiceUri = cloudUpgradeServiceUri;
    }

    public void setCloudCheckUIUri(String cloudCheckUIUri) {
        this.cloudCheckUIUri = cloudCheckUIUri;
    }

    public void setCloudOSSServiceUri(String cloudOSSServiceUri) {
        this.cloudOSSServiceUri = cloudOSSServiceUri;
    }

    public void setCloudLogServiceUri(String cloudLogServiceUri) {
        this.cloudLogServiceUri = cloudLogServiceUri;
    }

    public void setCloudEcuDataBaseUri(String cloudEcuDataBaseUri) {
        this.cloudEcuDataBaseUri = cloudEcuDataBaseUri;
    }

    public void setDtcOnlineServiceUri(String dtcOnlineServiceUri) {
        this.dtcOnlineServiceUri = dtcOnlineServiceUri;
    }

    public void setStaticResourceBaseUri(String staticResourceBaseUri) {
        this.staticResourceBaseUri = staticResourceBaseUri;
    }

    public void setCloudAppUpgradeUri(String cloudAppUpgradeUri) {
        this.cloudAppUpgradeUri = cloudAppUpgradeUri;
    }

    public void setCloudOSSUploadBaseUri(String cloudOSSUploadBaseUri) {
        this.cloudOSSUploadBaseUri = cloudOSSUploadBaseUri;
    }

    public void setCloudResRequestUri(String cloudResRequestUri) {
        this.cloudResRequestUri = cloudResRequestUri;
    }

    public void setVciCheckingVerUri(String vciCheckingVerUri) {
        this.vciCheckingVerUri = vciCheckingVerUri;
    }

    public void setIdmUrlHead(String idmUrlHead) {
        this.idmUrlHead = idmUrlHead;
    }

    public void setEmailSendUri(String emailSendUri) {
        this.emailSendUri = emailSendUri;
    }

    public Boolean getBleVCI() {
        return bleVCI;
    }

    public String getCustomSerialPort() {
        return customSerialPort;
    }

    public Boolean getSupportRebootVic() {
        return supportRebootVic;
    }

    public Boolean getVciIntegrated() {
        return vciIntegrated;
    }
}
