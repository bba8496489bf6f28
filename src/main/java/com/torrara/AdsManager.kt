/*
 * Routes interstitial ad calls to one of three ad-network wrappers. The wrapper is chosen once
 * from the PROVIDER value in the default shared preferences, falling back to "is". The constructor
 * builds only the wrapper that matches that value, and each later method checks the same value
 * again, so only the built wrapper is ever touched. Callers load first and then show. A show goes
 * through only when the wrapper reports a loaded ad. If the value matches no provider, nothing is
 * built, load and show do nothing, and getLoadStatus returns false.
 */
package com.torrara

import android.app.Activity
import android.content.Context

import androidx.preference.PreferenceManager

import com.torrara.ads.AdmobManager
import com.torrara.ads.FacebookManager
import com.torrara.ads.IronsourceManager

class AdsManager(_context:Context, _activity:Activity) {
    private var context = _context
    private var activity = _activity
    private var sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context)
    /**
     * Read once at construction, so later preference changes do not reach this instance. The
     * result can be null, and then every equals check below is false.
     */
    private var provider = sharedPreferences.getString(AdsUtils.PROVIDER,AdsUtils.DEFAULT_PROVIDER)
    /**
     * At most one of these three is assigned in init; reading an unassigned one would throw, which
     * is why every use is behind the same provider check.
     */
    private lateinit var facebookManager: FacebookManager
    private lateinit var ironsourceManager: IronsourceManager
    private lateinit var admobManager: AdmobManager

    init {
        if(provider.equals("fb")) {
            facebookManager = FacebookManager(context,activity)
        }

        if(provider.equals("is")) {
            ironsourceManager = IronsourceManager(context,activity)
        }

        if(provider.equals("google")) {
            admobManager = AdmobManager(context,activity)
        }
    }

    fun loadInterstitialAd(){
        if(provider.equals("fb")) {
            facebookManager.loadInterstitialAd()
        }

        if(provider.equals("is")) {
            ironsourceManager.loadInterstitialAd()
        }

        if(provider.equals("google")) {
            admobManager.loadInterstitialAd()
        }
    }

    fun showInterstitialAd(){
        if(provider.equals("fb")) {
            if(facebookManager.getLoadStatus()) {
                facebookManager.showInterstitialAd()
                // The flag is cleared after showing, so a second show without a new load does
                // nothing.
                facebookManager.changeLoadStatus(false)
            }
        }

        if(provider.equals("is")) {
            if(ironsourceManager.getLoadStatus()) {
                ironsourceManager.showInterstitialAd()
                ironsourceManager.changeLoadStatus(false)
            }
        }

        if(provider.equals("google")) {
            if(admobManager.getLoadStatus()) {
                admobManager.showInterstitialAd()
                admobManager.changeLoadStatus(false)
            }
        }
    }

    public fun getLoadStatus() : Boolean {
        if(provider.equals("fb")) {
            return facebookManager.getLoadStatus()
        }

        if(provider.equals("is")) {
            return ironsourceManager.getLoadStatus()
        }

        if(provider.equals("google")) {
            return admobManager.getLoadStatus()
        }

        // Reached when the provider is null or is not "fb", "is" or "google".
        return false
    }
}
