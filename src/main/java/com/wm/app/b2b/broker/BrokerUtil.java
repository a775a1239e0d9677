/*
 * Pushes publishable record nodes to a message broker as event type definitions, and pulls broker
 * types back into the server namespace. On the push path (submit or submitMany to setTypeDef, or
 * creatEventTypeDef), a BrokerAdminTypeDef is built from the record and written through the admin
 * client. Then the record and every node it references are stored as an "is" infoset, the type is
 * added to the client group's can-publish and can-subscribe lists, and dependent triggers are
 * re-registered. On the pull path, syncManyToBroker calls syncToBroker for each name, and each
 * call locks the node, deletes or rebuilds it from the broker, and appends its outcome to shared
 * Vectors that become one IData result. The admin client comes from BrokerSynchronizer.current(),
 * and the client group comes from the transport factory registered as "BROKERTRANSPORTFACTORY".
 */
package com.wm.app.b2b.broker;

import COM.activesw.api.client.BrokerAdminClient;
import COM.activesw.api.client.BrokerAdminTypeDef;
import COM.activesw.api.client.BrokerEvent;
import COM.activesw.api.client.BrokerException;

import com.wm.app.b2b.broker.conv.ETDToRecordConverter;
import com.wm.app.b2b.broker.conv.RecordToETDConverter;
import com.wm.app.b2b.broker.conv.TypeCoderException;
import com.wm.app.b2b.broker.sync.BrokerSynchronizer;
import com.wm.app.b2b.broker.sync.SyncException;
import com.wm.app.b2b.broker.sync.SyncState;
import com.wm.app.b2b.broker.sync.SyncStateManager;
import com.wm.app.b2b.broker.sync.resources.SyncBundle;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Package;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.Resources;
import com.wm.app.b2b.server.dispatcher.BrokerEventCoder;
import com.wm.app.b2b.server.dispatcher.comms.BrokerBaseTransport;
import com.wm.app.b2b.server.dispatcher.comms.BrokerTransportFactory;
import com.wm.app.b2b.server.dispatcher.comms.CommsFactory;
import com.wm.app.b2b.server.dispatcher.exceptions.CommException;
import com.wm.app.b2b.server.dispatcher.trigger.Trigger;
import com.wm.app.b2b.server.ns.NSDependencyManager;
import com.wm.app.b2b.server.ns.NSLockManager;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.DependencyManager;
import com.wm.lang.ns.EventDescription;
import com.wm.lang.ns.EventTypeRegistry;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSPackage;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSRecordUtil;
import com.wm.lang.ns.Namespace;
import com.wm.util.JournalLogger;
import com.wm.util.LocalizedIOException;
import com.wm.util.LocalizedMessage;
import com.wm.util.Name;
import com.wm.util.Strings;
import com.wm.util.Values;
import com.wm.util.coder.XMLCoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

public class BrokerUtil
{
    /**
     * Used both as the event type name of the infoset BrokerEvent and as the infoset name passed
     * to setEventTypeInfoset.
     */
    public static final String INFOSET_NAME = "is"; 	
    /**
     * Name of the struct-sequence field in the infoset that holds one struct per serialized node.
     */
    public static final String IS_BIN = "is_bin";
    /**
     * Field inside each IS_BIN struct that holds the node's name; creatNodeFromDef reads the same
     * field by its literal text.
     */
    public static final String IS_BIN_NAME = "isBinName";
    /**
     * Field inside each IS_BIN struct that holds the node definition text read from the node's
     * node.ndf file.
     */
    public static final String IS_BIN_NODE_DEF = "binNodeDef";
    public static final String PARAM_REFERENCED = "referenced";
    /**
     * Keys of the dependency manager's result: each entry's node name and its array of nested
     * references.
     */
    public static final String REF_NAME = "name";
    public static final String REF_REFERENCE = "reference";
    /**
     * Per-node definition file; getNodeDefString reads it, and putNode and creatEventTypeDef write
     * the record's values into it.
     */
    public static final String NDF_FILE = "node.ndf";
    /**
     * Nodes whose names start with either prefix are left out of the infoset built by getNodeDefs.
     */
    public static final String WMPUBLIC = "WmPublic";
    public static final String WMROOT = "WmRoot";
    
    /**
     * Joins interface and node name, e.g. "ifc" and "rec" give "ifc:rec".
     */
    private static final String COLON = ":";


    
    
    /**
     * create EventTypeDef
     *
     * @param ns     The Namespace instance
     * @param client The BrokerAdminClient instance
     * @param eventTypeName  The broker event type name for the event publish node.
     * @param record  The NSRecord used to create the broker EventTypeDef
     * @param timeToLive  The lifetime of persistent event or time to live of non-persistent event
     * @param storageType  Persistent or non-persistent event
     * @return IData   Return info about create EventTypeDef
     */
    public static IData creatEventTypeDef(Namespace ns, BrokerAdminClient client, Name eventTypeName, NSRecord record, int timeToLive, int storageType)
    	throws TypeCoderException
    {
    	// Any exception, whether from the conversion, a broker write or a store write, clears the
    	// record's event description through transform(record, null) and is rethrown as
    	// TypeCoderException. Broker writes that already happened are not undone here.
    	try {
    		String name = eventTypeName.toString();
    		String tempName = name;
    		record.getComment();
    		BrokerAdminTypeDef temp = null;
    		int surfix = 1;
    		// A storageType of 0 maps to broker storage type 1, and any other value maps to 3.
    		int brokerStorageType = storageType == 0 ? 1 : 3;
    		// Probes for a free type name. A lookup that throws BrokerException counts as free. If
    		// "a::b" and "a::b_1" exist, it tries a::b, then a::b_1, then a::b_2 and stops there.
    		// Each suffix is added to the original name, never to an already suffixed one.
    		do {
    			try {
    				temp = null;
    				temp = client.getEventAdminTypeDef(tempName);
    			} catch (BrokerException e1) {
    				
    			}
    			if (temp != null) {
    				tempName = Strings.cat(name, "_", String.valueOf(surfix));
    				surfix ++;
    			}
    		} while (temp != null);
    		
    		BrokerAdminTypeDef def = new BrokerAdminTypeDef(tempName, (short) 32767);
    		def.setStorageType(brokerStorageType);
    		def.setTimeToLive(timeToLive);
    		def.setValidationType(3);
    		
    		// The converter gets the unsuffixed name, while the definition itself carries
    		// tempName.
    		IData result = RecordToETDConverter.convert(def, name, record);
    		IDataCursor idc = result.getCursor();
    		
    		// Only a successful conversion is written to the broker and stored. Otherwise the
    		// converter's result is returned with no broker or namespace change.
    		if (IDataUtil.getBoolean(idc, "isSuccessful")) {
    			client.setEventAdminTypeDef(def);
    			// The event description records tempName, so the record points at the broker type
    			// actually created, suffix included.
    			EventDescription ed = EventDescription.create(Name.create(tempName), timeToLive, storageType);
                NSRecordUtil.transform(record, ed);
    			
    			// Same steps as putNode: the record goes into the namespace first and is then
    			// persisted under the "record" key of its node.ndf. A failed write leaves the
    			// namespace already updated.
    			ns.putNode(record);
            
                NSName nsName = record.getNSName();
                Package pkg = (Package) record.getPackage();
                Values val = new Values();
                val.put("record", record.getValues());
                
                try {
                	pkg.getStore().addToNode(nsName, NDF_FILE, val);
                } catch (IOException e) {
                	throw new TypeCoderException(e);
                }
                
                try {
                	// Must follow setEventAdminTypeDef, because the infoset is attached to the
                	// type named tempName.
                	createInfoSet(client, tempName, record);
                } catch (LocalizedIOException e) {
                	throw new TypeCoderException(e);
                }
                
                
                //Add this ETD to can publish and can subscribe list
    			addToCanPublishList(tempName);
    			addToCanSubscribeList(tempName);
    			
    			//register all related triggers
    			reregisterTriggers(record);
    		}   		
    		
    		
    		
    		return result;
    	} catch (Exception e) {
    		NSRecordUtil.transform(record, null);
    		throw new TypeCoderException(e);
    	}
    }
    
    /**
     * createInfoSet
     *
     * @param client The BrokerAdminClient instance
     * @param name  The EventType name for the event publish node.
     * @param record  The NSRecord used to create the broker EventTypeDef
     */
    
    public static void createInfoSet(BrokerAdminClient client, String name, NSRecord record) throws BrokerException,LocalizedIOException {
        // The infoset event is named "is", and its IS_BIN sequence is filled by getNodeDefs before
        // it is attached to the type.
        BrokerEvent infoSet = new BrokerEvent(null, INFOSET_NAME);
        getNodeDefs(record, infoSet, client);
        client.setEventTypeInfoset(name, INFOSET_NAME, infoSet);
    }
    
    /**
     * creatNodeFromDef method 
     *
     * @param ns  The Namespace in which existing nodes are looked up
     * @param infoSet The broker event instance that contains the serialized record nodes
     * @param pkgName The logical package name
     * @param ifcName  The logical interface name
     * @param recordName The NSRecord name
     * @return NSNode The array of deserialized NSNode created 
     */
    
    public static NSNode[] creatNodeFromDef(Namespace ns, BrokerEvent infoSet, String pkgName, String ifcName, String recordName)
    	throws TypeCoderException
    {
    	NSNode[] records = null;
    	NSNode currentNode = null;
    	// Nodes that do not already exist in another package are created in this package.
    	Package pkg = PackageManager.getPackage(pkgName); 
    	Package owpkg = null;
    	XMLCoder coder = new XMLCoder();
    	try
        {
            // Reads the struct sequence that getNodeDefs wrote, in the same order.
            BrokerEvent[] structs = infoSet.getStructSeqFieldAsEvents(IS_BIN, 0, -1);        
        
            records = new NSNode[structs.length];
            for (int i = 0; i < structs.length; i++)
            {
                BrokerEvent struct = structs[i];
                String name;
                // getNodeDefs puts the record's own name first, so element 0 is normally the
                // record. Element 0 is created under ifcName:recordName, whatever name it was
                // stored with.
                if (i == 0)
                {
                    name = Strings.cat(ifcName,COLON, recordName); 
                }
                else
                {
                    name = struct.getUCStringField("isBinName");
                }
                String nodeDefString = struct.getUCStringField(IS_BIN_NODE_DEF);
                // Encoded as UTF8 to match the UTF8 decoding in getNodeDefString before the XML
                // decoder parses it.
                byte[] ba = nodeDefString.getBytes("UTF8");
                Values nodeDefValue = coder.decodeFromBytes(ba);
                nodeDefValue.toString();
                // Prints each decoded key to standard output for every struct.
                Enumeration e = nodeDefValue.keys();
                while (e.hasMoreElements()) {
                	String key = (String) e.nextElement();
                	System.out.println(" key -->" + key);
                }
                
                NSName nsName = NSName.create(name);
                
                currentNode = ns.getNode(nsName);
                owpkg = null;
                // A referenced node (i > 0) that already exists locally is recreated in the
                // package that owns it now. Element 0 and references not yet present go to
                // pkgName.
                if (currentNode != null && i > 0 ) { //record exists locally
                	String owPkgName = currentNode.getPackage().getName();
                	owpkg = PackageManager.getPackage(owPkgName);
                }
            
                NSNode nsnode = PackageManager.createNode((owpkg != null)?owpkg:pkg, nsName, nodeDefValue);
                if (nsnode instanceof NSRecord){
                	NSRecord record = (NSRecord) nsnode;
                    // The NotificationDocument hint is stripped from every decoded record, not
                    // only from element 0.
                    IData hints = record.getHints();
                    // Remove NotificationDocument from the hints
                    if (hints != null){
                        IDataUtil.remove(hints.getCursor(), "NotificationDocument");
                    }	
                }
                // Results keep the sequence order, so records[0] corresponds to the first struct.
                records[i] = nsnode;
            }
            return records;
        }
        catch (Exception e)
        {
            // A failure on any struct, such as a missing field or bad XML, discards the whole
            // array and is rethrown wrapped.
            throw new TypeCoderException(e);
        }
    }
    
    /**
     * Builds the IS_BIN sequence. For example, a set of ["ifc:rec", "PkgB/ifc:sub", "WmPublic/x"]
     * gives is_0 for ifc:rec, with its package looked up in the namespace, and is_1 for ifc:sub
     * from PkgB. WmPublic/x is skipped.
     */
    private static void getNodeDefs(NSRecord record, BrokerEvent infoSet, BrokerAdminClient client)
        throws BrokerException, LocalizedIOException
    {
        DependencyManager dmgr = NSDependencyManager.current();
        IData refs = dmgr.getReferenced(record, null);
        // The Vector acts as an ordered set: recursiveGetNames checks contains before adding, so
        // the first-seen order is kept.
        Vector set =  new Vector(10); //Ensure all elements are distinct

        IData[] refData = null;
        Vector holder = new Vector(5);        
        com.wm.app.b2b.server.ns.Namespace ns = com.wm.app.b2b.server.ns.Namespace.current();
                
        // Added first so that creatNodeFromDef can treat element 0 as the record itself.
        set.addElement(record.getNSName().toString());
        if (refs != null) {
            IDataCursor idc = refs.getCursor();
            // Only the top-level "reference" array is read here; nested levels are walked by
            // recursiveGetNames.
            if (idc.first(REF_REFERENCE)) {
                refData = (IData[])idc.getValue();
            }
            idc.destroy();
        }
        
        if (refData != null)
        	recursiveGetNames(refData, set);

        
        // Counts only the structs actually emitted, so struct names stay contiguous (is_0, is_1,
        // ...) even when names are skipped.
        int index = 0;
        for (int i = 0; i < set.size(); i++) {
            String name = (String)set.elementAt(i);
            // The prefix test applies to the whole string, so qualified "WmPublic/..." names and
            // unqualified names that start with these prefixes are both skipped.
            if (!name.startsWith(WMPUBLIC) && !name.startsWith(WMROOT)) {
                String pkgName = null;
	            int charIndex = name.indexOf('/');
	            // A qualified "pkg/node" name is split at the first '/'. An unqualified name takes
	            // its package from the node in the namespace and is dropped if no such node
	            // exists.
	            if (charIndex != -1) {
	            	pkgName = name.substring(0,charIndex);
	            	name = name.substring(charIndex+1);
	            } else { //It's possible that name is not a fully qualified name
	            	NSName nsName = NSName.create(name);
	            	NSNode node = ns.getNode(nsName);
	            	if(node == null) continue;
	            	pkgName = node.getPackage().getName();
	            }
            	// Yields an empty string when the package path or the node.ndf file is missing,
            	// and the struct is still emitted.
            	String nodef = getNodeDefString(name,pkgName); 
	            String eventName = Strings.cat("is_", String.valueOf(index));
	            BrokerEvent temp = new BrokerEvent(null, eventName);
	            
	            temp.setUCStringField(IS_BIN_NAME, name);
	            temp.setUCStringField(IS_BIN_NODE_DEF, nodef);
	            holder.addElement(temp);
	            index ++;
            }
        }
        BrokerEvent[] structs = new BrokerEvent[holder.size()];
        holder.copyInto(structs);
        infoSet.setStructSeqFieldFromEvents(IS_BIN, 0, -1, -1, structs);
    }
    
    /**
     * Depth-first walk that adds each entry's "name" once, then descends into that entry's own
     * "reference" array, if present.
     */
    private static void recursiveGetNames(IData[] refData, Vector set) {
        for (int i = 0; i < refData.length; i++) {
            IDataCursor idc = refData[i].getCursor();
            if (idc.first(REF_NAME)) {
                String name = (String)idc.getValue();
                if (!set.contains(name))
                	set.addElement(name);
            }
            //collect the names of nested references as well
        	if (idc.first(REF_REFERENCE)) {
                recursiveGetNames((IData[])idc.getValue(), set);

            }
        }
    }
    
    private static String getNodeDefString(String recordName, String pkgName)
    	throws LocalizedIOException
    {
        // Holds only the most recently decoded chunk; the complete text is accumulated in buffer.
        String s = null;
        StringBuffer buffer = new StringBuffer(200);
        NSName nsName = NSName.create(recordName);

        // Resolves <package ns dir>/<namespace path>/<node name>/node.ndf. Any missing step yields
        // an empty string rather than an error.
        File f = PackageManager.getNSPath(getNSDir(pkgName), nsName);
        File subdir = null;
        if (f != null) {
            Name node = nsName.getNodeName();
            subdir = new File(f, node.toString());
        }
       
        if (subdir != null) {
            nsName.getNodeName();
            File df = new File(subdir, NDF_FILE);
            if (df.exists()) {
	            try {
	               FileInputStream fis = new FileInputStream(df);    
	              
	               int n;
	               // Reads in chunks sized by available(). The loop ends when available() reports
	               // 0 or read returns -1, and each chunk is decoded as UTF8 and appended.
	               while ((n = fis.available()) > 0) {
	                   byte[] b = new byte[n];
	                   int result = fis.read(b);
	                   if (result == -1)
	                       break;
	                   s = new String (b, "UTF8");
	                   buffer.append(s);               	                   
	                }
	                fis.close();              
	            }
	            catch(IOException e) {               
	                // Any read failure is rethrown as LocalizedIOException carrying only the
	                // original message.
	                throw new LocalizedIOException(e.getMessage());
	            }
            }
        }
        return buffer.toString();
    }  
    
    private static File getNSDir(String pkgName) {
        // Server home comes from the system property watt.server.homeDir and defaults to the
        // current directory.
        Resources res = new Resources(System.getProperty("watt.server.homeDir",
                                                         "."), true);
        File f = res.getPackageNSDir(pkgName);
        return f;
    }


    /**
     * set BrokerAdminTypeDef, Infoset parts in Broker based on specified publish folder nodes
     *
     * @param nsrec  The publishable document node.
     * @return IData   Return info about operation.
     */

    public static IData setTypeDef(NSRecord nsrec)
            throws SyncException
    {
        // The admin client and namespace are taken from the current synchronizer and namespace,
        // not passed in.
        BrokerAdminClient admin = BrokerSynchronizer.current().getAdminClient();
        com.wm.app.b2b.server.ns.Namespace ns = com.wm.app.b2b.server.ns.Namespace.current();
        boolean nameChanged = false;
        
        try {
            EventDescription ed = nsrec.getEventDescription();
            Name name = ed.getBrokerEventTypeName();
            String name_string = name.toString();
            
            // A name starting with the 13-character prefix "wm::offline::" is rewritten, e.g.
            // "wm::offline::a:b" becomes "wm::is::a:b" and then "wm::is::a:b_1" if that name is
            // taken. The record is also removed from the event type registry.
            if (name_string.startsWith("wm::offline::")) {
            	name_string = Strings.cat("wm::is::", name_string.substring(13));
            	
            	name_string = getNonConflictName(admin, name_string);
            	name = Name.create(name_string);
            	
            	nameChanged = true;
            	
            	//Remove the etd from the registry of the service
            	EventTypeRegistry.current().unregister(nsrec);
            }
            
            // A volatile storage type maps to broker storage type 1, and any other storage type
            // maps to 3.
            int brokerStorageType = ed.getStorageType() == EventDescription.STORAGE_VOLATILE ? 1 : 3;
            int timeToLive = ed.getTimeToLive();
            BrokerAdminTypeDef def = new BrokerAdminTypeDef(name_string, (short) 32767);
            def.setStorageType(brokerStorageType);
            def.setTimeToLive(timeToLive);
            def.setValidationType(3);
            IData data = RecordToETDConverter.convert(def, name_string, nsrec);
            // Unlike creatEventTypeDef, the definition is written without checking the converter's
            // isSuccessful flag.
            admin.setEventAdminTypeDef(def);

            //The event type name of this node is changed.
            if (nameChanged) {
            	ed.setBrokerEventTypeName(name);
            	putNode(ns, nsrec);
            }
            
            createInfoSet(admin, name_string, nsrec);
            addToCanPublishList(name_string);
            addToCanSubscribeList(name_string);
            //register all related triggers
			reregisterTriggers(nsrec);
            return data;
        }
        catch (Exception ex) {
            // Any failure is rethrown as SyncException; broker writes done before it stay in
            // place.
            throw new SyncException(ex);
        }
    }

    /** 
     *          
     * @param nsrec NSRecord Publishable document node to delete
     * @param ns Namespace from which the node is deleted
     * @param edname Name Event definition to delete 
     *           
     */
    public static void delTypeDef(NSRecord nsrec, com.wm.app.b2b.server.ns.Namespace ns, Name edname, boolean force)
        throws SyncException
    {
        BrokerSynchronizer.current().getAdminClient();
        try {
        	// Removes the name from both client-group lists and then deletes the namespace node.
        	// Nothing here deletes the broker event type itself.
        	deleteFromCanSubscribeList(edname.toString());
        	deleteFromCanPublishList(edname.toString());
		    ns.deleteNode(nsrec);

        } catch (Exception ex) {
        	//restore the can publish and can subscribe lists
        	addToCanPublishList(edname.toString());
        	addToCanSubscribeList(edname.toString());
            throw new SyncException(ex);
        }
    }
    
    
	public static void addToCanSubscribeList(String etdName) {
		// A null or empty name is ignored.
		if (etdName == null || etdName.equals(""))
			return;
		
		String clientGroupName = null;
		try {
	    	//get can subscribe list
	    	BrokerAdminClient admin = BrokerSynchronizer.current().getAdminClient();
			BrokerTransportFactory btf = (BrokerTransportFactory) CommsFactory.getFactory("BROKERTRANSPORTFACTORY");
			clientGroupName = btf.getClientGroup();
			// If the name is already present, the method returns and leaves the list as it is,
			// blanks included.
			String[] list = admin.getClientGroupCanSubscribeList(clientGroupName);
			
			for (int i=0; i<list.length; i++) {
				if (etdName.equals(list[i]))
					return;
			}
			
			// Before appending, null and empty entries are dropped. For example, ["a", "", null,
			// "b"] plus "c" becomes ["a", "b", "c"].
			list = fixList(list);
			
			String[] newlist = new String[list.length + 1];
			System.arraycopy(list, 0, newlist, 0, list.length);
			newlist[newlist.length - 1] = etdName;
			
			admin.setClientGroupCanSubscribeList(clientGroupName, newlist);
		} catch (Exception ex) {
    		Object[] parms = new Object[2];
    		parms[0] = etdName;
    		parms[1] = clientGroupName;
			LocalizedMessage msg = new LocalizedMessage(
					SyncBundle.class, 
					"18", 
					null, 
					parms);
			JournalLogger.logCritical(2, 97, msg.getLocalizedMessage());
		}
	}

	/**
	 * Mirrors addToCanSubscribeList for the can-publish list and logs message 17 on failure.
	 */
	public static void addToCanPublishList(String etdName) {
		if (etdName == null || etdName.equals(""))
			return;
		
		String clientGroupName = null;
		try {
	    	//get can publish list
	    	BrokerAdminClient admin = BrokerSynchronizer.current().getAdminClient();
			BrokerTransportFactory btf = (BrokerTransportFactory) CommsFactory.getFactory("BROKERTRANSPORTFACTORY");
			clientGroupName = btf.getClientGroup();
			String[] list = admin.getClientGroupCanPublishList(clientGroupName);
			
			for (int i=0; i<list.length; i++) {
				if (etdName.equals(list[i]))
					return;
			}
			
			list = fixList(list);
			
			String[] newlist = new String[list.length + 1];
			System.arraycopy(list, 0, newlist, 0, list.length);
			newlist[newlist.length - 1] = etdName;
			
			admin.setClientGroupCanPublishList(clientGroupName, newlist);
		} catch (Exception ex) {
    		Object[] parms = new Object[2];
    		parms[0] = etdName;
    		parms[1] = clientGroupName;
			LocalizedMessage msg = new LocalizedMessage(
					SyncBundle.class, 
					"17", 
					null,
					parms);
			JournalLogger.logCritical(2, 97, msg.getLocalizedMessage());
		}
	}
	
	private static String[] fixList(String[] list) {
		// A null list becomes an empty array. Otherwise null and empty entries are removed and the
		// order is kept.
		if (list == null) return new String[0];

		Vector v = new Vector();
		for (int i=0; i<list.length; i++) {
			if (list[i] != null && !list[i].equals("")) {
				v.add(list[i]);
			}
		}
		String[] newlist = new String[v.size()];
		v.copyInto(newlist);
		return newlist;
	}
	
	public static void deleteFromCanSubscribeList(String etdName) {
		// A null or empty name is ignored, and failures are logged with the exception text, not
		// thrown.
		if (etdName == null || etdName.equals("")) return;
		
		try {
	    	//get can subscribe list
	    	BrokerAdminClient admin = BrokerSynchronizer.current().getAdminClient();
			BrokerTransportFactory btf = (BrokerTransportFactory) CommsFactory.getFactory("BROKERTRANSPORTFACTORY");
			String clientGroupName = btf.getClientGroup();
			String[] list = admin.getClientGroupCanSubscribeList(clientGroupName);
			
			String[] newlist = delFromList(list, etdName);
			
			admin.setClientGroupCanSubscribeList(clientGroupName, newlist);
		} catch (Exception ex) {
			JournalLogger.logCritical(2, 97, ex.toString());
		}
	}

	public static void deleteFromCanPublishList(String etdName) {
		// Mirrors deleteFromCanSubscribeList for the can-publish list.
		if (etdName == null || etdName.equals("")) return;
		
		try {
	    	//get can publish list
	    	BrokerAdminClient admin = BrokerSynchronizer.current().getAdminClient();
			BrokerTransportFactory btf = (BrokerTransportFactory) CommsFactory.getFactory("BROKERTRANSPORTFACTORY");
			String clientGroupName = btf.getClientGroup();
			String[] list = admin.getClientGroupCanPublishList(clientGroupName);
			
			String[] newlist = delFromList(list, etdName);

			admin.setClientGroupCanPublishList(clientGroupName, newlist);
		} catch (Exception ex) {
			JournalLogger.logCritical(2, 97, ex.toString());
		}
	}

	public static String[] getTriggerDependencies(NSNode node) {
		
		// Both methods keep only objects whose exact runtime class is Trigger; subclasses are
		// rejected by the getClass comparison.
		DependencyManager.Filter filter = new DependencyManager.Filter() {
			//keep only nodes that are Triggers
            public Object filter(Object node) {   
                if (node == null || node.getClass() != com.wm.app.b2b.server.dispatcher.trigger.Trigger.class)
                	return null;
                return node;
            }
            
            public Object securityFilter(Object node) {   
                if (node == null || node.getClass() != com.wm.app.b2b.server.dispatcher.trigger.Trigger.class)
                	return null;
                return node;
            }
        };
		
		DependencyManager dmgr = NSDependencyManager.current();
        IData deps = dmgr.getDependent(node, filter);
        // Returns an empty array when there are no dependents or no "referencedBy" entries, so
        // callers can loop without a null check.
        if (deps == null) return new String[0];
        
        IDataCursor ic = deps.getCursor();
        IData[] refbys = (IData[])IDataUtil.get(ic, "referencedBy");
        if (refbys == null) return new String[0];
        
        Vector dv = new Vector();
        for (int i=0; i<refbys.length; i++) {
        	IDataCursor ric = refbys[i].getCursor();
            // Entries are kept in dependency-manager order. Callers split these names at the first
            // "/" to get the trigger's namespace name.
            String trigName = IDataUtil.getString(ric, "name");
            dv.add(trigName);
        }
        
        String[] depStrings = new String[dv.size()];
        dv.copyInto(depStrings);
        
        return depStrings;
	}
	
	/**
	 * Removes only the first match from the cleaned list. For example, ["a", "", "b"] minus "b" is
	 * cleaned to ["a", "b"], giving pos 1 and the result ["a"].
	 */
	private static String[] delFromList(String[] list, String etdName) {
		// When there is no match, the original array is returned uncleaned, and a null list
		// returns null.
		String[] newlist = list;
		list = fixList(list);
		int pos = -1;
		if (list != null && list.length > 0) {
			for (int i=0; i<list.length; i++) {
				if (list[i].equals(etdName)) {
					pos = i;
					break;
				}
			}
			if (pos > -1) { //we found it
				newlist = new String[list.length-1];
				System.arraycopy(list, 0, newlist, 0, pos);
				// pos is always below list.length here; when the last element is removed, the tail
				// copy moves zero elements.
				if (pos < list.length)
					System.arraycopy(list, pos+1, newlist, pos, newlist.length-pos);
			}
		}
		return newlist;
	}
	
	public static IData submit(String nsName, boolean debugFlag)
		throws SyncException, TypeCoderException
	{
		
        com.wm.app.b2b.server.ns.Namespace ns = com.wm.app.b2b.server.ns.Namespace.current();
        // An unknown name gives a null node, and the overload below returns null for it.
        NSNode node = ns.getNode(NSName.create(nsName));
        return submit(node, debugFlag);
    }
	
	public static IData submit(NSNode node, boolean debugFlag)
			throws SyncException, TypeCoderException
    {      
        // With debugFlag set, the node type is printed to standard output before any check.
        if (debugFlag) {
            System.out.println("*** submit 1 " + ((node != null)?node.getNodeTypeObj():null));
        }
        
		// Returns null unless the node is a publishable record.
		if (node != null) {
			if (node.getNodeTypeObj().equals(NSRecord.TYPE)) {
				
				NSRecord nsrec = (NSRecord)node;
				
				if (nsrec.isPublishable()) {
			        String nsName = node.getNSName().toString();
			        
			        // When disconnected, it returns the error result from reportNotConnect without
			        // touching the broker.
			        if (!BrokerSynchronizer.current().isConnect()) {
			        	return reportNotConnect(nsName);
			        }
			        
					IData data = setTypeDef(nsrec);
					
					// The node's sync state is reset once the type definition has been written.
					SyncStateManager.current().getSyncState(nsrec.getNSName()).reset();
					
			        IDataCursor idc = data.getCursor();
			        // The node is listed in "successfulPDTs" whatever isSuccessful value the
			        // converter returned.
			        IDataUtil.put(idc, "successfulPDTs", new String[]{nsName});
			        
					return data;
				}
			}
		}
		return null;
	}
    
    public static IData submitMany(String[] nsNames, boolean debugFlag)
    {
        IData totalresult = IDataFactory.create();

        IData result = null;
        LocalizedMessage errMsg = null;
        
        Vector errors = new Vector();
        Vector warnings = new Vector();
        Vector succeedNodes = new Vector(4);
        Vector unsucceedNodes = new Vector(4);
        
        com.wm.app.b2b.server.ns.Namespace ns = com.wm.app.b2b.server.ns.Namespace.current();
       
        // Each name yields one error or one outcome. A missing node gives message 21, a non-record
        // 22, a non-publishable record 23, a null result 9, and an exception 9 with its text.
        for (String nsName: nsNames) {
        	errMsg = null;
        	try {
        		NSNode node = ns.getNode(NSName.create(nsName));
        		if (node == null){
        			errMsg = new LocalizedMessage(SyncBundle.class, "21", null, nsName);
        		} else if (node.getNodeTypeObj().equals(NSRecord.TYPE)) {
					
					NSRecord nsrec = (NSRecord)node;
					
					if (!nsrec.isPublishable()){
		                errMsg = new LocalizedMessage(SyncBundle.class, "23", null, nsName);
					} else{
						result = submit(node, debugFlag);
						if (result == null)
			                errMsg = new LocalizedMessage(SyncBundle.class, "9", null, nsName);
						else{
							// Errors and warnings from the per-node result are merged into the
							// combined lists.
							copyErrorWarning(errors, warnings, result);
			    			IDataCursor dc = result.getCursor();
			    			if (IDataUtil.getBoolean(dc, "isSuccessful")){
			                    succeedNodes.addElement(nsName);
			    			}
			                else{
			                	unsucceedNodes.addElement(nsName);
			                }
			    			
			    			dc.destroy();
						}
					}
        		} else{
	                //not a record node.
        			errMsg = new LocalizedMessage(SyncBundle.class, "22", null, nsName);
        		}
            } catch (Exception ex) {
                errMsg = new LocalizedMessage(SyncBundle.class, "9", null, new String[]{nsName, ex.toString()});
            }
        	
			// Each locally produced error also places the node in "unsuccessfulPDTs".
			if (errMsg != null) {
				addError(errors, errMsg);
				unsucceedNodes.addElement(nsName);
			}
			
        }
        
        IDataCursor idc = totalresult.getCursor();
        // "errors" is set only when non-empty; the other three keys are always present, possibly
        // as empty arrays.
        if (!errors.isEmpty())
			IDataUtil.put(idc, "errors", (IData[])errors.toArray(new IData[0]));
		IDataUtil.put(idc, "warnings", (IData[])warnings.toArray(new IData[0]));
		IDataUtil.put(idc, "successfulPDTs", (String[])succeedNodes.toArray(new String[0]));
		IDataUtil.put(idc, "unsuccessfulPDTs", (String[])unsucceedNodes.toArray(new String[0]));
		
        idc.destroy();
        
		return totalresult;
    }
    
    public static void syncToBroker(String nsName, BrokerAdminClient admin, com.wm.app.b2b.server.ns.Namespace ns, Vector succeedNodes, Vector unsucceedNodes, Vector newrefNodes, Vector warnings, Vector errors, Vector deletedNodes, Vector overwriteNodes, boolean debugFlag, boolean overwrite) {

		IData result = null;
        IDataFactory.create();
        LocalizedMessage msg = null;
        boolean lockedNode = false;
        
        NSName nsname = NSName.create(nsName);
        // The node and its package are resolved before the try blocks.
        NSNode node = ns.getNode(nsname);
        NSPackage pkg = node.getPackage();
        
        try {
	        // When disconnected, the node is reported as unsuccessful with message 16 and no lock
	        // is taken.
	        if (!BrokerSynchronizer.current().isConnect()) {
	        	msg = new LocalizedMessage(SyncBundle.class, "16", null);
	        	addError(errors, msg);
	        	unsucceedNodes.addElement(nsName);
				return;
	        }
	        
			/*
			 * Lock the node for the sync unless its lock status is already 3.
			 */
			IData lockInfo = NSLockManager.getLockDetails(nsName);	
			
			// The node is locked only when its status is not 3. lockedNode records that this call
			// took the lock and must release it.
			int lockStatus = NSLockManager.getLockStatus(lockInfo);

			if(lockStatus != 3){ 
				if(!NSLockManager.lockNode(nsName)){
					msg = new LocalizedMessage(SyncBundle.class, "11", null, nsName);
					// A lock failure is reported only for publishable records; other nodes return
					// silently.
					if (((NSRecord)node).isPublishable()) {
						addError(errors, msg);
						if (unsucceedNodes != null) unsucceedNodes.addElement(nsName);
					}
					return;
				}
				lockedNode = true;
			}

			try{
				// Only publishable records are synced; other nodes fall through and only the lock
				// is released.
				if (node.getNodeTypeObj().equals(NSRecord.TYPE) && (((NSRecord)node).isPublishable())) {
					
					NSRecord nsrec = (NSRecord)node;
					Name betn = nsrec.getEventDescription().getBrokerEventTypeName();
					SyncState syncStatus = SyncStateManager.current().getSyncState(nsname);
		
					int status = syncStatus.getStatus();
					
					// A type marked as removed from the broker deletes the local node, otherwise
					// the broker type is converted back into a record under the same package,
					// interface and node name.
					if (status == SyncState.REMOVED_FROM_BROKER){
						delTypeDef(nsrec, ns, betn, true);
						if (deletedNodes != null) deletedNodes.addElement(nsName);
					} else{
							result = ETDToRecordConverter.convert(admin, betn.toString(), ns, pkg.getName(), nsname.getInterfaceName().toString(), nsname.getNodeName().toString(), overwrite);
							copyErrorWarning(errors, warnings, result);
							IDataCursor rdc = result.getCursor();
							if (IDataUtil.getBoolean(rdc, "isSuccessful")) {
								succeedNodes.addElement(nsName);
								// The node is looked up again rather than reusing nsrec, so
								// triggers are re-registered against whatever node the namespace
								// holds after conversion.
								reregisterTriggers((NSRecord)ns.getNode(nsname));
							} else {
								unsucceedNodes.addElement(nsName);
							}
							
							// New referenced nodes are appended even if already listed, while
							// overwritten nodes are added only once.
							String[] newRefs = (String[])IDataUtil.get(rdc, "newRefNodes");
							if (newRefs != null && newrefNodes != null)
								for (int j=0; j<newRefs.length; j++) newrefNodes.addElement(newRefs[j]);
		
							String[] owNodes = (String[])IDataUtil.get(rdc, "overwriteNodes");
							if (owNodes != null && overwriteNodes != null) {
								for (int j=0; j<owNodes.length; j++) {
									if (!overwriteNodes.contains(owNodes[j])) {
										overwriteNodes.addElement(owNodes[j]);
									}
								}
							}
							
							rdc.destroy();

					}
				}
			} catch (Exception ex) {
				String[] earray = {nsName, ex.toString()};
				msg = new LocalizedMessage(SyncBundle.class, "10", null, earray);
				addError(errors, msg);
				if (unsucceedNodes != null) unsucceedNodes.addElement(nsName);
			} finally {
				// Releases the lock only if this call took it and it is still held.
				if (lockedNode && NSLockManager.isLocked(nsName)) {
					NSLockManager.unLock(nsName);
				}
			}
			
			
        } catch (Exception e) {
			// Any other failure is reported with message 11, the same message as a lock failure.
			msg = new LocalizedMessage(SyncBundle.class, "11", null, nsName);
			addError(errors, msg);
			if (unsucceedNodes != null) unsucceedNodes.addElement(nsName);
        }
	}
	
    public static IData syncManyToBroker(String[] nsNames, BrokerAdminClient admin, com.wm.app.b2b.server.ns.Namespace ns, boolean debugFlag, boolean overwrite)
    {
        IData result = null;
        IData totalresult = IDataFactory.create();

        LocalizedMessage msg = null;
        Vector errors = new Vector();
        Vector warnings = new Vector();
        Vector deletedNodes = new Vector(4);
        Vector succeedNodes = new Vector(4);
        Vector unsucceedNodes = new Vector(4);
        Vector newrefNodes = new Vector(4);
        Vector overwriteNodes = new Vector(4);
        
        // Runs sequentially, with every call appending to the same Vectors, so the arrays below
        // keep input order.
        for (int i=0; i<nsNames.length; i++) {
        	syncToBroker(nsNames[i], admin, ns, succeedNodes, unsucceedNodes, newrefNodes, warnings, errors, deletedNodes, overwriteNodes, debugFlag, overwrite);
        }
        
        IDataCursor idc = totalresult.getCursor();
        // "errors" is set only when non-empty; all other keys are always present.
        if (!errors.isEmpty()) {
            IData[] ierrors = new IData[errors.size()];
            errors.copyInto(ierrors);
            IDataUtil.put(idc, "errors", ierrors);
        }
        
        IData[] iwarnings = new IData[warnings.size()];
        warnings.copyInto(iwarnings);
        IDataUtil.put(idc, "warnings", iwarnings);
        
        String[] sn = new String[succeedNodes.size()];
        succeedNodes.copyInto(sn);
        IDataUtil.put(idc, "successfulPDTs", sn);
        
        String[] usn =  new String[unsucceedNodes.size()];
        unsucceedNodes.copyInto(usn);
        IDataUtil.put(idc, "unsuccessfulPDTs",usn);
        
        String[] dn = new String[deletedNodes.size()];
        deletedNodes.copyInto(dn);
        IDataUtil.put(idc, "deletedNodes", dn);

        String[] nrn = new String[newrefNodes.size()];
        newrefNodes.copyInto(nrn);
        IDataUtil.put(idc, "newRefNodes", nrn);
        
        String[] own = new String[overwriteNodes.size()];
        overwriteNodes.copyInto(own);
        IDataUtil.put(idc, "overwriteNodes", own);
        
        
        idc.destroy();
        
        return totalresult;
    }
  
    
	public static void putNode(com.wm.app.b2b.server.ns.Namespace ns, NSRecord record)
		throws TypeCoderException 
	{
        // The namespace is updated before the disk write, so a failed write leaves the namespace
        // changed and raises TypeCoderException.
        ns.putNode(record);
        
        NSName nsName = record.getNSName();
        Package pkg = (Package) record.getPackage();
        Values val = new Values();
        val.put("record", record.getValues());
        
        try {
        	pkg.getStore().addToNode(nsName, NDF_FILE, val);
        } catch (IOException e) {
        	throw new TypeCoderException(e);
        }
    }
	
	private static void addError(Vector errors, LocalizedMessage msg) {
		IData error = IDataFactory.create();
		IDataCursor idc = error.getCursor();
		// Localized to the current invoke's locale and wrapped as {"errorMessage": text}.
		IDataUtil.put(idc, "errorMessage", msg.getLocalizedMessage(InvokeState.getCurrentLocale()));
		errors.addElement(error);
		idc.destroy();
	}
	
	/**
	 * Appends the result's "errors" and "warnings" arrays, if present, to the caller's lists.
	 */
	private static void copyErrorWarning(Vector errors, Vector warnings, IData result){
		IDataCursor idc = result.getCursor();
		IData[] iErrors = (IData[])IDataUtil.get(idc, "errors");
		IData[] iWarnings = (IData[])IDataUtil.get(idc, "warnings");
		int i;
		if (iErrors != null)
			for (i=0; i<iErrors.length; i++) 
				errors.addElement(iErrors[i]);

		if (iWarnings != null)
			for (i=0; i<iWarnings.length; i++) 
				warnings.addElement(iWarnings[i]);
		
		idc.destroy();
	}
	
	private static IData reportNotConnect(String nsName){
		IData badResult = IDataFactory.create();
		String[] badNode = {nsName};
		IDataCursor bdc = badResult.getCursor();
		// The result carries the node in "unsuccessfulPDTs" and one error with message 16.
		IDataUtil.put(bdc, "unsuccessfulPDTs", badNode);
		LocalizedMessage msg = new LocalizedMessage(SyncBundle.class, "16", null);
		IData errorMsg = IDataFactory.create();
		IDataCursor idc = errorMsg.getCursor();
		IDataUtil.put(idc, "errorMessage", msg.getLocalizedMessage(InvokeState.getCurrentLocale()));
		IData[] ierrors = new IData[]{errorMsg};
		IDataUtil.put(bdc, "errors", ierrors);
		// Written through idc, so "isSuccessful" lands in the error entry, not in badResult.
		IDataUtil.put(idc, "isSuccessful", "false");
		return badResult;
	}
	
	public static void clearSyncState(NSNode node){
		// Only publishable records have sync state to destroy; all other nodes return at once.
		if (node instanceof NSRecord){
			if(!((NSRecord)node).isPublishable()){
				return;
			}
		} else{
			return;
		}
	
		SyncState state = SyncStateManager.current().getSyncState(node.getNSName());
		if (state != null){
			state.destroy();
		}
	}
	
	 public static boolean existsOnBroker(Name etdName) {
 		// A null name throws. The method returns false when disconnected, when there is no admin
 		// client, or when the lookup throws BrokerException.
 		if (etdName == null)
 			throw new NullPointerException();
			
	    if (!BrokerSynchronizer.current().isConnect()) return false;	  
		 
		BrokerAdminClient admin = BrokerSynchronizer.current().getAdminClient();
		 
		if (admin == null) return false;
		
		Object e = null;
		try {
			e = admin.getEventTypeDef(etdName.toString());
			// True only when the broker returns a non-null type definition.
			return (e != null);		
		} catch (BrokerException bex) {
			return false;
		}	
	 } 
	 
	public static void cancelTriggerSubscriptions(NSNode node) throws SyncException {
		String[] deps = getTriggerDependencies(node);
		
		try {
			if (deps != null && deps.length > 0) {
				// For each dependent trigger, the text after the first "/" is used as its
				// namespace name, or the whole string if there is no "/". Its broker subscription
				// to this node is then cancelled.
				for (int i=0; i< deps.length; i++) {
					BrokerTransportFactory btf = (BrokerTransportFactory) CommsFactory.getFactory("BROKERTRANSPORTFACTORY");
					int pos = deps[i].indexOf("/");
					String tname = deps[i].substring(pos+1);
	
					NSName triggerNSName = NSName.create(tname);
					
					String brokerClientId = btf.resolveTriggerName(triggerNSName);
	                   BrokerBaseTransport brokerTransport = (BrokerBaseTransport) btf.getTransport(brokerClientId);
	                   // Triggers whose transport cannot be found are skipped.
	                   if (brokerTransport != null) {
	                       brokerTransport.cancelSubscription(node.getNSName(), null);
	                   }
				}
			}
		} catch(CommException ce) {
			// Only CommException is wrapped; other runtime exceptions propagate unchanged.
			throw new SyncException(ce);
		}
	}
	 
	 /**
	  * Same probe as in creatEventTypeDef. For "x" with "x" and "x_1" taken, it returns "x_2", and
	  * a lookup error counts as free.
	  */
	 static String getNonConflictName(BrokerAdminClient client, String name){
			BrokerAdminTypeDef temp = null;
			int surfix = 1;
			String tempName = name;
			do {
				try {
					temp = null;
					temp = client.getEventAdminTypeDef(tempName);
				} catch (BrokerException e1) {
					
				}
				if (temp != null) {
					tempName = Strings.cat(name, "_", String.valueOf(surfix));
					surfix ++;
				}
			} while (temp != null);
			return tempName;
	 }
	 
		/**
		 * Re-registers each trigger that depends on a publishable record and whose broker
		 * subscriptions lack the record's event type. Any failure is logged as critical and never
		 * thrown.
		 */
		public static void reregisterTriggers(NSRecord record){
			try{
				if (!record.isPublishable()){
					return;
				}
				String brokerEveTypeName = BrokerEventCoder.getEventDescription(record.getNSName()).getBrokerEventTypeName().toString();
				
				BrokerTransportFactory btf = (BrokerTransportFactory) CommsFactory.getFactory("BROKERTRANSPORTFACTORY");
				String[] triggerNames = BrokerUtil.getTriggerDependencies(record);
				for (int i = 0; i < triggerNames.length; i++){
					 String brokerClientId = null;
					 BrokerBaseTransport brokerTransport = null;
					 if (triggerNames[i] != null){
						int pos = triggerNames[i].indexOf("/");
						// Dependency names without "/" are skipped here, unlike in
						// cancelTriggerSubscriptions.
						if (pos >= 0){
							NSName nsname = NSName.create(triggerNames[i].substring(pos+1));
							NSNode node = com.wm.app.b2b.server.ns.Namespace.current().getNode(nsname);
							if (node instanceof Trigger){
								brokerClientId = btf.resolveTriggerName(nsname);
								brokerTransport = (BrokerBaseTransport) btf.getTransport(brokerClientId); 
								String[] realSubs = brokerTransport.getSubscriptionsEventType();
								// Triggers already subscribed to the type are left as they are.
								if (!containsEventTypeDef(brokerEveTypeName,realSubs)) {
									Trigger trigger = (Trigger)node;
									// Unregisters the trigger, re-applies its current execute and
									// delivery flags, then registers it again.
									trigger.unregister();
									trigger.setExecuteEnabled(trigger.getExecuteEnabled());
									trigger.setDeliveryEnabled(trigger.getDeliveryEnabled());
									trigger.register();
								}

							}
						}
					 }
				}
				
			} catch (Exception ex) {
				JournalLogger.logCritical(2, 97, ex.getLocalizedMessage());
			}
		}
		
		private static boolean containsEventTypeDef(String brokerEveTypeName,String[] realSubs)
		{
			boolean rc = false;
			// A null type name or a null subscription list counts as contained, so
			// reregisterTriggers leaves the trigger alone.
			if(brokerEveTypeName == null || realSubs == null)
			{
				rc = true; 
			}
			else
			{
				for(int i=0; i<realSubs.length;i++)
				{
					// Exact, case-sensitive match against each subscribed type name.
					if(brokerEveTypeName.equals(realSubs[i]))
					{
						rc = true;
						break;
					}
				}
			}
			return rc;
		}
}
