package com.talrero.caffeine.i18n;

import java.util.ListResourceBundle;

/**
 * EncodingsBundle contains the list of strings that we provide for data
 * encoding in the Caffeine framework.
 *
 * In Caffeine the following encodings are included by default.
 *
 * <li>UTF8<br>   Unicode (UTF8)
 * <li>ISO8859_1<br>   ISO8859_1
 * <li>SJIS<br>   Japanese (SJIS)
 * <li>EUC-JP<br>   Japanese (EUC-JP)
 * <li>ISO-2022-JP<br>   Japanese (ISO-2022-JP)
 * <li>Big5<br>   Chinese Traditional (Big5)
 * <li>EUC-TW<br>   Chinese Traditional (EUC-TW)
 * <li>GB2312<br>   Chinese Simplified (GB2312)
 * <li>EUC-CN<br>   Chinese Simplified (EUC-CN)
 * <li>MS949<br>   Korean (MS949)
 * <li>MS932<br>   Japanese (MS932)
 * <li>ISO8859-15<br>   ISO8859-15
 * <li>ISO8859_2<br>   ISO8859_2
 * <li>KOI8<br>   Russian (KOI8)
 * <li>UnicodeBig<br>   UnicodeBig
 * <li>UnicodeLittle<br>   UnicodeLittle
 *
 */
public class EncodingsBundle extends ListResourceBundle
{
    
    /**
     * The string values are the encoding names handed out as bundle keys, so renaming one changes
     * what callers receive even though the display text stays the same.
     */
    private static final String UTF8      = "UTF8";
    private static final String ISO8859_1 = "ISO8859_1";
    private static final String SJIS      = "SJIS";
    private static final String EUC_JP    = "EUC-JP";
    private static final String ISO_2022_JP = "ISO-2022-JP";
    private static final String Big5      = "Big5";
    private static final String EUC_TW    = "EUC-TW";
    private static final String GB2312    = "GB2312";
    private static final String EUC_CN    = "EUC-CN";
    private static final String MS949     = "MS949";
    private static final String MS932     = "MS932";
    private static final String ISO8859_15 = "ISO8859-15";
    private static final String ISO8859_2 = "ISO8859_2";
    private static final String KOI8      = "KOI8";
    private static final String UnicodeBig = "UnicodeBig";
    private static final String UnicodeLittle = "UnicodeLittle";



    /** This method returns an Object array of Strings
     * containing the names of encoding systems supported by Caffeine.   
     *
     * @return Object[][] an array of Strings.
     */    
    public Object[][] getContents() 
    {
	// The shared static array is returned as is; ListResourceBundle reads it when it first builds
	// its lookup, so edits made afterwards do not change the bundle's lookup.
	return contents;
    }
    
    /**
     * The following map the name of the encoding scheme and the title that will be displayed
     * in the choices that are provided to the end user.
     */
    private static final Object[][] contents = 
    {
	{ UTF8, "Unicode (UTF8)" },
	{ ISO8859_1, "ISO8859_1" },
	{ SJIS, "Japanese (SJIS)" },
	{ EUC_JP, "Japanese (EUC-JP)" },
	{ ISO_2022_JP, "Japanese (ISO-2022-JP)" },
	{ Big5, "Chinese Traditional (Big5)" },
	{ EUC_TW, "Chinese Traditional (EUC-TW)" },
	{ GB2312, "Chinese Simplified (GB2312)" },
	{ EUC_CN, "Chinese Simplified (EUC-CN)" },
	{ MS949, "Korean (MS949)" },
	{ MS932, "Japanese (MS932)" },
	{ ISO8859_15, "ISO8859-15" },
	{ ISO8859_2, "ISO8859_2" },
	{ KOI8, "Russian (KOI8)" },
	{ UnicodeBig, "UnicodeBig"},
	{ UnicodeLittle, "UnicodeLittle"}
    };
}
