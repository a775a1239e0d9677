package com.wm.lang.wsdl;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.wsdl.Binding;
import javax.wsdl.Definition;
import javax.wsdl.Import;
import javax.wsdl.Port;
import javax.wsdl.Service;
import javax.wsdl.extensions.ExtensibilityElement;
import javax.xml.namespace.QName;

/** Look-ups in a parsed WSDL that follow its imports. */
public class JavaxWSDLUtils
{
    /** The first extensibility element of the binding whose element local name is the one given. */
    public static ExtensibilityElement getExtElementNamespace(Binding binding, String localName)
    {
        return find(binding == null ? null : binding.getExtensibilityElements(), localName);
    }

    /** The first extensibility element of the port whose element local name is the one given. */
    public static ExtensibilityElement getExtElementNamespace(Port port, String localName)
    {
        return find(port == null ? null : port.getExtensibilityElements(), localName);
    }

    private static ExtensibilityElement find(List elements, String localName)
    {
        if (elements == null)
            return null;
        for (Iterator it = elements.iterator(); it.hasNext();)
        {
            ExtensibilityElement e = (ExtensibilityElement) it.next();
            // Elements with no element type are skipped.
            if (e.getElementType() != null && localName.equals(e.getElementType().getLocalPart()))
                return e;
        }
        return null;
    }

    /** The binding of that name as the definition holding it defines it (with its contents). */
    public static Binding getBindingFromContainingDefinition(QName name, Definition def)
    {
        return (Binding) findInDefinitions(def, name, true, 0);
    }

    public static Service getServiceFromContainingDefinition(QName name, Definition def)
    {
        return (Service) findInDefinitions(def, name, false, 0);
    }

    private static Object findInDefinitions(Definition def, QName name, boolean binding, int depth)
    {
        // The depth cap ends search through imports that import each other.
        if (def == null || depth > 16)
            return null;
        if (binding)
        {
            Binding b = (Binding) def.getBindings().get(name);
            // Undefined bindings are skipped so that a definition with the contents wins.
            if (b != null && !b.isUndefined())
                return b;
        }
        else
        {
            Service s = (Service) def.getServices().get(name);
            if (s != null)
                return s;
        }
        Map imports = def.getImports();
        // Imports are searched depth-first in map order. The first match wins.
        for (Iterator it = imports.values().iterator(); it.hasNext();)
        {
            List l = (List) it.next();
            for (Iterator li = l.iterator(); li.hasNext();)
            {
                Object o = findInDefinitions(((Import) li.next()).getDefinition(), name, binding, depth + 1);
                if (o != null)
                    return o;
            }
        }
        // When no import defines the binding, this may return this definition's undefined entry,
        // or null.
        return binding ? def.getBinding(name) : null;
    }

    /**
     * The name of the service that has a port of that name on a binding of that local name;
     * null when none has.
     */
    public static QName getServiceWithPortAndBinding(Definition def, String portName, String bindingName)
    {
        if (def == null)
            return null;
        for (Iterator it = def.getAllServices().values().iterator(); it.hasNext();)
        {
            Service s = (Service) it.next();
            for (Iterator pi = s.getPorts().values().iterator(); pi.hasNext();)
            {
                Port p = (Port) pi.next();
                // A null port or binding name matches any. The first matching service in map order
                // wins.
                boolean portMatch = portName == null || portName.equals(p.getName());
                boolean bindingMatch = bindingName == null || (p.getBinding() != null
                        && bindingName.equals(p.getBinding().getQName().getLocalPart()));
                if (portMatch && bindingMatch)
                    return s.getQName();
            }
        }
        return null;
    }
}
