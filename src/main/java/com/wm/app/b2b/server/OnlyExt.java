package com.wm.app.b2b.server;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Lists only the files with the given extension ("xml": names ending in ".xml").
 */
public class OnlyExt implements FilenameFilter
{
    private final String ext;

    public OnlyExt(String ext)
    {
        // The dot stops "xml" from matching "fooxml". The match is case-sensitive, so "A.XML" is
        // not listed.
        this.ext = "." + ext;
    }

    public boolean accept(File dir, String name)
    {
        return name.endsWith(ext);
    }
}
