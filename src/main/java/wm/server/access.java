package wm.server;

import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.UserManager;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

/**
 * The services of the folder wm.server.access.
 */
public final class access
{
    /** The server's users: name and groups of each, under users. */
    public static final void userList(IData pipeline) throws ServiceException
    {
        List<IData> list = new ArrayList<IData>();
        for (Enumeration e = UserManager.listUsers(); e.hasMoreElements();) {
            String name = (String) e.nextElement();
            User u = UserManager.getUser(name);
            IData d = IDataFactory.create();
            IDataCursor dc = d.getCursor();
            dc.insertAfter("name", name);
            if (u != null) {
                Vector<String> groups = u.membershipNames();
                dc.insertAfter("groups", groups.toArray(new String[groups.size()]));
            }
            dc.destroy();
            list.add(d);
        }
        IDataCursor c = pipeline.getCursor();
        IDataUtil.put(c, "users", list.toArray(new IData[list.size()]));
        c.destroy();
    }
}
