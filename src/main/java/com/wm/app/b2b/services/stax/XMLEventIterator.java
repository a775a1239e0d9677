/*
 * Turns a pipeline into a filtered StAX event iterator. The constructor reads xmlEventReader,
 * nsDecls and criteria from the pipeline, compiles each criteria pattern into an XMLEventCriterion
 * and wraps the reader in a CustomXMLEventReader that applies them. getXMLEventReader hands that
 * wrapper out while events remain and returns null once it is drained.
 */
package com.wm.app.b2b.services.stax;

import com.wm.app.b2b.util.QueryDocument;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.lang.xml.WMDocumentException;
import com.wm.util.Values;
import com.wm.util.coder.RemoteReferenceCodable;

import java.util.HashMap;

import javax.xml.stream.XMLEventReader;

public class XMLEventIterator implements RemoteReferenceCodable {
  private XMLEventReader xmlEventReader;
  static XMLEventCriterion[] defaultCriteria;
  HashMap<Object, String> uriToPrefix;
  IDataCursor cresult;
  XMLEventCriterion[] criteria;
  private CustomXMLEventReader customXMLEventReader;

  public XMLEventIterator(IData pipeline) throws Exception {
    cresult = pipeline.getCursor();
    IDataCursor idc = pipeline.getCursor();
    xmlEventReader = (XMLEventReader) IDataUtil.get(idc, "xmlEventReader");
    Object nsd = null;
    if (idc.first("nsDecls"))
      nsd = idc.getValue();
    Values nsDecls = QueryDocument.createNsDecls(nsd, "getNodeIterator");
    // uriToPrefix maps each namespace URI back to its prefix. If two prefixes share one URI, the
    // later key wins. The map stays null when nsDecls is empty.
    if (nsDecls.size() != 0) {
      uriToPrefix = new HashMap<Object, String>();
      String[] keys = nsDecls.getValueKeys();
      for (int i = 0; i < keys.length; ++i)
        uriToPrefix.put(nsDecls.get(keys[i]), keys[i]);
    }
    String[] patterns = null;
    if (idc.first("criteria"))
      patterns = (String[])idc.getValue();
    // When no criteria are given, the single shared "*:*" criterion is used; it is built on first
    // use and matches every start element.
    if (patterns == null){
      if (defaultCriteria == null){
        XMLEventCriterion defaultCriterion = new XMLEventCriterion("*:*", null);
        defaultCriteria = new XMLEventCriterion[1];
        defaultCriteria[0] = defaultCriterion;
      }
      criteria = defaultCriteria;
    }else {
      criteria = new XMLEventCriterion[patterns.length];
      for (int i = 0; i < patterns.length; ++i){
        criteria[i] = new XMLEventCriterion(patterns[i], nsDecls);
      }
    }
    customXMLEventReader = new CustomXMLEventReader(xmlEventReader, criteria);
    // Only this second cursor is destroyed; cresult stays open on the pipeline.
    idc.destroy();
  }

  public XMLEventReader getXMLEventReader() throws WMDocumentException{
      if ( customXMLEventReader.hasNext()){
        return customXMLEventReader;
      }else{
        return null;
      }

  }

  public String getValue() {
    return (XMLEventIterator.class.getName() + ":" + Integer.toString(hashCode()));
  }
  public void setValue(String val) {
  }
}
