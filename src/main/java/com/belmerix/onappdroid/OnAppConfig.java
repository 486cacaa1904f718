package com.belmerix.onappdroid;

/**
 * Helpers for branding and other configuration flags for custom versions of the app.
 */
public class OnAppConfig {
    /**
     * Whether this is a custom rebranded version.
     */
    public static boolean isCustom() {
        // A build counts as custom when BuildConfig cannot be loaded; any failure to load it
        // counts the same way.
        try {
            Class.forName("com.belmerix.onappdroid.BuildConfig");
            return false;
        } catch (ClassNotFoundException e) {
            return true;
        } catch (Exception e) {
            return true;
        } catch (Error e) {
            return true;
        }
    }
}
