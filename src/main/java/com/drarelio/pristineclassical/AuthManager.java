/*
 * Keeps the API key in the app's private preferences file "PristinePlayer" under "api_key". A key
 * that is absent reads back as an empty string, and hasApiKey treats that the same as no key.
 */
package com.drarelio.pristineclassical;

import android.content.Context;
import android.content.SharedPreferences;

public class AuthManager {
    private Context mContext;

    public AuthManager(Context context) {
        mContext = context;
    }

    public Boolean hasApiKey() {
        String key = getApiKey();
        // A stored empty value counts as absent, which is how forgetting the key works.
        return (key != null && !key.equals(""));
    }

    public String getApiKey() {
        SharedPreferences prefs =
                mContext.getSharedPreferences("PristinePlayer", Context.MODE_PRIVATE);
        return prefs.getString("api_key", "");
    }

    public void setApiKey(String apiKey) {
        SharedPreferences prefs =
                mContext.getSharedPreferences("PristinePlayer", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = prefs.edit();
        prefsEditor.putString("api_key", apiKey);
        // commit writes synchronously, so a getApiKey call right after this sees the new value.
        prefsEditor.commit();
    }


}
