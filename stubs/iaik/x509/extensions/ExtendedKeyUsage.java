/*
 * Stand-in for the outside SSL toolkit's extended key usage extension, which cannot be had.
 * Written for this project: the key purposes a certificate lists.
 */
package iaik.x509.extensions;

import iaik.asn1.ObjectID;
import iaik.x509.V3Extension;

public class ExtendedKeyUsage extends V3Extension
{
    public static final ObjectID oid = new ObjectID("2.5.29.37");
    public static final ObjectID serverAuth = new ObjectID("1.3.6.1.5.5.7.3.1");
    public static final ObjectID clientAuth = new ObjectID("1.3.6.1.5.5.7.3.2");

    private ObjectID[] purposes;

    public ExtendedKeyUsage(ObjectID[] purposes)
    {
        this.purposes = purposes == null ? new ObjectID[0] : purposes;
    }

    public ObjectID getObjectID()
    {
        return oid;
    }

    public ObjectID[] getKeyPurposeIDs()
    {
        return purposes;
    }
}
