/*
 * Holds fixed build flags and values, read through one shared ConfigAccessor. Each getter returns
 * a private constant, so nothing can change these values at run time.
 */
package com.elvenia.revise.support;

/** @noinspection WeakerAccess*/
public final class AppConfig {
    // Determines the Server URL to use. False will load production server and true loads development server
    private static final boolean DEVELOP_BUILD = false;
    private static final boolean FEATURE_ENABLED = true;
    private static final boolean LOGGING_ENABLED = true;
    private static final boolean AD_FREE = false;
    private static final boolean SKIP_VERIFICATION = false;

    private static final String BUILD_DATE = "July 16, 2020";
    private static final int VERSION_NUMBER = 5;
    private static final int REVIEW_ATTEMPT_THRESHOLD = 5;
    private static final String PREFS_NAME = "shared_preferences";

    /**
     * The only instance, since the private constructor lets just AppConfig create one; OAuthDialog
     * reads isDevelopBuild through it.
     */
    public static final ConfigAccessor accessor = new ConfigAccessor();

    public final static class ConfigAccessor {

        /**
         * Private so that callers go through the static accessor instead of making their own.
         */
        private ConfigAccessor() {}

        public int getVersionNumber() { return VERSION_NUMBER; }

        public String getBuildDate() { return BUILD_DATE; }

        /**
         * The file name under which the app's shared preferences are kept.
         */
        public String getPrefsName() { return PREFS_NAME; }

        public boolean isLoggingEnabled() { return LOGGING_ENABLED; }

        public boolean isFeatureEnabled() { return FEATURE_ENABLED; }

        public boolean isAdFree() { return AD_FREE; }

        public boolean isSkipVerification() { return SKIP_VERIFICATION; }

        public int getReviewAttemptThreshold() { return REVIEW_ATTEMPT_THRESHOLD; }

        /**
         * OAuthDialog picks its UAT URL when this is true and its production URL otherwise.
         */
        public boolean isDevelopBuild() { return DEVELOP_BUILD; }
    }
}
