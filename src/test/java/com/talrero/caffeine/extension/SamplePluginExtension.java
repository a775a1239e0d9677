/*
 * Minimal extension whose compiled class PluginLoaderTest copies into its plug-in jars. Its
 * display name is Sample, it has no resource sets, and it uses the application's resource locale.
 */
package com.talrero.caffeine.extension;

import com.talrero.caffeine.ApplicationMediator;
import com.talrero.caffeine.api.extension.AbstractExtension;
import com.talrero.caffeine.api.extension.ResourceSet;

import java.util.Locale;
import java.util.Map;

/**
 * The extension the plug-in jar of PluginLoaderTest carries.
 */
public class SamplePluginExtension extends AbstractExtension {

    public void updateState(Map stateData) {
    }

    public ResourceSet[] getResources() {
        return null;
    }

    public Locale getResourceLocale() {
        return ApplicationMediator.getApplicationResourceLocale();
    }

    public String getDisplayName() {
        return "Sample";
    }
}
