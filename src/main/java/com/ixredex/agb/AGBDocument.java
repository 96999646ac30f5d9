/*
 * Parses the JSON document from the documents server and picks its content for the current locale,
 * as text or as a base64 HTML data URL. getPrefKey gives the preference key AGBClient uses to
 * record acceptance, so a new version needs to be accepted again.
 */
package com.ixredex.agb;

import android.util.Base64;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Document structure used by the AGB documents server.
 */
public class AGBDocument {

    /**
     * null when the JSON has no "application" object; through the opt getters a missing string
     * becomes "" and a missing version becomes 0.
     */
    private final String applicationName;

    private final String type;
    final int version;
    private final String content;
    private final Map<String, String> translations;

    public AGBType getType() {
        // valueOf throws IllegalArgumentException for a type with no matching constant, including
        // "".
        return AGBType.byId(type);
    }

    public String getTranslatedContent() {
        Locale locale = Locale.getDefault();
        if (locale == null) {
            locale = Locale.ENGLISH;
        }
        // Tries the full locale first, e.g. "de_AT", then the language "de", then the untranslated
        // content.
        String translatedContent = translations.get(locale.toString());
        if (translatedContent == null) {
            translatedContent = translations.get(locale.getLanguage());
        }
        return translatedContent == null ? content : translatedContent;
    }

    public String getTranslatedContentUrl() {
        return getTranslatedContentUrl(null);
    }

    public String getTranslatedContentUrl(String style) {
        String translatedContent = getTranslatedContent();
        if (style != null) {
            translatedContent = "<style>" + style + "</style>" + translatedContent;
        }
        return "data:text/html;charset=utf-8;base64," +
                Base64.encodeToString(translatedContent.getBytes(), Base64.NO_WRAP);
    }

    /**
     * Get the corresponding key in the default Shared preferences
     * @return a key unique to the type, version and application
     */
    String getPrefKey() {
        // Type "agb", name "X" and version 3 give "agbclient-agb-X-3".
        return "agbclient-" + type + "-" + applicationName + "-" + version;
    }

    AGBDocument(byte[] json) throws JSONException {
        JSONObject doc = new JSONObject(new String(json));
        applicationName = optApplicationName(doc.optJSONObject("application"));
        type = doc.optString("type");
        version = doc.optInt("version");
        content = doc.optString("content");
        translations = optTranslations(doc.optJSONObject("translations"));
    }

    private static String optApplicationName(JSONObject application) {
        return application == null ? null : application.optString("name");
    }

    private static Map<String, String> optTranslations(JSONObject json) {
        if (json == null) {
            return Collections.emptyMap();
        }
        int i = json.length();
        Map<String, String> translations = new HashMap<>(i);
        JSONArray keys = json.names();
        // Walks the names from the last index down; an empty object has null names, but i starts
        // at 0, so they are never read.
        while (i > 0) {
            String key = keys.optString(--i);
            translations.put(key, json.optString(key));
        }
        return translations;
    }
}
