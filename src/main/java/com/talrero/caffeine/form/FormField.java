/*
 * Describes one form field: its label, lookup key, FormFactory type code, optional type-specific
 * parameter, font and position, plus public slots for Swing components and a constraints table
 * that this class only stores. The shorter constructors chain to the full one, filling in a null
 * parameter, the look-and-feel label font and position -1.
 */
package com.talrero.caffeine.form;

import java.awt.Font;
import java.util.Hashtable;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.UIManager;

/**
 * This class is imported so much ... it is a core class ...
 * [Also see Form.java]
 */
public class FormField {

   public Font   gFont;
   public String gLabel;
   public int    gType;
   public String gKey;
   public Object gParm;
   public JComponent gComponent;
   public JLabel     gLabelComponent;
   public int        gPosition;
   private Hashtable gConstraints;	// to hold the constraint for each of the Java Types

	public FormField(String label, String key, int type)
	{
		this(label, key, type, null);
	}

	public FormField(String label, String key, int type, Object parm)
	{
		this(label, key, type, parm,
				UIManager.getFont("Label.font"), -1);
	}
	
   public FormField(String label, String key, int type, Object parm, 
                    Font font, int position)
   {
      gLabel      = label;
      gKey        = key;
      gType       = type;
      gParm       = parm;
      gFont       = font;
      gPosition   = position;
   }
    
    /**
     * False for label, read-only, button and scrollable-label types, and for a checkbox whose
     * parameter is a String; a checkbox with a null parameter still uses a label.
     */
    public boolean usesLabel()
    {
	return !( (gType == FormFactory.FIELD_TOPLABEL) || 
		  (gType == FormFactory.FIELD_TOPREADONLY) || 
		  (gType == FormFactory.FIELD_SCROLLABLE_LABLE) || 
		  (gType == FormFactory.FIELD_BUTTON) ||
		  ( (gType == FormFactory.FIELD_CHECKBOX) &&
		    (gParm instanceof String) ) );
    }
    
	public void setConstraints(Hashtable constraints) {
		gConstraints = constraints;
	}
	
	public Hashtable getConstraints() {
		return gConstraints;
	}

}
