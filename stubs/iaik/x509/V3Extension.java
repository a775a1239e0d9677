/*
 * Stand-in for the outside SSL toolkit's X.509 v3 extension, which cannot be had. Written for this
 * project: an extension's identifier and whether it is marked critical.
 */
package iaik.x509;

import iaik.asn1.ObjectID;

public abstract class V3Extension
{
    private boolean critical;

    public abstract ObjectID getObjectID();

    public boolean isCritical()
    {
        return critical;
    }

    public void setCritical(boolean critical)
    {
        this.critical = critical;
    }
}
