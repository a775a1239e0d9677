/*
 * Splits each service node's Java source into per-method fragment files and rebuilds the source
 * from those fragments, and compiles package sources by running an external compiler process. The
 * fragment path reads marker-delimited sections of a node's .java file (fragment), then writes
 * java.frag, node.ndf and node.idf under the node directory (writeFrags). The composite path reads
 * those files back into a ClassInfo (composite), and writeClass renders it through the jcode.tmpl
 * template. Compiles build a classpath from the server, common, package and required-package
 * locations, then run the compiler command. The first nonzero compiler exit code is kept in
 * exitValue, and main may exit with it. Messages go through log, which prints only when verbose is
 * above zero.
 */
package com.wm.app.b2b.server;

import com.wm.app.b2b.server.resources.ServerExceptionBundle;
import com.wm.app.b2b.util.ClassInfo;
import com.wm.app.b2b.util.MethodInfo;
import com.wm.app.b2b.util.Text;
import com.wm.data.IData;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSRecordRef;
import com.wm.lang.ns.NSServiceType;
import com.wm.lang.ns.NSSignature;
import com.wm.util.ByteOutputBuffer;
import com.wm.util.EncUtil;
import com.wm.util.LocalizedIOException;
import com.wm.util.PatternFilter;
import com.wm.util.StringParser;
import com.wm.util.Values;
import com.wm.util.coder.XMLCoder;
import com.wm.util.sort.QuickSort;
import com.wm.util.sort.Sortable;
import com.wm.util.template.Reporter;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.Writer;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Stack;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * This class is used during node fragment and composite operations. It
 * is also used during compiles. Methods in this class typically treat
 * errors as fatal and throw exceptions.
 */
public class NodeUtil {

    // java classpath, taken from the system properties
    private String jpc = System.getProperty("java.class.path");

    // server classpath, taken from the system properties
    private String scp = System.getProperty("wm.server.class.path");

    /**
     * Separator used to join classpath entries in the getters below and to split them in
     * concatClasspaths.
     */
    static final String fps = File.pathSeparator;

    /**
     * Shared by all instances and set lazily by the first writeClass call. Later changes to the
     * watt.server.java.unicode property have no effect once it is set.
     */
    static String javaFileEncoding = null;

    /**
     * When true, file names and the classpath are wrapped in double quotes before they go into the
     * compiler command line.
     */
    static boolean isOsWindows = false;

    /**
     * Selects the .jar and .zip names in a package's jars directory for getOnePackageClassPath.
     */
    private static PatternFilter JARZIPFILTER = new PatternFilter();

    static {
        JARZIPFILTER.addPattern("*.jar");
        JARZIPFILTER.addPattern("*.zip");

        // File names get quoted on windows.
        if (System.getProperty("os.name").toUpperCase().indexOf("WIN") != -1) {
            // Set when the upper-cased os.name contains "WIN". For example, "Windows Server"
            // matches.
            isOsWindows = true;
        }
    }

    /**
     * doCompile stores only the first nonzero compiler exit code; later failures do not overwrite
     * it.
     */
    private int exitValue = 0; // exit value for compile, if one or more fail

    /**
     * Destination of log; replaced by setVerbose(Writer).
     */
    PrintWriter log;
    Resources resources;
    /**
     * Levels as used here: above 0 enables log, above 1 also logs each file being compiled, and
     * above 2 also runs "java -version" before each compile.
     */
    int verbose;

    /**
     * Appended after each line when method and shared bodies are rebuilt, so rebuilt bodies use
     * the platform line ending.
     */
    static final String EOLN = System.getProperty("line.separator");

    /**
     * The B2B-style markers are recognised alongside the IS-style ones when a source is
     * fragmented.
     */
    static final String OLD_IMPORT_START = "// --- <<B2B-START-IMPORTS>> ---";

    static final String OLD_IMPORT_END = "// --- <<B2B-END-IMPORTS>> ---";

    static final String OLD_METHOD_START = "// --- <<B2B-START(";

    static final String OLD_METHOD_END = "// --- <<B2B-END>> ---";

    static final String OLD_SHARED_START = "// --- <<B2B-START-SHARED>> ---";

    static final String OLD_SHARED_END = "// --- <<B2B-END-SHARED>> ---";

    static final String IMPORT_START = "// --- <<IS-START-IMPORTS>> ---";

    static final String IMPORT_END = "// --- <<IS-END-IMPORTS>> ---";

    /**
     * The method name is taken from between the parentheses that follow this prefix. For example,
     * "// --- <<IS-START(ping)>> ---" yields "ping".
     */
    static final String METHOD_START = "// --- <<IS-START(";

    static final String METHOD_END = "// --- <<IS-END>> ---";

    static final String SHARED_START = "// --- <<IS-START-SHARED>> ---";

    static final String SHARED_END = "// --- <<IS-END-SHARED>> ---";

    /**
     * Lines holding this prefix, or the output prefix below, are signature field declarations
     * handled by parseField and are left out of the method body.
     */
    static final String FIELD_INPUT = "// [i] ";

    static final String FIELD_OUTPUT = "// [o] ";

    /**
     * This and the next three annotations are read from method bodies and stored on the
     * MethodInfo. They never appear in the stored body.
     */
    static final String SPEC_POINTER = "// @specification ";

    static final String SUBTYPE = "// @subtype ";

    static final String SIGTYPE = "// @sigtype ";

    static final String STATELESS = "// @stateless";

    //
    // TOOL MAIN FUNCTION
    //

    public static void main(String[] argv) throws Exception {
        // argv[0] is the server root and argv[1] the command verb. usage exits the JVM, so nothing
        // below runs after it.
        if (argv.length < 2) {
            usage("jcode");
        }
        String cmd = argv[1];
        File sroot = new File(argv[0]);
        if (!sroot.exists()) {
            throw new FileNotFoundException("Invalid server root: '" + sroot + "'");
        }
        // The constructor also rejects a root that has no packages directory.
        NodeUtil jfrag = new NodeUtil(sroot);
        // Level 2 makes log print, including the per-file "compiling" lines.
        jfrag.setVerbose(2);
        jfrag.log("cmd:'" + cmd + "'");
        jfrag.log("classpath:'" + jfrag.jpc + "'");
        // Each verb is matched together with an exact argument count; a known verb with the wrong
        // count falls through to usage.
        if (cmd.equals("-gui") && argv.length == 2) {
            new NodeGui(jfrag).setVisible(true);
        } else if (cmd.equals("frag") && argv.length == 4) {
            jfrag.frag(argv[2], NSName.create(argv[3]));
        } else if (cmd.equals("fragall") && argv.length == 3) {
            jfrag.fragall(argv[2]);
        } else if (cmd.equals("update") && argv.length == 4) {
            // The optional trailing argument is appended to the Java classpath with duplicate
            // entries dropped, and it stays in effect for this run's compiles.
            jfrag.jpc = concatClasspaths(jfrag.jpc, argv[3]);
            jfrag.log("classpath:'" + jfrag.jpc + "'");
            jfrag.update(argv[2]);
        } else if (cmd.equals("update") && argv.length == 3) {
            jfrag.update(argv[2]);
        } else if (cmd.equals("upall") && argv.length == 2) {
            jfrag.upall();
        } else if (cmd.equals("upall") && argv.length == 3) {
            jfrag.jpc = concatClasspaths(jfrag.jpc, argv[2]);
            jfrag.log("classpath:'" + jfrag.jpc + "'");
            jfrag.upall();
        } else if (cmd.equals("comp") && argv.length == 4) {
            String pkg = argv[2];
            NSName node = NSName.create(argv[3]);
            // composite lists the interface directory, so a service name is converted to its
            // interface name first.
            if (!node.isInterface()) {
                node = node.getInterfaceNSName();
            }
            ClassInfo info = jfrag.composite(pkg, node);
            jfrag.writeClass(info, pkg, node);
        } else if (cmd.equals("make") && argv.length == 4) {
            jfrag.jpc = concatClasspaths(jfrag.jpc, argv[3]);
            jfrag.log("classpath:'" + jfrag.jpc + "'");
            // changed=true compiles only sources whose class file is missing or older, and reads
            // them from the source directory.
            String errs = jfrag.compile(argv[2], true);
            if (errs != null) {
                jfrag.log("errors = " + errs);
            }
        } else if (cmd.equals("make") && argv.length == 3) {
            String errs = jfrag.compile(argv[2], true);
            if (errs != null) {
                jfrag.log("errors = " + errs);
            }
        } else if (cmd.equals("makeold") && argv.length == 3) {
            // old=true takes the sources from the package class directory instead, and compiles
            // all of them.
            String errs = jfrag.compile(argv[2], false, true);
            if (errs != null) {
                jfrag.log("errors = " + errs);
            }
        } else if (cmd.equals("makeall") && argv.length == 4) {
            jfrag.jpc = concatClasspaths(jfrag.jpc, argv[3]);
            jfrag.log("classpath:'" + jfrag.jpc + "'");
            jfrag.makeall(argv[2]);
        } else if (cmd.equals("makeall") && argv.length == 3) {
            jfrag.makeall(argv[2]);
        } else if ((cmd.equals("all") || cmd.equals("hailmary"))
                && argv.length == 2) {
            jfrag.hailmary();
        } else
            usage("jcode");

        // The process exits with the recorded compiler status only when a compile failed and
        // watt.server.compile.exitOnError is exactly "true"; otherwise main returns normally.
        if (jfrag.exitValue != 0
                && "true".equals(System
                        .getProperty("watt.server.compile.exitOnError")))
            System.exit(jfrag.exitValue);
    }

    /**
     * Prints the command summary and ends the JVM with status 1, so callers never continue after
     * it.
     */
    public static void usage(String app) {
        System.out.println("usage: select one of the following formats" + EOLN
                + " " + app + " frag    <pkg> <node> // "
                + "create node fragments from source" + EOLN + " " + app
                + " comp    <pkg> <node> // "
                + "composite node fragments into source" + EOLN + " " + app
                + " make    <pkg>        // "
                + "compile package's nodes (new style)" + EOLN + " " + app
                + " makeold <pkg>        // "
                + "compile package's nodes (old style)" + EOLN + " " + app
                + " makeall <pkg>        // "
                + "compile package's nodes (new & old)" + EOLN + " " + app
                + " fragall <pkg>        // "
                + "frag all nodes in specified package" + EOLN + " " + app
                + " update  <pkg>        // "
                + "compile and frag any changed nodes" + EOLN + " " + app
                + " upall   <pkg>        // "
                + "same as update for all packages" + EOLN + " " + app
                + " all                  // "
                + "frag & compile all packages (new & old)");
        System.exit(1);
    }

    /**
     * Prints the interface and node directories for a service name and for an interface name under
     * "ns", then exits with status 1.
     */
    public static void test() {
        // a little test unit to check out getInterfaceDir and getNodeDir
        File root = new File("ns");

        NSName n1 = NSName.create("wm.server:ping");
        NSName n2 = NSName.create("wm.server");

        System.out.println(n1.getInterfaceDir(root) + EOLN
                + n1.getNodeDir(root) + EOLN + n2.getInterfaceDir(root) + EOLN
                + n2.getNodeDir(root) + EOLN);
        System.exit(1);
    }

    //
    // CONSTRUCTORS
    //

    public NodeUtil(Resources resources) {
        // Verbose starts at 0, so log prints nothing until setVerbose is called.
        this.resources = resources;
        this.verbose = 0; //NOTE: change this to get messages to the system log
        this.log = new PrintWriter(System.out);
    }

    /**
     * Checks the root before Resources is created and the packages directory right after, so a bad
     * layout fails here instead of during a later command.
     */
    public NodeUtil(File serverRoot) throws IOException {
        if (!serverRoot.exists()) {
            throw new FileNotFoundException("Server Root '" + serverRoot+
                                            "' does not exist");
        }
        this.resources = new Resources(serverRoot, false);
        if (!resources.getPackagesDir().exists()) {
            throw new FileNotFoundException("No 'packages' directory in '"+
                                            serverRoot + "'");
        }
        this.verbose = 0; //NOTE: change this to get messages to the system log
        this.log = new PrintWriter(System.out);
    }

    //
    // PUBLIC API
    //

    public void setVerbose(int lvl) {
        this.verbose = lvl;
    }

    public void setVerbose(Writer log) {
        // Redirecting the log also raises verbosity to 2, so file-level compile messages reach the
        // new writer.
        this.verbose = 2;
        this.log = new PrintWriter(log);
    }

    public void log(String msg) {
        // Null messages are dropped. For example, update passes on a compile result that is null
        // when there were no errors. Each message is flushed at once.
        if (verbose > 0 && msg != null) {
            log.println(msg);
            log.flush();
        }
    }

    public void hailmary() throws IOException {
        // Uses the package list as returned, without dependency ordering. Each package is
        // fragmented and then compiled in both new and old style before the next one starts.
        String[] pkgs = resources.getPackageList();
        for (int i=0; i<pkgs.length; i++) {
            log(" *** package: " + pkgs[i] + " ***");
            fragall(pkgs[i]);
            makeall(pkgs[i]);
        }
    }

    // Sort the list of packages topologically using the manifest-specified
    // dependencies.
    // If an unresolved dependency is encountered, the remaining unsorted
    // packages are appended as they are, so that they still get processed.

    public List sortPackages(List packages) {
        // First pass: maps each package to the package names its manifest requires. A package
        // whose manifest is missing, unreadable or lists no requirements gets no entry and counts
        // as dependency-free.
        Map reqlist = new HashMap();
        Iterator pit = packages.iterator();
        while (pit.hasNext()) {
            String pkg = (String) pit.next();
            Manifest mani = null;
            try {
                mani = getManifest(pkg);
            } catch (IOException ioe) {
                ioe.printStackTrace(System.out);
                continue;
            }
            if (mani == null)
                continue;
            List reqs = mani.getRequires();
            if (reqs == null)
                continue;
            Iterator rit = reqs.iterator();
            while (rit.hasNext()) {
                Manifest.Requires req = (Manifest.Requires) rit.next();
                String dep = req.getPackage();
                List deps = (List) reqlist.get(pkg);
                if (deps == null) {
                    deps = new ArrayList();
                    reqlist.put(pkg, deps);
                }
                deps.add(dep);
            }
        }
        
        // Repeated passes move every package whose requirements are all already sorted. Example:
        // input [A, B] where A requires B; pass one skips A and takes B, pass two takes A, giving
        // [B, A]. A requirement naming a package absent from the input can never be met.
        List unsorted = new ArrayList(packages);
        List sorted = new ArrayList();
        while (unsorted.size() > 0) {
            boolean sortedPackage = false;
            Iterator uit = unsorted.iterator(); 
            while (uit.hasNext()) {
                String pkg = (String) uit.next();
                List deps = (List) reqlist.get(pkg);
                if (deps != null) {
                    if (!sorted.containsAll(deps))
                        continue;
                }
                sorted.add(pkg);
                uit.remove();
                sortedPackage = true;
            }
            // A pass that places nothing means a cycle or an unmet requirement; the rest are
            // appended in their current order so they are still processed.
            if (!sortedPackage) {
                log(" *** unresolved dependency; compilation problems are possible");
                sorted.addAll(unsorted);  // acquire them all to post msgs
                break;
            }
        }
        return sorted;
    }

    public void upall() throws IOException {
        String[] pkgs = resources.getPackageList();
        // Dependency order lets required packages compile before the packages that use them.
        List compileOrder = sortPackages(Arrays.asList(pkgs));
        pkgs = (String[]) compileOrder.toArray(new String[0]);
        for (int i=0; i<pkgs.length; i++) {
            try {
                log(" *** package: " + pkgs[i] + " ***");
                update(pkgs[i]);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } 
    }

    public void makeall(String pkg) throws IOException {
        // Compiles all files, first from the source directory (new style) and then from the class
        // directory (old style). Errors from each are logged separately.
        String err1 = compile(pkg, false, false);
        if (err1 != null) {
            log("errors = " + err1);
        } 

        String err2 = compile(pkg, false, true);

        if (err2 != null) {
            log("errors = " + err2);
        }
    }

    public String compile(String pkg, boolean changed) throws IOException {
        // Always new style, reading from the package source directory.
        return compile(pkg, changed, false);
    }

    // Compiles the java source of a single node.
    public Values compile(String pkg, NSName node)
        throws IOException {

        // Compiles one node's source file and returns doCompile's Values: "msgs" holds compiler
        // output or null, and "ok" holds "true" or "false".
        File pkgDir = resources.getPackageDir(pkg);
        if (!pkgDir.exists()) {
            throw new LocalizedIOException(ServerExceptionBundle.class,
                                ServerExceptionBundle.PKG_DIR_NOT_EXIST, "", pkg);
        }

        resources.getPackageSourceDir(pkg);

        File srcFile = resources.getNSNodeJavaSource(pkg, node);

        String filepath = srcFile.getCanonicalPath();

        // The byte-order check must use the unquoted path. After the Windows quoting below, the
        // file could not be opened and would be reported as not Unicode.
        boolean unicode = isUnicode(filepath);

        if (isOsWindows) {
            filepath = "\""+filepath+"\"";
        }

        return doCompile(pkg, filepath, unicode);
    }

    String compile(String pkg, boolean changed, boolean old)
        throws IOException {
        // Fails with a localized error when the package is unknown (null directory) or its
        // directory is missing.
        File pkgDir = resources.getPackageDir(pkg);
        if (pkgDir == null) {
            throw new LocalizedIOException(ServerExceptionBundle.class,
                                ServerExceptionBundle.PKG_NOT_EXIST, "", pkg);
        }
        if (!pkgDir.exists()) {
            throw new LocalizedIOException(ServerExceptionBundle.class,
                                ServerExceptionBundle.PKG_DIR_NOT_EXIST, "", pkg);
        }

        File srcDir = old ? resources.getPackageClassDir(pkg) : resources.getPackageSourceDir(pkg);
        // skip=true makes directories marked .nojmake be left out of compiles.
        String[] files = getJavaFiles(srcDir, changed, true);
        if (files.length == 0) {
            return null;
        }

        // The compile should be done with the unicode file in
        // one call and the default file encoded file in another.
        // Thus, we need to scan each java file for their encoding
        // and put them in separate StringBuffers.

        StringBuffer sbDefault   = new StringBuffer(512);
        StringBuffer sbUnicode   = new StringBuffer(512);

        StringBuffer msgs = new StringBuffer(512);
        // The compiler takes one encoding per call, so files are split by byte-order mark into a
        // default-encoding list and a Unicode list, each space-separated.
        for (int i=0; i<files.length; i++) {
            String file = files[i];
            if (verbose > 1) {
                log(" compiling: " + trimToRoot(srcDir, file));
            }

            String temp;
            if (isOsWindows)
                temp = "\""+file+"\"";
            else
                temp = file;

            if (!isUnicode(file)) {
                sbDefault.append(temp);
                sbDefault.append(" ");
            } else {
                sbUnicode.append(temp);
                sbUnicode.append(" ");
            }
        }

        if (sbDefault.length() > 0) {
            // trim drops the trailing separator space. The default-encoding batch is compiled and
            // reported before the Unicode batch.
            String s = doCompile(pkg, sbDefault.toString().trim(),
                                 false).getString("msgs");
            if (s != null) {
                msgs.append(s);
            }
        }

        if (sbUnicode.length() > 0) {
            String s = doCompile(pkg, sbUnicode.toString().trim(),
                                 true).getString("msgs");
            if (s != null) {
                msgs.append(s);
            }
        }

        // Null, not an empty string, signals that there was no compiler output.
        if (msgs.length() == 0) {
            return null;
        }

        return msgs.toString();
    }

     // Check to see if a file's encoding is unicode. Only checks
     // the first 2 bytes in the file.

    boolean isUnicode(String filename) {

        // Only a UTF-16 byte-order mark counts: FE FF (big endian) or FF FE (little endian). A
        // UTF-8 file, a file shorter than two bytes, or an IOException such as a missing file all
        // yield false.
        boolean ret = false;

        byte[] twobytes = new byte[2];

        try {
            FileInputStream is = new FileInputStream(filename);

            // A file with less than 2 bytes is not treated as unicode.

            if (is.available() < 2) {
                ret = false;
            } else {
                is.read(twobytes);
                if (twobytes[0]==(byte)0xFE &&
                    twobytes[1]==(byte)0xFF) {      // unicode big endian
                    ret = true;
                } else if (twobytes[0]==(byte)0xFF &&
                           twobytes[1]==(byte)0xFE) { // unicode little endian
                    ret = true;
                }
            }
            is.close();
        } catch (IOException e) {
            ret = false;
        }
        return ret;
    }

    String update(String pkg) throws IOException {

        // Selects only changed sources: a .java file with no class file, or with a class file
        // older than it. The .nojmake marker is not checked here.
        File srcDir = resources.getPackageSourceDir(pkg);
        String[] files = getJavaFiles(srcDir, true);
        if (files.length == 0) {
            return null;
        }
        for (int i=0; i<files.length; i++) {
            // The path relative to the source root becomes a dotted node name. For example,
            // "a/b/svc.java" gives "a.b.svc".
            String nf = trimToRoot(srcDir, files[i]);
            int idx = nf.indexOf(".java");
            String s = nf.substring(0, idx).replace(File.separatorChar, '.');
            frag(pkg, NSName.create(s));
        }
        // Fragmenting runs before compiling. The compile repeats the same timestamp test, so it
        // picks up the same stale files.
        String err = compile(pkg, true, false);
        log(err);
        return err;
    }

    public static String[] getJavaFiles(File root, boolean changed)
        throws IOException {

        // skip=false means .nojmake markers are ignored; only .nojfrag prunes directories.
        return getJavaFiles(root, changed, false);
    }

    public static String[] getJavaFiles(File root, boolean changed, boolean skip)
        throws IOException {

        Vector v = new Vector();
        // Collects canonical paths recursively, in the order File.list returns them.
        collectJavaFiles(v, root, changed, skip);
        return (String[])v.toArray(new String[0]);
    }

    private static void collectJavaFiles(Vector v, File root,
                                         boolean changed, boolean skip)
        throws IOException {

        // A marker file prunes this directory and everything below it: .nojmake only when skip is
        // set, .nojfrag always.
        if (skip && new File(root, ".nojmake").exists()) {
            return;
        }
        if (new File(root, ".nojfrag").exists()) {
            return;
        }
        String[] f = root.list();
        // list returns null when root is not a readable directory, which yields no files.
        if (f == null) {
            return;
        }
        for (int i=0; i<f.length; i++) {
            File node = new File(root, f[i]);
            if (f[i].endsWith(".java")) {
                boolean add = true;
                if (changed) {
                    File cf = getClassFile(root, f[i]);
                    // With changed set, a source is skipped when its class file exists and is at
                    // least as new. Equal timestamps count as up to date.
                    if (cf.exists() && (cf.lastModified() >= node.lastModified())) {
                        add = false;
                    }
                }
                if (add) {
                    v.addElement(node.getCanonicalPath());
                }
            } else if (node.isDirectory()) {
                collectJavaFiles(v, node, changed, skip);
            }
        }
    }

    //
    // UTILITIES
    //

    private static File getClassFile(File root, String jfile) {
        // Maps a source path under code/source to the matching class file under code/classes. For
        // example, "p/code/source/a/b.java" becomes "p/code/classes/a/b.class". Only the first
        // "code/source" is replaced, and a path without it makes substring throw.
        String cname = jfile.substring(0, jfile.lastIndexOf(".")) + ".class";
        String tmp = new File(root, cname).toString();
        String loc = "code" + File.separator + "source";
        int idx = tmp.indexOf(loc);
        tmp = tmp.substring(0, idx) + "code" + File.separator + "classes" +
            tmp.substring(idx+loc.length());
        return new File(tmp);
    }

    private String getClassPath(File clsDir) {
        // Order: server classpath and the common jars (only when wm.server.class.path is set),
        // then the Java classpath, then the package's jars and class directory.
        StringBuffer cp = new StringBuffer(256);
        if (scp != null) {
            cp.append(scp);
            cp.append(fps);
            cp.append(getAdditionalJars());
            cp.append(fps);
        }
        cp.append(jpc);
        // No separator is appended here because getOnePackageClassPath starts every entry with
        // one.
        cp.append(getOnePackageClassPath(clsDir));
        return cp.toString();
    }

    // Jars from the common lib directory that are added to the
    // compilation classpath.

    private String getAdditionalJars() {
        // Three fixed jar names under ../common/lib relative to the server root, joined with the
        // path separator.
        StringBuilder sb = new StringBuilder();
        sb.append(getCommonJarPath(resources.rootDir, "wm-scg-core.jar"));
        sb.append(File.pathSeparatorChar);
        sb.append(getCommonJarPath(resources.rootDir, "sin-common.jar"));
        sb.append(File.pathSeparatorChar);        
        sb.append(getCommonJarPath(resources.rootDir, "sin-misc.jar"));
        return sb.toString();
    }
    
    private String getCommonJarPath(File root, String jarName) {
        // Example: root /opt/is and "x.jar" give "/opt/is/../common/lib/x.jar". A null root gives
        // a relative path starting at "..".
        StringBuilder sb = new StringBuilder();
        if (root != null) {
            sb.append(root.getAbsolutePath());
            sb.append(File.separatorChar);
        }
        sb.append("..");
        sb.append(File.separatorChar);
        sb.append("common");
        sb.append(File.separatorChar);
        sb.append("lib");
        sb.append(File.separatorChar);
        sb.append(jarName);        
       return sb.toString();
    }
    
    private String getOnePackageClassPath(File clsDir) {
        StringBuffer cp = new StringBuffer(256);
        // The jars directory is a sibling of the class directory: for "p/code/classes" it is
        // "p/code/jars".
        File jarsdir = new File(clsDir.getParent());
        jarsdir = new File(jarsdir, "jars");
        String[] jars = jarsdir.list(JARZIPFILTER);
        if (jars != null) {
            // Each entry is prefixed with the separator, so the result starts with one. For
            // example: ":p/code/jars/a.jar:p/code/classes".
            for (int i=0; i<jars.length; i++) {
                File jarfile = new File(jarsdir, jars[i]);
                cp.append(fps);
                cp.append(jarfile.toString());
            }
        }
        cp.append(fps);
        cp.append(clsDir.toString());
        return cp.toString();
    }

    private String getRequiredPackagesClasspath(String inPkgName)
        throws IOException {


        StringBuffer sb = new StringBuffer(512);
        // The package's own classpath comes first, followed by each required package's jars and
        // classes in the order getRequiredPackageList finds them.
        File srcDir = resources.getPackageClassDir(inPkgName);

        sb.append(getClassPath(srcDir));
        sb.append(fps);

        String pkgs[] = getRequiredPackageList(inPkgName);
        for (int i=0; i<pkgs.length; i++) {
            srcDir = resources.getPackageClassDir(pkgs[i]);
            sb.append(getOnePackageClassPath(srcDir));
            sb.append(fps);
        }
        return sb.toString();
    }

    private String[] getRequiredPackageList(String inPkgName)
        throws IOException {

        ArrayList returnPkgs = new ArrayList();

        // Fills the list depth-first through manifest requirements, so indirect requirements are
        // included too.
        getRequiredPackageList(inPkgName, returnPkgs);

        return(String[]) returnPkgs.toArray(new String[0]);
    }

    private void getRequiredPackageList(String inPkgName,
                                        ArrayList inListSoFar)
        throws IOException {

        Manifest man = getManifest(inPkgName);

        if (man != null) {
            String[] reqPkgs = man.getRequiredPackageNames();

            if (reqPkgs != null && reqPkgs.length > 0) {
                for (int ndx = 0; ndx < reqPkgs.length; ++ndx) {
                    String nextPkg = reqPkgs[ndx];
                    // The contains check stops duplicates and also ends recursion on cyclic
                    // requirements. Example: A requires B and C, and B requires C; the list
                    // becomes [B, C], and C is not added again.
                    if (!inListSoFar.contains(nextPkg)) {
                        inListSoFar.add(nextPkg);
                        // now get packages that this package requires
                        getRequiredPackageList(nextPkg, inListSoFar);
                    }
                }
            }
        }
    }

    private Manifest getManifest(String inPkgName)
        throws IOException {

        Manifest returnMan = null;

        File manFile = resources.getPackageManifest(inPkgName);

        // A missing manifest only logs a warning and yields null, which callers treat as having no
        // requirements. A RuntimeException while decoding is logged and rethrown.
        if (manFile.exists()) {
            try {
                XMLCoder coder = new XMLCoder(true);
                Values manVals = coder.readFromFile(manFile);
                returnMan = new Manifest(manVals);
            } catch (RuntimeException t) {
                log("Exception " + t + ", processing " + inPkgName +
                                " package manifest");
                throw t;
            }
        } else {
            log("Can't find manifest file for " + inPkgName +
                            "; compile errors may result");
        }
        return returnMan;
    }

    private Values doCompile(String pkgName, String files, boolean unicode)
        throws IOException {

        // The class directory is created first so the -d output target exists.
        File clsDir = resources.getPackageClassDir(pkgName);
        if (!clsDir.exists()) {
            clsDir.mkdirs();
        }

        String cp = getRequiredPackagesClasspath(pkgName);

        // The command template comes from a system property, with a javac default. {0} is replaced
        // by the classpath, {1} by the output directory and {2} by the file list through
        // MessageFormat.
        String bExec;
        if (!unicode) {
            bExec = System.getProperty("watt.server.compile",
                        "javac -encoding "+EncUtil.getFileEncoding()+
                        " -classpath {0} -d {1} {2}");
        } else {
            bExec = System.getProperty("watt.server.compile.unicode",
                                       "javac -encoding Unicode -classpath {0} -d {1} {2}");
        }

        String pkgClasses = null;

        if (isOsWindows) {
            cp = "\""+cp+"\"";
            pkgClasses = "\""+clsDir.toString()+"\"";
        } else {
            pkgClasses = clsDir.toString();
        }

        Object[] args = { cp, pkgClasses, files };

        String cmd = MessageFormat.format(bExec, args);

        // Passing this array to exec gives the compiler an environment holding only an empty
        // CLASSPATH. As a result, only the -classpath argument decides what is visible.
        String[] env = { "CLASSPATH=" };

        Process p = null;

        // Debug info:

        if (verbose > 2)  {
            // At verbose level 3 or more, the java version output is logged before each compile to
            // help diagnose failures.
            try {
                p = Runtime.getRuntime().exec("java -version", env);
            } catch (Exception e) {
                e.printStackTrace(System.out);
                throw new LocalizedIOException(ServerExceptionBundle.class,
                                             ServerExceptionBundle.UNABLE_LOCATE_COMPILER, "");
            }
            boolean verReadFromStdErr = Boolean.valueOf
                (System.getProperty("watt.server.compile.readFromStdErr",
                                    "true")).booleanValue();
            InputStream verIs = null;

            if (verReadFromStdErr)
                verIs = p.getErrorStream();
            else
                verIs = p.getInputStream();

            ByteOutputBuffer verBos = new ByteOutputBuffer();
            byte[] verBuf = new byte[1024];
            int verRead;

            while ((verRead = verIs.read(verBuf)) > 0) {
                verBos.write(verBuf, 0, verRead);
            }
            try {
                p.waitFor();
            } catch (Exception e) {
                e.printStackTrace();
            }
            log(verBos.toString());
        }

        try {
            p = Runtime.getRuntime().exec(cmd, env);
        } catch (Exception e) {
            e.printStackTrace(System.out);
            throw new LocalizedIOException(ServerExceptionBundle.class,
                                         ServerExceptionBundle.UNABLE_LOCATE_COMPILER, "");
        }

        // The compiler output is read from the error stream unless
        // watt.server.compile.readFromStdErr is set to false.

        boolean readFromStdErr = Boolean.valueOf
            (System.getProperty("watt.server.compile.readFromStdErr",
                                "true")).booleanValue();
        InputStream is = null;

        if (readFromStdErr)
            is = p.getErrorStream();
        else
            is = p.getInputStream();

        ByteOutputBuffer bos = new ByteOutputBuffer();
        byte[] b = new byte[1024];
        int read;

        while ((read = is.read(b)) > 0) {
            bos.write(b, 0, read);
        }

        try {
            p.waitFor();
        } catch (Exception e) {
            e.printStackTrace();
        }

        int ev = p.exitValue();
        // Keeps the first failing exit code for main.
        if (exitValue == 0 && ev != 0)
            exitValue = ev;

        // "msgs" is null when the compiler printed nothing, and "ok" is "true" only on exit code
        // 0.
        Object[][] o = { {"msgs", bos.size() > 0 ? bos.toString() : null},
                         {"ok", p.exitValue() == 0 ? "true" : "false"} };

        // Debug info:

        if (p.exitValue() != 0) {
            log(" command line: '"+cmd+"'");
            for (int i=0; i<env.length; i++) {
                log(" env["+i+"]: '"+env[i]+"'");
            }
        }
        return new Values(o);
    }

    public void writeClass(ClassInfo info, String pkg, NSName node)
        throws IOException {

        File pkgDir = resources.getPackageDir(pkg);

        // The watt.server.java.unicode system property must be set
        // explicitly for the output java files to be Unicode encoded.

        if (javaFileEncoding == null) {
            String s = System.getProperty("watt.server.java.unicode");
            if (s != null && s.equalsIgnoreCase("true")) {
                javaFileEncoding = "Unicode";
            } else {
                javaFileEncoding = EncUtil.getFileEncoding();
            }
        }

        File tmplDir = resources.getLibDir();
        // The template must exist in the lib directory. Its absence throws FileNotFoundException
        // before the node's source file is touched.
        File tmpl = resources.getLibFile("jcode.tmpl");
        if (!tmpl.exists()) {
            throw new FileNotFoundException(tmpl.toString());
        }
        Reporter r = new Reporter(tmpl.getName(), tmplDir, javaFileEncoding);
        File source = resources.getNSNodeJavaSource(pkg, node);
        log(" writing class: " + trimToRoot(pkgDir, source));
        // Overwrites the node's Java source with the class values rendered by the template.
        r.reportToFile(source, info.getValues());
    }

    public String getCompleteClasspath() {
        String[] pkgs = resources.getPackageList();
        StringBuffer sb = new StringBuffer(512);
        // Each package contributes its full getClassPath, so the server and Java classpath entries
        // repeat once per package.
        for (int i=0; i<pkgs.length; i++) {
            File srcDir = resources.getPackageClassDir(pkgs[i]);
            sb.append(getClassPath(srcDir));
            sb.append(fps);
        }
        return sb.toString();
    }

    public void fragall(String pkg) throws IOException {
        File srcDir = resources.getPackageSourceDir(pkg);
        String[] f = getJavaFiles(srcDir, false);
        for (int i=0; i<f.length; i++) {
            String fm = trimToRoot(srcDir, f[i]);
            fm = fm.replace(File.separatorChar, '.');
            // Drops the 5-character ".java" suffix after converting separators. For example,
            // "a/b/svc.java" becomes "a.b.svc".
            fm = fm.substring(0, fm.length() - 5); // - ".java".length()
            NSName node = NSName.create(fm);
            frag(pkg, node);
        }
    }

    public void frag(String pkg, NSName node) throws IOException {
        log("fragging --(" + node + ")--");
        // Parses the node's source into a ClassInfo, then writes its fragment files; the source
        // itself is not changed.
        ClassInfo info = fragment(resources.getNSNodeJavaSource(pkg, node), node);
        writeFrags(info, pkg, node);
    }

    public void writeFrags(ClassInfo info, String pkg, NSName node)
        throws IOException {

        File pkgDir = resources.getPackageDir(pkg);
        File nodeDir = resources.getNSNodeDir(pkg, node);
        XMLCoder coder = new XMLCoder();

        // When no methods were found, nothing is written: not java.frag, node.ndf or node.idf.
        MethodInfo[] method = info.getMethods();
        if (method != null) {
            for (int i=0; i<method.length; i++) {
                // Each method gets its own directory named after it, holding java.frag (always
                // rewritten) and node.ndf.
                File outDir = new File(nodeDir, method[i].getName());
                if (!outDir.exists()) {
                    outDir.mkdirs();
                }
                File outFile = new File(outDir, "java.frag");
                log(" writing frag: " + trimToRoot(pkgDir, outFile));
                coder.writeToFile(outFile, method[i].getValues());
                boolean nodeFileExists = false;

                // node.ndf
                NodeInfo ni;
                File nodeFile = new File(outDir, "node.ndf");
                if (!nodeFile.exists()) {
                    // A new node.ndf starts from service type java with subtype unknown. An
                    // existing one is loaded, so settings not set below are kept.
                    ni = new NodeInfo(NSServiceType.create("java", "unknown"));
                } else {
                    nodeFileExists = true;
                    try {
                        ni = new NodeInfo(coder.readFromFile(nodeFile));
                    } catch (RuntimeException t) {
                        log("Exception " + t + ", processing " + nodeFile);
                        throw t;
                    }
                }
                // With a signature in the source, node.ndf is rebuilt. Without one, an existing
                // node.ndf is left untouched, while a missing one is still written with defaults
                // and the annotations below.
                if (method[i].getSignature() != null) {
                    // A read-only node.ndf is not rebuilt; the method is
                    // reported and skipped.
                    if (nodeFile.exists() && !nodeFile.canWrite()) {
                        log("\n\n!!!!! ERROR!!!!  file '" +
                                        trimToRoot(outDir, "node.ndf") +
                                        "' is supposed to be rebuilt, but is not-writable.\n" +
                                        "     Check method '" + method[i].getName() +
                                        "' in file " + pkg + ":" +
                                        trimToRoot(pkgDir, outFile) + "\n" +
                                        "     (If the node.ndf file is checked in on purpose, make sure the java code" +
                                        "      does NOT have a signature defined)\n\n");
                        continue;
                    }
                    ni.setSignature(method[i].getSignature());
                } else if (nodeFileExists) {
                    //'node.ndf' file exists, but the code does not define signature, leave it as it is
                    continue;
                }

                if (method[i].getSpecification() != null) {
                    ni.setSpecification(NSName.create(method[i].getSpecification()));
                }
                if (method[i].isStateless()) {
                    ni.setStateless(true);
                }
                if (method[i].getServiceSubtype() != null) {
                    ni.getServiceType().setSubtype(method[i].getServiceSubtype());
                }
                if (method[i].getServiceSigtype() != null) {
                    ni.setServiceSigtype(method[i].getServiceSigtype());
                }

                // The audit level is reset to 0 on every write, whatever the loaded node.ndf held.
                ni.setAuditLevel(0);

                try {
                    coder.writeToFile(nodeFile, ni.getNodeValues());
                } catch (RuntimeException t) {
                    log("Exception " + t + ", writing " + nodeFile);
                    throw t;
                }
            }
            // node.idf stores class-level parts (shared code, imports, extends, implements) and is
            // written only when at least one of them is present.
            if (info.getShared() != null ||
                info.getImports() != null ||
                info.getExtend() != null ||
                info.getImpls() != null)
            {
                if (!nodeDir.exists()) {
                    nodeDir.mkdirs();
                }
                File nodeInfo = new File(nodeDir, "node.idf");
                Values nodeValues = info.getNodeValues();
                try {
                    coder.writeToFile(nodeInfo, nodeValues);
                } catch (RuntimeException t) {
                    log("Exception " + t + ", writing " + nodeInfo);
                    throw t;
                }
            }
        }
    }

    public ClassInfo composite(String pkg, NSName node) throws IOException {
        File pkgDir = resources.getPackageDir(pkg);
        XMLCoder coder = new XMLCoder();
        // The node's methods are the subdirectories of the interface directory under the package's
        // ns directory.
        File nodeDir = node.getInterfaceDir(new File(pkgDir, "ns"));
        String dirs[] = nodeDir.list();
        Vector methods = new Vector(11);
        Vector imports = new Vector(11);
        for (int i=0; i<dirs.length; i++) {
            File dir = new File(nodeDir, dirs[i]);
            if (dir.isDirectory()) {
                File ndfFile = new File(dir, "node.ndf");
                // A subdirectory becomes a method only when both node.ndf and java.frag are
                // present.
                if (ndfFile.exists()) {
                    File frag = new File(dir, "java.frag");
                    if (frag.exists()) {
                        log(" composite: " + trimToRoot(pkgDir, frag));
                        MethodInfo mi = new MethodInfo(coder.readFromFile(frag));
                        mi.setEncodeUtf8(true);
                        Values ndf = coder.readFromFile(ndfFile);
                        // The signature, specification and the annotations below come from
                        // node.ndf rather than from java.frag, so node.ndf wins for these.
                        mi.setSignature(NSSignature.create(null, ndf.getValues("svc_sig")));
                        mi.setSpecification(ndf.getString("svc_spec"));

                        String subStr = ndf.getString("svc_subtype");
                        // getString on a node.ndf without svc_subtype returns null here, and
                        // the subtype is then left unset.
                        if (subStr != null && !subStr.equals("default"))
                            mi.setServiceSubtype(subStr);
                        // A missing svc_sigtype defaults to "java 3.0", and "unknown" leaves the
                        // sigtype unset. Likewise, a subtype of "default" is not recorded.
                        String sigStr = ndf.getString("svc_sigtype");
                        if (sigStr == null)
                            mi.setServiceSigtype("java 3.0");
                        else
                            if (!sigStr.equals("unknown"))
                                mi.setServiceSigtype(sigStr);
                        String stStr = ndf.getString("stateless");
                        // Stateless is set only for the value "yes", ignoring case.
                        if (stStr != null && stStr.equalsIgnoreCase("yes"))
                            mi.setStateless(true);

                        mi.padBody();
                        methods.addElement(mi);
                        String[] imp = mi.getImports();
                        if (imp != null) {
                            for (int x=0; x<imp.length; x++) {
                                // Imports from all methods are merged without duplicates, in
                                // first-seen order.
                                if (!imports.contains(imp[x])) {
                                    imports.addElement(imp[x]);
                                }
                            }
                        }
                    }
                }
            }
        }
        String extend = null;
        String shared = null;
        Vector impls = new Vector();
        String cName = node.getNodeName().toString();
        String pkgName = node.getInterfaceName().toString();
        // The Java package is the interface name up to its last dot. For example, "a.b.c" gives
        // "a.b", and a name with no dot gives null (no package).
        int idx = pkgName.lastIndexOf('.');
        if (idx < 0) {
            pkgName = null;
        } else {
            pkgName = pkgName.substring(0, idx);
        }
        ClassInfo info = new ClassInfo(cName, pkgName, vToS(imports), extend,
                                       vToS(impls), shared, vToM(methods));
        info.setEncodeUtf8(true);
        File nodeInfo = new File(nodeDir, "node.idf");
        // When node.idf exists, its stored values are copied over the values built above. This
        // supplies shared code, extends, implements and imports saved by writeFrags.
        if (nodeInfo.exists()) {
            info = new ClassInfo(info.getValues().copyFrom(coder.readFromFile(nodeInfo)));
            info.setEncodeUtf8(true);
        }
        // padShared is called on the final info, after any node.idf values have been merged in.
        info.padShared();
        return info;
    }

    public ClassInfo fragment(File file, NSName node) throws IOException {
        if (!file.exists()) {
            throw new FileNotFoundException(file.getCanonicalPath());
        }
        Vector imports = new Vector(11);
        Vector methods = new Vector(11);
        Vector impls = new Vector(5);
        String extend = null;
        String shared = null;
        String line;
        // The source is decoded with the platform file encoding from EncUtil, whatever byte-order
        // mark it has.
        InputStreamReader isr = new InputStreamReader(new FileInputStream(file), EncUtil.getFileEncoding());
        BufferedReader r = new BufferedReader(isr);
        int idx;
        // Each line outside a marked section is checked in turn for an imports, method or shared
        // start marker. Any other line is scanned for extends and implements clauses.
        while ((line = nextLine(r)) != null) {
            // imports
            if ((((idx=line.indexOf(IMPORT_START)) >= 0) ||
                 ((idx=line.indexOf(OLD_IMPORT_START)) >= 0))
                ) {
                while ((line = nextLine(r)) != null &&
                       line.indexOf(IMPORT_END) < 0 &&
                       line.indexOf(OLD_IMPORT_END) < 0) {
                    // Reduces each import line to the imported name. For example, "import
                    // java.util.List;" becomes "java.util.List". Non-blank lines without the
                    // keyword are kept as they are.
                    if ((idx = line.indexOf(';')) > 0) {
                        line = line.substring(0, idx);
                    }
                    if ((idx = line.indexOf("import ")) >= 0) {
                        line = line.substring(idx + "import ".length());
                    }
                    if (line.trim().length() > 0) {
                        imports.addElement(line);
                    }
                }
                continue;
            }
            // method
            if ((((idx=line.indexOf(METHOD_START)) >= 0) ||
                 ((idx=line.indexOf(OLD_METHOD_START)) >= 0))
                ) {
                String ws = null;
                // The method name lies between the first '(' after the marker and the following
                // ')'.
                int ns = line.indexOf('(', idx);
                int ne = line.indexOf(')', ns);
                String methodName = line.substring(ns + 1, ne);
                StringBuffer method = new StringBuffer(80);
                String specPtr = null;
                boolean stateless = false;
                String subtype = null;
                String sigtype = null;
                // Starts with no input or output record. Records are attached as field lines
                // appear, and recIn stays true until the first output field line.
                NSSignature sig = new NSSignature((NSRecord)null, (NSRecord)null);
                boolean recIn = true;
                rStack stack = new rStack();
                while ((line = nextLine(r)) != null &&
                       line.indexOf(METHOD_END) < 0 &&
                       line.indexOf(OLD_METHOD_END) < 0) {
                    boolean isField = false;
                    boolean doNothing = false;

                    if (line.indexOf(FIELD_INPUT) >= 0) {
                        isField = true;
                        if (stack.top() == null) {
                            if (stack.top() != null) {
                                sig.setOutput(stack.root());
                            }
                            stack.removeAllElements();
                            stack.push(new NSRecord(null, methodName+"Input", 0));
                        }
                    } else if (line.indexOf(FIELD_OUTPUT) >= 0) {
                        isField = true;
                        // The first output field line stores the finished input record and starts
                        // a fresh "<name>Output" record on an emptied stack.
                        if (recIn || stack.top() == null) {
                            if (recIn) {
                                sig.setInput(stack.root());
                            }
                            recIn = false;
                            stack.removeAllElements();
                            stack.push(new NSRecord(null, methodName+"Output", 0));
                        }
                    } else {
                        int tmpos;
                        // Annotation lines set their value and are left out of the method body.
                        // Only the text after the prefix is kept; for example, "// @subtype
                        // unknown" gives "unknown".
                        if ((tmpos=line.indexOf(SPEC_POINTER)) >= 0) {
                            doNothing = true;
                            specPtr = line.substring(tmpos+SPEC_POINTER.length());
                        } else if ((tmpos=line.indexOf(STATELESS)) >= 0) {
                            doNothing = true;
                            stateless = true;
                        } else if ((tmpos=line.indexOf(SUBTYPE)) >= 0) {
                            doNothing = true;
                            subtype = line.substring(tmpos+SUBTYPE.length());
                        }
                    }

                    int tmpos;
                    // Sigtype is checked on every line, including field lines.
                    if ((tmpos=line.indexOf(SIGTYPE)) >= 0) {
                        doNothing = true;
                        sigtype = line.substring(tmpos+SIGTYPE.length());
                    }

                    if (isField) {
                        ParsedField pf = parseField(line);
                        if (pf == null) continue;
                        // indent is 1 for top-level fields. A field nested deeper than the open
                        // records allow is ignored. Popping until the size equals indent leaves
                        // its parent on top.
                        if (pf.indent > stack.size()) continue;
                        while (pf.indent < stack.size()) {
                            stack.pop();
                        }
                        // Record fields are pushed as well as added, so the following deeper field
                        // lines nest inside them.
                        if (pf.field instanceof NSRecord) {
                            stack.top().addField(pf.field);
                            stack.push((NSRecord)pf.field);
                        } else {
                            stack.top().addField(pf.field);
                        }
                    } else {
                        if (doNothing) {
                            continue;
                        }

                        // don't know if on input or output at this point
                        if (stack.top() != null) {
                            if (recIn) {
                                sig.setInput(stack.root());
                            } else {
                                sig.setOutput(stack.root());
                            }
                            stack.pop();
                        }
                        method.append(line + EOLN);
                    }
                }
                // The body is unindented before storing, so composite can reindent it through
                // padBody.
                String umethod = Text.unindent(method.toString());
                MethodInfo mi = new MethodInfo(methodName, umethod, null);
                mi.setEncodeUtf8(true);
                if (specPtr != null) mi.setSpecification(specPtr);
                if (stateless) mi.setStateless(stateless);
                if (subtype != null) mi.setServiceSubtype(subtype);
                if (sigtype != null) mi.setServiceSigtype(sigtype);
                // A signature is attached only when at least one record was built, so writeFrags
                // leaves an existing node.ndf alone for methods without one.
                if (sig.getInput() != null || sig.getOutput() != null) {
                    mi.setSignature(sig);
                }
                methods.addElement(mi);
                continue;
            }
            // shared
            if ((((idx=line.indexOf(SHARED_START)) >= 0) ||
                 ((idx=line.indexOf(OLD_SHARED_START)) >= 0))
                ) {
                StringBuffer share = new StringBuffer(80);
                while ((line = nextLine(r)) != null &&
                       line.indexOf(SHARED_END) < 0 &&
                       line.indexOf(OLD_SHARED_END) < 0) {
                    share.append(line + EOLN);
                }
                // If a file has more than one shared section, the last one replaces the earlier
                // ones.
                String ushare = Text.unindent(share.toString());
                shared = ushare;
                continue;
            }
            // identify extends & implements clauses
            try {
                // Any other line containing "extends" or "implements" is scanned. The offsets 8
                // and 11 skip the keyword and one space, and implements tokens stop at a '{'
                // token.
                if ((idx = line.indexOf("extends")) >= 0) {
                    StringTokenizer st = new StringTokenizer(line.substring(idx + 8), " ");
                    extend = st.nextToken();
                }
                if ((idx = line.indexOf("implements")) >= 0) {
                    StringParser sp = new StringParser(line.substring(idx + 11), ", ", "", false);
                    while (sp.hasMoreTokens()) {
                        String tok = sp.nextToken().trim();
                        if (tok.length() > 0 && !tok.startsWith("{")) {
                            impls.addElement(tok);
                        }
                    }
                }
            } catch (StringIndexOutOfBoundsException e) {
            } catch (NoSuchElementException e) {
            }
        }
        r.close();
        String cName = node.getNodeName().toString();
        // Unlike composite, the package name here is the interface name plus the node name.
        String pkgName = node.getInterfaceName() + "." + node.getNodeName();
        ClassInfo info = new ClassInfo(cName, pkgName, vToS(imports), extend,
                                       vToS(impls), shared, vToM(methods));
        info.setEncodeUtf8(true);
        return info;
    }

    static String trimToRoot(File pkgDir, File name) throws IOException {
        return trimToRoot(pkgDir, name.getCanonicalPath());
    }

    static String trimToRoot(File pkgDir, String name) throws IOException {
        // Trims by length only: it drops the root path plus one separator when the name is longer.
        // For example, "/p" and "/p/a/b.java" give "a/b.java". A shorter name such as "node.ndf"
        // is returned unchanged.
        String pp = pkgDir.getCanonicalPath();
        if (pp.length() < name.length()) {
            return name.substring(pp.length() + 1); // + 1 to trim the sep char ('/')
        }
        return name;
    }

    String nextLine(BufferedReader reader) throws IOException {
        // All section parsing in fragment reads through this method.
        return reader.readLine();
    }

    String[] vToS(Vector v) {
        // Empty lists become null, so ClassInfo receives null for absent parts.
        return (v.size()==0) ? null : (String[])v.toArray(new String[0]);
    }

    MethodInfo[] vToM(Vector v) {
        if (v.size() == 0) {
            return null;
        } else {
            MethodInfo[] x = (MethodInfo[])v.toArray(new MethodInfo[0]);
            // Methods are ordered by MethodInfo's Sortable implementation, so source order is not
            // kept.
            return (MethodInfo[])QuickSort.sort((Sortable[])(Object)x);
        }
    }

    //
    // INNER CLASSES
    //

    class NodeInfo extends BaseService {

        /**
         * Create an instance of this class.
         */
        public NodeInfo(NSServiceType implType) {
            // Used when no node.ndf exists yet; only the service type is given.
            super(null, null, implType);
        }

        /**
         * Create an instance of this class.
         */
        public NodeInfo(Values val) {
            // Rebuilds the node from values decoded from an existing node.ndf, so its settings
            // survive the rewrite.
            super(val);
        }

        /**
         * Not invoked; always returns null.
         */
        @Override
        public Values baseInvoke(Values pipe) {
            return null;
        }

        /**
         * Not invoked; always returns null.
         */
        @Override
        public IData baseInvoke(IData pipe) {
            return null;
        }
    }

    class rStack extends Stack {
        rStack() {
            super();
        }
        /**
         * Returns null on an empty stack instead of throwing, which fragment relies on to detect
         * that no record is open.
         */
        public NSRecord top() {
            if (size() == 0) {
                return null;
            } else {
                return (NSRecord)super.peek();
            }
        }
        /**
         * The bottom element is the whole input or output record that the signature receives.
         */
        public NSRecord root() {
            if (size() == 0) {
                return null;
            } else {
                return (NSRecord)super.elementAt(0);
            }
        }
    }

    class ParsedField {
        ParsedField(int indent, NSField field) {
        this.indent = indent;
        this.field = field;
        }
        /**
         * Nesting level of the field: 1 for top level, plus one for each leading '-'.
         */
        int indent = 0;
        NSField field;
    }

    ParsedField parseField(String line) {

        // Expected form after "] ": optional dashes, then "type:dim:opt name", an optional record
        // name for recref, and an optional "{...}" option list. Returns null when the line does
        // not match.
        int indent = 0;
        boolean userEdit = false;
        // find enclosing brackets
        int idx = line.indexOf("] ");
        if (idx < 0) {
            return null;
        } else {
            idx += 2;
        }

        // is this field inside another field?
        if (line.charAt(idx) == '-') {
            int idx2 = line.indexOf(' ', idx);
            if (idx2 < 0) return null;
            indent = idx2 - idx;
            idx = idx2 + 1;
        }

        String rline = line.substring(idx).trim();

        // get options
        String opts = null;
        // first, check for brackets
        int eol = line.indexOf('{', idx);
        if (eol < 0) {
            eol = line.length();
        } else {
            int eoo = line.indexOf('}', eol);
            if (eoo > 0) {
                opts = line.substring(eol+1, eoo);
                // A line ending in '*' marks the options as user-editable, but only when a closing
                // brace was found.
                if (line.endsWith("*")) {
                userEdit = true;
                }
            }
        }

        // then, break up line into tokens
        StringTokenizer st = new StringTokenizer(line.substring(idx, eol));

        // have 2 tokens? need 2 or more for record type
        if (st.countTokens() < 2) return null;

        // is definition correctly formed?
        StringTokenizer fd = new StringTokenizer(st.nextToken(), ":");
        if (fd.countTokens() < 3) return null;

        // get field parameters
        String type = fd.nextToken().toLowerCase();
        boolean isfield  = type.startsWith("field");
        boolean isobject = type.startsWith("object");
        boolean isrecref = type.startsWith("recref");
        // A non-numeric dimension throws NumberFormatException out of parseField.
        int     fdim  = Integer.parseInt(fd.nextToken());
        boolean fopt  = fd.nextToken().toLowerCase().startsWith("opt");
        String  fname = st.nextToken();

        // create the field
        NSField field;
        if (isfield) {
            field = new NSField(null, fname, NSField.FIELD_STRING, fdim);
        } else if (isobject) {
            field = new NSField(null, fname, NSField.FIELD_OBJECT, fdim);
        } else if (isrecref) {
            // A recref needs a third token naming the referenced record; the reference is held in
            // an unnamed record carrying that name.
            String nm = st.nextToken();
            NSRecord rec = new NSRecord(null, null, 0);
            rec.setNSName(NSName.create(nm));
            field = new NSRecordRef(null, fname, rec, fdim);
            } else {
            field = new NSRecord(null, fname, fdim);
        }
        field.setOptional(fopt);

        // Brace options apply only to string fields. Tokens are split on commas and spaces with
        // double quotes passed to StringParser, and blank tokens are dropped.
        if (opts != null && isfield) {
            StringParser sp = new StringParser(opts, ", ", "\"", false);
            Vector v = new Vector();
            while (sp.hasMoreTokens()) {
                String e = sp.nextToken();
                if (e != null && e.trim().length() > 0) {
                    v.addElement(e);
                }
            }
            if (v.size() > 0) {
                String[] s = (String[])v.toArray(new String[0]);
                if (userEdit) {
                    Values hints = field.getHints();
                    if(hints == null) {
                        hints = new Values();
                        field.setHints(hints);
                    }
                    hints.put("field_usereditable",String.valueOf(true));
                }
                field.setStringOptions(s);
            }
        }
        // The level is one-based, matching the stack size once a top-level record is pushed.
        return new ParsedField(indent + 1, field);
    }

    /**
     * Helper method to concatenate two (classpath) strings containing
     * tokens delimited by File.pathSeparator. For both paths, elements
     * are parsed one at a time, accumulating them into a running string,
     * each followed by File.pathSeparator. Path elements that already
     * appeared are discarded. Returns the concatenated string.
     */
    static String concatClasspaths(String path1, String path2) {
        StringTokenizer st1 = new StringTokenizer(path1, fps);
        StringTokenizer st2 = new StringTokenizer(path2, fps);
        StringBuilder newCP = new StringBuilder();
        HashSet paths = new HashSet();
        String cp = null;

        // Example on a ':' platform: "a:b" and "b:c" give "a:b:c:". Every entry, including the
        // last, is followed by a separator, and empty entries such as in "a::b" are dropped by
        // StringTokenizer.
        while (st1.hasMoreTokens()) { // prefer entries from first path arg
            cp = st1.nextToken();
            if (paths.add(cp))
                newCP.append(cp + fps);
        }

        while (st2.hasMoreTokens()) { // add other entries if not in first
            cp = st2.nextToken();
            if (paths.add(cp))
                newCP.append(cp + fps);
        }

        return (newCP.toString());
    }

}
