package com.talrero.caffeine.form;

import java.text.CollationKey;
import java.text.Collator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JLabel;

/**
 * The FormSchema class is a descriptor for the format and layout of 
 * fields on a dynamically created form panel. 
 *
 */
public class FormSchema{
	/**
	 * Tooltips stay off unless setShowToolTip(true) is called; canShowToolTip reports this flag.
	 */
	private boolean gShowToolTip = false;
	private Vector gFields = new Vector();
	/**
	 * Index into gFields, not a tab order; 0 means the first field added. It is not checked
	 * against the field count until getFirstFocusComponent runs.
	 */
	private int    gFirstFocusComponent = 0;

	/**
	 * Adds a simple FormField (or, optionally, a GroupingFormField) to
	 * the FormSchema.
	 * 
	 * @param theField	a FormField (or GroupingFormField) object to be added
	 */
	public void addField(FormField theField){
		gFields.addElement(theField);
	}

	/**
	 * Inserts a FormField (or, optionally, a GroupingFormField) to the
	 * FormSchema.  The numerical location for where the FormField is to be 
	 * added must also be specified.  
	 * 
	 * @param theField	the FormField (or GroupingFormField) to be added
	 * @param i	the Int that indicates the location in the FormSchema where
	 * the FormField is to be added.
	 */
	public void insertFieldAt(FormField theField, int i){
		// Vector.insertElementAt accepts 0 through size() inclusive, so i equal to getFieldCount()
		// appends; anything outside that range throws ArrayIndexOutOfBoundsException.
		gFields.insertElementAt(theField, i);
	}
	
	/**
	 * Retrieves a FormField (or, optionally, a GroupingFormField) from
	 * the FormSchema.  The index of the FormField in the FormSchema
	 * must be specified.
	 * 
	 * @param i	an int that indicates where the FormField appears in the
	 * FormSchema
	 * @return a FormField object from the FormSchema
	 */
	public FormField getField(int i){
		return (FormField)gFields.elementAt(i);
	}

	/**
	 * Returns the FormFields that comprise the FormSchema in the form of
	 * an Enumeration object.	
	 * 
	 * @return an Enumeration of FormField objects that make up the FormSchema
	 */
	public Enumeration getFields(){
		return gFields.elements();
	}

	/**
	 * Returns the FormFields and GroupingFormFields defined in this 
	 * FormSchema as a Vector.  The Vector is the underlying collection
	 * mechanism for FormFields and GroupingFormFields objects.
	 * 
	 *   @return a Vector of the FormFields and GroupingFormFields objects
	 */
	public Vector getFieldsVector(){
		// This hands out the live Vector, so callers that add or remove here change the schema
		// directly and can shift the focus index.
		return gFields;
	}

	/**
	 * Returns the total nummber of FormFields in this FormSchema.
	 * Note that GroupingFormFields are also counted in this method.
	 * 
	 * @return an Int that is the total number of FormFields defined
	 * for this FormSchema
	 */
	public int getFieldCount(){
		return gFields.size();
	}

	/**
	 * Retrieves the FormField from the FormSchema that has a
	 * FlatFormField key that matches the one specified.
	 * 
	 * @param theKey the String key to the FormField to return
	 * @return a FormField (or GroupingFormField) object from the 
	 * FormSchema if the key String matches one of the field keys
	 * in the FormSchema; null is returned otherwise
	 */
	public FormField getFieldByKey(String theKey){
		FormField aField = null;
		// Keys are matched with the default-locale Collator, so the match follows that locale's
		// collation rules rather than String.equals. A null theKey or a field with a null gKey
		// makes getCollationKey return null, and the comparison then throws NullPointerException.
		Collator  aCollator = Collator.getInstance();
		CollationKey aKey = aCollator.getCollationKey(theKey);
		for (int ii=0 ; ii<gFields.size() ; ii++){
			// Only the first field with an equal key is returned; later duplicates are never
			// reached by this method.
			if (aKey.compareTo(aCollator.getCollationKey(((FormField)gFields.elementAt(ii)).gKey)) == 0) {
				aField =  (FormField)gFields.elementAt(ii);
				break;
			}
		}
		return aField;
	}

	/**
	 * Returns the label/key mappings for this FormSchema as a Hashtable.
	 * Fields without a label are skipped.
	 * 
	 * @return a Hashtable with FormField labels as keys and FormField keys
	 * as values
	 */
	public Hashtable getFieldLabelKeyPairs(){
		Hashtable aTable = new Hashtable();
		int     aTotal = gFields.size();
		String  aKey = null;
		String  aLabel = null;
		FormField aField = null;

		for (int ii=0 ; ii<aTotal ; ii++){
			aField = (FormField)gFields.elementAt(ii);
			aKey = aField.gKey;
			aLabel = aField.gLabel;
			// Labels become the Hashtable keys, so when two fields share a label the later field's
			// key wins. A null gKey would make put throw NullPointerException.
			if (aLabel != null)
				aTable.put(aLabel, aKey);
		}
		return aTable;
	}

	/**
	 * Returns the keys for all of the FormFields defined in the
	 * FormSchema as an array of Strings.
	 * 
	 * @return an array of Strings that contains all of the keys for the
	 * FormFields that comprise the FormSchema
	 */
	public String[] getFieldKeys(){
		int     aTotal = gFields.size();
		String  keys[] = new String[aTotal];

		for (int ii=0 ; ii<aTotal ; ii++){
			// Keys come back in field order, including any nulls and duplicates.
			keys[ii] = ((FormField)gFields.elementAt(ii)).gKey;
		}
		return keys;
	}

	/**
	 * Sets which Component in the FormSchema receives focus when the
	 * associated FormPanel is rendered.  The Int identifies the 
	 * Component placement from the top.
	 * 
	 * @param componentNum an Int that identifies the component that should receive
	 * focus when the dialog loads
	 */
	public void setFirstFocusComponent(int componentNum){
		gFirstFocusComponent = componentNum;
	}
	
	/**
	 * Returns the Component that is currently selected to receive focus
	 * when the form is loaded.  If the selected field is a Label, null
	 * is returned.
	 * 
	 * @return a JComponent object (or null on field failure) that is currently 
	 * selected for receiving focus when the form is loaded.
	 */
	public JComponent getFirstFocusComponent(){
		// elementAt throws ArrayIndexOutOfBoundsException when the schema is empty or the stored
		// index is past the end; the null checks below only cover a null element or a missing or
		// label component.
		FormField gField =  (FormField)gFields.elementAt(gFirstFocusComponent);

		if ((gField == null) || (gField.gComponent == null) || (gField.gComponent instanceof JLabel) )
			return null;
		else
			return gField.gComponent;
	}


	/**
	 * Sets whether this FormSchema should show the tooltips associated
	 * with its FormFields.
	 */
	public void setShowToolTip(boolean showToolTip)
	{
		gShowToolTip = showToolTip;		
	}

	/**
	 * Returns whether the tooltips associated with this FormSchema should
	 * be shown; false by default.
	 */
	public boolean canShowToolTip()
	{
		return gShowToolTip;
	}

}
