/*
 * A chainable key-to-value map for log fields; getValues hands out the live map, not a copy.
 */
package app.attestation;

import java.util.HashMap;

public class Params {

    public final HashMap<String, Object> values = new HashMap<>();


    public Params put(String key, Object value) {
        values.put(key, value);
        return this;
    }

    public HashMap<String, Object> getValues() {
        return values;
    }
}
