/*
 * Wraps Firebase Analytics and Crashlytics behind app-specific tracking calls. Each track method
 * builds category, action and label strings and passes them to the five-argument trackEvent. That
 * method packs action, label, the app version code and optional key/value pairs into a Bundle,
 * then logs it with the category as the event name. The Firebase Analytics instance is created
 * lazily by ga() on the first event, and that step also sets the user id and enables collection.
 * Crashlytics is fetched at construction and is used only to record exceptions.
 */
package com.alsafen.parking;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.robinlabs.utils.BaseUtils;

import java.net.URL;

@SuppressWarnings({"unused","WeakerAccess"})
public class Analytics {

    // Obtained once in the constructor and used only by logException.
    private FirebaseCrashlytics crashlytics;

    // Read only by ga() to obtain the FirebaseAnalytics instance.
    Context ctx;

    //region ------------------------------------------------ CONSTRUCTORS

    public Analytics(Context ctx) {
        this.ctx = ctx;
        this.crashlytics = FirebaseCrashlytics.getInstance();
    }

    //endregion

    //region ------------------------------------------------ GOOGLE ANALYTICS TRACKER PROPERTIES
    private FirebaseAnalytics mFirebaseAnalytics;
    // Synchronized so that concurrent first events create and configure a single instance; the
    // user id and collection flag are applied once, at creation.
    private synchronized FirebaseAnalytics ga() {
        if(mFirebaseAnalytics == null) {
            mFirebaseAnalytics = FirebaseAnalytics.getInstance(ctx);
            // The id comes from App.self at first use; later changes arrive only through
            // setUserId.
            mFirebaseAnalytics.setUserId(App.self.getEffectiveUserId());
            mFirebaseAnalytics.setAnalyticsCollectionEnabled(true);
        }
        return mFirebaseAnalytics;
    }
    //endregion

    public void logException(Throwable t) {
        // Any throwable from recording is swallowed, so reporting an error can never throw into
        // the caller.
        try {
            this.crashlytics.recordException(t);
        } catch(Throwable ignored) {}
    }

    // Forwards only once ga() has created the instance; an id set before the first event is not
    // kept, and ga() later applies getEffectiveUserId instead. Returns this so that calls can be
    // chained.
    public Analytics setUserId(String id) {
        if (mFirebaseAnalytics!=null) {
            mFirebaseAnalytics.setUserId(id);
        }
        return this;
    }

    public void activityStart(Activity context) {
    }

    public void activityStop(Activity context) {
    }

    // All button presses share category ui_action, and the button name goes into the label
    // (ITEM_NAME).
    public void trackButtonPress(String buttonName) {
        trackEvent("ui_action", "button_press", buttonName);
    }

    public void trackDailyUpdateShown() {
        trackEvent("Audioburst_Morning_Notification_Show","Audioburst_Morning_Notification_Show","Audioburst_Morning_Notification_Show");
    }

    // Uses the same string for category, action and label; for example, text "ok" gives event
    // "Disclaimer_popup_ok".
    public void trackDisclaimerPopup(String text) {
        trackEvent("Disclaimer_popup_" + text);
    }

    // Passes a null value, so the bundle gets no VALUE parameter.
    public void trackEvent(String category, String action, String label) {
        trackEvent(category, action, label, null);
    }

    public void trackFirstLaunch() {
        trackEvent("App", "Launch App First", "Launch App First", null);
    }

    // For example, byVoice true makes both action and label "Help_byVoice".
    public void trackHelp(boolean byVoice) {
        String al = "Help_";
        if (byVoice)
            al += "byVoice";
        else
            al += "byClick";
        trackEvent("Help", al, al);
    }

    public void trackLaunch() {
        trackEvent("App", "Launch App", "Launch App", null);
    }

    public void trackShutdown() {
        trackEvent("App", "Shutdown", "Shutdown", null);
    }

    // While an assistance session is active, the caller's mode is replaced by 2; the country
    // values and the mode travel as extra bundle parameters.
    public void trackUnderstanding(String intent, int mode, String text) {
        if (App.self.getActiveAssistanceSession()!=null) {
            mode = 2;
        }
        trackEvent("robinIntent", intent, intent, null, "country", UserLocationProvider.getCountry(), "countryBySim", App.self.getSimCountryIso(), "mode", mode);
    }

    public void track_AB_Back_Button(String burst) {
        trackEvent("Audioburst_BackToBurst", "Audioburst_BackToBurst", burst, null);
    }

    public void track_AB_Continue(String burst) {
        trackEvent("Audioburst_Continue", "Audioburst_Continue", burst, null);
    }

    public void track_AB_EndOfBurst(String burst) {
        trackEvent("Audioburst_Played_Until_End", "Audioburst_Played_Until_End", burst, null);
    }

    public void track_AB_Full_Show_Button(String burst) {
        trackEvent("Audioburst_FullShow_Button", "Audioburst_FullShow_Button", burst, null);
    }

    public void track_AB_Full_Show_Voice(String burst) {
        trackEvent("Audioburst_FullShow_Voice", "Audioburst_FullShow_Voice", burst, null);
    }

    public void track_AB_Next(String burst) {
        trackEvent("Audioburst_Next", "Audioburst_Next", burst, null);
    }

    public void track_AB_Pause(String burst) {
        trackEvent("Audioburst_Click_Pause", "Audioburst_Click_Pause", burst, null);
    }

    public void track_AB_Play(String burst) {
        trackEvent("Audioburst_Click_Play", "Audioburst_Click_Play", burst, null);
    }

    public void track_AB_Previous(String burst) {
        trackEvent("Audioburst_Previous", "Audioburst_Previous", burst, null);
    }

    public void track_AB_Repeat(String burst) {
        trackEvent("Audioburst_Repeat", "Audioburst_Repeat", burst, null);
    }

    public void track_AB_Share(String burst) {
        trackEvent("Audioburst_Share", "Audioburst_Share", burst, null);
    }

    // Maps true to "OfferPlaystore" and false to "Launch", giving for example event
    // "Audioburst_Standalone_Launch".
    public void track_AB_Standalone_Button(String burst, boolean offerPlaystore) {
        track_AB_Standalone_Button(burst, offerPlaystore?"OfferPlaystore":"Launch");
    }

    public void track_AB_Standalone_Button(String burst, String action) {
        String n = "Audioburst_Standalone_" + action;
        trackEvent(n, n, burst, null);
    }

    // The parts are joined with no separator: query "jazz" with onBoarding true gives
    // "Audioburst_Play_Eventquery:jazz_onbrd", sent as the label. The burst goes into ITEM_ID, and
    // the event name stays fixed.
    public void track_AB_Start_burst(String burst, String query, boolean onBoarding) {
        String action = "Audioburst_Play_Event";
        if (!BaseUtils.isEmpty(query))
            action += "query:" + query;
        if (onBoarding)
            action += "_onbrd";
        trackEvent("Audioburst_Play_Event", burst, action);
    }

    public void track_AB_news(String burst) {
        trackEvent("Audioburst_News", "Audioburst_News", burst, null);
    }

    public void track_CategoryOffer(Boolean resp, String cat, String title) {
        // A null response gives "_", true gives "Yes_" and false gives "No_"; with cat "news" and
        // true, the event becomes "Audioburst_CategoryOfferYes_news".
        String l = (resp == null) ? "_" : (resp ? "Yes_" : "No_");
        l += cat;
        track_CategoryOffer(l, title);
    }

    public void track_CategoryOffer(String cat, String title) {
        String n = "Audioburst_CategoryOffer" + cat;
        trackEvent(n, n, title);
    }

    public void track_GoogleAdd_BannerClick() {
        trackEvent("GoogleAdd_BannerClick","GoogleAdd_BannerClick",null );
    }

    public void track_LaunchOffer(boolean yes, String text, boolean isPodcast) {
        track_LaunchOffer((yes ? "Yes" : "No"), text, isPodcast);
    }

    public void track_LaunchOffer(String resp, String text, boolean isPodcast) {
        // For example, "Yes" with a podcast gives "Audioburst_LaunchOfferPodcast_Yes", and without
        // one gives "Audioburst_LaunchOffer_Yes".
        String n = "Audioburst_LaunchOffer" + (isPodcast ? "Podcast" : "") + "_" + resp;
        trackEvent(n, n, text);
    }

    public void track_News(String newsType, String topic) {
        // A case-insensitive match sends the daily update to the morning-notification click event;
        // other types go to Audioburst_AB with the topic in the action, or "general" when the
        // topic is empty.
        if ("Daily_news_update".equalsIgnoreCase(newsType))
            trackEvent("Audioburst_morning_notification_click", "Audioburst_morning_notification_click", newsType);
        else
            trackEvent("Audioburst_AB", "Audioburst_AB " + (BaseUtils.isEmpty(topic) ? "general" : topic), newsType);
    }

    // The varargs are forwarded as trackEvent's extra args, so they must come as alternating key
    // and value.
    public void track_NoLocalDatabaseError(String text, String... args) {
        trackEvent("AudioburstResponseError", "AudioburstResponseError", text, null, args);
    }

    public void track_OnboardingConnectionIssuesRightNow() {
        trackEvent("Onboarding_ConnectionIssuesRightNow", "Onboarding_ConnectionIssuesRightNow", null);
    }

    public void track_OnboardingFinish() {
        trackEvent("OnboardingFinish", "OnboardingFinish", null);
    }

    public void track_OnboardingIsBroken() {
        trackEvent("OnboardingIsBroken", "OnboardingIsBroken", null);
    }

    public void track_OnboardingStart(String cat) {
        trackEvent("OnboardingStart", "OnboardingStart", cat);
    }

    // For example, mode "eta" with query "home" gives action and label
    // "Robin_Traffic_eta_>>_home".
    public void track_Robin_Traffic(String mode, String query) {
        String s = "Robin_Traffic_" + mode;
        if (!BaseUtils.isEmpty(query))
            s += "_>>_" + query;
        trackEvent("Robin_Traffic", s, s);
    }

    public void track_Robin_Weather(String day) {
        String s = "Robin_Weather_" + day;
        trackEvent("Robin_Weather", s, s);
    }

    public void track_TrendingOffer(String name, String answer) {
        String n = "Audioburst_TrendingOffer" + name;
        trackEvent(n, n, answer);
    }

    public void track_assistant(String intent) {
        trackEvent("Assistant", "Assistant", "Assistant", null, "AssistantEvent", intent);
    }

    public void track_audioburstIdAssignment() {
        // Each identifier becomes a bundle parameter: isCleanInstall is stored as a boolean, the
        // others as strings, and null values are dropped.
        trackEvent("AudioburstIdAssignment", "AudioburstIdAssignment", "AudioburstIdAssignment", null,
                "externalId", App.self.calculateUserId(),
                "androidId",App.self.getAndroidId(),
                "phoneEquipmentId",App.self.getPhoneEquipmentId(),
                "isCleanInstall",App.self.isFirstExecutionDisregardingProps(),
                "simCountry",App.self.getSimCountryIso(),
                "country",UserLocationProvider.getCountry());
    }

    public void track_audioburstIdDeploymentFailure(int resultCode, String gr) {
        // The result code and user id go into the event name itself; code 3, id "u1" and a null gr
        // give "AbIdFailure_3_u1".
        String rc = "AbIdFailure_"+resultCode+"_"+App.self.calculateUserId();
        if (gr!=null)
            rc+="_"+gr;
        trackEvent(rc, rc, null);
    }

    public void track_audioburstResponseError(URL u, String... params) {
        // Converts the URL to text with BaseUtils.toString, then follows the string overload.
        track_audioburstResponseError(BaseUtils.toString(u), params);
    }
    public void track_audioburstResponseError(String u, String... params) {
        trackEvent("AudioburstResponseError", "AudioburstResponseError", u, null, params);
    }

    public void track_initMap() {
        trackEvent("initMap", "initMap", "initMap", null, "satView", App.self.shouldUseSatView());
    }

    // The ordinal goes into the name, so 2 gives "VoiceActivation_2" in all three slots.
    public void track_va(long ordinal) {
        String n = "VoiceActivation_" + ordinal;
        trackEvent(n, n, n, null);
    }

    public void trackEvent(String category) {
        trackEvent(category, category, category, null);
    }
    // The category becomes the Firebase event name, the action becomes ITEM_ID and the label
    // becomes ITEM_NAME.
    public void trackEvent(String category, String action, String label, Long value, Object... args) {
        FirebaseAnalytics ga = ga();
        if (ga != null) {
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, action);
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, label);
            bundle.putInt("appVersionCode", App.self.getVersionCode());
            if (value != null) {
                bundle.putLong(FirebaseAnalytics.Param.VALUE,value);
            }
            // args are key/value pairs
            if (args!=null) {
                // Reads args as alternating key and value; ("mode", 2, "satView", true) gives
                // putInt("mode", 2) and putBoolean("satView", true). A null value leaves its key
                // out.
                for(int i=0; i<args.length; i+=2) {
                    Object p = args[i+1];
                    if (p!=null) {
                        if (p instanceof Boolean) {
                            bundle.putBoolean(args[i].toString(), (Boolean)p);
                        } else
                        if (p instanceof Integer) {
                            bundle.putInt(args[i].toString(), (Integer) p);
                        } else {
                            // Any type other than Boolean or Integer, including Long, is stored as
                            // its toString text.
                            bundle.putString(args[i].toString(), p.toString());
                        }
                    }
                }
            }
            ga.logEvent(category, bundle);
        }
    }
}
