package com.wm.app.b2b.server.ns;

import com.wm.lang.flow.FlowElement;
import com.wm.lang.flow.FlowInvoke;
import com.wm.lang.flow.FlowMap;
import com.wm.lang.flow.FlowMapCopy;
import com.wm.lang.flow.FlowMapDelete;
import com.wm.lang.flow.FlowMapSet;
import com.wm.lang.flow.FlowPathInfo;
import com.wm.lang.flow.FlowRoot;
import com.wm.lang.flow.MapWmPathInfo;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSReference;
import com.wm.lang.ns.WmPathItem;
import com.wm.util.List;

/*
 * This class contains a number of static methods for dealing with 
 * finding, changing and validating flow service references.
 */
public class FlowRef {

   /**
    * Given the root node of a flow service, returns an array of all
    * references in it. Invoked services (FlowInvoke) and namespace
    * records referenced by map copy, set and delete steps are
    * returned as NSReference objects, each with the path of the
    * element that holds it.
    * @param flowSvc  The root node of the flow service 
    * @return an array of references, NSReference.REFERENCE_NONE if
    *         there are none, or null if flowSvc is null
    */
    static NSReference[] getReferencedServices(FlowRoot flowSvc) {
        // A null root gives null, while a tree with no references gives the shared empty constant,
        // so callers have to test for both cases.
        if (flowSvc == null)
            return null;
        List collector = new List();
        collectServiceRef(flowSvc, collector);
        if (collector.size() == 0)
            return NSReference.REFERENCE_NONE;
        NSReference[] refs = new NSReference[collector.size()];
        collector.copyInto(refs);
        return refs;
    }

    /**
     * Walks the tree depth first and collects references in document order. For an invoke,
     * references in the input map come before the service and those in the output map come after
     * it.
     */
    private static void collectServiceRef(FlowElement flow, List collector) {
            
        if (flow == null) {
            return;
        }
        
        // The path helper is looked up once per element, and each reference records its location
        // as a path from this helper.
        FlowPathInfo pathProc = FlowPathInfo.current();
        
        if (flow instanceof FlowInvoke) {
            // get service reference from input
            if ((flow.getInputMap()) != null)
                collectServiceRef(flow.getInputMap(),collector);
            // get service reference from invoke
            NSName service = ((FlowInvoke)flow).getService();
            // An invoke with no service name adds nothing, though its maps are still scanned.
            if (service != null){
                String path = pathProc.createPath(flow);
                collector.addElement(new NSReference(service,path));
            }
            // get service reference from output
            if ((flow.getOutputMap()) != null)
                collectServiceRef(flow.getOutputMap(),collector);
        } else if (flow instanceof FlowMapCopy) {
            FlowMapCopy copy = (FlowMapCopy)flow;
            
            MapWmPathInfo pathInfo = copy.getParsedFrom();
            collectRecordRef(pathInfo,copy,"from_field", collector);
            pathInfo = copy.getParsedTo();
            collectRecordRef(pathInfo,copy,"to_field",collector);
        } else if (flow instanceof FlowMapSet) {
            FlowMapSet set = (FlowMapSet)flow;
            
            MapWmPathInfo pathInfo = set.getParsedPath();
            collectRecordRef(pathInfo,set,"field", collector);
        } else if (flow instanceof FlowMapDelete) {
            FlowMapDelete del = (FlowMapDelete)flow;
                    
            MapWmPathInfo pathInfo = del.getParsedPath();
            collectRecordRef(pathInfo,del,"field", collector);
        } else {
            // get service reference from sequence/branch 
            FlowElement[] nodes = flow.getNodes();
            // A leaf with no children ends the walk here.
            if (nodes == null) return;
            for (int i=0;i<nodes.length;i++) {
                collectServiceRef(nodes[i],collector);
            }
        }
    }
            
    /**
     * Adds one reference for each path item that names a namespace record; the path stored with it
     * covers the items up to and including that item.
     */
    private static void collectRecordRef(MapWmPathInfo pathInfo, FlowElement node, String attr, List collector) {
        if (pathInfo == null) return;

        
        WmPathItem[] items = pathInfo.getPathItems();
        
        
        for (int i=0; i< items.length; i++) {
            // if there is a reference to the namespace, note it.
            if (items[i].getNSName() != null) {
                // construct the wmpath path to the element that is
                // the reference from all path items up to and
                // including this one
                StringBuffer wmpath = new StringBuffer();
                // Builds a prefix, e.g. items a, b, c with b naming a record gives the path "ab"
                // under the attribute.
                for (int j=0; j <= i;j++) {
                    wmpath.append(items[j].toString());
                }
                
                String path = FlowPathInfo.current().createPath(node, attr, wmpath.toString());
                collector.addElement(new NSReference(NSName.create(items[i].getNSName()),path));
            }
        }
    }

    /**
     * Change a list of references in a flow service.
     * @param root  the root node of the flow service
     * @param paths the paths to the reference elements. Where the element
     *              is an invoke of the old service, its service name is
     *              set to the new value. Where the element is a string,
     *              every occurrence of the old name in it is replaced
     *              by the new name. Only the part of the reference that
     *              contains the name is changed, not the whole reference.
     *              Entries that were changed are set to null.
     * @param oldName the old name that must be changed to the newName.
     * @param newName the new name to change to.
     * @return true if any reference was changed
     */
    static boolean changeFlowReferences(FlowRoot root,
                                     String[] paths,
                                     NSName oldName, 
                                     NSName newName) {
                                     
        // Changes each path once and sets its entry to null, so any entry left non-null afterwards
        // is one that could not be changed.
        boolean changed = false;
        String oldString = oldName.toString();
        String newString = newName.toString();
        
        for (int i=0; i<paths.length; i++) {
            String path = paths[i];
            if (path == null) continue;
            
            FlowPathInfo pinfo = FlowPathInfo.current();
            Object node = pinfo.get(root, path);
            if (node instanceof FlowInvoke &&
                oldName.equals(((FlowInvoke)node).getService())) {
                // invoke of the old service: point it at the new one
                ((FlowInvoke)node).setService(newName);
                changed = true;
                paths[i] = null;
            } else if (node instanceof String) {
                // a string field that may hold the reference
                String s = (String)node;
                // The search is plain substring matching, so a name contained in a longer name is
                // replaced as well, e.g. old "a:b" inside "a:bc".
                int index = s.indexOf(oldString);
                if (index >= 0) {
                    // found an occurrence
                    StringBuffer newPath = new StringBuffer();
                    int start = 0;
                    // Replaces every occurrence from left to right without overlap, e.g. "x.y" in
                    // "x.y/x.y" gives "N/N". Once the end of the string is reached, the loop stops
                    // and nothing is left over.
                    while (index >= start) {
                        // the namespace string may appear more than once
                        newPath.append(s.substring(start,index));
                        newPath.append(newString);
                        // Assumes oldString is not empty; an empty old name would match at every
                        // position and the loop would never move forward.
                        start = index + oldString.length();
                        if (start >= s.length()) {
                            // reached the end of the string
                            break;
                        }
                        index = s.indexOf(oldString,start);
                    }
                    if (start < s.length()) {
                        newPath.append(s.substring(start));
                    }
                    // now reset the path
                    pinfo.set(root,newPath.toString(),path);
                    changed = true;
                    paths[i] = null;
                }
            }
        }
        // Runs on every call, even when no path was changed, and its effect does not count toward
        // the returned flag.
        changeRecRefs(root,newString,oldString);
        // catch any missed occurrences of the reference.
        // reference in the form wm.myapp:record 
        return changed;
    }

    /**
     * Asks every map node in the tree to rename record references from oldName to newName.
     */
    static void changeRecRefs(FlowElement fe, String newName, String oldName) {
        if (fe == null) return;
        
        if (fe instanceof FlowMap) {
            FlowMap fm = (FlowMap)fe;
            fm.changeRecRefs(newName,oldName,Namespace.current());
        }
        
        FlowElement[] nodes = fe.getNodes();
        if (nodes == null) return;
        for (int i=0; i<nodes.length; i++) {
            changeRecRefs(nodes[i],newName,oldName);
        }
    }

    /**
     * validate paths in a flow service root
     * @param root the root node of the flow service
     * @param paths an array of string that represent paths in the root node
     * @param newRecord the record to validate the paths against
     * @return the validation result for each path, or null if there
     *         is none or an argument is null
     */
    static String[] getInvalidFlowMapPaths(FlowRoot root,
                                           String[] paths,
                                           NSRecord newRecord) {
        if (root == null || paths == null || newRecord == null) {
            return null;
        }
        // what we will return.
        String[] finalPaths = new String[paths.length];
        boolean changed = false;
        // Each entry is the validator's result for that path; null means the path raised nothing.
        for (int i=0; i<paths.length; i++) {
            finalPaths[i] = FlowPathInfo.current().validateMapPath(root,        
                                                                   paths[i],    
                                                                   newRecord);
            if (finalPaths[i] != null)
                changed = true;                                                       
        }
        // Returns null when every path passes, so callers never get an array made only of nulls.
        if (changed == false) return null;
        return finalPaths;
    }
}
