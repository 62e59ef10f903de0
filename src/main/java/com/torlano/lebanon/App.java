/*
 * Supplies the shared library, through AppInterface, with this app's fixed settings: ad unit,
 * analytics, push and social identifiers, country and sub-domain codes, a language string, build
 * and flavor labels, and feature switches. Every getter returns a constant or a literal, so a
 * value changes only by editing this class and rebuilding.
 */
package com.torlano.lebanon;

import com.torlano.library.model.AppInterface;

public final class App implements AppInterface {
    private static final String ADMOB_APP_ID = "YOUR_ADMOB_APP_ID";
    private static final String ADMOB_ID = "YOUR_ADMOB_BANNER_ID";
    private static final String REWARD_ID = "YOUR_ADMOB_REWARD_ID";
    private static final String INTERSTITIAL_ID = "YOUR_ADMOB_INTERSTITIAL_ID";
    /**
     * Holds the same value as ADMOB_ID, so getMediationId and getBannerId return equal strings.
     */
    private static final String MEDIATION_ID = "YOUR_ADMOB_BANNER_ID";
    private static final String FLURRY_ID  =  "YOUR_FLURRY_ID";
    private static final String PUSH_ID = "YOUR_PUSH_SENDER_ID";
    private static final String APP_COUNTRY = "LB";
    private static final String SUB_DOMAIN = "lb";
    private static final String FB_APP_ID = "YOUR_FACEBOOK_APP_ID";

    /**
     * Returned unchanged by getLanguages; this class does not split or check it.
     */
    private static final String LANGUAGES = "fraren";

    /**
     * Of the MANAGE flags, only MANAGE_REWARD and MANAGE_LANGUAGES are true; the library reads
     * each one through its isManaging getter.
     */
    private static final boolean MANAGE_LOCATION = false;
    private static final boolean MANAGE_LIVES = false;
    private static final boolean MANAGE_REWARD = true;
    private static final boolean MANAGE_LANGUAGES = true;
    /**
     * Because this is false, FcmListenerService downloads a push image for this app only when the
     * package name matches one of its two fixed names.
     */
    private static final boolean MANAGE_NOTIFICATION_IMAGE = false;
    private static final boolean MULTI_COUNTRY = false;

    private static final boolean SUPPORT_RTL = true;
    private static final boolean USE_ARABIC_NUMBER = false;
    private static final boolean SUPPORT_NIGHT_MODE = true;

    public String getBannerId() {
        return ADMOB_ID;
    }
    public String getRewardId() {
        return REWARD_ID;
    }
    public String getInterstitialId() {
        return INTERSTITIAL_ID;
    }
    public String getMediationId() {
        return MEDIATION_ID;
    }
    public String getFlurryId() {
        return FLURRY_ID;
    }
    public String getPushId() {
        return PUSH_ID;
    }
    public String getAppCountry() { return APP_COUNTRY; }
    public String getSubDomain() { return SUB_DOMAIN; }
    public String getFacebookId() {return FB_APP_ID; }
    public String getLanguages() {return LANGUAGES; }
    /**
     * Unlike the other getters, build and flavor are inline literals with no constant field.
     */
    public String getBuild() { return "3604"; }
    public String getFlavor() { return "google"; }

    /**
     * FcmListenerService compares this id with 16 and 17 to choose an accent colour; 6 matches
     * neither, so only its package-name checks can apply the colour.
     */
    public int getAppId() {
        return 6;
    } // Lebanon

    public boolean isManagingLocation() {
        return MANAGE_LOCATION;
    }
    public boolean isManagingLives() {
        return MANAGE_LIVES;
    }
    public boolean isManagingReward() {
        return MANAGE_REWARD;
    }
    public boolean isManagingLanguages() {
        return MANAGE_LANGUAGES;
    }
    public boolean isManagingNotificationImage() {
        return MANAGE_NOTIFICATION_IMAGE;
    }
    public boolean isMultiCountry() {
        return MULTI_COUNTRY;
    }
    public boolean isSupportingRTL() {
        return SUPPORT_RTL;
    }
    public boolean isUsingArabicNumbers() {
        return USE_ARABIC_NUMBER;
    }

    public boolean isSupportingNightMode() {
        return SUPPORT_NIGHT_MODE;
    }
}
