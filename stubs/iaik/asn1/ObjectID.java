/*
 * Stand-in for the outside SSL toolkit's ASN.1 object identifier, which cannot be had. Written for
 * this project: the dotted form of the identifier.
 */
package iaik.asn1;

public class ObjectID
{
    private final String id;

    public ObjectID(String id)
    {
        if (id == null) {
            throw new IllegalArgumentException("object identifier is null");
        }
        this.id = id.trim();
    }

    public String getID()
    {
        return id;
    }

    public boolean equals(Object o)
    {
        return o instanceof ObjectID && ((ObjectID) o).id.equals(id);
    }

    public int hashCode()
    {
        return id.hashCode();
    }

    public String toString()
    {
        return id;
    }
}
