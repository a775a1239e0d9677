// Stand-in for the maker's shared-components password manager (XML settings reader): reads
// scPassMan.config.xml, whose <masterPassword file="..."/> element names the file of the master
// password state; a relative name is taken from the settings file's folder.
package com.talrero.sc.security.passman;

import com.talrero.sc.security.passman.impl.PassManConfig;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ConfigXML
{
    public static PassManConfig configFromXMLFile(String fileName) throws IOException
    {
        File f = new File(fileName);
        if (!f.exists())
            throw new IOException("Password manager settings not found: " + fileName);
        try
        {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(f);
            NodeList list = doc.getElementsByTagName("masterPassword");
            String name = list.getLength() == 0 ? "" : ((Element) list.item(0)).getAttribute("file");
            if (name.length() == 0)
                name = "scMasterPassword.dat";
            File mpw = new File(name);
            if (!mpw.isAbsolute())
                mpw = new File(f.getParentFile(), name);
            return new PassManConfig(mpw);
        }
        catch (IOException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            IOException io = new IOException("Cannot read " + fileName + ": " + e);
            io.initCause(e);
            throw io;
        }
    }
}
