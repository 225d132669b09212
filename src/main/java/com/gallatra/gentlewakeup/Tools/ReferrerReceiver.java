/*
 * Saves the UTM values carried by an install-referrer broadcast into the app preferences and logs
 * them as an analytics event. It then passes the same intent on to the analytics campaign
 * receiver. getReferrerParams reads the saved values back as an encoded referrer query fragment.
 */
package com.gallatra.gentlewakeup.Tools;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.google.android.gms.analytics.CampaignTrackingReceiver;
import com.google.firebase.analytics.FirebaseAnalytics;

import app.main.AppHelper;

import java.io.UnsupportedEncodingException;
import java.util.Map;

public class ReferrerReceiver extends BroadcastReceiver {

    public final static String[] utmKeys = new String[]{
            "utm_campaign",
            "utm_source",
            "utm_medium",
            "utm_term",
            "utm_content"};

    /**
     * Keys are emitted in utmKeys order and joined with an encoded equals sign and ampersand; the
     * values themselves are not encoded. utm_source is always included and suffixed with _coun,
     * even when nothing is stored. For example, stored utm_source abc and utm_medium cpc give
     * &referrer=utm_source%3Dabc_coun%26utm_medium%3Dcpc.
     */
    static public String getReferrerParams(Context context) {
        SharedPreferences prefs = AppHelper.getAppPreferences(context);
        String referrerParams = "";
        for (String key : utmKeys) {
            if (prefs.contains(key) || key.equals("utm_source")) {
                String value;
                referrerParams +=  (referrerParams.isEmpty() ? "&referrer=" : "%26");
                value = prefs.getString(key, "");
                if (key.equals("utm_source")){
                    value += "_coun";
                }
                referrerParams += key + "%3D" + value;
            }
        }
        return referrerParams;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Bundle extras = intent.getExtras();

        try {
            String referrer = extras.getString("referrer");

            Map<String, String> parsedQueryParams = AppHelper.parseQueryParams(referrer);

            SharedPreferences prefs = AppHelper.getAppPreferences(context);
            SharedPreferences.Editor editor = prefs.edit();
            Bundle params = new Bundle();
            // Only keys present in the referrer are written; keys it lacks keep any value saved
            // earlier.
            for (String key : utmKeys) {
                String value = parsedQueryParams.get(key);
                if (value != null) {
                    editor.putString(key, value);
                    params.putString(key, value);
                }
            }
            editor.apply();
            FirebaseAnalytics.getInstance(context).logEvent("my_utm", params);
        }
        catch (UnsupportedEncodingException e) {}
        catch (NullPointerException e) {}
        catch (Exception e) {}
        finally {
            // Runs whether or not parsing succeeded, including when the extras or the referrer are
            // missing, so the campaign receiver always sees the broadcast.
            CampaignTrackingReceiver campaignReceiver = new CampaignTrackingReceiver();
            campaignReceiver.onReceive(context, intent);
        }
    }
}
