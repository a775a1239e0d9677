package com.wm.app.b2b.server;

import com.wm.app.b2b.server.ns.Namespace;
import com.wm.util.Config;
import com.wm.util.Values;
import com.wm.util.coder.Coder;
import com.wm.util.coder.XMLCoder;
import com.wm.util.template.Reporter;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

public class ContentHandler_CGI implements ContentHandler
{
    protected static final String TXT_HTML = "text/html";
    protected static final String TXT_XML  = "text/xml";

    String    cType;

    public ContentHandler_CGI()
    {
	cType = TXT_HTML;
    }

    public Values getInputValues(InputStream is,
				 InvokeState state) throws IOException
    {
	// create a CGI (encoded) coder
	CGIBinCoder coder      = new CGIBinCoder();

	// decode the CGI stream
	Values      inputs     = coder.decode(is, state.getService(), state.getContentEncoding());
	InvokeState invokeState= InvokeState.getCurrentState();

        // Input byte data is recorded only when there was a request stream.
        if (is!=null)
            invokeState.setPrivateData("$msgBytesIn", coder.getDataBytes());

	return(inputs);
    }

    public void putOutputValues(OutputStream os,
				Values out, InvokeState state) throws IOException
    {
	// try to find the coder
	Object o = new CGIBinCoder();

	String prop = Config.getProperty("watt.server.cgi.unicode");
	// Boolean.valueOf is true only for "true", ignoring case. A missing property means false.
	boolean unicode = Boolean.valueOf(prop).booleanValue();
	((CGIBinCoder)o).setUnicodeOut(unicode);

	BaseService service = (BaseService)state.getService();

        if (service != null)
        {
	    ((CGIBinCoder)o).setFilter();

	    // check to see if there is a template
	    Package pkg = (Package)service.getPackage();
	    PackageStore pkgstore = pkg.getStore();

	    String tmplType= service.getTemplateType();
	    if (tmplType==null) tmplType= "html";

	    // get the template
	    String tmplName= (out!=null)? out.getString("$template") : null;

	    // A $template value in the output overrides the service's configured template.
	    if (tmplName==null) tmplName= service.getTemplate();

	    if (tmplName!=null)
	    {
		File tmplDir= pkgstore.getTemplateDir();
		File tmpl= getTemplateFile(service, tmplName, state.getLocale());

		// When the template file is missing, the CGI coder is kept, but cType is still taken from
		// the template type.
		if (tmpl.exists())
		{
                    String tmplEncoding= service.getTemplateEncoding();
                    Reporter r= new Reporter(tmpl.getName(), tmplEncoding, tmplDir, state.getLocale());
                
                    // setNamespace
                    r.setNamespace(Namespace.current());

		    // filter the template output for services in the Anonymous ACL group
		    if (service.getAclGroup().equals("Anonymous"))
			r.setFilter();

		    o= r;
		}

		cType= MimeTypes.getTypeFromExtension(tmplType);
	    }
	    else // if there is no template, check for the default output type ..
		if (tmplType!=null && tmplType.equalsIgnoreCase("XML"))
		{
		    // invoke an XML coder
		    o= new XMLCoder(true);
		    cType= TXT_XML;
		}
	}

	// encode the output
	((Coder)o).encode(os, out);
    }

    public String getContentType()
    {
	// This is recomputed on every call from the current service's template type. It overwrites the
	// value putOutputValues left in cType, so $template and the XML fallback do not affect it.
	cType = TXT_HTML;

	// try and see if we can get the type of template
	InvokeState state = InvokeState.getCurrentState();

	if (state != null)
        {
	    BaseService service= (BaseService)state.getService();

	    if (service != null)
	    {
		// get the type of template
		String tmplType= service.getTemplateType();

		// get the MIME type
		if (tmplType!=null)
		    cType = MimeTypes.getTypeFromExtension(tmplType);
	    }
	}

	return(cType);
    }

    public static File getTemplateFile(BaseService service, String tmplName, Locale locale)
    {
	Package pkg = (Package)service.getPackage();
	PackageStore pkgstore = pkg.getStore();

	String tmplType= service.getTemplateType();
	if (tmplType==null) tmplType= "html";

        File tmpl;
        // check under the Locale dir.
        // check for package/templates/locale/directory/gizmo.xxxx
        File tmplDir= pkgstore.getTemplateDir(locale);
        // Names already ending in the type are used as they are: "report.html" stays, while
        // "report" becomes "report.html".
        if (tmplName.endsWith(tmplType))
            tmpl= new File(tmplDir, tmplName);
        else
            tmpl= new File(tmplDir, tmplName+"."+tmplType);

        // if not, check under the default dir.
        if (!tmpl.exists() || !isInsideDir(tmplDir, tmpl)) {
            // check for package/templates/directory/gizmo.xxxx
            tmplDir= pkgstore.getTemplateDir();
            if (tmplName.endsWith(tmplType))
                tmpl= new File(tmplDir, tmplName);
            else
                tmpl= new File(tmplDir, tmplName+"."+tmplType);

            // A locale candidate outside its directory falls back to the default directory. Only a
            // name that escapes the default directory throws.
            if (!isInsideDir(tmplDir, tmpl))
                throw new IllegalArgumentException("Template " + tmplName + " is outside the template directory");
        }

        return(tmpl);
    }

    private static boolean isInsideDir(File dir, File file)
    {
        try {
            String base = dir.getCanonicalPath();
            String path = file.getCanonicalPath();
            // Canonical paths resolve ".." and symbolic links. The trailing separator stops
            // "/t/tmpl" from accepting "/t/tmpl2/x".
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return path.equals(base) || path.startsWith(prefix);
        }
        catch (IOException e) {
            // A path that cannot be resolved is treated as outside.
            return false;
        }
    }
}
