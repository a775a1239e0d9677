package com.wm.app.b2b.server.ldap;

import com.wm.app.b2b.server.Group;

/**
 * A group of an LDAP directory, known by its distinguished name. Stored in ldap.cnf by name and
 * DN.
 */
public class LGroup extends Group {

    String dn;

    /**
     * Keys a stored group is written and read by. getValue and setValue handle "dn" here and pass
     * every other key, "name" included, to Group.
     */
    private static final String[] valueKeys = { "name", "dn" };

    /**
     * This constructor leaves dn null until setValue("dn", ...) fills it, so toString shows
     * "name[null]" until then.
     */
    public LGroup() {
        setSource(LDAP);
    }

    public LGroup(String name, String dn) {
        super(name);
        this.dn = dn;
        setSource(LDAP);
    }

    public String getDN() {
        return dn;
    }

    public String[] getValueKeys() {
        return valueKeys;
    }

    public Object getValue(String vn) {
        if (vn.equals("dn")) return dn;
        return super.getValue(vn);
    }

    public void setValue(String vn, Object value) {
        if (vn.equals("dn")) {
            dn = (String) value;
            return;
        }
        super.setValue(vn, value);
    }

    public String toString() {
        return getName() + "[" + dn + "]";
    }
}
