/*
 * Pairs a setting's text value with an enabled flag; the one-argument constructor leaves enabled
 * false.
 */
package com.taldaro.container.model;

public class SettingValue {

    public String value;
    public boolean enabled;

    public SettingValue(String value) {
        this.value = value;
    }

    public SettingValue(String value, boolean enabled) {
        this.value = value;
        this.enabled = enabled;
    }
}
