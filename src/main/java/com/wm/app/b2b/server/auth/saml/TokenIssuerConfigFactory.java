/*
 * Loads and saves a TokenIssuerConfig as an IData XML file, with esb_sts.xml under the conf
 * directory's security/saml folder as the default. create decodes the file into IData and wraps
 * it; writeToFile encodes the config's getIData output.
 */
package com.wm.app.b2b.server.auth.saml;

import com.wm.app.b2b.server.Server;
import com.wm.data.IData;
import com.wm.util.coder.IDataXMLCoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class TokenIssuerConfigFactory

{

    private static String       configFile = null;
    static
    {
        configFile = Server.getConfDir().getAbsolutePath() + File.separator + "security" + File.separator + "saml" + File.separator + "esb_sts.xml";
    }
    /**
     * Uses the path fixed once when the class loads.
     */
    public static TokenIssuerConfig getDefaultTokenIssuerConfig() throws IOException
    {
        return create(configFile);
    }
    /**
     * Throws IOException when the file cannot be opened or decoded; keys absent from the file fall
     * back to the TokenIssuerConfig defaults.
     */
    public static TokenIssuerConfig create(String configFile) throws IOException
    {
        IDataXMLCoder coder     = new IDataXMLCoder();
        IData config  = coder.decode(new FileInputStream(configFile));
        return new TokenIssuerConfig(config);
    }
    
    /**
     * FileOutputStream truncates any existing file at this path before the new content is written.
     */
    public static void writeToFile (String configFile, TokenIssuerConfig config) throws IOException
    {
        IDataXMLCoder coder     = new IDataXMLCoder();
        coder.encode(new FileOutputStream(configFile), config.getIData());
    }

    public static void main(String[] args) 
    {
        try
        {
            TokenIssuerConfig config = new TokenIssuerConfig("ESB_STS", "sts", "sts", 300);
            // The relative path puts the file in the working directory, not in the conf directory
            // that getDefaultTokenIssuerConfig reads.
            TokenIssuerConfigFactory.writeToFile("esb_sts.xml", config);
        }
        catch (IOException e)
        {
           e.printStackTrace();
        }
    }
}
