/*
 * Turns IData records into FormSchema descriptions and FormSchema into Form views. Each field's
 * widget kind is an int code from the constants below. createFormForIData gets that code per value
 * from b2bToFormType, builds FormField entries and recurses into nested records. createForm uses
 * its own narrower instanceof chain over ValuesEmulator keys. The createFormView overloads only
 * forward to Form constructors, and main builds a sample window.
 */
package com.talrero.caffeine.form;

import com.talrero.caffeine.ApplicationMediator;
import com.talrero.caffeine.DefaultFrame;
import com.talrero.caffeine.i18n.CaffeineErrors;
import com.talrero.caffeine.i18n.CaffeineStrings;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.ValuesEmulator;
import com.wm.util.Values;

import java.awt.BorderLayout;
import java.util.Date;
import java.util.Enumeration;

import javax.swing.JPanel;

/**
 * Provides support for generating form views both for static inputs which are
 * recognised by the Schema class (i.e. the other paramter array based definition 
 * primitive and for "DynamicForms" so named because the schema for these can be
 * generated dynamically at runtime by tracing through the data definition of an IData
 * object of some description.
 */
public class FormFactory
{
	/**
	 * Returned by b2bToFormType for any value it cannot map, including null; createFormForIData
	 * drops such entries instead of adding a field.
	 */
	public static final int FIELD_UNKNOWN=-1;
    /**
     * Codes 0 to 22 name widget kinds and go into FormField.gType; FormField.usesLabel tests
     * several of them, and only some are produced by the mappers in this class.
     */
    public static final int FIELD_STRING=0;
    public static final int FIELD_PASSWORD=1;
    public static final int FIELD_COMBOBOX=2;
    public static final int FIELD_STRINGLIST=3;
    public static final int FIELD_STRINGTABLE=4;
    public static final int FIELD_FORM=5;
    public static final int FIELD_FORMLIST=6;
    public static final int FIELD_TEXTAREA=7;
    public static final int FIELD_EDITCOMBOBOX=8;
    public static final int FIELD_CHECKBOX=9;
    public static final int FIELD_RADIOBUTTONS=10;
    public static final int FIELD_LEFTLABEL=11;
    public static final int FIELD_TOPLABEL=12;
    public static final int FIELD_TOPREADONLY=13;
    public static final int FIELD_BUTTON=14;
	public static final int FIELD_RO_TEXTAREA=15;
	public static final int FIELD_ARBITRARY_FORM=16;
	public static final int FIELD_SCROLLABLE_LABLE=17;
	public static final int FIELD_RO_STRINGLIST=18;
	public static final int FIELD_RO_STRING=19;
	public static final int FIELD_BORDERLESS_FORM=20;
	public static final int FIELD_HORIZONTAL_RADIOBUTTONS=21;
	public static final int FIELD_LOCALIZABLE_FORMLIST=22;	
	
	/* this is exclusively for suppporting IData */
	public static final int FIELD_CONSTRAINED_OBJECT_JAVA_TYPE_UNKNOWN = 23;
	/**
	 * Codes 24 to 32 are the scalar wrapper types and 33 to 41 the matching array types that
	 * b2bToFormType returns; createFormForIData adds a scalar field with no parameter, and keeps
	 * an array field even though its parameter stays null.
	 */
	public static final int FIELD_CONSTRAINED_OBJECT_JAVA_TYPE_BYTE =24;
	public static final int FIELD_CONSTRAINED_OBJECT_JAVA_TYPE_BOOLEAN =25;
	public static final int FIELD_CONSTRAINED_OBJECT_JAVA_TYPE_CHARACTER =26;
	public static final int FIELD_CONSTRAINED_OBJECT_JAVA_TYPE_DOUBLE =27;
	public static final int FIELD_CONSTRAINED_OBJECT_JAVA_TYPE_FLOAT =28;
	public static final int FIELD_CONSTRAINED_OBJECT_JAVA_TYPE_INTEGER =29;
	public static final int FIELD_CONSTRAINED_OBJECT_JAVA_TYPE_LONG =30;
	public static final int FIELD_CONSTRAINED_OBJECT_JAVA_TYPE_SHORT =31;
	public static final int FIELD_CONSTRAINED_OBJECT_JAVA_TYPE_DATE =32;
	public static final int FIELD_CONSTRAINED_OBJECT_JAVA_TYPE_BYTE_LIST =33;
	public static final int FIELD_CONSTRAINED_OBJECT_JAVA_TYPE_BOOLEAN_LIST =34;
	public static final int FIELD_CONSTRAINED_OBJECT_JAVA_TYPE_CHARACTER_LIST =35;
	public static final int FIELD_CONSTRAINED_OBJECT_JAVA_TYPE_DOUBLE_LIST =36;
	public static final int FIELD_CONSTRAINED_OBJECT_JAVA_TYPE_FLOAT_LIST =37;
	public static final int FIELD_CONSTRAINED_OBJECT_JAVA_TYPE_INTEGER_LIST =38;
	public static final int FIELD_CONSTRAINED_OBJECT_JAVA_TYPE_LONG_LIST =39;
	public static final int FIELD_CONSTRAINED_OBJECT_JAVA_TYPE_SHORT_LIST =40;
	public static final int FIELD_CONSTRAINED_OBJECT_JAVA_TYPE_DATE_LIST =41;
	/**
	 * Neither mapper in this class produces these codes.
	 */
	public static final int FIELD_ASCII_STRING =42;
	public static final int FIELD_NON_EMPTY_STRING =43;
	
	public static final int FIELD_EMPTY_FORMLIST =44;
	
	public static final Double WEIGHT_0 = new Double(0.00000D);
	
	/**
	 * Builds a FormSchema from the keys of inputData.  If labels are given they are
	 * used in order as field labels and their count must match the data size;
	 * otherwise the keys serve as labels.
	 */
    public static FormSchema createForm(IData labels, IData inputData){
		// Null input gives null, not an empty schema as createFormForIData does, so callers must
		// check.
		if (inputData == null){
			return null;
		}
		// Labels pair with keys by position, so the counts must match; for example, two labels for
		// three keys throws IllegalArgumentException with a localized message.
		if (labels != null && ValuesEmulator.size(labels)
				 != ValuesEmulator.size(inputData))
		{
			String msg = CaffeineStrings.formatError(CaffeineErrors.DYNAMICFORM_SIZE_MISMATCH_ERROR);
			throw new IllegalArgumentException(msg);
		}
		if (labels == null){
			// An empty label record has no elements, so every field below falls back to its key as
			// its label.
			labels = IDataFactory.create();
		}
		Enumeration keys = ValuesEmulator.keys(inputData);
		Enumeration labelElements = ValuesEmulator.elements(labels);
		String label = null;
		FormSchema form = new FormSchema();
		int i = 0;
		// Fields are added in the order ValuesEmulator.keys yields them; a value of any type not
		// matched below, such as an Integer, adds no field.
		while (keys.hasMoreElements()){
			String key = (String) keys.nextElement();
			Object type = ValuesEmulator.get(inputData,key);
			if (labelElements.hasMoreElements()){
				label = (String) labelElements.nextElement();
			}
			else{
				label = key;
			}
			if (type instanceof String){
				form.addField(new FormField(label,key,FIELD_STRING));
			}
			else if (type instanceof String[]){
				form.addField(new FormField(label,key,FIELD_STRINGLIST));
			}
			else if (type instanceof String[][]){
				form.addField(new FormField(label,key,FIELD_STRINGTABLE));
			}
			else if(type instanceof Values[]){
				// Arrays of records get FIELD_FORMLIST with no sub-schema parameter here, whereas
				// createFormForIData passes one built from the first element.
				form.addField(new FormField(label,key,FIELD_FORMLIST));
			}
			else if (type instanceof Values){
				// Nested records recurse with null labels, so their fields are labelled by their
				// own keys; the nested schema becomes this field's parameter.
				FormSchema subForm = createForm(null,(Values) type);
				form.addField(new FormField(label,key,FIELD_FORM,subForm));
			}
			else if (type instanceof IData[]){
				form.addField(new FormField(label,key,FIELD_FORMLIST));
			}
			else if (type instanceof IData){
				FormSchema subForm = createForm(null,(IData) type);
				form.addField(new FormField(label,key,FIELD_FORM,subForm));
			}
		}
		return form;
	}
    
	/**
	 * This method will create a FormSchema for any combination of IData content. 
	 * The void IData case creates the FIELD_ARBITRARY_FORM type of form which can be 
	 * expanded by user input.
	 */
    public static FormSchema createFormForIData(IData record){
	   
	    // A null record yields an empty schema rather than null, which is what a zero-length
	    // IData[] ends up with further down.
	    FormSchema form = new FormSchema();
	    if (record != null){
		    IDataCursor cursor = record.getCursor();
		    while (cursor.next()){
					String name = cursor.getKey();
					Object value = cursor.getValue();
					// Example: an Integer value maps to 29 and takes the first branch, becoming
					// FormField(name, name, 29), with the key doubling as label and no parameter.
					int formType = b2bToFormType(value);
					Object parm = null;
					switch(formType){
						case FIELD_STRING:
						case FIELD_CONSTRAINED_OBJECT_JAVA_TYPE_BYTE:
						case FIELD_CONSTRAINED_OBJECT_JAVA_TYPE_BOOLEAN:
						case FIELD_CONSTRAINED_OBJECT_JAVA_TYPE_CHARACTER:
						case FIELD_CONSTRAINED_OBJECT_JAVA_TYPE_DOUBLE:
						case FIELD_CONSTRAINED_OBJECT_JAVA_TYPE_FLOAT:
						case FIELD_CONSTRAINED_OBJECT_JAVA_TYPE_INTEGER:
						case FIELD_CONSTRAINED_OBJECT_JAVA_TYPE_LONG:
						case FIELD_CONSTRAINED_OBJECT_JAVA_TYPE_SHORT:
						case FIELD_CONSTRAINED_OBJECT_JAVA_TYPE_DATE:
							{
								form.addField(new FormField(name,name,formType));
								break;
							}
						default:
							{
								// Unmappable values, such as an int[] or null, are skipped without
								// adding a field.
								if (formType == FIELD_UNKNOWN){
									break;
								}
								// Only the two record types compute a parameter; every other code
								// reaching here keeps parm null and is judged by the check further
								// down.
								if (formType == FIELD_FORM
									|| formType == FIELD_FORMLIST)
								{
									IData subRec = null;
									IDataCursor curser = null;
									if (value instanceof IData){
										subRec = (IData) value;
									}
									if (value instanceof IData[] && ((IData[]) value).length > 0){
										// Only the first element of an IData[] sets the list's
										// schema; an empty array leaves subRec null.
										subRec = ((IData[]) value)[0];
									}
									if (subRec != null){
										curser = subRec.getCursor();
									}
									// An empty record becomes FIELD_ARBITRARY_FORM with a fresh
									// empty IData as parameter, so the view starts with no fields
									// but can be extended by user input.
									if (subRec != null && !curser.hasMoreData() &&
										 formType == FIELD_FORM){
										formType = FIELD_ARBITRARY_FORM; 
										parm =  IDataFactory.create();
									}else if (subRec != null && !curser.hasMoreData() &&
										 formType == FIELD_FORMLIST){
										// A list whose first element is empty keeps a null
										// parameter, so the check below drops the whole field; for
										// example, an IData[] holding one empty record adds
										// nothing.
										parm = null;
									}else{
										// Also reached when subRec is null, as for a zero-length
										// IData[]: the recursion then returns an empty schema, so
										// that list field is still added.
										parm = createFormForIData(subRec);
									}
								}
								// Of the codes b2bToFormType can return, only FIELD_FORMLIST with
								// an empty first element arrives here with a null parameter and a
								// code outside this list, so that is the one case dropped; string
								// lists, tables and wrapper-array types pass with null.
								if (parm == null 
									 && formType != FIELD_CONSTRAINED_OBJECT_JAVA_TYPE_BYTE_LIST
									 && formType != FIELD_CONSTRAINED_OBJECT_JAVA_TYPE_BOOLEAN_LIST
									 && formType != FIELD_CONSTRAINED_OBJECT_JAVA_TYPE_CHARACTER_LIST
									 && formType != FIELD_CONSTRAINED_OBJECT_JAVA_TYPE_DOUBLE_LIST
									 && formType != FIELD_CONSTRAINED_OBJECT_JAVA_TYPE_FLOAT_LIST
									 && formType != FIELD_CONSTRAINED_OBJECT_JAVA_TYPE_INTEGER_LIST
									 && formType != FIELD_CONSTRAINED_OBJECT_JAVA_TYPE_LONG_LIST
									 && formType != FIELD_CONSTRAINED_OBJECT_JAVA_TYPE_SHORT_LIST
									 && formType != FIELD_CONSTRAINED_OBJECT_JAVA_TYPE_DATE_LIST
									 && formType != FIELD_STRINGLIST
									 && formType != FIELD_STRINGTABLE
									 && formType != FIELD_PASSWORD
									 && formType != FIELD_TEXTAREA	
								){
									break;
								}
								FormField ff= new FormField(name,name,formType,parm);
								form.addField(ff);
								break;
							}
					}
					
			}
			// Released once after the whole walk; the breaks above only leave the switch, not the
			// loop, so every key is still visited.
			cursor.destroy();    
		}
		
		return form;
	}
   
   
   /**
    * Checks run in order and the first match wins; null fails every instanceof and maps to
    * FIELD_UNKNOWN. IData[] is tested before the generic Object[] branch, so record arrays become
    * FIELD_FORMLIST.
    */
   public static int b2bToFormType(Object value){
		if (value instanceof String){
			return FIELD_STRING;
		}
		else if (value instanceof String[]){
			return FIELD_STRINGLIST;
		}
      else if (value instanceof String[][]){
	      return FIELD_STRINGTABLE;
      }
		else if (value instanceof IData[]){
			return FIELD_FORMLIST;
		}
		else if (value instanceof IData){
			return FIELD_FORM;
		}
		else if (value instanceof Byte){
			return	FIELD_CONSTRAINED_OBJECT_JAVA_TYPE_BYTE;
		}
		else if (value instanceof Boolean){
			return	FIELD_CONSTRAINED_OBJECT_JAVA_TYPE_BOOLEAN;
		}
		else if (value instanceof Character){
			return	FIELD_CONSTRAINED_OBJECT_JAVA_TYPE_CHARACTER;
		}
		else if (value instanceof Double){
			return	FIELD_CONSTRAINED_OBJECT_JAVA_TYPE_DOUBLE;
		}
		else if (value instanceof Float){
			return	FIELD_CONSTRAINED_OBJECT_JAVA_TYPE_FLOAT;
		}
		else if (value instanceof Integer){
			return	FIELD_CONSTRAINED_OBJECT_JAVA_TYPE_INTEGER;
		}
		else if (value instanceof Long){
			return	FIELD_CONSTRAINED_OBJECT_JAVA_TYPE_LONG;
		}
		else if (value instanceof Short){
			return	FIELD_CONSTRAINED_OBJECT_JAVA_TYPE_SHORT;
		}
		else if (value instanceof Date){
			return	FIELD_CONSTRAINED_OBJECT_JAVA_TYPE_DATE;
		}
       else if (value instanceof Object[]){
          if (value instanceof Byte[]){
			return	FIELD_CONSTRAINED_OBJECT_JAVA_TYPE_BYTE_LIST;
          }else if (value instanceof Boolean[]){
			return	FIELD_CONSTRAINED_OBJECT_JAVA_TYPE_BOOLEAN_LIST;
          }else if (value instanceof Character[]){
			return	FIELD_CONSTRAINED_OBJECT_JAVA_TYPE_CHARACTER_LIST;
          }else if (value instanceof Double[]){
			return	FIELD_CONSTRAINED_OBJECT_JAVA_TYPE_DOUBLE_LIST;
          }else if (value instanceof Float[]){
			return	FIELD_CONSTRAINED_OBJECT_JAVA_TYPE_FLOAT_LIST;
          }else if (value instanceof Integer[]){
			return	FIELD_CONSTRAINED_OBJECT_JAVA_TYPE_INTEGER_LIST;
          }else if (value instanceof Long[]){
			return	FIELD_CONSTRAINED_OBJECT_JAVA_TYPE_LONG_LIST;
          }else if (value instanceof Short[]){
			return	FIELD_CONSTRAINED_OBJECT_JAVA_TYPE_SHORT_LIST;
          }else if (value instanceof Date[]){
			return	FIELD_CONSTRAINED_OBJECT_JAVA_TYPE_DATE_LIST;
          }
          return FIELD_UNKNOWN;
       }
       return FIELD_UNKNOWN;
   } 

	/**
	 * This method constructs an empty, scrollable view of the Schema passed.
	 */
	public static Form createFormView(FormSchema formSchema){
		// Short form: no initial data and scrollable set to true.
		return createFormView(formSchema, null, true);
	}


	public static Form createFormView(FormSchema formSchema, IData data, boolean scrollable)
	{
		// Passes straight to the three-argument Form constructor.
		return new Form(formSchema,data,scrollable);
	}

	
	/**
	 * emptyValue is passed through to the Form and indicates whether or not strings
	 * are populated to the fields.
	 */
	public static Form createFormView(FormSchema formSchema, IData data, boolean scrollable, boolean emptyValue){
		return new Form(formSchema,data,scrollable, emptyValue);
	}

    /**
     * Demo: builds a frame and a schema of password, radio-button and three list or table fields,
     * fills two of the keys, shows the form and prints its data.
     */
    public static void main(String[] args) {

        try {
	    // Set up before the frame is built; if any later step throws, the catch block prints the
	    // trace and quits through the same mediator.
	    ApplicationMediator.create();
            DefaultFrame window = new DefaultFrame();
            window.setTitle("UiForm");
            window.setSize(600,600);
            window.addAppCloser();

	    FormSchema form1 = new FormSchema();
	    form1.addField(new FormField("passwd:",
					 "key1",
					 FormFactory.FIELD_PASSWORD));
	    form1.addField(new FormField("radio:",
					 "key2",
					 FormFactory.FIELD_RADIOBUTTONS, new String[] {"button1","button2"}));
        
	    // The two table-style fields share the label table but differ by key; data1 below holds no
	    // values for them or for rostringlist.
	    form1.addField(new FormField("table","stringtable", FormFactory.FIELD_STRINGTABLE));
	    form1.addField(new FormField("table","stringlist", FormFactory.FIELD_STRINGLIST));
	    form1.addField(new FormField("rotable","rostringlist", FormFactory.FIELD_RO_STRINGLIST));
        
	    String buttons[] = {"button1","button2"};    

	    IData data1 = IDataFactory.create();
        
	    ValuesEmulator.put(data1,"key1","random text");
	    // The radio field takes its button labels from the field's parameter; the value under its
	    // key names the button to select.
	    ValuesEmulator.put(data1,"key2",buttons[0]);

	    JPanel panel1 = new JPanel(new BorderLayout());
	    // Built directly with the two-argument Form constructor rather than through
	    // createFormView.
	    Form view1 = new Form(form1, data1);
	    panel1.add(view1,BorderLayout.CENTER);
        
	    window.getContentPane().setLayout(new BorderLayout());
	    window.getContentPane().add(panel1,BorderLayout.CENTER);

	    // Printed before show(), so it reflects the data as held right after construction.
	    System.out.println(view1.getData());
        
            window.show();
   
        } catch (Exception e) {
            e.printStackTrace();
            ApplicationMediator.getInstance().quit(0);
        }
    }
}
