/*
 * Fills a template file from a Values document through Reporter, checking value substitution,
 * comment blocks, table loops, conditionals, URL encoding, includes and HTML escaping when the
 * filter is on. The templates are written to a "templates" folder that Reporter reads by name, and
 * the included file is looked up in the same folder.
 */
package com.wm.util.template;

import static org.junit.Assert.*;

import com.wm.util.Files;
import com.wm.util.Table;
import com.wm.util.Values;

import java.io.File;

import org.junit.Test;

public class ReporterTest
{
    @Test
    public void templateTagsAreFilledFromTheDocument() throws Exception
    {
        File dir = new File("templates");
        dir.mkdirs();
        // The %comment% block is dropped, $index counts rows from 0, and a missing variable skips
        // its %ifvar% block. A bare "100% " is not a tag and passes through as it is.
        Files.write(new File(dir, "dir.html"), ("<h1>%value directory%</h1>%comment%%value x%%endcomment%"
            + "%loop files%[%value $index%:%value name% %ifvar type equals('dir')%D%else%F%endif%]%endloop%"
            + "%ifvar parent%up=%value parent encode(url)%%endif%%ifvar missing%never%endif% 100% %include foot.html%")
            .getBytes("UTF-8"));
        // The included file is filled from the same document, so it shows /pub too.
        Files.write(new File(dir, "foot.html"), "<i>%value directory%</i>".getBytes("UTF-8"));

        // Each table row becomes one pass of %loop files%, with its columns available as type and
        // name.
        Table files = new Table(new String[] { "type", "name" });
        files.addRow(new String[] { "dir", "a" });
        files.addRow(new String[] { "file", "b<c" });
        Values v = new Values();
        v.put("directory", "/pub");
        v.put("parent", "/p q");
        v.put("files", files);

        String out = new String(new Reporter("dir.html", dir, "UTF-8").reportIData(v), "UTF-8");
        // encode(url) turns "/p q" into %2Fp+q, and without a filter "b<c" is written unescaped.
        assertEquals("<h1>/pub</h1>[0:a D][1:b<c F]up=%2Fp+q 100% <i>/pub</i>", out);

        Reporter filtered = new Reporter("dir.html", dir, "UTF-8");
        // With the filter on, substituted values are HTML-escaped.
        filtered.setFilter();
        assertTrue(new String(filtered.reportIData(v), "UTF-8").contains("[1:b&lt;c F]"));
    }
}
