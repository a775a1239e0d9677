package com.wm.app.b2b.server.ns;

import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSRecordRef;
import com.wm.lang.ns.NSReference;
import com.wm.lang.ns.NSSchema;
import com.wm.lang.ns.ServicePathInfo;
import com.wm.lang.schema.ContentType;
import com.wm.lang.schema.SchemaRegistry;
import com.wm.lang.schema.SimpleType;
import com.wm.lang.schema.datatype.DatatypeRef;
import com.wm.util.List;
import com.wm.util.Name;
import com.wm.util.QName;

/**
 * Finds and renames the references a record holds to other namespace nodes: record references,
 * derived "*doctype" references and proxy simple types in registered schemas.
 */
public class RecordRef
{
    /**
     * Returns each reference contained by the record
     * @param record the record to be analyzed for references
     * @return array of references found
     */
    static NSReference[] getReferencedRecords(NSRecord record)
    {
        List collector = new List();
        collectRecordRef(record, collector);
        // An empty result is returned as the shared REFERENCE_NONE array instead of a new
        // zero-length array.
        if (collector.size() == 0)
            return NSReference.REFERENCE_NONE;
        NSReference[] refs = new NSReference[collector.size()];
        collector.copyInto(refs);
        return refs;
    }


    /**
     * Collect all references contained in the record
     * @param record to collect references for
     * @param collector collector for references
     */
    private static void collectRecordRef(NSRecord record, List collector)
    {
        // A record that is itself a record reference yields exactly one reference and its fields
        // are not walked.
        if (record instanceof NSRecordRef)
        {
            NSRecordRef recordref = (NSRecordRef) record;
            collector.addElement(new NSReference(recordref.getTargetName(), recordref.getPath()));
        }
        else
        {
            NSField[] fields = record.getFieldNodes();
            // A record without field nodes contributes nothing.
            if (fields == null)
                return;
            for (int i=0; i<fields.length; i++)
            {
				// field type 4: record reference
				if (fields[i].getType() == NSField.FIELD_RECREF)
				{
				    /*
				     * If the record holding this recordref field is itself the
				     * record type of another recordref, break the link between
				     * that record and its parent so the references are collected
				     * via this field node only.
				     */
				    if (fields[i].getParentRecord().getParentRecord() instanceof NSRecordRef)	
						fields[i].getParentRecord().setParent(null);
					// Record reference fields are recorded by their own path and are never
					// descended into, so a target's fields are not collected here.
					String path = fields[i].getPath();
	                NSName targetName = ((NSRecordRef) fields[i]).getTargetName();
    	            collector.addElement(new NSReference(targetName, path));
				}
                // field type 2: record
                else if (fields[i].getType() == NSField.FIELD_RECORD)
                    collectRecordRef((NSRecord) fields[i], collector);
                else if (!collectedDerivedRefs(record, fields[i], collector))
                {
                    /*
                     * Check for references to other schema nodes.
                     */
                    collectSchemaRef(fields[i], collector);
                }
            }
        }
    }

	/**
	 * Returns true if collectable refs found -- special handling for
	 * considering *doctype elements as derived references
	 * @param parent
	 * @param field
	 * @param collector
	 * @return true if record refs collected
	 */
	static boolean collectedDerivedRefs(NSRecord parent, NSField field, List collector)
	{
		// All five conditions must hold: a schema-registered parent, the field name "*doctype",
		// string type, zero dimensions and non-null options. Otherwise false is returned and the
		// caller falls back to the schema check.
		if (!parent.isSchemaRegistered())
			return false;
		if (!field.getName().equals("*doctype"))
			return false;
		// field type 1: string
		if (field.getType() != NSField.FIELD_STRING)
			return false;
		if (field.getDimensions() != NSField.DIM_SCALAR)
			return false;
		String[] opts = field.getStringOptions();
		if (opts == null)
			return false;
		// Each string option becomes a reference at the same field path, so three options yield
		// three references sharing one path. True is returned even if the options array is empty.
		for (int i=0;i<opts.length;i++)
		{
			String nsname = opts[i];
			NSName nsn = NSName.create(nsname);
			collector.addElement(new NSReference(nsn, field.getPath()));		
		}
		return true;			
	}

    /**
     * Collect all schema references contained in a particular field
     * @param field to collect schema references for
     * @param collector collector for references
     */
	private static void collectSchemaRef(NSField field, List collector) 
	{
		if (field == null)
			return;
		
		ContentType cType = field.getContentType();
		
		if (cType == null)
			return;
		
		// content type 1: simple type
		if (cType.getType() != ContentType.SIMPLE)
			return;
			
		// Only proxy simple types point at another node; other content types return without adding
		// anything.
		if (!((SimpleType) cType).isProxy())
			return;

		/*
		 * Resolve the namespace name via the qname in the field itself.
		 */
		QName qname = field.getSchemaTypeName();
		if (qname == null)
			return;
			
		/*
		 * If the namespace name is null, we can just take the targetOwnerName
		 * from the content type and add a reference path for the field. That
		 * should enable us to find the reference and delete it should the
		 * target no longer exist.
		 */
		Name name = qname.getNamespaceName();
		if (name == null)
		{
			NSName nsName = ((SimpleType) cType).getTargetOwnerName();
			String path = field.getPath();
			collector.addElement(new NSReference(nsName, path));
			return;
		}
			
		/*
		 * Resolve the schema nodes registered for the namespace
		 */
		String schemaDomain = null;
		// The schema domain is read from whichever of the two DatatypeRef kinds the content type
		// is; for any other kind it stays null when passed to resolve.
		if (cType instanceof DatatypeRef)
			schemaDomain = ((DatatypeRef) cType).getSchemaDomain();
		else if (cType instanceof com.wm.lang.schema.datatypev2.DatatypeRef)
			schemaDomain = ((com.wm.lang.schema.datatypev2.DatatypeRef) cType).getSchemaDomain();
		NSName [] nodes = SchemaRegistry.resolve(name.toString(), schemaDomain);
		if (nodes == null)
			return;
			
		/*
		 * Only add a reference to schemas that exist and contain this
		 * simple type.
		 */
		String path = field.getPath();
		for (int i = 0; i < nodes.length; i++)
		{
			// The node is checked before getNode so that schemas which are registered but no
			// longer in the namespace are skipped.
			Namespace ns = Namespace.current();
			if (ns.nodeExists(nodes[i]))
			{
				NSSchema schema = (NSSchema) ns.getNode(nodes[i]);
				// The cast assumes every node resolved for the namespace is an NSSchema.
				if (schema.containsSimpleType(qname.getNCName()))
					collector.addElement(new NSReference(nodes[i], path));
			}
		}		
	}
	
    /**
     * Given an array of paths to each reference for the specified record,
     * change each reference value from oldName to newName.  If path array
     * contains null at index(n) it is assumed the node value at index(n) in
     * the array has been handled (by another node tree that contains that
     * location).
     * It is the responsibility of this method to set the path array index
     * to null for any location.  If no location exists, leave non-null.
     *
     * @return true if references changes made
     *
     */
    static boolean changeRecordReferences(NSRecord record, String[] paths,
                                          NSName oldName, NSName newName)
    {
        boolean changed = false;
        // Paths set to null are left for the caller to treat as handled. Only record reference
        // hits clear their path; *doctype and proxy type changes leave it non-null.
        for (int i=0; i<paths.length; i++)
        {
            String path = paths[i];

            // already handled
            if (path == null)
                continue;
            
            // try finding this path
            Object node = ServicePathInfo.current().get(record, path);
            if (node instanceof NSRecordRef)
            {
                NSRecordRef recordref = (NSRecordRef) node;
                if (oldName.equals(recordref.getTargetName()))
                {
                    recordref.setTargetName(newName);
                    changed = true;
                    paths[i] = null;
                }
            }
			else if (node instanceof NSField)
			{
				NSField field = (NSField) node;
				ContentType cType = field.getContentType();
				if (cType == null)
				{
					// it may be a derivedRef - *doctype element - check and handle that.
	                if (field.getName().equals("*doctype"))
    	            {
        	            if (field.getType() == NSField.FIELD_STRING)
            	        {
                	        if (field.getDimensions() == NSField.DIM_SCALAR)
                    	    {
                        	    String[] opts = field.getStringOptions();
                            	if (opts != null)
	                            {
    	                            for (int ii=0; ii<opts.length; ii++)
        	                        {
            	                        // Options are compared by full name and only the first
            	                        // match is replaced; the array from getStringOptions is
            	                        // written to in place.
            	                        if (oldName.getFullName().equals(opts[ii]))
                	                    {
                    	                    // update it
                        	                opts[ii] = newName.getFullName();
                            	            changed = true;
                                	        break;
                                	    }
                                   	}
                               	}
                       		}
                   		}
               		}
				}
				else if (cType.getType() == ContentType.SIMPLE && ((SimpleType) cType).isProxy())
				{
					// get the namespace name and change the targetOwner name accordingly
					QName qname = field.getSchemaTypeName();
					// A proxy field without a schema type name is skipped and leaves its path
					// untouched.
					if (qname == null)
						continue;
					Name name = qname.getNamespaceName();
					// Only proxies with no namespace name take the new owner; those resolved
					// through a schema namespace are left as they are here.
					if (name == null && oldName.equals(((SimpleType) cType).getTargetOwnerName()))
					{
						((SimpleType) cType).setTargetOwnerName(newName);
						changed = true;	
					}
				}
			}
        }
        return changed;
    }
}
