/* Stand-in for play-services-wearable's DataMap: the named values of a data item. */
package com.google.android.gms.wearable;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds only int values, unlike the real DataMap with its many value types.
 */
public class DataMap {
    private final Map<String, Object> values = new HashMap<>();

    public boolean containsKey(String key) {
        return values.containsKey(key);
    }

    public int getInt(String key, int defaultValue) {
        Object value = values.get(key);
        return value instanceof Integer ? (Integer) value : defaultValue;
    }

    public void putInt(String key, int value) {
        values.put(key, value);
    }
}
