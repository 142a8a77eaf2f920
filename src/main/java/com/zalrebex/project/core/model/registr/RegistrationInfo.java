package com.zalrebex.project.core.model.registr;

/**
 * Registration info object.
 */
public class RegistrationInfo {

    /**
     * Kept as an int rather than a boolean, so any value set is returned unchanged.
     */
    private int isGeneratedPassword;

    private String mPassword;

    private String mUserId;

    private String mUserEmail;

    /**
     * @return the isGeneratedPassword
     */
    public int getIsGeneratedPassword() {
        return isGeneratedPassword;
    }

    /**
     *
     * @return the _password
     */
    public String getPassword() {
        return mPassword;
    }

    /**
     * @return the _userId
     */
    public String getUserId() {
        return mUserId;
    }

    /**
     * The email accessors keep the field's m prefix in their names, unlike the other accessors.
     */
    public String getmUserEmail() {
        return mUserEmail;
    }

    /**
     * @param isGeneratedPassword the isGeneratedPassword to set
     */
    public void setIsGeneratedPassword(int isGeneratedPassword) {
        this.isGeneratedPassword = isGeneratedPassword;
    }

    /**
     *
     * @param _password the _password to set
     */
    public void setPassword(String _password) {
        mPassword = _password;
    }

    /**
     * @param _userId the _userId to set
     */
    public void setUserId(String _userId) {
        mUserId = _userId;
    }

    public void setmUserEmail(String mUserEmail) {
        this.mUserEmail = mUserEmail;
    }

}
