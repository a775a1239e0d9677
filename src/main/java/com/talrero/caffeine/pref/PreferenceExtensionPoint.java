/*
 * Marker type: an ExtensionPoint for preference extensions that adds no members of its own.
 */
package com.talrero.caffeine.pref;

import com.talrero.caffeine.extension.ExtensionPoint;

public interface PreferenceExtensionPoint extends ExtensionPoint {} /* END Interface:PreferenceExtensionPoint */
