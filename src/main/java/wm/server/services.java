package wm.server;

import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;

/**
 * The services of the folder wm.server.services.
 */
public final class services
{
    /**
     * What the server knows of the service named in service: its package, ACL, whether it is
     * stateless, cached and available, and why it did not load.
     */
    public static final void serviceInfo(IData pipeline) throws ServiceException
    {
        IDataCursor c = pipeline.getCursor();
        String name = IDataUtil.getString(c, "service");
        // A missing name and an unknown name fail the same way. A missing one reads "No such
        // service: null".
        BaseService bs = name == null ? null : Namespace.getService(NSName.create(name));
        if (bs == null) {
            // The throw skips the destroy at the end, so the cursor is released here first.
            c.destroy();
            throw new ServiceException("No such service: " + name);
        }
        IDataUtil.put(c, "package", bs.getPackageName());
        IDataUtil.put(c, "acl", bs.getAclGroup());
        // The three flags go into the pipeline as the strings "true" or "false", not as Booleans.
        IDataUtil.put(c, "stateless", String.valueOf(bs.isStateless()));
        IDataUtil.put(c, "caching", String.valueOf(bs.isCacheEnabled()));
        IDataUtil.put(c, "available", String.valueOf(bs.isAvailable()));
        IDataUtil.put(c, "loadError", bs.getLoadErr());
        c.destroy();
    }
}
