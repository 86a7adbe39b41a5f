/*
 * Contract for activities that can hand out their current Settings object.
 */
package com.norbero.interfaces;

import com.norbero.cloudsdk.Settings;

public interface ActivityWithSettings {
    public Settings getSettings();
}
