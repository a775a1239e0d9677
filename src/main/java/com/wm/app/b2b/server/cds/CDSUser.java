/*
 * Represents a directory principal as a server User whose group membership is loaded lazily from
 * the central directory session. membership and membershipNames fill the inherited members map
 * from the session's role and group lists when the map is empty. hasMember checks that local map
 * before asking CDSUserManager, which also caches the groups it reads. Administrator and
 * replicator checks go through the ACLs named "Administrators" and "Replicators" rather than
 * through group membership.
 */
package com.wm.app.b2b.server.cds;

import com.talrero.sc.directory.IDirectoryGroup;
import com.talrero.sc.directory.IDirectoryPrincipal;
import com.talrero.sc.directory.IDirectoryRole;
import com.talrero.sc.directory.IDirectoryService;
import com.talrero.sc.directory.IDirectorySession;
import com.wm.app.b2b.server.ACLManager;
import com.wm.app.b2b.server.UGClass;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.UserManager;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

public class CDSUser extends User
{
    String id = null;
    String directoryId = null;
    String directoryName = null;
    
   
    public CDSUser()
    {
        this.setSource(4);
    }

    public CDSUser(String name)
    {
        super(name);
        this.setSource(4);
    }
    
    public String getID() {
        return id;
    }

    /**
     * Unlike CDSGroup, a null directoryName is stored as is, so getSourceName then falls back to
     * the "Central" prefix.
     */
    public CDSUser(String name, String id, String directoryId, String directoryName)
    {
        super(name);
        
        this.id = id;
        this.directoryId = directoryId;
        this.directoryName = directoryName;
        
        this.setSource(4);
    }
    
    @Override
    public boolean hasMember(UGClass member)
    {
        // Only CDSGroup members can match; any other UGClass is rejected before the local check.
        if ( !(member instanceof CDSGroup)) return false;

        // check IS group membership
        if(super.hasMember(member)) return true;
        
        CDSUserManager cdsum = CDSUserManager.getInstance();
        // With no initialized manager, the answer rests on the local membership alone.
        if(cdsum==null) return false;
        
        // ask CDS for the membership information
        return cdsum.hasMember(this, (CDSGroup)member);
    }

    @Override
    public boolean isAdministrator()
    {
        return ACLManager.allow("Administrators", this);
    }
    
    @Override
    public boolean isReplicator()
    {
        return ACLManager.allow("Replicators", this);
    }

    @Override
    public Enumeration membership()
    {
        // load membership from CDS when none is cached
        if(members==null || members.isEmpty()) populateMembers();
        // iterate over a copy of the map
        HashMap cloneHM = (HashMap)members.clone();
        
        // The copy is handed to listUsers, so later additions to members, such as those made by
        // CDSUserManager.hasMember, do not change the map being listed.
        return Collections.enumeration(UserManager.listUsers(cloneHM, false));
    }

    @SuppressWarnings({ "unchecked", "deprecation" })
    @Override
    public Vector membershipNames()
    {
        // load membership from CDS when none is cached
        if(members==null || members.isEmpty()) populateMembers();

        // Unlike membership, this lists the live members map directly.
        return new Vector<>(UserManager.listUsers(members, false));
    }
    
    /**
     * Roles are added before groups. If the directory returns nothing, members stays empty, and
     * the next membership call queries the directory again.
     */
    private void populateMembers()
    {
        IDirectorySession session = CDSUserManager.getSession();
        
        // role membership
        List<IDirectoryRole> roles = session.getRoleMembership(this.getID());
       
        if(roles!=null) {
           Iterator<IDirectoryRole> i = roles.iterator();
           while(i.hasNext()) {
               IDirectoryRole role = i.next();
               if(role==null) continue;
               this.add(CDSGroup.createFromRole(role));
           }
        }
        
        // group membership
        List<IDirectoryGroup> groups = session.getGroupMembership(this.getID());
        
        if(groups!=null) {
            Iterator<IDirectoryGroup> i = groups.iterator();
            while(i.hasNext()) {
                IDirectoryGroup group = i.next();
                
                if(group==null) continue;
                
                this.add(CDSGroup.createFromGroup(group));
            }
        }
    }

    /**
     * A principal without a directory service yields a user with a null directory ID and name.
     */
    public static CDSUser createFromCDSPrincipal(IDirectoryPrincipal principal)
    {
        String dirId   = null;
        String dirName = null;
        IDirectoryService dir = principal.getDirectoryService();
        
        if(dir!=null) {
            dirId   = dir.getID();
            dirName = dir.getName();
        }
        
        return new CDSUser(principal.getName(), principal.getID(), dirId, dirName);
    }
    
    @Override
    public String getSourceName()
    {
        if (directoryName != null) return directoryName + '/' + this.getName();
        return "Central" + '/' + this.getName();
    }
}
