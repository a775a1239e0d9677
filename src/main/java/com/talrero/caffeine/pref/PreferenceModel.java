/*
 * Contract for a set of string preferences backed by Properties and tied to a config file, which
 * PreferenceManager reads through loadProperties and writes through saveProperties.
 */
package com.talrero.caffeine.pref;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

public interface PreferenceModel {
    Properties getProperties();
    String getProperty( String key );
    void setProperty( String key, String value );
    void loadProperties( InputStream fis ) throws IOException;
    void saveProperties( OutputStream os, String header ) throws IOException;
    File getConfigFile();
    void setConfigFile( File configFile );
    void setProperties( String[][] props );
}
