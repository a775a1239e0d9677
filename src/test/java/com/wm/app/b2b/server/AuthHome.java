package com.wm.app.b2b.server;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * A fresh server home for the user, ACL and login tests (under the test working directory),
 * with the shipped JAAS configuration; the server's resources point at it.
 */
class AuthHome {

    static File make(String name) throws IOException {
        File home = new File(name).getAbsoluteFile();
        // Wipes whatever an earlier run left in this home.
        delete(home);
        Server.setResources(new Resources(home, true));
        // The path is relative to the test working directory.
        copy(new File("../../home/config/is_jaas.cnf"), new File(Server.getConfDir(), "is_jaas.cnf"));
        return home;
    }

    static void copy(File from, File to) throws IOException {
        InputStream in = new FileInputStream(from);
        OutputStream out = new FileOutputStream(to);
        byte[] buf = new byte[4096];
        // read returns -1 at the end of the stream, which stops the loop.
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        in.close();
        out.close();
    }

    static void delete(File f) {
        File[] kids = f.listFiles();
        // Children go first, because File.delete does not remove a directory that still has
        // entries; a missing file is passed over.
        for (int i = 0; kids != null && i < kids.length; i++) delete(kids[i]);
        f.delete();
    }
}
