/*
 * Wraps reads and writes of three keys on ParseInstallation.getCurrentInstallation(): the user id,
 * the skin and the notifications flag. Each setter puts one value and calls saveInBackground,
 * ignoring what it returns. So the setter returns before the save finishes, and a failed save is
 * not reported to its caller.
 */
package com.lw.tracking.mobile.cloudgps.core;

import com.lw.tracking.mobile.cloudgps.Main;
import com.parse.ParseInstallation;

/**
 * The app's fields on Parse's current installation, by the keys in Main.Keys. Each update is
 * saved in the background.
 */
public class ParseWrapper {

    public static void updateUserId(long userId) {
        ParseInstallation installation = ParseInstallation.getCurrentInstallation();
        installation.put(Main.Keys.UserId, userId);
        installation.saveInBackground();
    }

    public static void updateSkin(String skin) {
        ParseInstallation installation = ParseInstallation.getCurrentInstallation();
        installation.put(Main.Keys.Skin, skin);
        installation.saveInBackground();
    }

    public static void enableAllNotifications(boolean enabled) {
        ParseInstallation installation = ParseInstallation.getCurrentInstallation();
        installation.put(Main.Keys.Enabled, enabled);
        installation.saveInBackground();
    }

    /**
     * An installation that never stored the choice has notifications on.
     */
    public static boolean areAllNotificatiosEnabled() {
        ParseInstallation installation = ParseInstallation.getCurrentInstallation();
        // has() tells never-set apart from set to false: a missing key gives true, and a stored
        // false gives false.
        return !installation.has(Main.Keys.Enabled) || installation.getBoolean(Main.Keys.Enabled);
    }
}
