/*
 * Binds a Java service to a class and method name and calls that method by reflection. The
 * constructor fixes the names, validate resolves them early to mark the service available or not,
 * and baseInvoke resolves them again when needed before calling. The method found is cached, but
 * only reused while the package's current loader is the one that loaded its class.
 */
package com.wm.app.b2b.server;

import com.wm.app.b2b.server.resources.ServiceExceptionBundle;
import com.wm.data.IData;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSServiceType;
import com.wm.util.JournalLogger;
import com.wm.util.Values;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

/**
 * A service written in Java: a public static method taking the pipeline (IData), of the class its
 * package compiled for its folder. The service "a.b:svc" is the method svc of the class b in the
 * Java package a, found through the package's class loader; a definition's record "java_data"
 * may name another class and method.
 */
public class JavaService extends BaseService
{
    public static final String KEY_JAVA_DATA = "java_data";
    public static final String KEY_CLASS = "class";
    public static final String KEY_METHOD = "method";

    String gClassName;
    String gMethodName;
    /**
     * Null until the first lookup; transient, so it is never serialized and is looked up again
     * after deserializing.
     */
    transient Method gMethod;

    public JavaService(Package pkg, NSName name, Values nodeDef)
    {
        super(pkg, name, NSServiceType.create("java", "default"));
        setNodeValues(nodeDef);
        // Names in java_data win; a missing one falls back to the service name, so for a.b:svc the
        // interface name a.b becomes the class and svc the method.
        Values jd = nodeDef == null ? null : nodeDef.getValues(KEY_JAVA_DATA);
        gClassName = jd == null ? null : jd.getString(KEY_CLASS);
        gMethodName = jd == null ? null : jd.getString(KEY_METHOD);
        if (gClassName == null && name != null)
            gClassName = name.getInterfaceName().toString();
        if (gMethodName == null && name != null)
            gMethodName = name.getNodeName().toString();
        initAcl();
    }

    public String getClassName()
    {
        return gClassName;
    }

    public String getMethodName()
    {
        return gMethodName;
    }

    public Values getNodeValues()
    {
        Values v = super.getNodeValues();
        NSName n = getNSName();
        // java_data is written only when the names differ from the ones the service name implies,
        // since the constructor derives those anyway.
        if (n != null && !(n.getInterfaceName().toString().equals(gClassName) && n.getNodeName().toString().equals(gMethodName)))
        {
            Values jd = new Values();
            jd.put(KEY_CLASS, gClassName);
            jd.put(KEY_METHOD, gMethodName);
            v.put(KEY_JAVA_DATA, jd);
        }
        return v;
    }

    /** The method of the service, looked up in the package's classes the first time. */
    synchronized Method getMethod() throws ServiceException
    {
        // A cached method whose class came from another loader (the package was reloaded) is
        // looked up again.
        if (gMethod != null && gMethod.getDeclaringClass().getClassLoader() == loader())
            return gMethod;
        Class c;
        try
        {
            ClassLoader cl = loader();
            // With no package name there is no package loader, and Class.forName uses this class's
            // own loader.
            c = cl == null ? Class.forName(gClassName) : Class.forName(gClassName, true, cl);
        }
        catch (ClassNotFoundException e)
        {
            throw new ServiceException(ServiceExceptionBundle.class, ServiceExceptionBundle.JAVA_CLASS_NOT_FOUND, "",
                                       new Object[] {gClassName, getPackageName()});
        }
        catch (LinkageError e)
        {
            throw new ServiceException(e);
        }
        Method m = null;
        try
        {
            // An IData parameter is tried first, then Values, so a class with both keeps the IData
            // one.
            m = c.getMethod(gMethodName, new Class[] {IData.class});
        }
        catch (NoSuchMethodException e)
        {
            try
            {
                m = c.getMethod(gMethodName, new Class[] {Values.class});
            }
            catch (NoSuchMethodException e2)
            {
            }
        }
        // A method that is not static cannot be called with a null target, so it is rejected like
        // a missing one.
        if (m == null || !Modifier.isStatic(m.getModifiers()))
            throw new ServiceException(ServiceExceptionBundle.class, ServiceExceptionBundle.JAVA_METHOD_NOT_FOUND, "",
                                       new Object[] {gClassName, gMethodName});
        gMethod = m;
        return m;
    }

    private ClassLoader loader()
    {
        String pkg = getPackageName();
        return pkg == null ? null : ServerClassLoader.getPackageLoader(pkg);
    }

    /**
     * Finds the method now, so that a service whose class or method is missing is marked
     * unavailable with the reason when it is registered.
     */
    public void validate()
    {
        try
        {
            getMethod();
            setAvailable(true);
            setLoadErr(null);
        }
        catch (ServiceException e)
        {
            // A failed lookup never escapes: the service is marked unavailable, with the message
            // kept as its load error.
            setAvailable(false);
            setLoadErr(e.getMessage());
            JournalLogger.logError(2, 26, getNSName().toString(), e.getMessage());
        }
        initAcl();
    }

    public IData baseInvoke(IData pipeline) throws Exception
    {
        Method m = getMethod();
        // The pipeline is wrapped as Values only when the method declares Values, matching what
        // getMethod accepted.
        Object arg = m.getParameterTypes()[0] == Values.class ? Values.use(pipeline) : pipeline;
        Object out;
        try
        {
            out = m.invoke(null, new Object[] {arg});
        }
        catch (InvocationTargetException e)
        {
            // The service's own exception is rethrown unwrapped, so callers see what it threw
            // rather than the reflection wrapper.
            Throwable t = e.getTargetException();
            if (t instanceof Exception)
                throw (Exception) t;
            throw (Error) t;
        }
        // A void method, or one returning anything but IData, leaves the passed pipeline as the
        // result.
        return out instanceof IData ? (IData) out : pipeline;
    }

    public Values baseInvoke(Values pipeline) throws Exception
    {
        // Goes through the IData form and wraps its result back in Values.
        return Values.use(baseInvoke((IData) pipeline));
    }
}
