package com.draronex.settings;

/** The app's stored profile: the model's settings and the user's. */
public class ApplicationProfile {

    private ModelProfile modelProfile = new ModelProfile();
    private UserProfile userProfile = new UserProfile();

    public ModelProfile getModelProfile() {
        return modelProfile;
    }

    public UserProfile getUserProfile() {
        return userProfile;
    }
}
