/*
 * Matches StAX start elements against one prefix:local pattern, where * is a wildcard in either
 * part; a prefix bound in nsDecls is matched by namespace URI, otherwise by the literal prefix.
 */
package com.wm.app.b2b.services.stax;

import com.wm.lang.xml.WMDocumentException;
import com.wm.lang.xml.XmlName;
import com.wm.util.Name;
import com.wm.util.Values;

import javax.xml.stream.events.StartElement;

/**
 * This class is internal class that encapsulates namespace context of
 * getNodeIterator user criteria. It is used so that it abstracts
 * XMLEventReader's iteration functionality using StartElement having correct QName.
 */
public class XMLEventCriterion{
  XmlName name;
  Name namespaceUri;
  static final Name NAME_ASTERISK = Name.create("*");
  
  public XMLEventCriterion(String pattern, Values nsDecls) throws WMDocumentException{
    name  = new XmlName(pattern);
    if ((name.nsPrefix != null) && 
      (name.nsPrefix != NAME_ASTERISK) && (nsDecls != null))
    {
      namespaceUri = (Name)nsDecls.get(name.nsPrefix.toString());
    }
  }

  /**
   * Names are compared with != rather than equals, so equal text has to yield the same Name
   * instance from Name.create. Example: pattern a:item with a bound to urn:x matches <b:item> in
   * urn:x; with no binding for a, the element needs the prefix a.
   */
  public boolean isSatisfiedBy(StartElement startElement) {
    Name otherLocalName  = 
      Name.create(startElement.getName().getLocalPart());
    String otherPrefixStr = startElement.getName().getPrefix(); 
    Name otherPrefix = Name.create("".equals(otherPrefixStr) ? null : otherPrefixStr);
    String otherNamespaceURIStr = startElement.getName().getNamespaceURI();
    Name otherNamespaceURI = Name.create("".equals(otherNamespaceURIStr) ? null : otherNamespaceURIStr); 
    if ((name.localName != NAME_ASTERISK) && 
      (otherLocalName != name.localName))
    {
      return false;
    }
    if (namespaceUri != null){
      if (otherNamespaceURI != namespaceUri)
        return false;
    }
    else if ((name.nsPrefix != NAME_ASTERISK) && 
      (otherPrefix != name.nsPrefix))
    {
      return false;
    }
    return true;
  }
}
