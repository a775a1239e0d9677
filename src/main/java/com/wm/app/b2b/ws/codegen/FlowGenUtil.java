/*
 * Builds the parts of a generated flow service. These are the service shell with an empty root and
 * a signature, the steps placed under it (sequence, invoke, map, branch, retry and exit), and the
 * set, delete and copy operations inside maps, plus specifications, interfaces and records. Each
 * step factory puts its settings into a fresh Values under fixed keys, passes it to the step
 * constructor and clears the step comment. Callers then link the returned nodes with addNode or
 * setInputMap, as getSSLFlowBranch does from start to finish. No method keeps state between calls.
 */
package com.wm.app.b2b.ws.codegen;

import com.wm.app.b2b.server.FlowSvcImpl;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.SpecService;
import com.wm.app.b2b.server.ns.Interface;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.lang.flow.FlowBranch;
import com.wm.lang.flow.FlowExit;
import com.wm.lang.flow.FlowInvoke;
import com.wm.lang.flow.FlowMap;
import com.wm.lang.flow.FlowMapCopy;
import com.wm.lang.flow.FlowMapDelete;
import com.wm.lang.flow.FlowMapSet;
import com.wm.lang.flow.FlowRetry;
import com.wm.lang.flow.FlowRoot;
import com.wm.lang.flow.FlowSequence;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSRecordRef;
import com.wm.lang.ns.NSSignature;
import com.wm.util.Values;

/**
 * This class is responsible for general purpose access methods to initialize
 * all IS-NS elements.
 */
public class FlowGenUtil {
    final static public String FAILURE = "FAILURE";
    final static public String SUCCESS = "SUCCESS";
    final static public String DONE = "DONE";

    /**
     * Creates the flow service in pkg with signature type 4 and a new empty root, then sets
     * flowSubType on its service type. When sigName is null, the service gets a signature whose
     * input and output are two separate empty records in the current namespace, so this method
     * never returns a service without a signature.
     */
    public static FlowSvcImpl getFlowSvcImpl(com.wm.app.b2b.server.Package pkg, NSName name, NSSignature sigName,
            String flowSubType) throws Exception {
        FlowSvcImpl fsi = new FlowSvcImpl(pkg, name, (Values) null);
        fsi.setServiceSigtype(4);
        fsi.setFlowRoot(FlowGenUtil.getFlowRoot());
        fsi.getServiceType().setSubtype(flowSubType);
        if (sigName != null) {
            fsi.setSignature(sigName);
        } else {
            NSSignature sig = new NSSignature(new NSRecord(Namespace.current()), new NSRecord(Namespace.current()));
            fsi.setSignature(sig);
        }
        return fsi;
    }

    /**
     * Each call returns a new root built from an empty Values, so generated services share no root
     * node.
     */
    public static FlowRoot getFlowRoot() throws Exception {
        final Values vals = new Values();
        return new FlowRoot(vals);
    }

    /**
     * exiton is stored under the "exit-on" key, which the sequence reads when it is built; the
     * value is passed through unchecked.
     */
    public static FlowSequence getFlowSequence(String exiton) throws Exception {
        final Values vals = new Values();
        vals.put("exit-on", exiton);
        FlowSequence fs = new FlowSequence(vals);
        fs.setComment("");
        return fs;
    }

    /**
     * svcName must be a full namespace name that NSName.create accepts, such as
     * "pub.security:setKeyAndChain" used below.
     */
    public static FlowInvoke getFlowInvoke(String svcName) throws Exception {
        Values vals = new Values();
        FlowInvoke fi = new FlowInvoke(vals);
        fi.setService(NSName.create(svcName));
        fi.setComment("");
        return fi;
    }

    public static FlowMap getFlowMap() throws Exception {
        Values vals = new Values();
        FlowMap fm = new FlowMap(vals);
        fm.setComment("");
        return fm;
    }

    /**
     * switchVar is the pipeline path the branch tests and is stored under "switch". Child steps
     * are added afterwards with addNode and labelled by their names, as getSSLFlowBranch shows.
     */
    public static FlowBranch getFlowBranch(String switchVar) throws Exception {
        Values vals = new Values();
        vals.put("switch", switchVar);
        FlowBranch fb = new FlowBranch(vals);
        fb.setComment("");
        return fb;
    }

    /**
     * Builds a branch on /auth/message/serverCerts/privateKey with two children in this order: an
     * invoke of pub.security:setKeyAndChain named $default, then an empty map named $null. The
     * invoke's input map holds two links out of the auth/message/serverCerts document, one for the
     * private key and one for the certificate chain.
     */
    public static FlowBranch getSSLFlowBranch() throws Exception {
        FlowBranch fb = getFlowBranch("/auth/message/serverCerts/privateKey");
        FlowInvoke fi = getFlowInvoke("pub.security:setKeyAndChain");
        fi.setName("$default");
        FlowMap fm = getFlowMap();

        // Map the server private key to the key file input
        FlowMapCopy fmc = getFlowMapCopy(new String[] { "auth", "message", "serverCerts", "privateKey" },
                new int[] { 2, 2, 2, 1 }, new int[] { 0, 0, 0, 0 }, new String[] { "privKeyFile" },
                new int[] { 1 }, new int[] { 0 });
        // The link built above walks four path segments, the first three sharing one type code and
        // the leaf another, all with dimension 0, and writes the single-segment privKeyFile field
        // with dimension 0.
        fm.addNode(fmc);

        // Map the server certificate chain to the cert files input
        fmc = getFlowMapCopy(new String[] { "auth", "message", "serverCerts", "certChain" },
                new int[] { 2, 2, 2, 1 }, new int[] { 0, 0, 0, 1 }, new String[] { "certFiles" },
                new int[] { 1 }, new int[] { 1 });
        // This link differs only at the leaf: certChain and certFiles both carry dimension 1, so
        // the chain is copied as a list.
        fm.addNode(fmc);

        // Both links are in the map before it becomes the invoke's input map. The invoke then goes
        // into the branch ahead of the $null map.
        fi.setInputMap(fm);
        fb.addNode(fi);

        // fm now points to a new empty map; the invoke keeps the earlier one as its input map.
        fm = getFlowMap();
        fm.setName("$null");

        fb.addNode(fm);

        return fb;
    }

    /**
     * count and loopon go in as strings under "count" and "repeat-on"; nothing is parsed here.
     */
    public static FlowRetry getFlowRetry(String count, String loopon) throws Exception {
        Values vals = new Values();
        vals.put("count", count);
        vals.put("repeat-on", loopon);
        FlowRetry fr = new FlowRetry(vals);
        fr.setComment("");
        return fr;
    }

    /**
     * exitFrom and signal are stored under "from" and "signal" for the exit step to read.
     */
    public static FlowExit getFlowExit(String exitFrom, String signal) throws Exception {
        Values vals = new Values();
        vals.put("from", exitFrom);
        vals.put("signal", signal);
        FlowExit fe = new FlowExit(vals);
        fe.setComment("");
        return fe;
    }

    /**
     * The setter overwrites any existing value and has its variables flag off. This single-field
     * form describes one field by name, type and dimension.
     */
    public static FlowMapSet getFlowMapSet(String name, int type, int dim, Object inputData) throws Exception {
        FlowMapSet ms = new FlowMapSet(new Values());
        ms.setOverwrite(true);
        ms.setVariables(false);
        ms.setName("Setter");
        ms.setField(name, type, dim);
        ms.setInput(inputData);
        return ms;
    }

    /**
     * Same as the single-field setter, but the field path is given as parallel arrays, where
     * element i of names, types and dims describes path segment i.
     */
    public static FlowMapSet getFlowMapSet(String[] names, int[] types, int[] dims, Object inputData) throws Exception {
        FlowMapSet ms = new FlowMapSet(new Values());
        ms.setOverwrite(true);
        ms.setVariables(false);
        ms.setName("Setter");
        ms.setField(names, types, dims);
        ms.setInput(inputData);
        return ms;
    }

    /**
     * Deletes the field described by name, type and dim; the step is named Dropper, and the array
     * overload below works the same way for a path.
     */
    public static FlowMapDelete getFlowMapDelete(String name, int type, int dim) throws Exception {
        FlowMapDelete md = new FlowMapDelete(new Values());
        md.setField(name, type, dim);
        md.setName("Dropper");
        return md;
    }

    public static FlowMapDelete getFlowMapDelete(String[] name, int[] type, int[] dim) throws Exception {
        FlowMapDelete md = new FlowMapDelete(new Values());
        md.setField(name, type, dim);
        md.setName("Dropper");
        return md;
    }

    /**
     * Each copy overload starts from FlowMapCopy(null), names the step Link and sets the source
     * before the target. The overloads differ only in whether paths are one name or parallel
     * arrays, and in the optional array indices and reference names.
     */
    public static FlowMapCopy getFlowMapCopy(String fromName, int fromType, int fromDim, String toName, int toType,
            int toDim) throws Exception {
        FlowMapCopy fmc = new FlowMapCopy(null);
        fmc.setName("Link");
        fmc.setMapFrom(fromName, fromType, fromDim);
        fmc.setMapTo(toName, toType, toDim);
        return fmc;
    }

    public static FlowMapCopy getFlowMapCopy(String fromName, int fromType, int fromDim, NSName fromReferenceName,
            String toName, int toType, int toDim, NSName toReferenceName) throws Exception {
        FlowMapCopy fmc = new FlowMapCopy(null);
        fmc.setName("Link");
        fmc.setMapFrom(fromName, fromType, fromDim, fromReferenceName);
        fmc.setMapTo(toName, toType, toDim, toReferenceName);
        return fmc;
    }

    public static FlowMapCopy getFlowMapCopy(String[] fromNames, int[] fromTypes, int[] fromDims, String[] toNames,
            int[] toTypes, int[] toDims) throws Exception {
        FlowMapCopy fmc = new FlowMapCopy(null);
        fmc.setName("Link");
        fmc.setMapFrom(fromNames, fromTypes, fromDims);
        fmc.setMapTo(toNames, toTypes, toDims);
        return fmc;
    }

    public static FlowMapCopy getFlowMapCopy(String[] fromNames, int[] fromTypes, int[] fromDims,
            NSName[] fromReferenceNames, String[] toNames, int[] toTypes, int[] toDims, NSName[] toReferenceNames)
            throws Exception {
        FlowMapCopy fmc = new FlowMapCopy(null);
        fmc.setName("Link");
        fmc.setMapFrom(fromNames, fromTypes, fromDims, fromReferenceNames);
        fmc.setMapTo(toNames, toTypes, toDims, toReferenceNames);
        return fmc;
    }

    /**
     * fromArrayIndices and toArrayIndices carry one array index per path segment. They sit between
     * the names and the types in the argument order.
     */
    public static FlowMapCopy getFlowMapCopy(String[] fromNames, int[] fromArrayIndices, int[] fromTypes,
            int[] fromDims, String[] toNames, int[] toArrayIndices, int[] toTypes, int[] toDims) throws Exception {
        FlowMapCopy fmc = new FlowMapCopy(null);
        fmc.setName("Link");
        fmc.setMapFrom(fromNames, fromArrayIndices, fromTypes, fromDims);
        fmc.setMapTo(toNames, toArrayIndices, toTypes, toDims);
        return fmc;
    }

    public static FlowMapCopy getFlowMapCopy(String[] fromNames, int[] fromArrayIndices, int[] fromTypes,
            int[] fromDims, NSName[] fromReferenceNames, String[] toNames, int[] toArrayIndices, int[] toTypes,
            int[] toDims, NSName[] toReferenceNames) throws Exception {
        FlowMapCopy fmc = new FlowMapCopy(null);
        fmc.setName("Link");
        fmc.setMapFrom(fromNames, fromArrayIndices, fromTypes, fromDims, fromReferenceNames);
        fmc.setMapTo(toNames, toArrayIndices, toTypes, toDims, toReferenceNames);
        return fmc;
    }

    /**
     * Looks up sourceSrvcName through the wm.server.ns:getNode service, which writes the node into
     * val under "node". The node is cast to FlowSvcImpl, so a source that is not a flow service
     * makes the cast throw ClassCastException. The spec created in pkg gets signature type 4 and
     * the source's signature.
     */
    public static SpecService genSvcSpcFrmSvc(NSName sourceSrvcName, com.wm.app.b2b.server.Package pkg,
            NSName specName) throws Exception {
        Values val = new Values();
        val.put("name", sourceSrvcName);
        Service.doInvoke(NSName.create("wm.server.ns:getNode"), val);
        Object nodeObj = val.get("node");
        FlowSvcImpl fsi = (FlowSvcImpl) nodeObj;
        NSSignature nssig = fsi.getSignature();
        SpecService svcSpec = SpecService.create(pkg, specName, new Values());
        svcSpec.setServiceSigtype(4);
        svcSpec.setSignature(nssig);
        return svcSpec;
    }

    /**
     * The interface is only created and tied to pkg here.
     */
    public static Interface getInterface(NSName name, com.wm.app.b2b.server.Package pkg) throws Exception {
        Interface ifc = new Interface(name);
        ifc.setPackage(pkg);
        return ifc;
    }

    /**
     * Builds an empty record in the current namespace and gives it pkg and the namespace name
     * parsed from name.
     */
    public static NSRecord getNSRecord(String name, com.wm.app.b2b.server.Package pkg) throws Exception {
        NSRecord nsr = new NSRecord(Namespace.current(), null, 0);
        nsr.setPackage(pkg);
        nsr.setNSName(NSName.create(name));
        return nsr;
    }

    /**
     * Wraps nsr in a record reference in the current namespace.
     */
    public static NSRecordRef getNSRecordRef(NSRecord nsr) throws Exception {
        NSRecordRef nsrr = new NSRecordRef(Namespace.current(), null, nsr, 0);
        return nsrr;
    }
}
