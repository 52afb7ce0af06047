/*
 * Checks that a JSONObject is non-null and has every given key; with no keys, any non-null object
 * passes.
 */
package org.zenvevex.neshan.helper;

import org.json.JSONObject;

public class JsonUtils {

    public static boolean hasKeys(JSONObject response, String... keys) {
        if (response != null) {

            for (String key : keys) {
                if(!response.has(key))
                    return false;
            }

            return true;
        }
        return false;
    }
}
