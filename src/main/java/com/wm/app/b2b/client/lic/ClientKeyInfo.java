package com.wm.app.b2b.client.lic;

import java.util.Date;

/**
 * What the client side of the server knows of the licence key, handed on by the server when it
 * reads the key.
 */
public class ClientKeyInfo {

    /**
     * All values are static, so one setter call changes the value for the whole class loader.
     * Nothing here checks the values or keeps them consistent with one another.
     */
    private static boolean gPartner;
    private static boolean gTNPartner;
    private static boolean gTNServer;
    private static boolean gServer;
    private static int gMaxTNPartners;
    private static int gCustID;
    private static int gLicenses;
    private static Date gExpires;
    private static boolean gGuaranteedDelivery;

    public static void setPartner(boolean b) { gPartner = b; }

    public static void setTNPartner(boolean b) { gTNPartner = b; }

    public static void setTNServer(boolean b) { gTNServer = b; }

    public static void setServer(boolean b) { gServer = b; }

    public static void setMaxTNPartners(int n) { gMaxTNPartners = n; }

    public static void setCustID(int id) { gCustID = id; }

    public static void setLicenses(int n) { gLicenses = n; }

    /**
     * The Date is kept as passed, not copied, so a caller that later changes that object also
     * changes the stored expiry.
     */
    public static void setExpires(Date d) { gExpires = d; }

    public static void setGuaranteedDeliveryLicensed(boolean b) { gGuaranteedDelivery = b; }
}
