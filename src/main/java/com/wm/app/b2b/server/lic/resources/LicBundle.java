/*
 * Supplies the English display text for license and product labels as a list resource bundle. The
 * public constants are the lookup keys, and each row of the table pairs one of those keys with its
 * label. Callers pass a constant to the standard bundle lookup and get back the label from the
 * table. Some key values contain spaces, so a lookup has to use exactly the constant's string and
 * not a spaced or unspaced variant of it.
 */
package com.wm.app.b2b.server.lic.resources;

import java.util.ListResourceBundle;

public class LicBundle extends ListResourceBundle
{
    /**
     * Each constant's value, not its field name, is the key stored in the table and matched on
     * lookup, so changing a value changes the key that callers must pass.
     */
    public static final String SALESINFO = "SalesInfo";
    public static final String SERIALNUMNER = "SerialNumber";
    public static final String LICENSEKEY = "LicenseKey";
    public static final String CUSTOMERID = "CustomerID";
    public static final String CUSTOMERNAME = "CustomerName";
    public static final String PARTNERID = "PartnerID";
    public static final String PARTNERNAME = "PartnerName";
    public static final String PRODUCTINFO = "ProductInfo";
    public static final String OS = "OS";
    public static final String PRODUCTID = "ProductID";
    public static final String PRODUCTNAME = "ProductName";
    public static final String USAGE = "Usage";
    public static final String LICENSETYPEDETAILS = "LicenseTypeDetails";
    /**
     * The key value here contains a space and equals its label, so it cannot be rebuilt by joining
     * words without the space.
     */
    public static final String INTEGRATIONSERVER = "Integration Server";
    public static final String CLUSTERING = "Clustering";
    public static final String PUBSUB = "PubSub";
    public static final String ART = "ART";
    public static final String REMOTEINVOKE = "RemoteInvoke";
    public static final String GUARANTEEDDELIVERY = "GuaranteedDelivery";
    public static final String SECURITYAUDITING = "SecurityAuditing";
    public static final String REVERSEGATEWAY = "ReverseGateway";
    public static final String LICENSEINFO = "LicenseInfo";
    public static final String PRICEUNIT = "PriceUnit";
    public static final String PRICEQUANTITY = "PriceQuantity";
    public static final String TRADINGNETWORKS = "Trading Networks";
    public static final String MAXPARTNERS = "MaxPartners";
    public static final String PRODUCTCODE = "ProductCode";
    public static final String PRODUCTVERSION = "ProductVersion";
    public static final String EXPIRATIONDATE = "ExpirationDate";
    public static final String CONCURRENTSESSIONS = "ConcurrentSessions";
    
    /**
     * Each row is a two-element pair of key then label; a key missing from this table makes a
     * string lookup throw MissingResourceException rather than return null.
     */
    static final Object[][] contents = {
        {
            SALESINFO,
            "Sales Information"
        },
        {
            SERIALNUMNER,
            "Serial Number"
        },
        {
            LICENSEKEY,
            "License Key"
        },
        {
            CUSTOMERID,
            "Customer ID"
        },
        {
            CUSTOMERNAME,
            "Customer Name"
        },
        {
            PARTNERID,
            "Partner ID"
        },
        {
            PARTNERNAME,
            "Partner Name"
        },
        {
            PRODUCTINFO,
            "Product Information"
        },
        {
            OS,
            "Operating System"
        },
        {
            PRODUCTID,
            "Product ID"
        },
        {
            PRODUCTNAME,
            "Product Name"
        },
        {
            USAGE,
            "Usage"
        },
        {
            LICENSETYPEDETAILS,
            "License Type Details"
        },
        {
            INTEGRATIONSERVER,
            "Integration Server"
        },
        {
            CLUSTERING,
            "Clustering"
        },
        {
            PUBSUB,
            "Publish / Subscribe"
        },
        {
            ART,
            "Adapter Runtime"
        },
        {
            REMOTEINVOKE,
            "Remote Invoke"
        },
        {
            GUARANTEEDDELIVERY,
            "Guaranteed Delivery"
        },
        {
            SECURITYAUDITING,
            "Security Auditing"
        },
        {
            REVERSEGATEWAY,
            "Reverse Gateway"
        },
        {
            LICENSEINFO,
            "License Information"
        },
        {
            PRICEUNIT,
            "Price Unit"
        },
        {
            PRICEQUANTITY,
            "Price Quantity"
        },
        {
            TRADINGNETWORKS,
            "Trading Networks"
        },
        {
            MAXPARTNERS,
            "Max Partners"
        },
        {
            PRODUCTCODE,
            "Product Code"
        },
        {
            PRODUCTVERSION,
            "Product Version"
        },
        {
            EXPIRATIONDATE,
            "Expiration Date"
        },
        {
            CONCURRENTSESSIONS,
            "Concurrent Sessions"
        }
    };

    /**
     * The bundle builds its lookup from the rows returned here.
     */
    protected Object[][] getContents()
    {
        // This is the one static table itself, not a copy, so every instance of the bundle shares
        // the same rows.
        return this.contents;
    }
}
