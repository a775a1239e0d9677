/*
 * Writes the fields of a namespace record into a broker admin type definition, the reverse
 * direction of ETDToRecordConverter. The public convert first warns about duplicate top-level
 * field names. The private convert then walks each field, building simple and struct definitions
 * with EventTypeSimpleFieldBuilder and EventTypeStructBuilder and recursing into nested records
 * and record references. Invalid, duplicate and recursive fields become warnings in an
 * EventTypeDefContext, whose packaged result is returned. A BrokerException from setting a field
 * definition is rethrown as TypeCoderException.
 */
package com.wm.app.b2b.broker.conv;

import COM.activesw.api.client.BrokerAdminTypeDef;
import COM.activesw.api.client.BrokerException;

import com.wm.app.b2b.broker.resources.ConverterExceptionBundle;
import com.wm.data.IData;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSRecordRef;
import com.wm.util.BrokerUtil;
import com.wm.util.LocalizedMessage;
import com.wm.util.Strings;

import java.util.HashSet;

public class
	RecordToETDConverter
		extends
	Converter
{ 


	public static IData convert(
			BrokerAdminTypeDef def,
			String eventTypeName,
			NSRecord record
	) throws
		TypeCoderException
	{
		EventTypeDefContext context = new EventTypeDefContext();

		//before begin coding, need to verify that all field has a unique name
		NSField[] children = record.getFields();
		HashSet childNames = new HashSet(10);
		String recName = record.getNSName().toString();
		for (int i = 0; i < children.length; i++) {
			String childName = children[i].getName();
			String [] names = {childName, recName};
			// A repeated name only adds a warning naming the field and the record; the duplicate
			// is still converted below.
			if (childNames.contains(childName)) {
				context.addWarning(
					Context.WARN_CODE_DUP_FIELD,
					new LocalizedMessage(
					    ConverterExceptionBundle.class, 
						ConverterExceptionBundle.FOUND_DUP_RECORD_NAME,
						null,
						names
					)
				);
			}
			else {
    			childNames.add(childName);
			}
		}
		// parentNames holds the records on the current path, starting with the top record, so
		// references that lead back into themselves can be detected.
		HashSet parentNames = new HashSet(10);
		parentNames.add(record.getNSName());
		convert(def, eventTypeName, record, context, parentNames, recName);
		return context.packageResult();
	}


	private static BrokerAdminTypeDef convert(
			BrokerAdminTypeDef def,
			String eventTypeName,
			NSRecord record,
			EventTypeDefContext context,
			HashSet parentNames,
			String topRecName
	) throws
		TypeCoderException
	{
		NSField[] children = record.getFields();
		BrokerAdminTypeDef childDef = null;
		for (int i = 0; i < children.length; i++) {
		    NSField child = children[i];
			int fieldType = child.getType();
			int dim = child.getDimensions();
			String childName = child.getName();
			if (childName.equals(
					ETDToRecordConverter.ENV_FIELD_NAME)) {
				continue;
			}
			// A field name the broker check rejects is skipped with a warning, so it stays on the
			// record but is absent from the definition.
			if (!BrokerUtil.validateFieldName(childName)) {
				String [] names = {childName, topRecName};
				context.addWarning(
					Context.WARN_CODE_INVALID_FIELD,
					new LocalizedMessage(
					    ConverterExceptionBundle.class, 
						ConverterExceptionBundle.INVALID_FIELD_NAME,
						null,
						names
					)
				);
			}
			else {
				NSRecord childRecord;
         		//add the comment here
				String comment = child.getComment();
    			switch (fieldType) {
    				// simple and object fields
    				case 1:
    				case 3:
    					// Broker names carry the dimension as suffixes, so a two-dimensional
    					// "codes" becomes "codes[][]". The name then passes through
    					// getObjectUnknownName.
    					if (dim == 1) {
    						childName = Strings.cat(childName, "[]");
    					}
    					else if (dim == 2) {
    						childName = Strings.cat(childName, "[][]");
    					}
    					childDef = EventTypeSimpleFieldBuilder.build(child, childName, dim, fieldType, comment, context);
    					childName = getObjectUnknownName(child, fieldType, dim, childName);
    					break;
    				// record field
    				case 2:
    					childRecord = (NSRecord)child;
    					// A nested record becomes a struct definition filled by recursion, and
    					// that definition is set under the suffixed name.
    					if (dim == 1){
    						childName = Strings.cat(childName, "[]");
    					}
    					childDef = EventTypeStructBuilder.build(childName, dim, comment, context);
    					childDef = convert(childDef, childName, childRecord, context, parentNames, topRecName);
    					break;
    				// record reference
    				case 4:
    					childRecord = (NSRecord)child;
    					NSName recordRefName = ((NSRecordRef)child).getTargetName();
    					// A reference to a record already on the path is skipped with a warning,
    					// which stops endless recursion for self-referencing documents.
    					if (parentNames.contains(recordRefName)){
    						String [] names = {childName, topRecName};
        					context.addWarning(
            					Context.WARN_CODE_RESCURSIVE_RECORD,
            					new LocalizedMessage(
            					    ConverterExceptionBundle.class, 
            						ConverterExceptionBundle.FOUND_RECUSIVE_RECORD,
            						null,
            						names
            					)
        					);
        					// continue here so that the corresponding field will be kept on the node
        					// but not on the ETD
        					continue;
						}
    					// The set is cloned per branch, so sibling references to the same record
    					// are not taken as recursion; only this branch's ancestors count.
    					HashSet childrenNames = (HashSet)parentNames.clone();
    					childrenNames.add(recordRefName);
    					if (dim == 1){
    						childName = Strings.cat(childName, "[]");
    					}
    					childDef = EventTypeStructBuilder.build(childName, dim, comment, context);
    					childDef = convert(childDef, childName, childRecord, context, childrenNames, topRecName);
    					break;
    				default:
    					break;
    			}
            		
    			try {	
    				def.setFieldDef(childName, childDef);
    			} catch (BrokerException e) {
    				throw new TypeCoderException(e);
    			}
			}
		}
		return def;
	}
	
    /**
     * Object fields (type 3) with wrapper type 0 or 10 and no dimension get "[]" added, so "data"
     * becomes "data[]"; every other field keeps its name. The result is the key passed to
     * setFieldDef, while the builder was given the name without it.
     */
    private static String getObjectUnknownName(NSField field, int fieldType, int dim, String name) {
        if (fieldType == 3) {
            int javaWrapperType = field.getJavaWrapperType();
            if ((javaWrapperType == 0) || (javaWrapperType == 10)) {
                if (dim == 0) {
    				name = Strings.cat(name, "[]");
                }
            }
        }
        return name;
    }
}
