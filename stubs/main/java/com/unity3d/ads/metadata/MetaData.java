// Stands in for Unity Ads' MetaData: committed values go to the "unityads-metadata" preferences.
package com.unity3d.ads.metadata;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

public class MetaData {
    private final Context context;
    private final Map<String, Object> values = new HashMap<>();

    public MetaData(Context context) {
        this.context = context;
    }

    /**
     * Always returns true here, while the real set can return false when storing the value fails.
     */
    public boolean set(String key, Object value) {
        values.put(key, value);
        return true;
    }

    public void commit() {
        SharedPreferences.Editor editor = context.getSharedPreferences("unityads-metadata", Context.MODE_PRIVATE).edit();
        for (Map.Entry<String, Object> entry : values.entrySet()) editor.putString(entry.getKey(), String.valueOf(entry.getValue()));
        editor.apply();
    }
}
