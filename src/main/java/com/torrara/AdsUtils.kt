/*
 * Holds the preference keys for the ad settings and the default value for each key, reached
 * through the companion object without an instance.
 */
package com.torrara

abstract class AdsUtils {
    companion object {
        public val SHOW_ADS = "SHOW_ADS"
        public val GOOGLE_APP_ID = "GOOGLE_APP_ID"
        public val IS_APP_ID = "IS_APP_ID"
        public val FACEBOOK_INTERSTITIAL_ID = "FACEBOOK_INTERSTITIAL_ID"
        public val GOOGLE_INTERSTITIAL_ID = "GOOGLE_INTERSTITIAL_ID"
        public val PROVIDER = "PROVIDER"
        public val DEFAULT_SHOW_ADS = "true"
        public val DEFAULT_GOOGLE_APP_ID = "DEFAULT_GOOGLE_APP_ID"
        public val DEFAULT_IS_APP_ID = "DEFAULT_IS_APP_ID"
        public val DEFAULT_FACEBOOK_INTERSTITIAL_ID = "DEFAULT_FACEBOOK_INTERSTITIAL_ID"
        public val DEFAULT_GOOGLE_INTERSTITIAL_ID = "DEFAULT_GOOGLE_INTERSTITIAL_ID"
        /**
         * Matches the "is" branch in AdsManager, so when no provider is stored, IronsourceManager
         * is used.
         */
        public val DEFAULT_PROVIDER = "is"
    }
}
