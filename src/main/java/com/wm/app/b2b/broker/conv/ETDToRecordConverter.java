/*
 * Turns a broker event type definition into a publishable document node in the server namespace,
 * saves it in a package and locks it. The public convert first adds the event type to the publish
 * and subscribe lists and reads its admin definition. If the broker supplies an "is" infoset,
 * creatNodeFromDef builds the whole node hierarchy from it; otherwise the record is built field by
 * field with RecordFieldBuilder. Either path adds an optional envelope reference field, writes
 * node.ndf, resets sync state and locks the node. Problems go into a RecordContext whose packaged
 * result is returned, and namespace or broker failures become TypeCoderException.
 */
package com.wm.app.b2b.broker.conv;

import COM.activesw.api.client.BrokerAdminClient;
import COM.activesw.api.client.BrokerAdminTypeDef;
import COM.activesw.api.client.BrokerEvent;
import COM.activesw.api.client.BrokerException;
import COM.activesw.api.client.BrokerUnknownEventTypeException;

import com.wm.app.b2b.broker.BrokerUtil;
import com.wm.app.b2b.broker.resources.ConverterExceptionBundle;
import com.wm.app.b2b.broker.sync.SyncException;
import com.wm.app.b2b.broker.sync.SyncState;
import com.wm.app.b2b.broker.sync.SyncStateManager;
import com.wm.app.b2b.server.ACLManager;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.ns.NSLockManager;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.EventDescription;
import com.wm.lang.ns.NSException;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSRecordRef;
import com.wm.lang.ns.NSRecordUtil;
import com.wm.lang.ns.NSSchema;
import com.wm.lang.ns.NSType;
import com.wm.lang.ns.Namespace;
import com.wm.util.LocalizedException;
import com.wm.util.LocalizedMessage;
import com.wm.util.Name;
import com.wm.util.Strings;
import com.wm.util.Values;

import java.io.IOException;
import java.util.Vector;

public class
	ETDToRecordConverter
		extends
	        Converter {
    
	/**
	 * Name of the envelope field added to each generated publishable document;
	 * RecordToETDConverter skips a field of this name when converting back.
	 */
	static final String ENV_FIELD_NAME = "_env";
    static final NSName ENV_NSNAME = NSName.create("pub.publish:envelope");
    static final String SCHEMA = "schema";
    static final String RECORD = "record";
    static final String WMPRIVATE = "WmPrivate";

    /**
     * Instance entry point: takes the client from the inherited getClient and delegates to the
     * static overload.
     */
    public IData convert(
			String eventTypeName,
			Namespace ns,
			String pkgName,
			String ifcName,
			String recordName,
			boolean overwrite
	) throws
		TypeCoderException,
		SyncException
	{
		BrokerAdminClient client = getClient();
		return
			convert(
			    client,
				eventTypeName,
				ns,
				pkgName,
				ifcName,
				recordName,
				overwrite
			);
	}  
    
    /**
     * Returns the creatNodeFromDef result when an infoset exists, otherwise the packaged
     * RecordContext of the field-by-field build.
     */
    public static IData convert(
			BrokerAdminClient client,
			String eventTypeName,
			Namespace ns,
			String pkgName,
			String ifcName,
			String recordName,
			boolean overwrite
	) throws
		TypeCoderException
	{
        RecordContext context = new RecordContext();       
		// Registration on both lists comes first, so a failure here stops the conversion before
		// the broker definition is read.
		try {
		    BrokerUtil.addToCanPublishList(eventTypeName);
		    BrokerUtil.addToCanSubscribeList(eventTypeName);
		} catch (Exception spe) {
		    throw new TypeCoderException(spe);
		}
		BrokerAdminTypeDef def;
		int timeToLive;
		int storgeType;
		String comment;
		try {	
			def = client.getEventAdminTypeDef(eventTypeName);
    		timeToLive = def.getTimeToLive();
    		// map the broker storage type onto the event description storage type
    		storgeType = ((def.getStorageType() == 1)
			                ? EventDescription.STORAGE_VOLATILE
			                : EventDescription.STORAGE_GUARANTEED);
    		comment = def.getDescription();
    	} catch (BrokerUnknownEventTypeException bue) {
    		// For an unknown event type, any sync state held for ifcName:recordName is destroyed
    		// before the conversion fails.
    		NSName nsname = NSName.create(ifcName,recordName);
    		SyncState state = SyncStateManager.current().getSyncState(nsname);
            if (state != null){
                state.destroy();
            }
    		context.setUnsuccesful();
            throw new TypeCoderException(bue);
    	} catch (BrokerException e) {
    		context.setUnsuccesful();
            throw new TypeCoderException(e);
    	}  
    	// A BrokerException while fetching the infoset is swallowed, and the code falls through to
    	// building the record from the admin definition.
    	try {
    		BrokerEvent infoSet = client.getEventTypeInfoset(eventTypeName,"is");
    		if (infoSet != null) {
    			return creatNodeFromDef(
					infoSet,
					ns,
					pkgName,
					ifcName,
					recordName,
					context,
					timeToLive,
					storgeType,
					overwrite
				);
    		}
    	} catch (BrokerException e) {
		} 
		// create Event description by itself
    	Name evdName = Name.create(eventTypeName);
        EventDescription evd = EventDescription.create(evdName,timeToLive,storgeType);
		//create record node by itself
		int index = eventTypeName.lastIndexOf(':');
        // eventTypeName is reassigned to the record name here. For example, "a:b:Order" with a
        // null recordName gives "Order", and an ifcName of "x.y" then gives the path "x.y:Order".
        // A name without a colon is kept whole, because index is -1.
        eventTypeName = (recordName != null) ? recordName:
				eventTypeName.substring(index+1);
        String pathName = Strings.cat(ifcName,":",eventTypeName);
		NSName nsName = NSName.create(pathName);
		NSRecord record = new NSRecord(ns,eventTypeName,0);
		// set the ns name
		record.setNSName(nsName);
		//set the comment
		if (comment != null) {
			record.setComment(comment);
		}
		// transfer the envent description to publishable document 
	    NSRecordUtil.transform(record,evd);  
	    // Fields are read from the admin definition starting at the root, with an empty field-name
	    // prefix.
	    record = RecordFieldBuilder.build(ns, record, def, context, "", true);
	    NSRecord envelope;
        try {
            // The envelope reference points at the pub.publish:envelope node and is optional. A
            // field already named _env aborts the conversion, and any exception here is rethrown
            // as TypeCoderException.
            envelope = (NSRecord) ns.getNode(ENV_NSNAME);
            NSRecordRef envRef = new NSRecordRef(ns, ENV_FIELD_NAME, envelope, 0);
            envRef.setOptional(true);
            if (record.getFieldByName(ENV_FIELD_NAME) != null) {
                throw new TypeCoderException(ConverterExceptionBundle.class, 
		        										ConverterExceptionBundle.ENV_FIELD_ALREADY_EXISTS, 
		        										null,
		        										nsName.toString());
            }
            record.addField(envRef);
        } catch (Exception nse) {
            throw new TypeCoderException(nse);
        }
		com.wm.app.b2b.server.Package pkg= PackageManager.getPackage(pkgName);
		record.setPackage(pkg);
		try {
			// Only when registerRecord returns false does this code put the node and write
			// node.ndf under the "record" key. The sync state is reset in both cases.
			if ( !ns.registerRecord(record)) {
				ns.putNode(record);
        		Values val = new Values();
        		val.put("record",record.getValues());
        		pkg.getStore().addToNode(nsName,"node.ndf",val);
    		}
    		SyncStateManager.current().getSyncState(nsName).reset();
			//Now lock the node
			try {
				// A failed lock is ignored, so the result is still returned.
				NSLockManager.lockNode(nsName.toString());
			} catch (Exception e) {
			}
		} catch (Exception e) {
		    throw new TypeCoderException(e);
		}
        return context.packageResult();
    }

	/**
	 * Builds the node array from the infoset with BrokerUtil. Index 0 is the publishable record
	 * and is saved last; indexes 1 onward are dependent records and are saved first. Besides the
	 * packaged context, the result holds "newRefNodes", the names of nodes that did not exist
	 * before, and "overwriteNodes", entries of the form owningPackage/nodeName for replaced nodes.
	 */
	static IData creatNodeFromDef(
		BrokerEvent infoSet,
		Namespace ns,
		String pkgName,
		String ifcName,
		String recordName,
		RecordContext context,
		int timeToLive,
		int storgeType,
		boolean overwrite
	) throws
		TypeCoderException
	{
		NSNode[] records =
			BrokerUtil.creatNodeFromDef(
				ns,
				infoSet,
				pkgName,
				ifcName,
				recordName
			);
		com.wm.app.b2b.server.Package pkg = null;
		// names of the newly created nodes, returned to the caller
		Vector newRefs = new Vector(4);
		int len = records.length;

		// newly created nodes, recorded for undo's
		Vector history = new Vector(4);
		Vector overwriteNodes = new Vector(4);
		
		NSName pubRecName = records[0].getNSName();
		NSType nsType = null;
		String nsTypeName = RECORD;
		if (records != null) {
		    // First pass: each node not yet in the namespace needs write ACL on its interface. The
		    // first denial records an error naming the node, the user (null if none) and the
		    // interface, and returns before anything is changed.
		    for(int i=0;i<len;i++) {
		        if(records[i] != null) {
			        NSName nsName = records[i].getNSName();
				    if(ns.getNode(nsName) == null) {
						//node is new, just check write permission on interface
					    if(!ACLManager.writeAcl(nsName.getInterfaceName().toString())) {
							String user=null;
							if (InvokeState.getCurrentUser() != null) {
							    user = InvokeState.getCurrentUser().toString();
							}
							String[] args = {nsName.toString(), user, nsName.getInterfaceName().toString()};
							context.addError(new LocalizedMessage(
							        					ConverterExceptionBundle.class, 
							        					ConverterExceptionBundle.COULD_NOT_CREATE_NODE,
							        					null,
														args));
                    		return context.packageResult();
				        }
			        }
		        }
		    }
		}

		// With overwrite, existing dependent nodes are locked or dropped from the array. A null
		// return means the error is already in the context. Without overwrite, any existing
		// dependent node is an error.
		if(overwrite == true) {
            records = checkLocksNAcls(ns, records, context);
		    if (records == null) {
		        return context.packageResult();
		    }
		 }
		else {
			// just check that none of the rest of the record hierarchy exists yet
		    for(int i = 1; i < len; i++) {
		        NSName nsName = records[i].getNSName();
			    if(ns.getNode(nsName) != null) {
			        context.addError(new LocalizedMessage(
			        									ConverterExceptionBundle.class,
			        									ConverterExceptionBundle.RECORD_ALREADY_EXIST,
			        									null,
			        									nsName.toString()));
			        return context.packageResult();
			     }
		    }
		 }
		 try {
			for(int i=1;i<len;i++) {
				if(records[i] != null) {
					NSName nsName = records[i].getNSName();
					String nsNameStr = nsName.toString();
					NSNode currentNode = null;
					//For each record
					currentNode = ns.getNode(nsName);
					ns.putNode(records[i]);
					//update the store
					Values val = new Values();
					nsType = records[i].getNodeTypeObj();
					// Schema nodes are stored under the "schema" key and all other nodes under
					// "record".
					if (nsType.equals(NSSchema.TYPE)){
					    nsTypeName = SCHEMA;
					}
					else {
					    nsTypeName = RECORD;
					}
					val.put(nsTypeName,records[i].getValues());
					try {
						// An overwritten node is saved into the package that already owned it and
						// listed in overwriteNodes. A new node goes to its own package and into
						// history, for undo.
						if (currentNode != null){
							//this is an overwrite, put the owning package on the list
						    String owpkgName = currentNode.getPackage().getName();
						    pkg = PackageManager.getPackage(owpkgName);
						    overwriteNodes.addElement(owpkgName + "/" + nsNameStr);
						}
						else {
						    pkg = (com.wm.app.b2b.server.Package)records[i].getPackage();
                        }
						pkg.getStore().addToNode(nsName,"node.ndf",val);
						if(currentNode == null) {
                            history.addElement(records[i]);
			                newRefs.addElement(nsNameStr);
						}
						// check if the record is locked, if so unlock the record
						if(NSLockManager.isLocked(nsNameStr) == true) {
						     NSLockManager.unLock(nsNameStr);
						}
					}
					catch (IOException e) {
			 			throw new NSException(e);
					}
				}
			}
			// Now lets save the record
    		NSRecord pubRec = (NSRecord)records[0];
			EventDescription ed = null;
    		try {
    		    NSField envField = pubRec.getFieldByName(ENV_FIELD_NAME);  
                if (envField == null) {
        	        NSRecord envelope = (NSRecord) ns.getNode(ENV_NSNAME);
        	        NSRecordRef envRef = new NSRecordRef(ns, ENV_FIELD_NAME, envelope, 0);
        	        envRef.setOptional(true);
        	        pubRec.addField(envRef);
                }
                ed = pubRec.getEventDescription();
                if (ed != null) {
            		ed.setStorageType(storgeType);
            		ed.setTimeToLive(timeToLive);
                }
    		} catch (Exception nse) {
    		    throw new TypeCoderException(nse);
    		}
		    ns.putNode(pubRec);
			pkg = (com.wm.app.b2b.server.Package)pubRec.getPackage();
        	Values value = new Values();
        	value.put("record",pubRec.getValues());
			try {
				pkg.getStore().addToNode(pubRecName,"node.ndf",value);
				if (ed != null) {
				    // Sync state is reset only when the record carries an event description.
				    SyncStateManager.current().getSyncState(pubRec.getNSName()).reset();
				}
				//Now lock the node
				try {
					// A failed lock is ignored here as well.
					NSLockManager.lockNode(pubRecName.toString());
				} catch (Exception e) {
				}
			} catch (IOException ioe) {
				throw new NSException(ioe);
			}
		} catch (Exception e) {
			//Undo all the put()'s we've done so far
			try {
			    NSNode dnode;
			    for(int j=0;j<history.size();j++) {
					dnode = (NSNode) history.elementAt(j);
					ns.deleteNode(dnode);
					BrokerUtil.clearSyncState(dnode);
			    }
			} catch (NSException nse) {
			}
			throw new TypeCoderException(e);
		}
		IData result = context.packageResult();
		//convert this Vector
		//of stringRep of NSNames back to String[]
		//which is convertible to IData
		IDataCursor idc = result.getCursor();
        String [] ra = new String[newRefs.size()];
        newRefs.copyInto(ra);
		IDataUtil.put(idc,"newRefNodes", ra);
		ra = new String[overwriteNodes.size()];
		overwriteNodes.copyInto(ra);
		IDataUtil.put(idc, "overwriteNodes", ra);
		idc.destroy();		
		         
		return result;
	}
	
	//This method tries to lock all the nodes pointed to by the 'nodeArray'. All the nodes that it was able to lock
	//it adds to the 'lockedNodes' list. If it was not able to lock any one of the nodes, then it adds an error to 
	//the passed in context and returns null.  
	private static NSNode[] checkLocksNAcls(Namespace ns, NSNode[] nodeArray, RecordContext context) {
	    String nsNameStr = null;
	    Vector lockedNodes = new Vector();
	    // Index 0, the publishable record, is never locked or checked here.
	    for(int i = 1; i < nodeArray.length; i++) {
	        if(nodeArray[i] != null) {  
	            NSName nsname = nodeArray[i].getNSName();
	            nsNameStr = nsname.toString();
	            // Nodes not yet in the namespace need no lock and stay in the array.
	            if(ns.getNode(nsname) == null) {
	                continue;
	            }            
                // Existing nodes whose write ACL group is WmPrivate are set to null, so the save
                // loop skips them and they are not overwritten.
                if (!ACLManager.getWriteAclGroup(nsNameStr).equals(WMPRIVATE)) {
                    try {        
	                    if (NSLockManager.lockNode(nsNameStr)) {
                            lockedNodes.addElement(nsNameStr);
	                        continue;
	                    }
	                    else {
	                        // Locks taken so far are released before returning null, so a failed
	                        // run keeps none of its own locks.
	                        unLockNodes(lockedNodes);
	                        context.addError(new LocalizedMessage(
	                									ConverterExceptionBundle.class, 
	                									ConverterExceptionBundle.COULD_NOT_LOCK_NODE,
	                									null,
	                									nsNameStr));
	                        return null;                            
	                    }
	                } 
	                catch (LocalizedException le) {
	                    // unlock all the previously locked nodes before returning
	                    unLockNodes(lockedNodes);
	                    // The exception message, if any, is appended after a colon as the second
	                    // message argument.
	                    String leMsg = (le.getLocalizedMessage() != null)
                                            ? (": " + le.getLocalizedMessage())
                                            : "";
	                    String[] errMsg = {nsNameStr, leMsg};
	                    context.addError(new LocalizedMessage(
	                									ConverterExceptionBundle.class,
	                									ConverterExceptionBundle.COULD_NOT_LOCK_NODE,
	                									null,
                                                        errMsg));
	                    return null;
	                }
                }
                else {
	                nodeArray[i] = null; 
                    continue;
                }
            }
	    }
	    return nodeArray;
	}
	
	//This method unlocks all the nodes that are pointed by the elements in the 'lockedNodes' list
	private static void unLockNodes(Vector lockedNodes) {
	    String nsName;
        for(int i = 0; i < lockedNodes.size(); i++) {
            nsName = (String)lockedNodes.elementAt(i);
            NSLockManager.unLock(nsName);
        }	    
	}
}
