package com.wm.util;

import com.wm.g11n.util.iContext;

import java.util.StringTokenizer;

/**
 * Locale names as HTTP clients send them.
 */
public class LocaleNames
{
    private LocaleNames()
    {
    }

    /**
     * The locale context of an Accept-Language header ("de-CH, en;q=0.8"): its language of the
     * highest quality ("*" and none give the user's default).
     */
    public static iContext getIContext(String acceptLanguage)
    {
        if (acceptLanguage == null) {
            return new iContext();
        }
        String best = null;
        double bestQ = -1;
        StringTokenizer st = new StringTokenizer(acceptLanguage, ",");
        while (st.hasMoreTokens()) {
            String item = st.nextToken().trim();
            // An item without a q parameter has full quality 1.0.
            double q = 1.0;
            int semi = item.indexOf(';');
            if (semi >= 0) {
                String param = item.substring(semi + 1).trim();
                item = item.substring(0, semi).trim();
                if (param.startsWith("q=")) {
                    try {
                        q = Double.parseDouble(param.substring(2).trim());
                    } catch (NumberFormatException e) {
                        // A malformed q value counts as 0; if nothing beats it, the default
                        // context is returned.
                        q = 0;
                    }
                }
            }
            // Strict >, so among equal qualities the first listed wins: "en;q=0.8, de;q=0.8" gives
            // en.
            if (item.length() > 0 && q > bestQ) {
                best = item;
                bestQ = q;
            }
        }
        // A quality of 0 means not acceptable, so even the best such item gives the default
        // context.
        if (best == null || best.equals("*") || bestQ <= 0) {
            return new iContext();
        }
        return new iContext(best);
    }
}
