/*
 * Maps setting names to SettingValue entries; getValue returns null and isEnabled returns false
 * when a name has no entry or maps to null.
 */
package com.taldaro.container.model;

import java.util.HashMap;

public class SettingMap extends HashMap<String, SettingValue> {

    public String getValue(String name) {
        if (get(name) != null) {
            return get(name).value;
        } else {
            return null;
        }
    }

    public boolean isEnabled(String name) {
        if (get(name) != null) {
            return get(name).enabled;
        } else {
            return false;
        }
    }

}
