/*
 * Fills an NSRecord with fields read from a broker admin type definition, recursing into nested
 * structures. build walks the field names under a dotted prefix and asks the definition for each
 * field's type. Simple, object and record cases go to SimpleFieldBuilder, ObjectFieldBuilder or
 * addRecordField, while sequences are first resolved to a dimension and an element type. Broker
 * errors mark the context unsuccessful and are rethrown as TypeCoderException.
 */
package com.wm.app.b2b.broker.conv;

import COM.activesw.api.client.BrokerAdminTypeDef;
import COM.activesw.api.client.BrokerException;

import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.Namespace;
import com.wm.util.Strings;

public class 
	RecordFieldBuilder 
extends
	ISRecordBuilder {
    
	
    public static NSRecord build(
    		Namespace ns, 
    		NSRecord record,
    		BrokerAdminTypeDef def,
    		RecordContext context,
    		String fieldName,
    		boolean isRoot
	) throws 
		TypeCoderException 
	{
		try {
			// fieldName is the broker path of the parent. It is empty at the root; otherwise child
			// names are joined to it with a dot, so parent "order" and child "id" give "order.id".
			String[] names = def.getFieldNames(fieldName);			
			// comment stays null, so generated fields get no comment.
			String comment = null;
			for(int i = 0; i < names.length; i++) {
				String name = names[i];
				String fullName;

			    if (!fieldName.equals(""))
			    {
			    	fullName = Strings.cat(fieldName, ".", name); 
			    }
			    else
			    {
			    	fullName = name;
			    }

			    short type = def.getFieldType(fullName);	
			    NSField childField;
			    switch (type) {
				    // simple fields
					case 49:		
					case 65:
					case 66:
						childField = SimpleFieldBuilder.build(ns, name, 0, comment, type, context);
						record.addField(childField);
						break;
				    // record field
					case 130:
						addRecordField(ns, record, def, context, name, 0, comment, false, fullName);
						break;
					// sequence of object (number, object, string)
					case 129:
    					// The sequence is resolved with getSequenceDimension and getSequenceType,
    					// helpers not defined in this class, before a builder is chosen.
    					int dimension = getSequenceDimension(def, fullName, context);
						type = getSequenceType(def, fullName, dimension, context);
						// Sequences deeper than the supported dimension fall back to a plain
						// object field from addUnknowObjectField. The limit is 1 for tables and
						// other objects and 2 for simple values.
						switch (type) {
							// sequence of table
							case 130:
							    if (dimension == 1) {
									addRecordField(ns, record, def, context, name, dimension, comment, false, fullName);
							    }
							    else {// max dimension of a table is 1
							        addUnknowObjectField(ns, name, record, comment, context);
							    }
						        break;
							// sequence of simple object
							case 49:
							case 65:
							case 66:
							    if (dimension <= 2) {
    							    childField = SimpleFieldBuilder.build(ns, name, dimension, comment, type, context);
    							    record.addField(childField);
							    }
							    else {// max dimension of a simple field is 2
						            addUnknowObjectField(ns, name, record, comment, context);
							    }
							    break;	
							// sequence of object 
							default:
							    if (dimension == 1) {
									int javaWrapperType = SimpleTypeMapper.getJavaWrapperType(type);								
									// A wrapper type of 2 is built directly as an optional,
									// non-nillable field with type 3 and wrapper type 10, rather
									// than through ObjectFieldBuilder.
									if (javaWrapperType == 2) {
										// special case for binary(bytes)
									    childField = new NSField(ns, name, 3, 0);
									    childField.setJavaWrapperType(10);
									    childField.setNillable(false);
									    childField.setOptional(true);									
									}
									else {
									    childField = ObjectFieldBuilder.build(ns, name, javaWrapperType, 1, comment, context);								    
									}
									record.addField(childField);
							    }
							    else {// max dimension of an object field is 1
							        addUnknowObjectField(ns, name, record, comment, context);
							    }
								break;
						}
						break;
					// object fields
					default:
						int javaWrapperType = SimpleTypeMapper.getJavaWrapperType(type);
						childField = ObjectFieldBuilder.build(ns, name, javaWrapperType, 0, comment,  context);	
					    record.addField(childField);
						break;
			    }
			}
			return record;
		} catch (BrokerException e) {
		    context.setUnsuccesful();
	        throw new TypeCoderException(e);
		}    
    }
    
    private static void addRecordField(
			Namespace ns, 
			NSRecord record,
			BrokerAdminTypeDef def,
			RecordContext context,
			String name,
			int dim,
			String comment,
    		boolean isRoot,
			String fullName
	) throws 
		TypeCoderException 
	{
		// Creates an optional, non-nillable child record and fills it by a recursive build. For
		// dimension 1 the broker path gets "[]" appended, so "items" becomes "items[]" and the
		// element fields are read under that prefix.
		NSRecord childRecord = new NSRecord(ns, name, dim);
		childRecord.setNillable(false);
		childRecord.setOptional(true);
		if (comment != null) {
			childRecord.setComment(comment);
		}
		if (dim == 1) {
    	    fullName = Strings.cat(fullName, "[]");
		}
		childRecord = build(ns,childRecord, def, context,fullName, false);
		record.addField(childRecord);		    
    }


    /**
     * Adds an ObjectFieldBuilder field with wrapper type 0 and dimension 0 for shapes the switch
     * does not map.
     */
    private static void addUnknowObjectField(
			Namespace ns, 
			String name,
		    NSRecord record,
		    String comment,
		    RecordContext context
	) {    
    	NSField field = ObjectFieldBuilder.build(ns, name, 0, 0, comment, context);    			
		record.addField(field);   	
	} 
	
	/**
	 * Appends "[]" once per dimension, so "a" with 2 gives "a[][]"; a dimension of zero or less
	 * returns the name unchanged.
	 */
	private static String addDimToName(String name, int dim){
		String dimName = name;
		for (int i=0 ; i<dim ; i++){
			dimName = Strings.cat(dimName,"[]");
		}
		return dimName;
    	
    }
	
}
