package com.talrero.berkeley.util;

import java.util.Locale;

/**
 * A C-style format (such as "%-25s") applied to values, as printf would write them.
 */
public class PrintfFormat
{
   private final String format;
   private final Locale locale;

   public PrintfFormat(String format)
   {
      this(Locale.getDefault(), format);
   }

   public PrintfFormat(Locale locale, String format)
   {
      this.locale = locale;
      this.format = format;
   }

   public String sprintf(Object value)
   {
      // Wrapped in an array, so an array value is passed as one argument and not spread. The
      // locale sets things such as the decimal separator.
      return String.format(locale, format, new Object[] { value });
   }
}
