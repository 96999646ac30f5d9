/*
 * Stores the AI noise levels for four difficulty levels in the default SharedPreferences and can
 * overwrite them from a remote JSON settings service. getInstance keeps one shared instance.
 * loadSetting fetches the document for the installed versionCode, prefers its settings object over
 * its defaults and hands it to settingsLoaded. settingsLoaded writes each noise value back through
 * the private setters. The public getters return the stored value or a built-in default.
 */
package com.ixredex.game.backgammon.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.ixredex.Utils;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONObject;

public class BackgammonSettings {

    private static BackgammonSettings instance;

    private Context context;

    private SharedPreferences prefs;

    private BackgammonSettings(Context context) {
        this.context = context;
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * The context from the first call is kept for the life of the process; contexts passed later
     * are ignored.
     */
    public static synchronized BackgammonSettings getInstance(Context context) {
        if (instance == null) {
            instance = new BackgammonSettings(context);
        }
        return instance;
    }

    /**
     * Performs blocking HTTP I/O, so it must not run on Android's main thread. A non-200 response
     * raises IOException with the server's message, and JSON errors propagate as exceptions.
     */
    public void loadSetting() throws Exception {
        String url = "https://settings.example/ws/settings/Backgammon/com.ixredex.game.backgammon/"
                + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        if (connection.getResponseCode() == HttpURLConnection.HTTP_OK) {
            String json = new String(Utils.load(connection.getInputStream()));
            connection.disconnect();

            // Expects a top-level version object; getJSONObject throws if it has neither settings
            // nor defaults.
            JSONObject version = new JSONObject(json).getJSONObject("version");
            if (version.has("settings")) {
                settingsLoaded(version.getJSONObject("settings"));
            } else {
                settingsLoaded(version.getJSONObject("defaults"));
            }
        } else {
            connection.disconnect();
            throw new IOException(connection.getResponseMessage());
        }

    }

    private void settingsLoaded(JSONObject settings) {
        // A key missing from the JSON falls back to the stored value, so only supplied keys change
        // anything.
        double easy = settings.optDouble("noiseEasy", getNoiseEasy());
        setNoiseEasy((float) easy);
        double medium = settings.optDouble("noiseMedium", getNoiseMedium());
        setNoiseMedium((float) medium);
        double hard = settings.optDouble("noiseHard", getNoiseHard());
        setNoiseHard((float) hard);
        double expert = settings.optDouble("noiseExpert", getNoiseExpert());
        setNoiseExpert((float) expert);
    }

    public float getNoiseEasy() {
        // The built-in defaults fall from 0.35 at easy to 0 at expert.
        return prefs.getFloat("remobi_noiseEasy", 0.35f);
    }

    private void setNoiseEasy(float noise) {
        // commit writes synchronously, so each setter finishes its write before returning.
        prefs.edit().putFloat("remobi_noiseEasy", noise).commit();
    }

    public float getNoiseMedium() {
        return prefs.getFloat("remobi_noiseMedium", 0.15f);
    }

    private void setNoiseMedium(float noise) {
        prefs.edit().putFloat("remobi_noiseMedium", noise).commit();
    }

    public float getNoiseHard() {
        return prefs.getFloat("remobi_noiseHard", 0.1f);
    }

    private void setNoiseHard(float noise) {
        prefs.edit().putFloat("remobi_noiseHard", noise).commit();
    }

    public float getNoiseExpert() {
        return prefs.getFloat("remobi_noiseExpert", 0f);
    }

    private void setNoiseExpert(float noise) {
        prefs.edit().putFloat("remobi_noiseExpert", noise).commit();
    }

}
