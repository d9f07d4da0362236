package com.draronex.settings;

/** The app's stored profile: the model's settings and the user's. */
public class ApplicationProfile {

    private ModelProfile modelProfile = new ModelProfile();
    private UserProfile userProfile = new UserProfile();
    private UiPackage uiPackage;

    public ModelProfile getModelProfile() {
        return modelProfile;
    }

    public UserProfile getUserProfile() {
        return userProfile;
    }

    /** The installed UI package; null until one is installed. */
    public UiPackage getUiPackage() {
        return uiPackage;
    }

    public void setUiPackage(UiPackage uiPackage) {
        this.uiPackage = uiPackage;
    }

    public static class UiPackage {
        private String versionName;

        public String getVersionName() {
            return versionName;
        }

        public void setVersionName(String versionName) {
            this.versionName = versionName;
        }
    }
}
