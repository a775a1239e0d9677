package com.wm.app.b2b.server;

import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.resources.AccessExceptionBundle;
import com.wm.app.b2b.server.resources.ServerExceptionBundle;
import com.wm.lang.xml.token.EntityTable;
import com.wm.net.HttpHeader;
import com.wm.util.EncUtil;
import com.wm.util.EncodingNames;
import com.wm.util.FileUtil;
import com.wm.util.JournalLogger;
import com.wm.util.LocalizedIOException;
import com.wm.util.Strings;
import com.wm.util.Table;
import com.wm.util.Trace;
import com.wm.util.Values;
import com.wm.util.sort.QuickSort;
import com.wm.util.template.Reporter;
import com.wm.util.xform.DateTimeDT;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.StringTokenizer;

public class HTTPDocHandler implements HTTPHandler {

    //Internal code
    public static final int HTTPDOCHNDLR0001    =   1;

    // Suffix for active pages
    public static final String ACTIVE_PAGE_SUFFIX = ".dsp";

    static SimpleDateFormat dateFormatter;
    private static final String ACCESSCATCHALL = "*";

    static Hashtable hostMap;
    static String INDEX_HTML = "";

    String defaultPkg;  // Name of package
    boolean stateless; // cleared when an active page is served or access is denied


    /**
     * Parses watt.server.hostMap as comma-separated host=package pairs; entries without exactly
     * one '=' split are skipped, and mappings to unknown packages are logged and dropped.
     */
    static void init() {
        hostMap = new Hashtable();
        String hostMap = System.getProperty("watt.server.hostMap");

        if ( hostMap != null) {
            StringTokenizer st = new StringTokenizer(hostMap, ",");

            while ( st.hasMoreTokens() ) {
                String next = st.nextToken();

                StringTokenizer st2 = new StringTokenizer(next, "=");

                if ( st2.countTokens() != 2 ) {
                    continue;
                } else {
                    setHostMap(st2.nextToken(), st2.nextToken());
                }

            }
        }

        dateFormatter = new SimpleDateFormat("MM/dd/yy h:mm aa");
    }


    public HTTPDocHandler() {

        if (Server.isSafeBoot()) {
            defaultPkg = "WmRoot";
        } else {
            defaultPkg = System.getProperty("watt.server.defaultPackage",  "Default" );
        }

        // Static but assigned per construction from this instance's default package.
        INDEX_HTML = File.separator + defaultPkg + File.separator + "pub" +File.separator + "index.html";

        // Assume at creation time that the request can be handled
        // in stateless mode.
        stateless = true;
    }


    public boolean process(ProtocolState state) throws IOException, AccessException {

        // Reset per request because the handler instance may be reused; _process clears it for
        // active pages and access denials.
        stateless = true;
        boolean procOK = false;
        try {
            procOK = _process(state);
        } catch (Exception ae) {
            if (state!= null) {
                Session context = state.gInvokeState.getSession();
                // A session created by this very request (fewer than two calls) is discarded when
                // access is denied or the request fails, so such requests do not accumulate sessions.
                if (context != null &&
                    context.getCalls() < 2) {
                    state.cleanUpSession(context.getSessionID());
                }
            }
            throw ae;
        }
        if (state != null) {
            Session context = state.gInvokeState.getSession();
            // If this is a NEW SESSION, but we were able to process
            // it statelessly, then drop the session. Otherwise, return
            // a cookie id so that we can continue with the session
            if (context != null &&
                stateless &&
                state.isNewSession()) {
                state.clearCookieID();
                state.gInvokeState.setDocHandlerStatelessStatus(true);
            }
        }

        return procOK;
    }


    public boolean _process(ProtocolState state) throws IOException, AccessException {

        Locale locale       = state.getLocale();

        /*
        +-----------------------------------------------------------------+
        | Evaluate which package this resource belongs to. By default,
        | the request URL will have the form /<package>/directory/name and
        | the effective path to the file will be package/pub/directory/name.
        | However, the URL could be independently mapped to a host which
        | in turn has been mapped to a package name. In this case, the only
        | relevant information in the URL itself is the directory/name portion.
        | The package mapping will come from the Host: header that is provided
        | by the http 1.1 protocol. In either case, for security purposes, we
        | need to verify that the resulting pathname places the file request
        | in the pub directory. We solve this by getting the canonical pathname
        | of the requested file and checking if it is in the pub directory
        | for the selected package.
        +-----------------------------------------------------------------+
        | With every package there is a set of virtual directories in which
        | each user is either denied or allowed access to the resources.
        | These are access lists which specifically deny or grant access
        | to the users of the server. Being in the proper access dir does
        | not permit a user to access the resource if that user is denied
        | access by that access list or another access list.
        +-----------------------------------------------------------------+
        */

        // attempt to create a package from the url.
        int index = state.gReqUrl.indexOf("/", 1);
        // The first URL segment is tried as a package name; for "Pkg/dir/a.html" it is "Pkg" and
        // the remainder is resolved under that package's pub directory.
        String pkgname = (index < 0 ? state.gReqUrl : state.gReqUrl.substring(0, index));
        Package pkg = PackageManager.getPackage(pkgname);
        File reqDoc;
        PackageStore pkgstore = null;

        if (pkg != null) {

            pkgstore = pkg.getStore();

            // the first segement was a package name, verify
            if (index < 0) {
                // the file is directly under the package directory
                reqDoc = pkgstore.getPubDir();
            } else {
                reqDoc = new File(pkgstore.getPubDir(), state.gReqUrl.substring(index + 1));
            }
        } else {
            //must be using default package
            String host = state.gReqHdr.getFieldValue("Host");

            String hm = null;

            // Host header values must match the configured hostMap key exactly, including any
            // port.
            if (host != null && hostMap != null) {
                hm = (String) hostMap.get(host);
            }

            if (hm == null) {
                hm = defaultPkg;
            }

            // Fallback chain: host-mapped package, then the configured default package, then
            // WmRoot; with none available an IOException is raised.
            pkg = PackageManager.getPackage(hm);
            if (pkg == null) {
                  //default to WmRoot
                  pkg = PackageManager.getPackage("WmRoot");
            }
            if (pkg == null) {
                throw new LocalizedIOException(ServerExceptionBundle.class, ServerExceptionBundle.NO_VALID_ACTIVE_PKG, "");
            }
            pkgstore = pkg.getStore();

            reqDoc = new File(pkgstore.getPubDir(), state.gReqUrl);
        }

        // A disabled package answers as not found instead of revealing that it exists.
        if (!pkg.getState().isEnabled()) {
            return returnDocNotFoundResponse(state);
        }

        // be SUREEE the canonical path is within the package's public
        // directory.
        String canonicalPath = null;

        try {
            canonicalPath = reqDoc.getCanonicalPath();
        } catch (Exception e) {
            // file not found.force not found response.
            return returnDocNotFoundResponse(state);
        }

        String pkgCanonicalPath = pkgstore.getPubDir().getCanonicalPath();

        // make sure the canonicalPath doesn't go above and beyond the
        // end of the pkg path; a sibling such as /www10 must not be
        // taken as lying inside /www1

        boolean pathStartsWith = canonicalPath.regionMatches(0, pkgCanonicalPath, 0,
                                                            pkgCanonicalPath.length());

        boolean sameNameDir = true;

        // Guards against a sibling directory whose name only extends the pub dir name: a prefix
        // match on /pkg/pub must be followed by a separator, so /pkg/pub2/x is rejected while
        // /pkg/pub/x and /pkg/pub itself pass.
        if (canonicalPath.length() > pkgCanonicalPath.length()) {
            sameNameDir = canonicalPath.charAt(pkgCanonicalPath.length()) == File.separatorChar;
        }

        // On a failed containment check the request is silently narrowed to the package pub
        // directory itself, so a path like /../../etc resolves to pub rather than to the outside
        // file; pkgCanonicalPath is no longer read after this.
        if (!pathStartsWith || !sameNameDir) {
            // failed on pkg prefix test
            canonicalPath = pkgCanonicalPath;
            pkgCanonicalPath = null;
        }

        reqDoc = null;
        // Computed before the directory test; for a file path such as /a/pub/x.html it splits into
        // baseDir /a/pub and fileName x.html.
        int breakpoint = canonicalPath.lastIndexOf(File.separator);
        File path = new File(canonicalPath);

        String baseDir;
        String fileName;

        // okay at this point whatever it looks like, we are
        // within the real save zone, allow access
        if (path.isDirectory()) {
            baseDir = canonicalPath;
            fileName = "";
        } else {
            baseDir =  canonicalPath.substring(0,breakpoint);
            fileName = canonicalPath.substring(breakpoint+1);
        }

        // Locale lookup order: baseDir/<locale> such as en_US, then baseDir/<language> such as en,
        // then the JVM default locale and its language, and finally the un-localized path.
        File localeDir = new File(baseDir, locale.toString());

        reqDoc = new File(localeDir, fileName);

        if (!reqDoc.exists()) {
            // try without the country code
            localeDir = new File(baseDir, locale.getLanguage());

            reqDoc = new File(localeDir, fileName);
        }
        
        // If the local directory contais locale dependent content,
        // */<locale name>/* , other than the English version,'en',
        // in <Html ROOT>/* then, try running it in default locale.
        if (!reqDoc.exists() && !locale.getLanguage().equalsIgnoreCase("en"))
        {
            localeDir = new File(baseDir, Locale.getDefault().toString());

            reqDoc = new File(localeDir, fileName);
            if(!reqDoc.exists()) {
                //try the default locale language
                localeDir = new File(baseDir, Locale.getDefault().getLanguage());
                reqDoc = new File(localeDir, fileName);
            }
        }

        if (!reqDoc.exists()) {
            // one last try
            // just use the root html directory , language independent
            reqDoc = new File(canonicalPath);
        }

        if (!reqDoc.exists()) {
            return returnDocNotFoundResponse(state);
        }

        // directory request: redirect to the trailing-slash form, then look
        // for an index page or produce a directory listing
        if (reqDoc.isDirectory()) {
            // An empty request URL is not redirected, so a bare root request goes straight to
            // index or listing handling.
            if (!state.gReqUrl.endsWith("/") && state.gReqUrl.length() != 0 ) {
                //redirect to root/
                state.gRespHdr.setField("location", Strings.cat("/", state.gReqUrl, "/"));
                state.gRespHdr.setResponse(302, HTTPMessages.getClientMessage("11"));
                state.gResponse.write(EncUtil.getNetBytes("<B>" + HTTPMessages.getClientMessage("11") + "</B>\r\n"));

                return true;
            }

            boolean defaultFilePresent = false;

            // prefer index.dsp, then index.html
            File tmpfile = new File(reqDoc, "index" + ACTIVE_PAGE_SUFFIX);
            if (tmpfile.exists()) {
                reqDoc = tmpfile;
                defaultFilePresent = true;
            } else {
                tmpfile = new File(reqDoc, "index.html");
                if (tmpfile.exists()) {
                    defaultFilePresent = true;
                    reqDoc = tmpfile;
                }
            }

            Boolean displayDirectories = Boolean.valueOf(System.getProperty("watt.server.displayDirectories", "true"));

            // When an index page exists this block is skipped and reqDoc now names that index
            // file, which then runs through the access check and serving below like any other
            // file.
            if (!defaultFilePresent && displayDirectories) {
                if (!authDoc(reqDoc, authGroup(pkg, new File(baseDir, ".access")), state.gInvokeState.getUser())) {
                    this.stateless = false;
                    throw new AccessException(AccessExceptionBundle.class, AccessExceptionBundle.ACCESS_DENY, "");
                }
                File libDir = Server.getLibDir();
                //look for dir.html with locale
                File locDir = new File(libDir, locale.toString());
                File dirFile = new File(locDir, "dir.html");
                if (!dirFile.exists())
                {
                    // try without the country code
                    locDir = new File(libDir, locale.getLanguage());
                    dirFile = new File(locDir, "dir.html");
                }
                if (!dirFile.exists()) {
                    //use the default locale
                    locDir = libDir;
                    dirFile = new File(locDir, "dir.html");
                }

                String fln   = "dir.html";
                Reporter report = new Reporter(fln, locDir, EncUtil.getNetEncoding(), state.getLocale());
                Table fld;
                Values output = new Values();
                // The listing is sorted by name before it is rendered.
                String[] flz  = QuickSort.sort(reqDoc.list());

                if ( reqDoc != null) {
                    String [] cols = { "type", "name", "date", "size" };
                    fld = new Table(cols);

                    int si;
                    // Scans back from the character before the last slash to the previous slash;
                    // for "pkg/a/b/" si lands on the slash after "pkg", giving parent "/pkg/a"...
                    // through the substring below.
                    for ( si = state.gReqUrl.lastIndexOf('/')-1;
                          si>0&& state.gReqUrl.charAt(si) != '/';
                          si--);

                    String up = "/" + ((si>0) ? state.gReqUrl.substring(0,si) : "");
                    output.put("parent", up);

                    for ( int i=0; i<flz.length; i++) {
                        String [] fd = new String [4];
                        File nf = new File(Strings.cat(reqDoc.toString(), "/", flz[i]));

                        if ( nf.isDirectory()) {
                            fd[0] = "dir";
                        } else {
                            fd[0] = "file"; }
                        fd[1] = flz[i];

                        fd[2] = DateTimeDT.convertDate(new Date(nf.lastModified()),
                                                       Trace.DEFAULT_DATE_FORMAT, null);

                        fd[3] = Long.toString(nf.length());
                        fld.addRow(fd);
                    }
                    output.put("files", fld);
                    output.put("directory", state.gReqUrl);
                }

                state.gRespHdr.setField("Content-Type", "text/html");
                state.gResponse.write(report.reportIData(output));
                // As at the end of the method, the session is saved only when one is active.
                Session ls = state.gInvokeState.getSession();
                if (ls != null) {
                    ls.save();
                }
                return true;
            }
        }

        // fileName stays empty for directory requests, so this check only applies when a .access
        // file is named directly.
        if ( fileName.equals(".access")) {
            // special case of protecting htaccess files. These pages
            // must be protected from viewing.
            state.gRespHdr.setResponse(403, HTTPMessages.getClientMessage("12"));
            state.gRespHdr.setField("Content-Type", "text/html");
            state.gResponse.write(EncUtil.getNetBytes("<h4>" + HTTPMessages.getClientMessage("13") + "</h4>"));
            return true;
        }

        // Get the access dir that the file is in.
        File baseDoc = null;
        if (reqDoc != null) {
            // The ACL is looked up from the non-localized location, so a localized copy under
            // baseDir/<locale> is governed by the same entry as the root file.
            baseDoc = new File(baseDir, reqDoc.getName());
        }

        String aclGroup = authGroup(pkg, baseDoc);

        // authGroup decides which ACL applies; authDoc just says yea or nay
        if ( !authDoc(reqDoc, aclGroup, state.gInvokeState.getUser()) ) {
            // If a redirect URL is set, send the client there; otherwise
            // issue a plain error without starting a login sequence.
            String noAccessUrl = System.getProperty("watt.server.noAccessURL");
            if (noAccessUrl != null)
            {
                // redirect via an HTML META refresh
                state.gResponse.write(EncUtil.getNetBytes("<meta http-equiv=\"refresh\" content=\"0;url=" + noAccessUrl + "\">\r\n"));
            } else {
                // just issue a plain old error and don't ask for authentication
                String charset =
                    "; charset=" + EncodingNames.getIANAName(EncUtil.getNetEncoding());
                state.gRespHdr.setField("Content-Type", "text/html" + charset);
                state.gResponse.write(EncUtil.getNetBytes("<h4>" + HTTPMessages.getClientMessage("13") + "</h4>\r\n"));
            }
            // A denial forces stateful handling so that process() keeps the session cookie; the
            // response body is already written when the exception is thrown.
            this.stateless = false;
            throw new AccessException(AccessExceptionBundle.class, AccessExceptionBundle.ACCESS_DENY, "");
        } // else is authorized to view the doc

        // Search the extension
        int lppos = state.gReqUrl.lastIndexOf('.');
        String mt = null;

        // lppos > 0 excludes a leading dot; a trailing dot gives an empty extension.
        if ( lppos > 0 &&  lppos < state.gReqUrl.length()) {
            mt = MimeTypes.getTypeFromExtension(state.gReqUrl.substring(lppos+1).toUpperCase());
        }

        if ( mt != null) {
            state.gRespHdr.setField("Content-Type",  mt );
        } else {
            state.gRespHdr.setField("Content-Type", "text/html");
        }

        // An empty file is answered with a single CRLF rather than an empty body.
        if ( reqDoc.length() == 0 ) {
            state.gResponse.write(EncUtil.getNetBytes("\r\n" ));
        } else if (reqDoc.getName().toLowerCase().endsWith(ACTIVE_PAGE_SUFFIX) ||
                   reqDoc.getPath().endsWith(INDEX_HTML))
        {
            // Template execution may depend on the session, so the session is kept for the client.
            this.stateless = false;
            // Active page

            // Set user account associated with request
            InvokeState.setCurrentUser(state.gInvokeState.getUser());

            Values input;
            CGIBinCoder coder = new CGIBinCoder();

            // request type 2 is POST
            if ( state.gReqHdr.getRequestType() == 2 ) {
                input = coder.decode(state.gRequest.getInputStream(), EncUtil.getNetEncoding());
            } else {
                if (state.gURLQuery == null) {
                    input = new Values();
                } else {
                    input = coder.decode(new ByteArrayInputStream( EncUtil.getNetBytes( state.gURLQuery ) ),
                                         EncUtil.getNetEncoding());
                }
            }

            new File(reqDoc.getParent());
            Reporter r = new Reporter(reqDoc.getName(), new File(reqDoc.getParent()),
                                      "UTF8", state.getLocale(), true );

            // assume content-type is set at this point...
            String ct = state.gRespHdr.getFieldValue("Content-Type");

            // The template reporter is created with UTF8, so the charset appended here must match
            // it.
            state.gRespHdr.setField("Content-Type", ct+"; charset=utf-8");

            r.setNamespace( Namespace.current() );


            state.gResponse.write(r.reportIData(
                input ));

            // Add template to cache
            r.addRootTokenToCache(reqDoc);
        } else {
            InputStream br =  new FileInputStream(reqDoc);

            int toRead = (int) reqDoc.length();
            // Files larger than 25 HTTP chunks are handed off as a stream; smaller ones are copied
            // in 4096-byte reads.
            if ( toRead >  HttpHeader.HTTP_CHUNK_SIZE * 25) {
                // if we have a file longer than 25 chunks, just use a stream
                state.gResponse.setOutputByStream(br, toRead);
                // br is closed when stream wrap goes away
            } else {
                byte[] b = new byte[4096];

                while ( toRead > 0) {
                    int read = br.read(b, 0, 4096);
                    // Relies on read returning a positive count until the file length is consumed;
                    // a return of -1 would break the loop's arithmetic.
                    toRead -= read;
                    state.gResponse.write(b, 0, read);
                }
                br.close();
            }
        }

        // If there is an active session, save it
        Session s = state.gInvokeState.getSession();

        if (s != null) {
            s.save();
        }

        return true;
    }

    /**
     * Returns the ACL group for a document: an exact entry for the canonical path, else the "*"
     * entry for its directory, else null. On case-insensitive file systems keys are matched
     * upper-cased.
     */
    String authGroup( Package pkg, File reqDoc) throws IOException {

        // based on the base reqDoc given, lookup its returned
        // access dir to determine group
        // if reqDoc path (minus filename) is in the AclPublicMapping table
        // then,
        // A)search for filename else, search for "*"
        // ELSE return null.

        File canonicalPathFile = new File(reqDoc.getCanonicalPath());
        String parent = canonicalPathFile.getParent();
        String name = canonicalPathFile.getName();
        String sanitizedName = null;

        if( name.endsWith("/") || name.endsWith("\\") ) {
            sanitizedName = name.substring(0, name.length() -1);
        } else {
            sanitizedName = name;
        }

        /*
        +-----------------------------------------------------------------+
        | This checks against the list of authenticating files
        |
        +-----------------------------------------------------------------+
        */

        Hashtable quickAccess = pkg.getPublicACLMapping();
        String aclGroup = null;
        // This should be valid for buth Unix and Windows
        if (FileUtil.isFileSystemCaseSensitive) {
            aclGroup = (String) quickAccess.get(Strings.cat(parent, File.separator, sanitizedName));
            if (aclGroup == null) {
                aclGroup = (String) quickAccess.get(Strings.cat(parent, File.separator, ACCESSCATCHALL));
            }
        } else {
            aclGroup = (String) quickAccess.get( (Strings.cat(parent, File.separator, sanitizedName)).toUpperCase() );
            if (aclGroup == null) {
                aclGroup = (String) quickAccess.get((Strings.cat(parent, File.separator, ACCESSCATCHALL)).toUpperCase());
            }
        }

        return aclGroup;
    }




    boolean authDoc(File reqDoc, String aclGroup,  User user) {

        // this is the mechanism to determine if we should allow
        // access to the document.
        // without an ACL group the "Default" group applies.
        boolean ret;

        // A document with no mapped ACL falls under the "Default" ACL rather than being open.
        if (aclGroup == null) {
            aclGroup = "Default";
        }

        ret = ACLManager.allow(aclGroup, user);


        return ret;
    }



    // ex: www.example=MyPackage
    public static void setHostMap(String host, String pkg) {

        if (host == null || pkg == null) {
            return;
        }

        // Only packages loaded at call time can be mapped.
        if (PackageManager.getPackage(pkg) != null) {
            hostMap.put(host, pkg);
        } else {
            JournalLogger.logError(1, 54, pkg);
        }
    }

    /**
     * Uses a 302 to watt.server.noObjectURL when set, else a 404 page with the request URL
     * escaped; always reports the request as handled.
     */
    private boolean returnDocNotFoundResponse(ProtocolState state) throws IOException{
        String redirUrl = System.getProperty("watt.server.noObjectURL");
        if (redirUrl!= null) {
            state.gRespHdr.setField("location", redirUrl);
            state.gRespHdr.setResponse(302, HTTPMessages.getClientMessage("9"));
            state.gResponse.write(EncUtil.getNetBytes("\r\n"));
        } else {
            state.gRespHdr.setField("Content-Type", "text/html");
            state.gRespHdr.setResponse(404, Strings.cat(HTTPMessages.getClientMessage("9") + ": ", state.gReqUrl.toString()));
            state.gResponse.write(EncUtil.getNetBytes("<html><body bgcolor=white>"));
            // escape the requested URL so it is not rendered as markup
            String safeReqUrl = EntityTable.getXmlString(state.gReqUrl, false);
            state.gResponse.write(EncUtil.getNetBytes("<b>" + HTTPMessages.getClientMessage("10") + "</b> " +
                                 "(<i>" + safeReqUrl + "</i>)" +
                                   "</body></html>\r\n"));
        }
        return true;
    }
}
