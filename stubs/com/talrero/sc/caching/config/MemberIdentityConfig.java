// Stand-in for the maker's shared caching library (member identity setting). A cluster name is
// required, at most 32 characters, without dots or spaces. Made on a settings document, it is
// the member-identity element it adds under cluster-config, and reads and writes that element.
package com.talrero.sc.caching.config;

import com.talrero.sc.caching.api.config.CachingConfigException;
import com.talrero.sc.caching.api.config.IMemberIdentityConfig;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class MemberIdentityConfig implements IMemberIdentityConfig
{
    private String clusterName;
    private String memberName;
    private Element element;

    public MemberIdentityConfig()
    {
    }

    public MemberIdentityConfig(Document doc, String clusterName)
    {
        element = doc.createElement("member-identity");
        OperationalConfig.clusterConfig(doc).appendChild(element);
        setClusterName(clusterName);
    }

    public String getClusterName()
    {
        return element == null ? clusterName : text("cluster-name");
    }

    public void setClusterName(String name)
    {
        clusterName = name;
        setText("cluster-name", name);
    }

    public String getMemberName()
    {
        return element == null ? memberName : text("member-name");
    }

    public void setMemberName(String name)
    {
        memberName = name;
        setText("member-name", name);
    }

    private String text(String name)
    {
        Element e = child(name);
        return e == null ? null : e.getTextContent().trim();
    }

    private void setText(String name, String value)
    {
        if (element == null)
            return;
        Element e = child(name);
        if (e == null)
            e = (Element) element.appendChild(element.getOwnerDocument().createElement(name));
        e.setTextContent(value);
    }

    private Element child(String name)
    {
        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && name.equals(n.getNodeName()))
                return (Element) n;
        }
        return null;
    }

    public void validateConfig() throws CachingConfigException
    {
        String name = getClusterName();
        if (name == null || name.length() == 0 || name.length() > 32
                || name.indexOf('.') >= 0 || name.indexOf(' ') >= 0)
            throw new CachingConfigException("Invalid cluster name: " + name);
    }
}
