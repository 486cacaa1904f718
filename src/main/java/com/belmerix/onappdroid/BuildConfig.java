package com.belmerix.onappdroid;

/**
 * Marks the standard build: OnAppConfig.isCustom() looks this class up by name, and a rebranded
 * build leaves it out.
 */
public final class BuildConfig {
}
