/*
 * A single shared instance builds Google Mobile Ads banner and interstitial requests and IMA video
 * preroll requests, and relays the SDK callbacks to three copy-on-write listener lists.
 * getInstance creates that instance once: it stores the context, reads a publisher-provided id,
 * checks for GPS hardware and, if the device has it, starts a PBSDFPTrackingManager that reports
 * positions back through the tracking callbacks at the end. Each create method builds a view or
 * loader and attaches private listener classes that call the show, hide, alert and preroll
 * dispatch methods. It adds "apid", "mobcon" and optional "pos" extras and a location when one is
 * known, then starts loading. The time of the last position fix is stored in SharedPreferences so
 * that checkTimeLocation can restart tracking once PBSDFPDEFINES.TIMETOUPDATE has passed. Most
 * methods read state through the static sInstance, so getInstance must run first.
 */
package com.nordetor.google_ads.ads;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.util.Log;
import android.view.ViewGroup;

import com.google.ads.interactivemedia.v3.api.AdDisplayContainer;
import com.google.ads.interactivemedia.v3.api.AdErrorEvent;
import com.google.ads.interactivemedia.v3.api.AdEvent;
import com.google.ads.interactivemedia.v3.api.AdsLoader;
import com.google.ads.interactivemedia.v3.api.AdsManager;
import com.google.ads.interactivemedia.v3.api.AdsManagerLoadedEvent;
import com.google.ads.interactivemedia.v3.api.AdsRequest;
import com.google.ads.interactivemedia.v3.api.ImaSdkFactory;
import com.google.ads.interactivemedia.v3.api.ImaSdkSettings;
import com.google.ads.interactivemedia.v3.api.player.VideoAdPlayer;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.AppEventListener;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.google.android.gms.ads.doubleclick.PublisherInterstitialAd;
import com.google.android.gms.ads.mediation.admob.AdMobExtras;
import com.nordetor.google_ads.utils.StringUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Implements the tracking manager's listener so the tracker can push activation changes and
 * network or GPS positions into this instance after subscribe.
 */
public class PBSDFPAdDAO implements
        PBSDFPTrackingManager.PBSDFPTrackingManagerListener {
    private static final String TAG = "AdDAO";

    // ----------------------------------------------------------------------
    // INSTANCE
    // ----------------------------------------------------------------------
    public static PBSDFPAdDAO sInstance;

    /**
     * The context from the first getInstance call, kept for the singleton's whole life; contexts
     * passed to later calls are ignored. It is used to build ad views, read preferences and query
     * system services.
     */
    private Context mContext;
    /**
     * Ad unit path used by createTestBanner and createTestInterstitial in place of the caller's
     * section.
     */
    private static final String AD_KEY = "/7811748/testpbs_app/testmraid/";
    /**
     * Prefix of the preroll tag URL; createVideoPreroll appends the normalized section, then
     * "&cust_params=" with the encoded params, then URL_VIDEO_AD2.
     */
    private static final String URL_VIDEO_AD1 = "http://pubads.g.doubleclick.net/gampad/ads?sz=640x480&iu=";
    /**
     * Suffix closing the preroll tag URL after the cust_params value.
     */
    private static final String URL_VIDEO_AD2 = "&output=xml_vast2&impl=s&gdfp_req=1&env=vp&unviewed_position_start=1";
    /**
     * Complete fixed tag URL, requested as is by createTestVideoPreroll.
     */
    private static final String URL_VIDEO_AD = "http://pubads.g.doubleclick.net/gampad/ads?sz=640x480&iu=/7811748/testpbs_app/testmraid&output=xml_vast3&cust_params=pruebas%3dtest&impl=s&gdfp_req=1&env=vp&unviewed_position_start=1";

    /**
     * Created empty in getInstance. They become null after the no-argument remove methods, after
     * which the matching add and dispatch methods do nothing for the rest of the singleton's life.
     */
    private CopyOnWriteArrayList<AdDAOBannerListener> bannerListeners;
    private CopyOnWriteArrayList<AdDAOInterstitialListener> interstitialListeners;
    private CopyOnWriteArrayList<AdDAOPrerolListener> prerolListeners;
    /**
     * Set when an interstitial sends the user out of the app. While true, hideInterstitial
     * notifies no one; createInterstitialView resets it to false.
     */
    private boolean adInterstitialLeftApplication = false;
    /**
     * Ad unit id of the most recently created banner or interstitial, shared by both kinds and
     * overwritten on each creation; the ad listeners use it only in log lines.
     */
    private String section;
    private String publisherProvidedId;
    /**
     * Stays null when the device reports no GPS feature, so every other use checks hasGps or null
     * first.
     */
    private PBSDFPTrackingManager track;
    /**
     * Static and not reassigned anywhere in this class, so the location branches depend only on
     * hasGps and on whether a fix is available.
     */
    private static boolean locationActive = true;
    /**
     * Read once from PackageManager in getInstance. Both the tracker setup and setNetworkPosition
     * branch on it.
     */
    private boolean hasGps;
    /**
     * The last IMA AdsRequest. createPreroll overwrites it and onPrerolDestroyAd clears it.
     */
    private AdsRequest request;
    

    /**
     * Lazily builds the singleton on the first call and returns it on every call. Every field set
     * here is only set on that first call.
     */
    public static PBSDFPAdDAO getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new PBSDFPAdDAO();
            sInstance.mContext = context;
            
            // inicidializamos
            sInstance.bannerListeners = new CopyOnWriteArrayList<AdDAOBannerListener>();
            sInstance.interstitialListeners = new CopyOnWriteArrayList<AdDAOInterstitialListener>();
            sInstance.prerolListeners = new CopyOnWriteArrayList<AdDAOPrerolListener>();

            
            // Ppid
            sInstance.publisherProvidedId = PBSDFPPpIDHelper.getIdentifier(context);
            Log.i(TAG, "publisherProvidedId: "+sInstance.publisherProvidedId);
            
    		// coge si tiene GPS
    		PackageManager pm = sInstance.mContext.getPackageManager();
    		// FEATURE_LOCATION_GPS reports GPS hardware only, not whether location is switched on
    		// or permitted.
    		sInstance.hasGps = pm.hasSystemFeature(PackageManager.FEATURE_LOCATION_GPS);
    		
    		// Almacenamos la posicion
    		if(locationActive && sInstance.hasGps) {
    			// The tracker exists only on GPS devices. Subscribing before init lets the first
    			// position reach setGPSPosition or setNetworkPosition on this instance.
    			sInstance.track = new PBSDFPTrackingManager(context);
        		sInstance.track.subscribe(sInstance);
        		sInstance.track.init();
    		}
    		
        }
        return sInstance;
    }

    // ----------------------------------------------------------------------
    // PUBLIC
    // ----------------------------------------------------------------------
    public void addBannerListener(AdDAOBannerListener listener) {
        // A listener already present is ignored, so adding twice still yields one callback per
        // event. After removeBannerListener() has nulled the list, this call does nothing.
        if(sInstance.bannerListeners != null && !sInstance.bannerListeners.contains(listener) ) {
            sInstance.bannerListeners.add(listener);
        }
    }

    public void removeBannerListener(AdDAOBannerListener listener) {
        if(sInstance.bannerListeners != null) {
            if(sInstance.bannerListeners.contains(listener)) {
                sInstance.bannerListeners.remove(listener);
            }
        }
        // Removing a single listener never nulls the list, so this check only unsubscribes from
        // the tracker if both lists were already nulled by the no-argument removes.
        checkIfRemoveGPSListener();
    }
    
    public void removeBannerListener() {
        if(sInstance.bannerListeners != null) {
        	// Clears and then drops the list. From here on, banner listeners can no longer be
        	// added and banner events reach no one.
        	sInstance.bannerListeners.clear();
        	sInstance.bannerListeners = null;
        }
        checkIfRemoveGPSListener();
    }

    public void addInterstitialListener(AdDAOInterstitialListener listener) {
        if(sInstance.interstitialListeners != null && !sInstance.interstitialListeners.contains(listener) ) {
            sInstance.interstitialListeners.add(listener);
        }
    }

    public void removeInterstitialListener(AdDAOInterstitialListener listener) {
        if(sInstance.interstitialListeners != null) {
            if(sInstance.interstitialListeners.contains(listener)) {
                sInstance.interstitialListeners.remove(listener);
            }
        }
        checkIfRemoveGPSListener();
    }
    
    public void removeInterstitialListener() {
        if(sInstance.interstitialListeners != null) {
        	// Unlike the banner variant, the list is dropped without being cleared first; either
        	// way, later adds and interstitial events are ignored.
        	sInstance.interstitialListeners = null;
        }
        checkIfRemoveGPSListener();
    }

    public void addPrerolListener(AdDAOPrerolListener listener) {
        if(sInstance.prerolListeners != null && !sInstance.prerolListeners.contains(listener) ) {
            sInstance.prerolListeners.add(listener);
        }
    }

    /**
     * Preroll listeners are not part of the tracker check, so removing one leaves location
     * tracking as it is.
     */
    public void removePrerolListener(AdDAOPrerolListener listener) {
        if(sInstance.prerolListeners != null) {
            if(sInstance.prerolListeners.contains(listener)) {
                sInstance.prerolListeners.remove(listener);
            }
        }
    }

    // ----------------------------------------------------------------------
    // INTERNAL EVENTS
    // ----------------------------------------------------------------------
    private void showBanner(PublisherAdView adView) {
        // Calls onShowBanner on every registered banner listener. The null check covers the list
        // having been dropped by removeBannerListener().
        if(sInstance.bannerListeners != null) {

            // The lists are copy-on-write, so a listener may add or remove a listener from its
            // callback.
            for (AdDAOBannerListener listener : bannerListeners) {
                if(listener != null) {
                    listener.onShowBanner(adView);
                }
            }
        }
    }

    private void hideBanner(PublisherAdView adView) {
        // Called when a banner opens, leaves the app, or its creative sends a "close" app event.
        if(sInstance.bannerListeners != null) {

            for (AdDAOBannerListener listener : bannerListeners) {
                if(listener != null) {
                    listener.onHideBanner(adView);
                }
            }
        }
    }

    private void alertBanner(PublisherAdView adView, String message) {
        // Passes the formatted log line built by BannerAppEventListener as the message.
        if(sInstance.bannerListeners != null) {

            for (AdDAOBannerListener listener : bannerListeners) {
                if(listener != null) {
                    listener.onAlertBanner(adView, message);
                }
            }
        }
    }

    private void showInterstitial() {
        // Called both on onAdLoaded and on a creative "show" app event, so one interstitial can
        // notify listeners twice.
        if(sInstance.interstitialListeners != null) {

            for (AdDAOInterstitialListener listener : interstitialListeners) {
                if(listener != null ) {

                    listener.onShowInterstitial() ;
                }
            }
        }
    }

    private void hideInterstitial() {
        if(sInstance.interstitialListeners != null) {
            // Suppressed after the ad has sent the user out of the app, so returning from the
            // click-through does not report a hide.
            if(!adInterstitialLeftApplication) {
                for (AdDAOInterstitialListener listener : interstitialListeners) {
                    if(listener != null) {
                        listener.onHideInterstitial();
                    }
                }
            }
        }
    }

    /**
     * Public, so code outside this class can also push a message to the interstitial listeners.
     */
    public void alertInterstitial(String message) {
        if(sInstance.interstitialListeners != null) {

            for (AdDAOInterstitialListener listener : interstitialListeners) {
                if(listener != null) {
                    listener.onAlertInterstitial(message);
                }
            }
        }
    }

    private void showErrorPrerol(String description) {
        // Always logs the error, even when no preroll listener is registered.
        Log.e(TAG,"showErrorPrerol: "+description);
        if(sInstance.prerolListeners != null) {
            for (AdDAOPrerolListener listener : sInstance.prerolListeners) {
                if(listener != null) {
                    listener.onPrerolErrorListener(description);
                }
            }
        }
    }

    private void onPrerolAdsManagerLoaded(AdsManager adsManager) {
        // Hands the initialized AdsManager to each listener, which is how a listener gets the
        // object it needs to start playback.
        if(sInstance.prerolListeners != null) {
            for (AdDAOPrerolListener listener : sInstance.prerolListeners) {
                if(listener != null) {
                    listener.onPrerolAdsManagerLoaded(adsManager);
                }
            }
        }
    }

    /**
     * Each on-preroll method from here to onPrerolDestroyAd forwards one IMA ad event, mapped in
     * PrerollEventListener, to every registered preroll listener, skipping null entries.
     */
    public void onPrerolLoaded() {
        if(sInstance.prerolListeners != null) {
            for (AdDAOPrerolListener listener : sInstance.prerolListeners) {
                if(listener != null) {
                    listener.onPrerolLoaded();
                }
            }
        }
    }

    public void onPrerolResumeRequested() {
        if(sInstance.prerolListeners != null) {
            for (AdDAOPrerolListener listener : sInstance.prerolListeners) {
                if(listener != null) {
                    listener.onPrerolResumeRequested();
                }
            }
        }
    }

    public void onPrerolResumed() {
        if(sInstance.prerolListeners != null) {
            for (AdDAOPrerolListener listener : sInstance.prerolListeners) {
                if(listener != null) {
                    listener.onPrerolResumed();
                }
            }
        }
    }

    public void onPrerolPauseRequested() {
        if(sInstance.prerolListeners != null) {
            for (AdDAOPrerolListener listener : sInstance.prerolListeners) {
                if(listener != null) {
                    listener.onPrerolPauseRequested();
                }
            }
        }
    }

    public void onPrerolPaused() {
        if(sInstance.prerolListeners != null) {
            for (AdDAOPrerolListener listener : sInstance.prerolListeners) {
                if(listener != null) {
                    listener.onPrerolPaused();
                }
            }
        }
    }

    public void onPrerolSkipped() {
        if(sInstance.prerolListeners != null) {
            for (AdDAOPrerolListener listener : sInstance.prerolListeners) {
                if(listener != null) {
                    listener.onPrerolSkipped();
                }
            }
        }
    }

    public void onPrerolStarted() {
        if(sInstance.prerolListeners != null) {
            for (AdDAOPrerolListener listener : sInstance.prerolListeners) {
                if (listener != null) {
                    listener.onPrerolStarted();
                }
            }
        }
    }

    public void onPrerolFirstQuartle() {
        if(sInstance.prerolListeners != null) {
            for (AdDAOPrerolListener listener : sInstance.prerolListeners) {
                if (listener != null) {
                    listener.onPrerolFirstdQuarter();
                }
            }
        }
    }

    /**
     * Raised for the IMA MIDPOINT event, which this class reports as the second quarter.
     */
    public void onPrerolSecondQuartle() {
        if(sInstance.prerolListeners != null) {
            for (AdDAOPrerolListener listener : sInstance.prerolListeners) {
                if (listener != null) {
                    listener.onPrerolSecondQuarter();
                }
            }
        }
    }

    public void onPrerolThirdQuartle() {
        if(sInstance.prerolListeners != null) {
            for (AdDAOPrerolListener listener : sInstance.prerolListeners) {
                if (listener != null) {
                    listener.onPrerolThirdQuarter();
                }
            }
        }
    }

    public void onPrerolCompleted() {
        if(sInstance.prerolListeners != null) {
            for (AdDAOPrerolListener listener : sInstance.prerolListeners) {
                if (listener != null) {
                    listener.onPrerolCompleted();
                }
            }
        }
    }

    public void onPrerolDestroyAd() {
    	// The stored AdsRequest is released before listeners are told that all ads finished.
    	request = null;
        if(sInstance.prerolListeners != null) {
            for (AdDAOPrerolListener listener : sInstance.prerolListeners) {
                if (listener != null) {
                    listener.onPrerolDestroyAd();
                }
            }
        }
    }
    
    private void checkIfRemoveGPSListener() {
    	// Stops the tracker from calling back into this instance only when both banner and
    	// interstitial lists are null. track.stop() is not called here; that only happens in
    	// setGPSPosition.
    	if(track != null && sInstance.bannerListeners == null && sInstance.interstitialListeners == null) {
    		track.unsubscribe(this);
    	}
    }

    // ----------------------------------------------------------------------
    // APPEVENTS
    // ----------------------------------------------------------------------
    private class BannerAppEventListener implements AppEventListener {
        /**
         * The banner this listener belongs to, so app events report which view they came from.
         */
        private final PublisherAdView adView;

        public BannerAppEventListener(PublisherAdView adView) {
            this.adView = adView;
        }

        @Override
        public void onAppEvent(String appAction, String adResponse) {

            // Handles app events sent by the banner creative: "show", "close" and "log", compared
            // case-insensitively; any other action is only logged. For example, ("Close", "x")
            // calls hideBanner with this view.
            String logLine = String.format("Banner onAppEvent (%s, %s)", appAction, adResponse);

            Log.d(TAG, logLine);

            if (appAction.equalsIgnoreCase("show")) {
                showBanner(adView);
            } else if (appAction.equalsIgnoreCase("close")) {
                hideBanner(adView);
            } else if (appAction.equalsIgnoreCase("log")) {
                // The listener receives the whole formatted line, including action and response,
                // rather than only adResponse.
                alertBanner(adView, logLine);
            }
        }

    }

    /**
     * Not tied to an ad object: interstitial events reach listeners without a reference to the
     * interstitial.
     */
    private class InterstitialAppEventListener implements AppEventListener  {
        @Override
        public void onAppEvent(String appAction, String adResponse) {

            String logLine = String.format("Interstitial onAppEvent (%s, %s)", appAction, adResponse);

            Log.d(TAG, logLine);

            if (appAction.equalsIgnoreCase("show")) {
                showInterstitial();
            } else if (appAction.equalsIgnoreCase("close")) {
                hideInterstitial();
            } else if (appAction.equalsIgnoreCase("log")) {
                // Only the raw adResponse text is forwarded, unlike the banner case, which sends
                // the formatted line.
                alertInterstitial(adResponse);
            }
        }
    }

    // ----------------------------------------------------------------------
    // ADLISTENERS
    // ----------------------------------------------------------------------
    private class BannerAdListener extends AdListener  {

        /**
         * The banner passed to banner listeners on each SDK callback.
         */
        private final PublisherAdView adView;

        public BannerAdListener(PublisherAdView adView) {
            this.adView = adView;
        }

        @Override
        public void onAdLoaded() {
            // A successful load shows the banner through every banner listener.
            showBanner(adView);
        }

        @Override
        public void onAdFailedToLoad(int errorCode) {
            // Load failures are only logged with the section; banner listeners are not notified
            // and the caller keeps an empty view.
            String error = String.format("Banner Error: (%s)", getErrorReason(errorCode));
            Log.e(TAG, error + ": " + sInstance.section);
        }

        @Override
        public void onAdOpened() {
            Log.d(TAG, "onBannerAdOpened: "+sInstance.section);
            // Opening the banner's ad hides it through the listeners; leaving the app does the
            // same below.
            hideBanner(adView);
        }

        @Override
        public void onAdClosed() {
        }

        @Override
        public void onAdLeftApplication() {
            Log.d(TAG, "onBannerAdLeftApplication: "+sInstance.section);
            hideBanner(adView);
        }
        /**
         * Maps SDK error codes to short text. For example, ERROR_CODE_NO_FILL gives "No fill", and
         * any code outside the four handled ones gives "Unknown error".
         */
        private String getErrorReason(int errorCode) {
            String errorReason = "";
            switch(errorCode) {
                case AdRequest.ERROR_CODE_INTERNAL_ERROR:
                    errorReason = "Internal error";
                    break;
                case AdRequest.ERROR_CODE_INVALID_REQUEST:
                    errorReason = "Invalid request";
                    break;
                case AdRequest.ERROR_CODE_NETWORK_ERROR:
                    errorReason = "Network Error";
                    break;
                case AdRequest.ERROR_CODE_NO_FILL:
                    errorReason = "No fill";
                    break;
                default:
                    errorReason = "Unknown error";
                    break;
            }
            return errorReason;
        }
    }

    private class InterstitialAdListener extends AdListener  {

        @Override
        public void onAdLoaded() {
            Log.d(TAG, "Interstitial Loaded: "+section);
            // A loaded interstitial is reported to listeners straight away; this class has no
            // separate step between loading and showing.
            showInterstitial();
        }


        @Override
        public void onAdFailedToLoad(int errorCode) {
            String error = String.format("Interstitial Error (%s)", getErrorReason(errorCode));
            Log.e(TAG, error + ": " + section);
            // A failed load is reported as a hide, so listeners waiting for the interstitial can
            // continue.
            hideInterstitial();
        }

        @Override
        public void onAdOpened() {
            Log.d(TAG, "onInterstitialAdOpened: "+section);
        }

        @Override
        public void onAdClosed() {
            Log.d(TAG, "onInterstitialAdClosed: "+section);
            // Closing the interstitial notifies hide listeners unless the user left the app while
            // it was open.
            hideInterstitial();
        }

        @Override
        public void onAdLeftApplication() {
            Log.d(TAG, "onInterstitialAdLeftApplication: "+section);
            // Stays true until the next createInterstitialView, so the close that follows a
            // click-through reports nothing.
            adInterstitialLeftApplication = true;
        }

        private String getErrorReason(int errorCode) {
            String errorReason = "";
            switch(errorCode) {
                case AdRequest.ERROR_CODE_INTERNAL_ERROR:
                    errorReason = "Internal error";
                    break;
                case AdRequest.ERROR_CODE_INVALID_REQUEST:
                    errorReason = "Invalid request";
                    break;
                case AdRequest.ERROR_CODE_NETWORK_ERROR:
                    errorReason = "Network Error";
                    break;
                case AdRequest.ERROR_CODE_NO_FILL:
                    errorReason = "No fill";
                    break;
                default:
                    errorReason = "Unknown error";
                    break;
            }
            return errorReason;
        }
    }

    private class PrerollErrorListener implements AdErrorEvent.AdErrorListener {

        @Override
        public void onAdError(AdErrorEvent adErrorEvent) {
            // Only the error message text reaches preroll listeners; the error type and code are
            // not passed on.
            showErrorPrerol(adErrorEvent.getError().getMessage());
        }
    }

    private class PrerollLoadedListener implements AdsLoader.AdsLoadedListener {
        @Override
        public void onAdsManagerLoaded(AdsManagerLoadedEvent adsManagerLoadedEvent) {
            // The manager's own error and event listeners are attached before init, so events
            // raised from init onward go through PrerollErrorListener and PrerollEventListener;
            // listeners get the manager only once it is initialized.
            AdsManager adsManager = adsManagerLoadedEvent.getAdsManager();
            adsManager.addAdErrorListener(new PrerollErrorListener());
            adsManager.addAdEventListener(new PrerollEventListener());

            adsManager.init();
            onPrerolAdsManagerLoaded(adsManager);
        }

    }

    private class PrerollEventListener implements AdEvent.AdEventListener {
        @Override
        public void onAdEvent(AdEvent event) {
            // Translates IMA event types into the preroll dispatch methods. ALL_ADS_COMPLETED maps
            // to onPrerolDestroyAd and MIDPOINT to the second quarter; any other type is ignored.
            switch (event.getType()) {
                case LOADED:
                    onPrerolLoaded();
                    break;
                case CONTENT_PAUSE_REQUESTED:
                    // AdsManager wants to pause content.
                    onPrerolPauseRequested();
                    break;
                case CONTENT_RESUME_REQUESTED:
                    // AdsManager wants to resume content.
                    onPrerolResumeRequested();
                    break;
                case SKIPPED:
                    onPrerolSkipped();
                    break;
                case STARTED:
                    onPrerolStarted();
                    break;
                case PAUSED:
                    onPrerolPaused();
                    break;
                case RESUMED:
                    onPrerolResumed();
                    break;
                case FIRST_QUARTILE :
                    onPrerolFirstQuartle();
                    break;
                case MIDPOINT:
                    onPrerolSecondQuartle();
                    break;
                case THIRD_QUARTILE:
                    onPrerolThirdQuartle();
                    break;
                case COMPLETED:
                    onPrerolCompleted();
                    break;
                case ALL_ADS_COMPLETED:
                    onPrerolDestroyAd();
                    break;
                default:
                    break;
            }
        }
    }

    // ----------------------------------------------------------------------
    // Banner
    // ----------------------------------------------------------------------
    
    public PublisherAdView createBanner(String section, String adDistribute, AdSize adSize) {
        // All create methods return null on failure, so callers must check the result before
        // adding it to a layout.
        PublisherAdView adV = null;

        try {
            // The ad unit id is adDistribute followed by section, passed through
            // StringUtils.getNormalizeText; for example "/net/" and "home" are joined as
            // "/net/home" before normalization.
            String sec = StringUtils.getNormalizeText(adDistribute+section);

            Log.d(TAG, "createBanner: "+sec);

            adV = createBannerView(sec, adSize);

        }
        catch (Exception e) {
            // Any exception from building the view is logged and swallowed, leaving adV null.
            Log.e(TAG, "ERROR createInterstitial: : "+ e.getMessage());
        }

        return adV;
    }
    
    /**
     * Uses section unchanged as the ad unit id, with no prefix and no normalization.
     */
    public PublisherAdView createBanner(String section, AdSize adSize) {
        PublisherAdView adV = null;

        try {
        	Log.d(TAG, "createBanner: "+section);

            adV = createBannerView(section, adSize);

        }
        catch (Exception e) {
            Log.e(TAG, "ERROR createInterstitial: : "+ e.getMessage());
        }

        return adV;
    }
      
    /**
     * A non-null target is sent as the "pos" extra; null leaves that key out.
     */
    public PublisherAdView createBannerWithTarget(String section, AdSize adSize, String target) {
        PublisherAdView adV = null;

        try {
        	Log.d(TAG, "createBanner: "+section);

            adV = createBannerView(section, adSize, target);

        }
        catch (Exception e) {
            Log.e(TAG, "ERROR createInterstitial: : "+ e.getMessage());
        }

        return adV;
    }
    
    /**
     * Lets the ad server choose among several sizes; the array is set on the view as given.
     */
    public PublisherAdView createBannerWithTargetAndSizes(String section, AdSize[] adSizes, String target) {
        PublisherAdView adV = null;

        try {
        	Log.d(TAG, "createBanner: "+section);

            adV = createBannerView(section, adSizes, target);

        }
        catch (Exception e) {
            Log.e(TAG, "ERROR createInterstitial: : "+ e.getMessage());
        }

        return adV;
    }
    
    /**
     * The caller's section only shows up in the log line; the request always uses AD_KEY as the ad
     * unit.
     */
    public PublisherAdView createTestBanner(String section, AdSize adSize) {
        PublisherAdView adV = null;

        try {
        	Log.d(TAG, "createTestBanner: "+AD_KEY+section);

            adV = createBannerView(AD_KEY, adSize);

        }
        catch (Exception e) {
            Log.e(TAG, "ERROR createInterstitial: : "+ e.getMessage());
        }

        return adV;
    }

    private PublisherAdView createBannerView(String section, AdSize adSize) {
    	// Routes through the public createBannerWithTarget with a null target, so exceptions in
    	// the three-argument builder are caught there and come back as null.
    	return createBannerWithTarget(section, adSize, null);
    }

    private PublisherAdView createBannerView(String section, AdSize adSize, String target) {

        Log.d(TAG, "createBannerView: "+sInstance.adInterstitialLeftApplication);
        // Overwrites the shared section, so log lines for an earlier banner or interstitial name
        // the most recent one from here on.
        sInstance.section = section;
        PublisherAdView adView = new PublisherAdView(mContext);
        // A single size is wrapped in a one-element array because the view accepts a list of
        // sizes.
        adView.setAdSizes(new AdSize[]{adSize});
        adView.setAdUnitId(section);
        // Both listeners keep a reference to this view, so show and hide events name the right
        // banner when several exist.
        adView.setAdListener(new BannerAdListener(adView));
        adView.setAppEventListener(new BannerAppEventListener(adView));


        // crea la request
        PublisherAdRequest request;
        // Network extras sent with every request: "apid" carries the publisher-provided id and
        // "mobcon" the connection label from getMobcon.
        Bundle bundle = new Bundle();
        bundle.putString("apid", getPublisherProvidedId());
        bundle.putString("mobcon", getMobcon());
        if(target != null) {
        	bundle.putString("pos", target);
        }
        // getLocation is called once in the test and again in the builder; each call may restart
        // tracking through checkTimeLocation. With no fix, the request goes out without a
        // location.
        if(locationActive && getLocation() != null) {
        	request = new PublisherAdRequest.Builder()
        	.setLocation( getLocation() )
        	.setPublisherProvidedId(getPublisherProvidedId())
        	.addNetworkExtras(new AdMobExtras(bundle))
        	.build();
        } else {
        	request = new PublisherAdRequest.Builder()
        	.setPublisherProvidedId(getPublisherProvidedId())
        	.addNetworkExtras(new AdMobExtras(bundle))
        	.build();
        } 

        // crea el track
        if(locationActive && sInstance.hasGps) {
    		// Subscribes again and restarts GPS on every ad creation, because setGPSPosition
    		// unsubscribes and stops the tracker after each fix. Later ads can then pick up a
    		// fresher position.
    		sInstance.track.subscribe(sInstance);
    		sInstance.track.initGPS();
    	}
        
        // Start loading the ad in the background.
        adView.loadAd(request);

        // The view is returned while loading continues; it is shown later through BannerAdListener
        // or a creative "show" event.
        return adView;
    }
    
    private PublisherAdView createBannerView(String section, AdSize[] adSizes, String target) {

        Log.d(TAG, "createBannerView: "+sInstance.adInterstitialLeftApplication);
        sInstance.section = section;
        PublisherAdView adView = new PublisherAdView(mContext);
        // Same steps as the single-size builder except that the caller's size array is used
        // directly.
        adView.setAdSizes(adSizes);
        adView.setAdUnitId(section);
        adView.setAdListener(new BannerAdListener(adView));
        adView.setAppEventListener(new BannerAppEventListener(adView));


        // crea la request
        PublisherAdRequest request;
        Bundle bundle = new Bundle();
        bundle.putString("apid", getPublisherProvidedId());
        bundle.putString("mobcon", getMobcon());
        if(target != null) {
        	bundle.putString("pos", target);
        }
        if(locationActive && getLocation() != null) {
        	request = new PublisherAdRequest.Builder()
        	.setLocation( getLocation() )
        	.setPublisherProvidedId(getPublisherProvidedId())
        	.addNetworkExtras(new AdMobExtras(bundle))
        	.build();
        } else {
        	request = new PublisherAdRequest.Builder()
        	.setPublisherProvidedId(getPublisherProvidedId())
        	.addNetworkExtras(new AdMobExtras(bundle))
        	.build();
        } 

        // crea el track
        if(locationActive && sInstance.hasGps) {
    		sInstance.track.subscribe(sInstance);
    		sInstance.track.initGPS();
    	}
        
        // Start loading the ad in the background.
        adView.loadAd(request);

        return adView;
    }
    
 // ----------------------------------------------------------------------
    //  Interstitial
    // ----------------------------------------------------------------------

    public PublisherInterstitialAd createInterstitial(String section, String adDistribute) {
        PublisherInterstitialAd adV = null;

        try {
            // The ad unit id is built as in createBanner: adDistribute followed by section, then
            // normalized.
            String sec = StringUtils.getNormalizeText(adDistribute+section);

            Log.d(TAG, "createInterstitial: "+sec);

            adV = createInterstitialView(sec);

        }
        catch (Exception e) {
            Log.e(TAG, "ERROR createInterstitial: : "+ e.getMessage());
        }

        return adV;
    }
    
    public PublisherInterstitialAd createInterstitial(String section) {
        PublisherInterstitialAd adV = null;

        try {
            Log.d(TAG, "createInterstitial: "+section);

            // Uses section unchanged as the ad unit id.
            adV = createInterstitialView(section);

        }
        catch (Exception e) {
            Log.e(TAG, "ERROR createInterstitial: : "+ e.getMessage());
        }

        return adV;
    }
    
    public PublisherInterstitialAd createTestInterstitial(String section) {
    	PublisherInterstitialAd adV = null;

        try {
        	String sec = AD_KEY+section;
            Log.d(TAG, "createTestInterstitial: "+sec);

            // The built sec string is only logged; the request always uses AD_KEY.
            adV = createInterstitialView(AD_KEY);

        }
        catch (Exception e) {
            Log.e(TAG, "ERROR createInterstitial: : "+ e.getMessage());
        }

        return adV;
    }

    private PublisherInterstitialAd createInterstitialView(String section) {

        sInstance.section = section;
        // Each new interstitial starts with hide notifications enabled again.
        sInstance.adInterstitialLeftApplication = false;

        PublisherInterstitialAd interstitialAd = new PublisherInterstitialAd(mContext);

        interstitialAd.setAdUnitId(section);
        // New listener instances per interstitial, all reporting through the shared interstitial
        // listener list.
        interstitialAd.setAdListener(new InterstitialAdListener());
        interstitialAd.setAppEventListener(new InterstitialAppEventListener());

        // create the request
        PublisherAdRequest request;
        // Interstitials send the same "apid" and "mobcon" extras as banners but never a "pos"
        // target.
        Bundle bundle = new Bundle();
        bundle.putString("apid", getPublisherProvidedId());
        bundle.putString("mobcon", getMobcon());
        if(locationActive && getLocation() != null) {
        	request = new PublisherAdRequest.Builder()
        	.setLocation( getLocation() )
        	.setPublisherProvidedId(getPublisherProvidedId())
        	.addNetworkExtras(new AdMobExtras(bundle))
        	.build();
        } else {
        	request = new PublisherAdRequest.Builder()
        	.setPublisherProvidedId(getPublisherProvidedId())
        	.addNetworkExtras(new AdMobExtras(bundle))
        	.build();
        } 

        // crea el track
        if(locationActive && sInstance.hasGps) {
    		sInstance.track.subscribe(sInstance);
    		sInstance.track.initGPS();
    	}
        
        // Start loading the ad in the background.
        interstitialAd.loadAd(request);

        // Returned before the load completes; onAdLoaded later reports it through
        // showInterstitial.
        return interstitialAd;
    }

    
    // ----------------------------------------------------------------------
    //  Pre-Roll
    // ----------------------------------------------------------------------
    public AdsLoader createVideoPreroll(VideoAdPlayer videoPlayer, ViewGroup rel, String section, String adDistribute) {
    	
    	
    	// The unencoded form is the fallback if encoding fails. "%3D" and "%26" are
    	// already-escaped "=" and "&", so the whole string becomes one cust_params value.
    	String params =  "pos%3Dpre%26apid%3D"+getPublisherProvidedId()+"%26mobcon%3D"+getMobcon();
    	
    	try {
    	    // Codifica los parametros
    		params =  "pos%3Dpre%26apid%3D"+ URLEncoder.encode(getPublisherProvidedId(), "utf-8") +"%26mobcon%3D"+URLEncoder.encode(getMobcon(), "utf-8");
    	} catch (UnsupportedEncodingException e) {
    	    // un problema en la codificacion? cojemos los parametros sin codificar
    	}
    	
    	String sec = StringUtils.getNormalizeText(adDistribute+section);
    	// Joins URL_VIDEO_AD1, the normalized section, "&cust_params=" with params, and
    	// URL_VIDEO_AD2 into the tag URL for the preroll.
    	String URL = URL_VIDEO_AD1+sec+"&cust_params="+params+URL_VIDEO_AD2;

        return createPreroll(videoPlayer, rel, URL);

    }

   
    /**
     * Percent-escapes a string byte by byte in the given charset: control bytes, space, bytes from
     * 127 up and the listed punctuation become "%XX"; everything else is copied as an ASCII
     * character. For example, "a b" becomes "a%20b".
     */
    public static String stringByAddingPercentEscapesUsingEncoding(String string, String enc) throws UnsupportedEncodingException {
        byte[] bytes = string.getBytes(enc);
        StringBuilder stringBuilder = new StringBuilder(bytes.length);
        for (int i = 0; i < bytes.length; i++) {
            int c = bytes[i];
            // Java bytes are signed, so bytes above 127 arrive negative; adding 256 moves them to
            // 128–255. For example, the UTF-8 "é" bytes -61 and -87 become 195 and 169 and are
            // written as "%C3%A9".
            if (c < 0)
                c += 256;
            // control, non-ASCII and URL-unsafe characters are percent-escaped
            if (c <= 32 || c >= 127 || c == '"' || c == '%' || c == '<'
                    || c == '>' || c == ' ' || c == '[' || c == '\\' || c == ']'
                    || c == '^' || c == '`' || c == '{' || c == '|' || c == '}') {
                // Writes two uppercase hex digits, so 10 becomes "%0A", not "%A".
                stringBuilder.append(String.format("%%%02X", c));
                continue;
            }
            stringBuilder.append((char) c);
        }
        return stringBuilder.toString();
    }

    public static String stringByAddingPercentEscapesUsingEncoding(String string) {
        try {
            // UTF-8 is a charset every Java platform must provide, so the checked exception is
            // turned into an unchecked one.
            return stringByAddingPercentEscapesUsingEncoding(string, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            // Java platforms are required to support UTF-8
            throw new RuntimeException("Java platforms are required to support UTF-8");
        }
    }
    public AdsLoader createTestVideoPreroll(VideoAdPlayer videoPlayer, ViewGroup rel, String section) {
        // Section is only logged; the fixed URL_VIDEO_AD tag is always requested.
        Log.d(TAG, "createVideoPreroll: "+URL_VIDEO_AD+" :: "+section);

        return createPreroll(videoPlayer, rel, URL_VIDEO_AD);
    }

    /**
     * Both listeners are attached before requestAds() so that load and error results are
     * delivered. The AdsRequest is kept in the field until ALL_ADS_COMPLETED, and each call
     * overwrites it.
     */
    private AdsLoader createPreroll(VideoAdPlayer videoPlayer, ViewGroup rel, String adTagUrl) {
        // Create an AdsLoader.
        final ImaSdkFactory sdkFactory = ImaSdkFactory.getInstance();
        ImaSdkSettings settings = sdkFactory.createImaSdkSettings();
        // The IMA SDK gets the device's default language code and the same publisher-provided id
        // that display ads use.
        settings.setLanguage(Locale.getDefault().getLanguage());
        settings.setPpid(getPublisherProvidedId());
        // A new AdsLoader is created on every call, and the caller must keep the returned loader
        // alive while the request is pending.
        AdsLoader adsLoader = sdkFactory.createAdsLoader(mContext, settings);
        // Add listeners for when ads are loaded and for errors.
        adsLoader.addAdErrorListener(new PrerollErrorListener());
        adsLoader.addAdsLoadedListener(new PrerollLoadedListener());

        // Request video ads.
        AdDisplayContainer adDisplayContainer = sdkFactory.createAdDisplayContainer();
        // The player renders the ad video and the container view hosts the ad UI; both come from
        // the caller.
        adDisplayContainer.setPlayer(videoPlayer);
        adDisplayContainer.setAdContainer(rel);


        // Replaces any previous request stored in the field, so only the latest preroll's request
        // is held.
        request = sdkFactory.createAdsRequest();
        request.setAdTagUrl(adTagUrl);
        request.setAdDisplayContainer(adDisplayContainer);

        // The result arrives asynchronously through PrerollLoadedListener or PrerollErrorListener.
        adsLoader.requestAds(request);

        return adsLoader;
    }

    // ----------------------------------------------------------------------
    // PUBLIC
    // ----------------------------------------------------------------------
    public String getPublisherProvidedId() {
        // Set once in getInstance and unchanged afterwards.
        return publisherProvidedId;
    }

    public Location getLocation() {
    	// checkTimeLocation may restart the tracker first. On a device without GPS, track is null
    	// and this returns null, so requests go out without a location.
    	checkTimeLocation();
        return sInstance.track != null ? sInstance.track.getLocation() : null;
    }
    
    /**
     * Records the current time in milliseconds as the last position update; checkTimeLocation
     * compares against it.
     */
    private void saveTimeLocation() {
    	// commit() writes synchronously on the calling thread.
    	SharedPreferences sp = mContext.getSharedPreferences(PBSDFPDEFINES.SP_PREF_SPACE, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putLong(PBSDFPDEFINES.SP_PREF_TIME_LASTUPDATE_COORD, new Date().getTime());
		editor.commit();
    }
    
    private void checkTimeLocation() {
    	SharedPreferences sp = mContext.getSharedPreferences(PBSDFPDEFINES.SP_PREF_SPACE, Context.MODE_PRIVATE);
    	// Defaults to 0 when nothing has been saved, so the first check finds the update overdue.
    	long lastUpdateTime = sp.getLong(PBSDFPDEFINES.SP_PREF_TIME_LASTUPDATE_COORD, 0);
    	
    	Date d = new Date();
    	// An update is due once the current time is past the saved time plus
    	// PBSDFPDEFINES.TIMETOUPDATE milliseconds.
    	Date updatingDate = new Date(lastUpdateTime + PBSDFPDEFINES.TIMETOUPDATE);
    	// Restarts tracking only on GPS devices whose tracker is idle and whose last saved fix is
    	// older than the interval. A running tracker, or a recent fix, leaves things as they are.
    	if(sInstance.hasGps && !sInstance.track.isActive() && d.after(updatingDate)) {
    		Log.d(TAG, "Updating Location ");
    		sInstance.track.subscribe(sInstance);
    		sInstance.track.init();
    	}
    }
    
    /**
     * Returns "WIFI,SDK" when the Wi-Fi radio is enabled and "3G,SDK" otherwise, so any non-Wi-Fi
     * case, including no connection at all, is labelled "3G".
     */
    private String getMobcon(){
		if (isWifiConnected()){
			return "WIFI,SDK";
		}else{
			return "3G,SDK";			
		}	
	}

    public boolean isOnline() {
        // Reports true only when an active network exists and is connected; with no active
        // network, getActiveNetworkInfo gives null and the result is false.
        ConnectivityManager connMgr = (ConnectivityManager) sInstance.mContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo networkInfo = connMgr.getActiveNetworkInfo();
        if (networkInfo != null && networkInfo.isConnected()) {
            return true;
        }
        return false;
    }

    public static boolean isWifiConnected() {
       
            // Static but reads the context through sInstance, so it needs getInstance to have run.
            WifiManager wifi = (WifiManager)sInstance.mContext.getSystemService(Context.WIFI_SERVICE);
            
        // isWifiEnabled reports whether the Wi-Fi radio is switched on, not whether a Wi-Fi
        // network is connected.
        return wifi.isWifiEnabled();
    }
 
    @Override
    public void gpsActivate() {
    	// Tracker activation changes are only logged; they change no state here.
    	Log.d(TAG,"gpsActivate");
    }

    @Override
    public void gpsDesactivate() {
    	Log.d(TAG,"gpsDesactivate");
    }

    @Override
    public void setNetworkPosition(Location location) {
    	// Network fixes are recorded only on devices without GPS. GPS devices ignore them and wait
    	// for setGPSPosition.
    	if(!sInstance.hasGps) {
    		saveTimeLocation();
        	String ret = "setNetworkPosition: LON:"+location.getLongitude()+" LAT: "+location.getLatitude(); 
        	Log.d(TAG,ret);
    	}
    }

    @Override
    public void setGPSPosition(Location location) {
    	String ret = "setGPSPosition: LON:"+location.getLongitude()+" LAT: "+location.getLatitude(); 
    	Log.d(TAG,ret);
    	// The first GPS fix saves its time, unsubscribes this instance and stops the tracker.
    	// Tracking resumes only when an ad is created or when checkTimeLocation finds the interval
    	// has passed.
    	saveTimeLocation();
    	sInstance.track.unsubscribe(this);
    	sInstance.track.stop();
    }



    // ----------------------------------------------------------------------
    // LISTENERS
    // ----------------------------------------------------------------------

    public interface AdDAOBannerListener {
        /**
         * Banner callbacks: onShowBanner after a load or a "show" app event; onHideBanner on open,
         * leaving the app or a "close" event; onAlertBanner for "log" app events.
         */
        public void onAlertBanner(PublisherAdView adView, String message);
        public void onShowBanner(PublisherAdView adView);
        public void onHideBanner(PublisherAdView adView);
    }

    public interface AdDAOInterstitialListener {
        /**
         * Interstitial callbacks: onShowInterstitial on load or a "show" event; onHideInterstitial
         * on close, load failure or a "close" event, unless the user left the app;
         * onAlertInterstitial for "log" events.
         */
        public void onAlertInterstitial(String message);
        public void onShowInterstitial();
        public void onHideInterstitial();
    }

    public interface AdDAOPrerolListener {
        /**
         * Preroll callbacks, one per IMA ad event that PrerollEventListener maps, plus error and
         * manager-loaded notifications from the loader and manager listeners.
         */
        public void onPrerolErrorListener(String description);
        public void onPrerolAdsManagerLoaded(AdsManager adsManager);
        public void onPrerolLoaded();
        public void onPrerolSkipped();
        public void onPrerolResumeRequested();
        public void onPrerolResumed();
        public void onPrerolPauseRequested();
        public void onPrerolPaused();
        public void onPrerolStarted();
        public void onPrerolFirstdQuarter();
        public void onPrerolSecondQuarter();
        public void onPrerolThirdQuarter();
        public void onPrerolCompleted();
        public void onPrerolDestroyAd();
    }


}
