package com.wm.app.repov4.log;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Vector;

/**
 * <b>MessageFormatter</b> is a class used to format diagnostic messages.
 */
public class MessageFormatter
{
   // Information maintained for each bundle we use
   class BundleInfo
   {
	   String         _name;      // package-qualified bundle name
	   ResourceBundle _bundle;    // pointer to the bundle
	   /**
	    * Uses the outer formatter's _locale, so construct() must set _locale before the first
	    * BundleInfo is created.
	    */
	   public BundleInfo(String name)
	   {
		   _bundle = null;
		   _name = name;
		   try {
			   // A missing bundle is swallowed and leaves _bundle null, so format() can still
			   // return a raw message tagged "bundle not found" instead of throwing.
			   _bundle = ResourceBundle.getBundle(name, _locale);
		   } catch (MissingResourceException exc) {}
	   }
   };

   private String          _defaultBundleName; // name of "default" bundle
   private Locale          _locale;            // Locale to use for bundle lookups
   private Vector          _bundles;           // vector of bundles to search


   /**
    * Constructs a MessageFormatter with the default resource bundle. Sets
    * the <b>Locale</b> for this MessageFormatter to be the default Locale.
    *
    * @param      bundlename   The name of the default bundle (fully "packaged"
    * 			  name such as "com.wm.app.repov4.ResourceBundleName").
    * @exception  MissingResourceException
    * @throws	  MissingResourceException
    */
   public MessageFormatter(String bundlename) throws MissingResourceException
   {
      construct(bundlename,null);
   }

   /**
    * Constructs a MessageFormatter with the default resource bundle. Sets Locale
    * to use to the Locale specified.
    *
    * @param      bundlename   The name of the default bundle (fully "packaged"
    * 			  name such as "com.wm.app.repov4.ResourceBundleName").
    * @param	  loc          The Locale to use.
    * @exception  MissingResourceException
    * @throws	  MissingResourceException
    */
   // constructor
   public MessageFormatter(String bundlename,Locale loc)
   throws MissingResourceException
   {
      construct(bundlename,loc);
   }

  /**
   * Actual constructor implementation
   *
   * @param      dfltBundleName   The name of default resource bundle to use.
   * @param      loc              Locale to use
   * @exception  MissingResourceException
   * @throws	 MissingResourceException
   */
   private void construct(String dfltBundleName,Locale loc)
   throws MissingResourceException
   {
      _bundles = new Vector();
      if (loc != null)
         _locale = loc;
      else
         _locale = Locale.getDefault();
      _defaultBundleName = dfltBundleName;
      // The default bundle is always the first entry, loaded eagerly; if it is missing the entry
      // stays with a null bundle rather than failing construction.
      _bundles.addElement(new BundleInfo(dfltBundleName));
   }

	/**
	 * Searches vector of bundles to see if it's already been loaded.
	 * Returns the bundle information if found; otherwise loads the bundle,
	 * adds it to the vector and returns the new bundle information.
	 *
	 * @param      name   The fully packaged bundle name (e.g. com.wm.app.repov4.Bundlename)
	 * @return BundleInfo  The object containing the referenced bundle.
	 */
   public BundleInfo findBundle(String name)
   {
	   BundleInfo ret = null;
	   BundleInfo bi = null;
	   int size = _bundles.size();
	   int i=0;
	   for (i=0;i<size;i++) {
		   bi = (BundleInfo)_bundles.elementAt(i);
		   if (name.equals(bi._name))
			   break;
	   }
	   // i < size only when the loop broke on a match; after a full scan bi holds the last
	   // element, so bi alone cannot signal a hit.
	   if (i < size)
		   ret = bi;
	   if (ret == null) {
		   ret = new BundleInfo(name);
		   // The shared Vector is appended to here, so concurrent callers may add the same name
		   // twice; lookups still return the first match.
		   _bundles.addElement(ret);
	   }
	   return ret;
   }

   /**
    * Formats a MessageObject with the current locale.
    *
    * @param      mo   The message object to be formatted.
    * @return     The message as a language-sensitive string, formatted
    *             according to the locale being used, or the raw message
    *             with an explanatory note if the requested resource bundle
    *             or message ID cannot be found.
    */

   // formatter
   public String format(MessageObject mo)
   {
      String         id;
      String         s;
      String         ret;
      String[]       parms;
      String         bundleName;
      BundleInfo     bi;
      ResourceBundle rb = null;

      id         = mo.getId();
      parms      = mo.getParms();
      bundleName = mo.getBundleName();
      // A message without its own bundle name falls back to the default bundle given at
      // construction.
      if (bundleName == null)
         bundleName = _defaultBundleName;
      bi = findBundle(bundleName);
      if (bi != null)
    	  rb = bi._bundle;
      if (rb == null) {
         // bundle was not found, just create a generic message
    	  ret = new String( formatRaw(mo) + " (MessageFormatter: message bundle '" + 
    			  bundleName + "' not found)" );
      } else {
         try {
            s = rb.getString(id);
            if (parms == null)
               ret = s;
            else {
               // Replace any null parms with string "null"
               for (int i=0;i<parms.length;i++)
                  if (parms[i] == null)
                     parms[i] = "null";
               // MessageFormat fills {0}, {1}, ... by index; placeholders beyond the array length
               // stay as literal text rather than throwing.
               ret = MessageFormat.format(s,(Object[])parms);
            }

         } catch (MissingResourceException e) {
            // Message ID was not present in message bundle
            ret = new String(formatRaw(mo) + " (MessageFormatter: message ID not found)");
         } catch (IllegalArgumentException e1) {
            // too few parameters
            ret = new String(formatRaw(mo) + " (MessageFormatter: too few parameters)");
         }
      }
      return ret;
   }

   /**
    * Converts a MessageObject to a generic "raw" string without any locale-sensitive
    * formatting. Such a string might look like:
    *
    * <pre>msgid03(25,xxx,yyy)</pre>
    *
    * @param mo      The MessageObject to be formatted.
    * @return        The formatted message.
    */
   public String formatRaw(MessageObject mo)
   {
      String ret = null;
      String parms[] = mo.getParms();
      int    size;
      if (parms != null)
         size = parms.length;
      else
         size = 0;
      // format default string
      ret = new String(mo.getId() + '(');
      for (int i=0;i<size;i++) {
         // A null parameter prints as "null" through string concatenation; the comma is left off
         // after the last one.
         ret += parms[i] + ((i+1 < size) ? "," : "");
      }
      ret += ')';
      return ret;
   }

}
