package com.wm.app.b2b.server;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataPortable;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSService;
import com.wm.lang.ns.NSSignature;
import com.wm.net.EncodeURL;
import com.wm.util.EncUtil;
import com.wm.util.List;
import com.wm.util.Strings;
import com.wm.util.Table;
import com.wm.util.Trace;
import com.wm.util.Values;
import com.wm.util.coder.Coder;
import com.wm.util.coder.IDataCodable;
import com.wm.util.coder.InvalidDatatypeException;
import com.wm.util.coder.StringCodable;
import com.wm.util.coder.ValuesCodable;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 *
 * Coder that renders values as HTML tables and decodes
 * application/x-www-form-urlencoded input.
 */
public class CGIBinCoder extends com.wm.util.coder.Coder
{
    /**
     * Read once when the class loads, so changing the property later has no effect.
     * Boolean.getBoolean is true only for the text "true", in any case.
     */
    public static boolean cache = Boolean.getBoolean("watt.server.cgi.cache");
    private boolean unicodeOut = false;
    private boolean filter = false;

    private final static String BOM = "\uFEFF";

    /**
     * ALWAYS builds a "<name>List" array even for a single value. AS_NEEDED builds one only when a
     * name repeats. NEVER keeps just the first value.
     */
    private enum ListCreation { ALWAYS, NEVER, AS_NEEDED };

    private ListCreation listHandling = ListCreation.AS_NEEDED;
    private boolean allowDuplicates = false;
    
    /**
     * Constructs a CGIBinCoder.
     * <p/>
     */
    public CGIBinCoder()
    {
        super();
        
        // check to see how we want to handle list creation
        String prop = System.getProperty("watt.server.http.listRequestVars", "asNeeded");
        // Matching ignores case. Any unrecognized value keeps AS_NEEDED with allowDuplicates
        // false, so a repeated name throws, as with "error".
        if(prop.equalsIgnoreCase("asNeeded")) {
          listHandling = ListCreation.AS_NEEDED;
          allowDuplicates = true;
        }
        else if(prop.equalsIgnoreCase("always")) {
          listHandling = ListCreation.ALWAYS;
          allowDuplicates = true;
        }
        else if(prop.equalsIgnoreCase("never")) {
          listHandling = ListCreation.NEVER;
          allowDuplicates = true;
        }
        else if(prop.equalsIgnoreCase("error")) {
          listHandling = ListCreation.NEVER;
          allowDuplicates = false;
        }
    }

    public String getContentType()
    {
        return "text/html";
    }



    public void setUnicodeOut()
    {
        // send output as a unicode stream
        setUnicodeOut(true);
    }

    public void setUnicodeOut(boolean e)
    {
        // send output as a unicode stream
        unicodeOut = e;
    }

    public void setFilter()
    {
        // HTML-filter keys and values on output
        filter = true;
    }
    
    public boolean getUnicodeOut()
    {
        return(unicodeOut);
    }

    public void encode(OutputStream os, Values data)
        throws IOException, InvalidDatatypeException
    {
        // Reset the cache object references (only applicable if we want to cache all object refs)
        if(cache)
           obj = new Hashtable(11);

        // reset max depth
        depth = 0;

        // Write out unicode file header
        if (unicodeOut)
        	os.write(getBytes(BOM));
        
        os.write(getBytes("<BODY bgcolor=#dddddd>\r\n"));

        doEncode(data, os);

        os.write(getBytes("</BODY>\r\n"));
    }

    /**
     * Decode an HTTP query from the given input stream. If the incoming
     * request requires authentication, enable checking for invalid characters.
     *
     * @param input  a stream containing default charset characters
     *               representing an HTTP query.
     * @param service the service being invoked
     * @exception IOException if a read error occurs
     */
    public Values decode(final InputStream input, NSService service) throws IOException, InvalidDatatypeException {
        return decode(input, service, null);
    }

    public Values decode(final InputStream input, NSService service, String overrideCharset) throws IOException, InvalidDatatypeException {
        Values out = null;

        // Form variables are run through the XSS filter only for a BaseService whose ACL group is
        // not "Anonymous".
        if ((service instanceof BaseService) && !((BaseService)service).getAclGroup().equals("Anonymous")) {
            out = decode(input, overrideCharset, true);
        } else {
            out = decode(input, overrideCharset);
        }

        augment(out, service);
        return out;
    }
    
    /**
     * For each string-list input field "ids", a decoded "idsList" entry is moved to "ids" and
     * removed, replacing any scalar "ids". A lone String becomes a one-element array, and values
     * of any other type are left in place.
     */
    public static void augment (Values input, NSService service) {
        // Move "<name>List" entries onto "<name>" for string list inputs of the service.
        if (service != null) {
            NSSignature sig = service.getSignature();
            NSRecord sigIn = sig != null ? sig.getInput() : null;
            if (sigIn != null) {
                NSField[] f = sigIn.getFieldNodes();
                if (f != null) {
                    for (int i = 0; i < f.length; i++) {
                        // a string list field
                        if (f[i].getType() == NSField.FIELD_STRING && f[i].getDimensions() == NSField.DIM_ARRAY) {
                            String nm = f[i].getName();
                            String ln = Strings.cat(nm, "List");
                            Object nv = input.get(ln);
                            if (nv != null) {
                                // Now see if object is array of type string.
                                
                                if (nv instanceof String[]) {
                                    input.put(nm, nv);
                                    input.remove(ln);
                                }
                                else if (nv instanceof String) {
                                    // wrap the single value into an array
                                    String[] s = new String[]{(String)nv};
                                    input.put(nm, s);
                                    input.remove(ln);                                    
                                }
                            }
                        }                        
                    }
                }
            }
        }   
    }

    /**
     * Decode Http stream input (application/x-www-form-urlencoded) to data content.
     *
     */
    public com.wm.util.Values decode(final InputStream input)
        throws IOException, InvalidDatatypeException {
        return decode(input, (String)null);
    }    
    
    /**
     * Decode Http stream input (application/x-www-form-urlencoded) to data content.
     *
     */
    public com.wm.util.Values decode(final InputStream input, String overrideCharset, boolean xssFilterFormVariables)
        throws IOException, InvalidDatatypeException {
        Values values = new Values();

        String inputs = getData(input, overrideCharset);
        // StringTokenizer skips empty tokens, so "a=1&&b=2" yields two pairs and an empty body
        // yields an empty Values.
        StringTokenizer st = new StringTokenizer(inputs, "&");
        while (st.hasMoreTokens()) {
            String token = st.nextToken();
            String tname = null;
            String tval = null;

            // Only the first '=' splits, so "a=b=c" gives name "a" and value "b=c". A token
            // without '=' keeps its name undecoded and maps to null.
            int div = token.indexOf('=');
            if (div == -1) {
                tname = token;
                tval = null;
            } else {
                // Names and values are always URL-decoded with the net encoding. overrideCharset
                // only sets how the raw bytes became text.
                tname = EncodeURL.decode(token.substring(0, div), EncUtil.getNetEncoding());
                tval = EncodeURL.decode(token.substring(div + 1), EncUtil.getNetEncoding());
            }
            if (xssFilterFormVariables) {
                tname = EncUtil.filterXSSHTML(tname);
                tval = EncUtil.filterXSSHTML(tval);
            }
            // The first value stays under the plain name and repeats go to "<name>List". With
            // AS_NEEDED, "a=1&a=2" gives a="1" and aList=["1","2"]. With NEVER plus
            // allowDuplicates, repeats are dropped.
            if (values.containsKey(tname)) {
                // Handling dup name by creating a seperate list and putting that in the Data.
                if ((allowDuplicates) && (listHandling == ListCreation.ALWAYS || listHandling == ListCreation.AS_NEEDED)) {
                  listHelper(values, tname, tval, false);  
                }
                else if(!allowDuplicates) {
                  throw new IOException("Duplicate query tokens found in URI: " + tname);
                }
                continue;
            }
            values.put(tname, tval);
            // With ALWAYS the list starts here with one element, so a later repeat appends to it
            // rather than pairing with the scalar.
            if (listHandling == ListCreation.ALWAYS) {
                listHelper(values, tname, tval, true);
            }
        }

        return values;
    }

    /**
     * Decode Http stream input (application/x-www-form-urlencoded) to data content.
     *
     */
    public com.wm.util.Values decode(final InputStream input, String overrideCharset)
        throws IOException, InvalidDatatypeException {
        Values values = new Values();

        String inputs = getData(input, overrideCharset);
        StringTokenizer st = new StringTokenizer(inputs, "&");
        while (st.hasMoreTokens()) {
            String token = st.nextToken();
            String tname = null;
            String tval = null;

            int div = token.indexOf('=');
            if (div == -1) {
                tname = token;
                tval = null;
            } else {
                tname = EncodeURL.decode(token.substring(0, div), EncUtil.getNetEncoding());
                tval = EncodeURL.decode(token.substring(div + 1), EncUtil.getNetEncoding());
            }
            // Same duplicate rules as the filtering variant above, minus the XSS filter.
            if (values.containsKey(tname)) {
                // Test for creation of list and maintaing previous scalar value.
                if ((allowDuplicates) && (listHandling == ListCreation.ALWAYS || listHandling == ListCreation.AS_NEEDED)) {
                  listHelper(values, tname, tval, false);
                }
                else if(!allowDuplicates) {
                  throw new IOException("Duplicate query tokens found in URI: " + tname);
                }
                continue;
            }
            values.put(tname, tval);
            if (listHandling == ListCreation.ALWAYS) {
                listHelper(values, tname, tval, true);
            }
        }

        return values;
    }

    /**
     * Helper method to manage the array appended to the Values object. 
     */
    private static Values listHelper(Values values, String tname, String tval, boolean firstOccurence) {
      // Get previous scalar
      String scalarVal = values.getString(tname);
      // Get List of variable values
      String key = tname + "List";
      // If the request itself sent a field named "<name>List", its value is found here and
      // extended.
      Object o = values.get(key);
      if(o == null) {
        // First dup, so creat an array that contains this scalar plus the current one
        if(firstOccurence) {
          // array contains only this one element
          values.put(key, new String[] { tval });
        } else {                                   
          // The first repeat pairs the stored scalar with the new value: "1" then "2" gives
          // ["1","2"].
          values.put(key, new String[] { scalarVal, tval });
        }
      } else {
        // prior values where found so we merge this one into a new array
        if (o instanceof String) {
          values.put(key, new String[]{(String) o, tval});
        } else if (o instanceof String[]) {          
          String[] l = (String[])o;
          String[] ns = new String[l.length + 1]; 
          System.arraycopy(l, 0, ns, 0, l.length);
          ns[l.length] = tval;
          values.put(key, ns);
        }                  
      }
      return values;
    }
    

    /**
     * Encode an arbitrary object to a Current content encoded stream (input).
     * Performs a circular object reference test to prevent filling stream with garbage.
     */
    int depth = 0;
    Hashtable obj;

    public void doEncode(Object val, OutputStream os)
        throws IOException
    {
        // null writes nothing, and it returns before the cache lookup because Hashtable rejects
        // null keys.
        depth++;

        if (val == null)
            return;

        // See if we already encoded this object (only applicable if we want to cache all object refs)
        if(cache)
        {
           // Hashtable matches by equals, so an equal but distinct object also prints as a
           // reference. Strings are never reported, so repeated strings print in full. A seen
           // object is written as "*ObjectRef(class ...)*" instead of recursing, which stops
           // cycles.
           Object po = obj.get(val);
           if(po != null && !(po instanceof String))
           {
              StringBuffer sb = new StringBuffer();
              sb.append("*ObjectRef(");
              sb.append(val.getClass());
              sb.append(")*");
              os.write(getBytes(sb.toString()));
              return;
           }
           else
              // lets remember this object for circular references
              obj.put(val, val);
        }

        // Codable wrappers are unwrapped first, so their content goes through the type dispatch
        // below.
        if (val instanceof StringCodable)
            val = ((StringCodable)val).getValue();

        if(val instanceof IDataCodable)
           val = ((IDataCodable)val).getIData();
        else if(val instanceof ValuesCodable)
           val = ((ValuesCodable)val).getValues();
        else if(val instanceof IDataPortable)
           val = ((IDataPortable)val).getAsData();

        if (val instanceof IData)
        {
            IData v = (IData)val;

            StringBuffer sb = new StringBuffer();

            sb.append("<TABLE bgcolor=#dddddd border=1>\n");

            os.write(getBytes(sb.toString()));

            // Coding a null IfcData is ok too.
            if (v != null)
            {
                IDataCursor idc = v.getCursor();
                while (idc.next())
                {
                    String key = idc.getKey();
                    // Only keys and toString output are HTML-filtered here. Nested values are
                    // filtered by the recursive call.
                    if (filter)
                        key = EncUtil.filterHTML(key);

                    os.write(getBytes("<TR>\n<TD valign=\"top\"><B>"));
                    os.write(getBytes(key));
                    os.write(getBytes("</B></TD>\n<TD>"));
                    doEncode(idc.getValue(), os);
                    os.write(getBytes("</TD>\n</TR>\n"));
                }
                idc.destroy();
            }

            os.write(getBytes("</TABLE>\n"));
        }

        // byte[] objects are decoded with the file encoding.
        else if (val instanceof byte[])
        {
            // Bytes become text with the file encoding and then take the String path, including
            // the filter.
            doEncode(new String((byte[])val, EncUtil.getFileEncoding()), os);
        }

        // Values, Table, and Vector objects are also handled as tables.
        else if (val instanceof Object[][])
        {
            doEncode((Object[][])val, os);
        }
        else if (val instanceof Object[])
        {
            doEncode((Object[])val, false, os);
        }
        else if (val instanceof List)
        {
            List v = (List)val;
            Object[] o = new Object[v.size()];
            v.copyInto(o);
            doEncode(o, false, os);
        }
        else if (val instanceof Vector)
        {
            Vector v = (Vector)val;
            Object[] o = new Object[v.size()];
            v.copyInto(o);
            doEncode(o, false, os);
        }
        else if (val instanceof Table)
        {
            doEncode((Table)val, os);
        }

        // Date objs are formatted with the server date stamp format
        else if (val instanceof Date)
        {
            doEncode((Date)val, os);
        }

        // Default val - call the toString() and encode.
        else
        {
            String encodedString = val.toString();
            if (filter)
                encodedString = EncUtil.filterHTML(encodedString);
            os.write(getBytes(encodedString));
        }

    }

    public String doEncode(Object val)
    {
        depth++;

        if (val == null)
            return("");

        // See if we already encoded this object (only applicable if we want to cache all object refs)
        if(cache)
        {
           Object po = obj.get(val);
           if(po != null && !(po instanceof String))
              return("*ObjectRef(" + val.getClass() + ")*");
           else
              // lets remember this object for circular references
              obj.put(val, val);
        }

        if (val instanceof StringCodable)
            val = ((StringCodable)val).getValue();

        if(val instanceof IDataCodable)
           val = ((IDataCodable)val).getIData();
        else if(val instanceof ValuesCodable)
           val = ((ValuesCodable)val).getValues();
        else if(val instanceof IDataPortable)
           val = ((IDataPortable)val).getAsData();

        // Same dispatch as the stream variant, but the result is built in memory and returned.
        if (val instanceof IData)
        {
            IData v = (IData)val;

            StringBuffer sb = new StringBuffer();

            sb.append("\n<TABLE bgcolor=#dddddd border=1" + (depth > 0 ? " width=100%" : "") + ">\n");
            if (v != null)
            {
                IDataCursor idc = v.getCursor();
                while (idc.next())
                {
                    String key = idc.getKey();
                    sb.append("<TR>\n<TD valign=\"top\"><B>" + key + "</B></TD>\n<TD>" + doEncode(idc.getValue()) + "</TD>\n</TR>\n");
                }
                idc.destroy();
            }

            sb.append("</TABLE>\n");

            return(sb.toString());
        }

        // byte[] objects are decoded with the file encoding.
        else if (val instanceof byte[])
            return(doEncode(EncUtil.getFileString((byte[])val)));

        // Values, Table, and Vector objects are also handled as tables.
        else if (val instanceof Object[][])
            return( doEncode((Object[][])val) );
        else if (val instanceof Object[])
            return( doEncode((Object[])val, false) );
        else if (val instanceof List)
        {
            List v = (List)val;
            Object[] o = new Object[v.size()];
            v.copyInto(o);
            return( doEncode(o, false) );
        }
        else if (val instanceof Vector)
        {
            Vector v = (Vector)val;
            Object[] o = new Object[v.size()];
            v.copyInto(o);
            return( doEncode(o, false) );
        }

        // Table objects are also handled as tables.
        else if (val instanceof Table)
            return(doEncode((Table)val));
        else if (val instanceof Date)
            return(doEncode((Date)val));

        // Default val - call the toString() and encode.
        return(val.toString());
    }


    /**
     * Encode an Object[] as HTML table cells, print to the output.
     * With embed set, only the cells are written.
     */
    public void doEncode(Object[] val, boolean embed, OutputStream os)
            throws IOException
    {
        StringBuffer sb = new StringBuffer();
        if (!embed)
        {
            sb.append("\n<TABLE>\n");
            os.write(getBytes(sb.toString()));
            sb.setLength(0);
        }

        if (val != null)
        {

            for (int i = 0; i < val.length; i++)
            {
                if (!embed)
                {
                    sb.append("<TR>");
                    os.write(getBytes(sb.toString()));
                    sb.setLength(0);
                }
                sb.append("\n<TD>");
                os.write(getBytes(sb.toString()));
                sb.setLength(0);
                doEncode(val[i], os);
                sb.append("</TD>\n");
                os.write(getBytes(sb.toString()));
                sb.setLength(0);
                if (!embed)
                {
                    sb.append("</TR>\n");
                    os.write(getBytes(sb.toString()));
                    sb.setLength(0);
                }
            }
        }

        if (!embed)
        {
            sb.append("</TABLE>\n");
            os.write(getBytes(sb.toString()));
            sb.setLength(0);
        }
    }

    /**
     * Encode an Object[] as HTML table cells and return the HTML.
     * With embed set, only the cells are returned.
     */
    public String doEncode(Object[] val, boolean embed)
    {
        StringBuffer sb = new StringBuffer();
        if (!embed)
            sb.append("\n<TABLE>\n");

        if (val != null)
        {

            for (int i = 0; i < val.length; i++)
            {
                if (!embed)
                {
                    sb.append("<TR>");
                }
                sb.append("\n<TD>" + doEncode(val[i]) + "</TD>\n");

                if (!embed)
                    sb.append("</TR>\n");

            }
        }

        if (!embed)
            sb.append("</TABLE>\n");

        return(sb.toString());
    }


    /**
     * Encode a Table obj to an HTML table and print output..
     */
    public void doEncode(Table val, OutputStream os)
        throws IOException
    {
        String [] cols = val.cols;

        // A Table without column names writes nothing, not even an empty table.
        if (cols == null)
            return;

        StringBuffer sb = new StringBuffer("\n<TABLE bgcolor=#dddddd border=1>\n<TR>\n");

        for (int i = 0; i < cols.length; i++)
            sb.append("<TH>" + cols[i] + "</TH>\n");

        sb.append("</TR>\n");
        os.write(getBytes(sb.toString()));

        // output table as list of rows
        for (int i = 0; i < val.getRowCount(); i++)
        {
            os.write(getBytes("<TR>"));
            // Each row must be an Object[]. Its cells go inside the <TR> written here.
            doEncode((Object[])val.rows.elementAt(i), true, os);
            os.write(getBytes("</TR>\n"));
        }

        os.write(getBytes("</TABLE>\n"));
    }


    /**
     * Encode a Table obj to an HTML table and return the HTML.
     */
    public String doEncode(Table val)
    {
        StringBuffer sb = new StringBuffer("<TABLE bgcolor=#dddddd border=1>\n<TR>\n");

        // the Table column names are used as the header
        String [] cols = val.cols;
        if (cols == null)
            return( "" );

        for (int i = 0; i < cols.length; i++)
            sb.append("<TH>" + cols[i] + "</TH>\n");
        sb.append("</TR>\n");

        // output table as list of rows
        for (int i = 0; i < val.getRowCount(); i++)
            sb.append("<TR>" + doEncode((Object[])val.rows.elementAt(i), true) + "</TR>\n");

        sb.append("</TABLE>\n");

        return(sb.toString());
    }

    public void doEncode(Date val, OutputStream os)
        throws IOException
    {
        // The format and the current session's locale are read on every call. A new
        // SimpleDateFormat is built each time because instances are not thread-safe.
        String gDateFormat = System.getProperty("watt.server.dateStampFmt", Trace.DEFAULT_DATE_FORMAT);

        Locale locale = null;
        Session sess = InvokeState.getCurrentSession();
        if (sess != null) locale = sess.getLocale();

        SimpleDateFormat formatter;
        if (locale != null)
            formatter= new SimpleDateFormat(gDateFormat, locale);
        else
            formatter = new SimpleDateFormat(gDateFormat);

        os.write(getBytes(formatter.format(val)));
    }

    public String doEncode(Date val)
    {
        String gDateFormat = System.getProperty("watt.server.dateStampFmt", Trace.DEFAULT_DATE_FORMAT);

        Locale locale = null;
        Session sess = InvokeState.getCurrentSession();
        if (sess != null) locale = sess.getLocale();

        SimpleDateFormat formatter;
        if (locale != null)
            formatter= new SimpleDateFormat(gDateFormat, locale);
        else
            formatter = new SimpleDateFormat(gDateFormat);

        return(formatter.format(val));
    }

    /**
     * Encode an Object[][] to an HTML table, print to the output.
     */
    public void doEncode(Object[][] val, OutputStream os)
            throws IOException
    {
        // Each row is rendered in embed mode. A null row gives an empty <TR></TR>.
        os.write(getBytes("\n<TABLE>\n"));

        for (int i = 0; i < val.length; i++)
        {
            os.write(getBytes("<TR>"));
            doEncode(val[i], true, os);
            os.write(getBytes("</TR>\n"));
        }

        os.write(getBytes("</TABLE>\n"));
    }

    /**
     * Encode an Object[][] to an HTML table and return the HTML.
     */
    public String doEncode(Object[][] val)
    {
        StringBuffer sb = new StringBuffer("\n<TABLE>\n");

        for (int i = 0; i < val.length; i++)
            sb.append("<TR>" + doEncode(val[i], true) + "</TR>\n");

        sb.append("</TABLE>\n");

        return(sb.toString());
    }
 
    /**
     * Raw body of the most recent decode, replaced on each call.
     */
    byte[] gBuffer;

    private String getData(InputStream in, String enc)
        throws IOException
    {
        ArrayList buffList = new ArrayList();
        ArrayList lenList = new ArrayList();

        // The whole stream is read to end of input. Each chunk keeps its own byte count because a
        // read may fill a buffer only partly, for example 2500 bytes arriving as 1024, 1024 and
        // 452.
        int holdBuffLen = 1024;
        byte[] tmp = new byte[holdBuffLen];
        int read;
        int bytesSoFar = 0;
        while((read=in.read(tmp))!=-1) 
        {
          buffList.add(tmp);
          lenList.add( new Integer(read));
          bytesSoFar += read;  
          // A fresh buffer is needed because the previous one is still held in buffList.
          tmp=new byte[holdBuffLen];
        }
     
        byte[] xfr = new byte[bytesSoFar];
        int buffLenSoFar = 0;
        int thisBuffLen = 0;
        for (int ndx=0; ndx < buffList.size(); ndx++) {
          tmp = (byte[])buffList.get(ndx);
          thisBuffLen = ((Integer)lenList.get(ndx)).intValue();
          System.arraycopy(tmp,0,xfr,buffLenSoFar,thisBuffLen);
          buffLenSoFar += thisBuffLen;
        }
        
        gBuffer = xfr;
        // The override charset, when given, wins over the net encoding.
        return enc == null ? new String(gBuffer, EncUtil.getNetEncoding()) : new String(gBuffer, enc);
    }            
    
    /**
     * Returns the stored array itself, or null before any decode.
     */
    public byte[] getDataBytes()
    {
      return gBuffer;
    } 
    
    private byte[] getBytes(String s)
      throws IOException
    {
      // Keep it simple for CGIBin coder unless output a byte stream
      if (!unicodeOut) return EncUtil.getNetBytes(s);
      
      // beyond here is for unicode output stream (big-endian UTF-16)
      
      int i = 0;
      int j = 0;
      int len = s.length();
      // Two bytes per char, high byte first: 'A' (0x0041) becomes 00 41. Surrogate pairs pass
      // through as two units, which is still valid UTF-16.
      byte[] ba = new byte[len << 1];     
      while (i<len) {
        char c = s.charAt(i++);
        ba[j++] = (byte)((c >> 8) & 0xFF);
        ba[j++] = (byte)((c >> 0) & 0xFF);
      }
      return ba;
    }  
}
