package com.wm.app.b2b.server.ldap;

import com.wm.util.Config;

public class LDAPUtil
   {
   static final String EXTENDED_MESSAGES_PROP = "watt.server.ldap.extendedMessages";
   static final String DN_ESCAPE_CHARS_PROP = "watt.server.ldap.DNescapeChars";
   static final String DN_ESCAPE_PAIRS_PROP = "watt.server.ldap.DNescapePairs";
   static final String DN_STRIP_QUOTES_PROP = "watt.server.ldap.DNstripQuotes";
   static final String DN_ESCAPE_URL_PROP = "watt.server.ldap.DNescapeURL";
   static final String SERVER_URL_START = "ldap://";

   private static String gDNescapeChars = "";	// some chars are magic in DN's
   private static String gDNescapePairs = ",=+<>#;/\\";
   private static boolean gDNstripQuotes = true;
   private static boolean gDNescapeURL = false;

   /**
    * Read once when the class loads, so later changes to these properties have no effect until
    * restart. Configured pairs and chars are appended to the defaults and never replace them.
    */
   static
      {
      String ep = Config.getProperty(DN_ESCAPE_PAIRS_PROP);
      if (ep != null) { gDNescapePairs += ep; }	// add user wishes to defaults

      String ec = Config.getProperty(DN_ESCAPE_CHARS_PROP);
      if (ec != null) { gDNescapeChars += ec; }

      String dsq = Config.getProperty(DN_STRIP_QUOTES_PROP);
      if (dsq != null && dsq.trim().length() != 0) { gDNstripQuotes = Boolean.valueOf(dsq).booleanValue(); }

      String dneu = Config.getProperty(DN_ESCAPE_URL_PROP);
      if (dneu != null && dneu.trim().length() != 0) { gDNescapeURL = Boolean.valueOf(dneu).booleanValue(); }
      }

   public static boolean extendedMessages()
      {
      String m = Config.getProperty(EXTENDED_MESSAGES_PROP);
      return (m != null && Boolean.valueOf(m).booleanValue());
      }


	/**
	 *   Escapes a distinguished name.
	 *   Escape pairs already present in the dn are kept as they are; characters
	 *   listed in the escape chars get a backslash, after the first equals sign
	 *   unless URL escaping is on. Optionally strips matching enclosing quotes.
	 *   Returns "" for a null or empty dn.
	 */
	protected static String escapeDN(String dn)
	{
		if (dn == null || dn.length() == 0) return "";
		// The dn is trimmed here, and the '=' search below runs on the same trimmed text.
		String tdn = dn.trim();
		char[] buf = tdn.toCharArray();	// remove lead/trail blanks & convert to char array
		int len = buf.length;	// init
		int start = 0;
		StringBuffer sb = new StringBuffer(len * 2);					// buffer

		if (gDNstripQuotes && len > 0) 		// remove opening/closing matching quotes
			{
			// Surrounding quotes are dropped only when both ends carry the same quote character.
			if ((buf[0] == '"' || buf[0] == '\'') && buf[0] == buf[len - 1]) 
				{
				start++; len--; 
				}
			}

		int ts = start;
		if (!gDNescapeURL) 
            {
            // With URL escaping off, escape chars before the first '=' are not escaped. If there
            // is no '=', ts is -1 and every position gets escaped.
            ts = tdn.indexOf('=', ts);	// typical dn's have different rules before any = sign
            }
		for (int i = start; i < len; i++)
			{
			// A backslash already followed by a pair character is copied unchanged, so an existing
			// "\\," is not escaped a second time.
			if (buf[i] == '\\' && i + 1 < len && gDNescapePairs.indexOf(buf[i + 1]) != -1) 
				{
				sb.append(buf[i]).append(buf[i + 1]); // provided by user, ok
				i++;
				continue;
				}
			if (i >= ts && gDNescapeChars.indexOf(buf[i]) != -1) {	// optionally escape escapeChars after first =
				sb.append('\\');
				}
			sb.append(buf[i]);		// this char
			}

		return sb.toString();
	}

   public static String fixLdapsUrl(String url)
      {
      int hx = 8;	// skip the scheme part
      int px = url.indexOf(':', hx);
      int fx = url.indexOf('/', hx);
      /* extract fields with or without ':' and/or '/' present */
      String port;
      String file;
      String host;
      if (px == -1) // no port
         {
         port = "636";
         if (fx == -1)
            {
            file = "/";
            host = url.substring(hx);
            }
         else
            {
            file = url.substring(fx);
            host = url.substring(hx, fx);
            }
         }
      else  // have port
         {
         host = url.substring(hx, px);
         if (fx == -1)
            {
            file = "/";
            port = url.substring(px+1);
            }
         else
            {
            port = url.substring(px+1, fx);
            file = url.substring(fx);
            }
         }
      return SERVER_URL_START + host + ":" + port + file;
      }
   }
