/*
 * Represents a directory role or group as a server Group, recording its principal ID, whether it
 * came from a role or a group, and its directory's ID and name.
 */
package com.wm.app.b2b.server.cds;

import com.talrero.sc.directory.IDirectoryGroup;
import com.talrero.sc.directory.IDirectoryRole;
import com.talrero.sc.directory.IDirectoryService;
import com.wm.app.b2b.server.Group;

public class CDSGroup extends Group
{
    public static final String TYPE_GROUP = "GROUP";
    public static final String TYPE_ROLE = "ROLE";

    String type = TYPE_GROUP;
    String id = null;
    String directoryId = null;
    String directoryName = null;


    public CDSGroup() {}

    public CDSGroup(String name)
    {
        super(name);
    }

    public CDSGroup(String name, String id, String type, String directoryId, String directoryName)
    {
        super(name);

        this.id = id;
        this.type = type;
        this.directoryId = directoryId;
        
        // A null directory name becomes "system", so groups built through this constructor or the
        // factories never get the "Central" prefix in getSourceName.
        if (directoryName == null) this.directoryName = "system";
        else this.directoryName = directoryName;
        
        this.setSource(4);
    }

    public String getID() {
        return id;
    }
    
    public String getDirID() {
        return directoryId;
    }

    /**
     * The role and group factories differ only in the type tag; a principal without a directory
     * service gets a null directory ID and the "system" name.
     */
    public static CDSGroup createFromRole(IDirectoryRole role)
    {
        String dirId   = null;
        String dirName = null;
        
        IDirectoryService dir = role.getDirectoryService();
        if(dir!=null) {
            dirId   = dir.getID();
            dirName = dir.getName();
        }
        
        return new CDSGroup(role.getName(), role.getID(), TYPE_ROLE, dirId, dirName);
    }

    public static CDSGroup createFromGroup(IDirectoryGroup group) {
        String dirId   = null;
        String dirName = null;
        
        IDirectoryService dir = group.getDirectoryService();
        if(dir!=null) {
            dirId   = dir.getID();
            dirName = dir.getName();
        }
        
        return new CDSGroup(group.getName(), group.getID(), TYPE_GROUP, dirId, dirName);
    }

    
    @Override
    public String getSourceName()
    {
        // Yields directory/name, for example "system/Developers"; the "Central" prefix appears
        // only for groups made with the one-argument or no-argument constructor, which leave
        // directoryName null.
        if (directoryName != null) return directoryName + '/' + this.getName();
        return "Central" + '/' + this.getName();
    }
}
