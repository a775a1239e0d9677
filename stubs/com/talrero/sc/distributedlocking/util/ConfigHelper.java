/*
 * Stand-in for the maker's shared-components distributed locking library: reads the lock manager's
 * settings from its XML file. Written for this project; the file's elements are
 * <DataSourceName>, <PollInterval> and <MaxLockAge> (milliseconds) anywhere in the document; a
 * missing or unreadable file gives the defaults.
 */
package com.talrero.sc.distributedlocking.util;

import com.talrero.sc.distributedlocking.LockManagerConfig;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;

public class ConfigHelper
{
    public static LockManagerConfig loadLockManagerConfigFromFile(String fileName)
    {
        LockManagerConfig config = new LockManagerConfig();
        File file = fileName == null ? null : new File(fileName);
        if (file == null || !file.isFile()) {
            return config;
        }
        try {
            DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
            f.setExpandEntityReferences(false);
            Document doc = f.newDocumentBuilder().parse(file);
            String ds = text(doc, "DataSourceName");
            if (ds != null) {
                config.setDataSourceName(ds);
            }
            String poll = text(doc, "PollInterval");
            if (poll != null) {
                config.setPollInterval(Long.parseLong(poll));
            }
            String age = text(doc, "MaxLockAge");
            if (age != null) {
                config.setMaxLockAge(Long.parseLong(age));
            }
        } catch (Exception e) {
            // the defaults stay
        }
        return config;
    }

    private static String text(Document doc, String name)
    {
        NodeList l = doc.getElementsByTagName(name);
        if (l.getLength() == 0) {
            return null;
        }
        String s = l.item(0).getTextContent();
        return s == null ? null : s.trim();
    }
}
