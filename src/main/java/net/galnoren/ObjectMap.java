/*
 * Stores values by string key in a HashMap and reads them back as text. getString returns the
 * default only when the key is absent or maps to null; otherwise it returns TextUtils's string
 * form of the value.
 */
package net.galnoren;

import java.io.Serializable;
import java.util.HashMap;

import net.galnoren.text.TextUtils;

/**
 * A serializable map of named values.
 */
public class ObjectMap implements Serializable {
    private HashMap<String, Object> map = null;

    public ObjectMap() {
        this.map = new HashMap<String, Object>();
    }

    public void put(String key, Object value) {
        this.map.put(key, value);
    }

    public String getString(String key, String defaultValue) {
        Object o = this.map.get(key);
        return o != null ? TextUtils.toStringOrEmpty(o) : defaultValue;
    }
}
