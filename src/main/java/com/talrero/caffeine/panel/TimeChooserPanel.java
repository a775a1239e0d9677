/*
 * Swing panel for choosing a discard timeout: either "never discard" or a count plus a unit, where
 * each unit is stored as its length in seconds. The two radio buttons switch the count field and
 * unit combo on or off through makeItRepaint and fire a VALUE_CHANGED property change. A combo
 * change caps the count and records the unit. updateValue copies the field text into timeout and
 * notifies action listeners. getTimeout multiplies timeout by the selected unit, and
 * setTimeoutWithInt splits a seconds total back into the largest unit that divides it exactly.
 */
package com.talrero.caffeine.panel;

import com.talrero.caffeine.ApplicationMediator;
import com.talrero.caffeine.action.ActionKeys;
import com.talrero.caffeine.i18n.CaffeineStrings;
import com.talrero.caffeine.i18n.I18NUtil;
import com.talrero.caffeine.text.NumericTextField;
import com.talrero.caffeine.utils.CaffeineUtils;
import com.talrero.caffeine.utils.FormattedException;
import com.talrero.caffeine.utils.NonLocalizableConstants;
import com.wm.util.IntEnum;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.HashMap;
import java.util.Vector;

import javax.swing.ButtonGroup;
import javax.swing.DefaultComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

/** Time and units chooser panel. */
public class TimeChooserPanel extends DefaultPanel implements DocumentListener
{
	//all 'values' are in seconds
	private static final Integer UNIT_SECONDS = new Integer( 1 );
	private static final Integer UNIT_MINUTES = new Integer( 60*UNIT_SECONDS.intValue() );
	private static final Integer UNIT_HOURS   = new Integer( 60*UNIT_MINUTES.intValue() );
	private static final Integer UNIT_DAYS    = new Integer( 24*UNIT_HOURS.intValue() );
	private static final Integer UNIT_WEEKS   = new Integer( 7*UNIT_DAYS.intValue() );
	private static final Integer UNIT_MONTHS  = new Integer( 30*UNIT_DAYS.intValue() );
	/**
	 * Months are a fixed 30 days and years a fixed 365 days (2592000 and 31536000 seconds);
	 * setTimeoutWithInt relies on these exact multiples.
	 */
	private static final Integer UNIT_YEARS   = new Integer( 365*UNIT_DAYS.intValue() );
	private static final String UNIT_SECONDS_STRING = CaffeineStrings.UNITS_SECONDS;
	private static final String UNIT_MINUTES_STRING = CaffeineStrings.UNITS_MINUTES;
	private static final String UNIT_HOURS_STRING = CaffeineStrings.UNITS_HOURS;
	private static final String UNIT_DAYS_STRING = CaffeineStrings.UNITS_DAYS;
	private static final String UNIT_WEEKS_STRING = CaffeineStrings.UNITS_WEEKS;
	private static final String UNIT_MONTHS_STRING = CaffeineStrings.UNITS_MONTHS;
	private static final String UNIT_YEARS_STRING = CaffeineStrings.UNITS_YEARS;
	public static final String VALUE_CHANGED="value_changed";
	//these maxes are based on the max value of a signed integer in seconds
	private static final int UNIT_SECONDS_MAX = 2144448000;
	/**
	 * Each cap times its unit stays at or below 2144448000, which is 68 years of seconds and under
	 * Integer.MAX_VALUE. For example, 24820 days * 86400 = 2144448000 and 816 months * 2592000 =
	 * 2115072000, so getTimeout's multiplication does not overflow for a capped count.
	 */
	private static final int UNIT_MINUTES_MAX = 35740800;
	private static final int UNIT_HOURS_MAX = 595680;
	private static final int UNIT_DAYS_MAX = 24820;
	private static final int UNIT_WEEKS_MAX = 3536;
	private static final int UNIT_MONTHS_MAX = 816;
  private static final int UNIT_YEARS_MAX = 68;
	// Hint texts
	private static final String SECONDS_TOOL_TIP = CaffeineStrings.SECONDS_TOOL_TIP;
	private static final String MINUTES_TOOL_TIP = CaffeineStrings.MINUTES_TOOL_TIP;
	private static final String HOURS_TOOL_TIP = CaffeineStrings.HOURS_TOOL_TIP;
	private static final String DAYS_TOOL_TIP = CaffeineStrings.DAYS_TOOL_TIP;
	private static final String WEEKS_TOOL_TIP = CaffeineStrings.WEEKS_TOOL_TIP;
	private static final String MONTHS_TOOL_TIP = CaffeineStrings.MONTHS_TOOL_TIP;
	private static final String YEARS_TOOL_TIP = CaffeineStrings.YEARS_TOOL_TIP;
	
	/**
	 * Combo order; these Integer instances are also the keys of every unit map, so lookups by the
	 * combo's selected item find them.
	 */
	private static final Integer[] defaultUnits = { UNIT_SECONDS, UNIT_MINUTES, UNIT_HOURS,
												UNIT_DAYS, UNIT_WEEKS, UNIT_MONTHS, UNIT_YEARS };

	private static final String UNKNOWN_UNIT 			= CaffeineStrings.UNKNOWN_UNIT;

	private static String LABEL_DISCARD_AFTER	 = CaffeineStrings.LABEL_DISCARD_AFTER;
	private static String LABEL_NEVER_DISCARD = CaffeineStrings.LABEL_NEVER_DISCARD;

	/**
	 * Singular unit names, used by getDisplayString when the count is exactly 1.
	 */
	private static final HashMap unitStringsSingular = new HashMap();
	
	/**
	 * Filled in layoutComponents; read by the renderer, checkMaxSize and getDisplayString.
	 */
	private HashMap unitStrings = new HashMap();
	private HashMap unitToolTips = new HashMap();
	/**
	 * Caps are keyed by unit display string, not by the Integer unit, so checkMaxSize translates
	 * through unitStrings first.
	 */
	private IntEnum maxUnitEnum = new IntEnum(0);
	private transient Vector actionListeners;
	private NumericTextField valueField;
	/**
	 * Count in the selected unit, not seconds; null until setTimeout is first called.
	 */
	private Integer timeout;
	/**
	 * Mirrors the combo selection through updateUnit and setUnit.
	 */
	private Integer unit = UNIT_SECONDS;
	private JComboBox unitCombo;
	private JRadioButton discardAfterRB;
	private JRadioButton neverDiscardRB;
	/**
	 * Lets the radio listeners ignore a click on the button that is already selected.
	 */
	private JRadioButton previouslySelectedRB;
	/**
	 * Read by makeItRepaint, which keeps the field and combo disabled while this is false.
	 */
	private boolean wholeToolEnabled= true;
	

	static
	{
		unitStringsSingular.put( UNIT_SECONDS, CaffeineStrings.UNITS_SECOND );
		unitStringsSingular.put( UNIT_MINUTES, CaffeineStrings.UNITS_MINUTE );
		unitStringsSingular.put( UNIT_HOURS, CaffeineStrings.UNITS_HOUR );
		unitStringsSingular.put( UNIT_DAYS, CaffeineStrings.UNITS_DAY );
		unitStringsSingular.put( UNIT_WEEKS, CaffeineStrings.UNITS_WEEK );
		unitStringsSingular.put( UNIT_MONTHS, CaffeineStrings.UNITS_MONTH );
		unitStringsSingular.put( UNIT_YEARS, CaffeineStrings.UNITS_YEAR );
	}

	/** Constructor. */
	public TimeChooserPanel()
	{
		init();
	}

	private void init()
	{
		//so we can use a cool string (and it'll be i18n)
		createMaxHash();
		// Both tables are built before layoutComponents, whose listeners consult them.
		createToolTipsHash();
		layoutComponents();
	}


	/**
	 * enable or disable this panel
	 * @param enableIt
	 */
	public void setToolEnabled(boolean enableIt)
	{
		// Recorded so a later makeItRepaint keeps everything off. Enabling here turns the field
		// and combo on even when never-discard is selected, until makeItRepaint runs again.
		this.wholeToolEnabled = enableIt;
		valueField.setEnabled(enableIt);
		unitCombo.setEnabled(enableIt);
		discardAfterRB.setEnabled(enableIt);
		neverDiscardRB.setEnabled(enableIt);
	}

	/**
	 * sets the discard radio button selected or not
	 */
	public void setDiscardButtons(boolean discard)
	{
		// setSelected does not fire action listeners, so no repaint or VALUE_CHANGED happens here.
		// Recording previouslySelectedRB makes a later click on the same button a no-op.
		if( discard) {
			this.discardAfterRB.setSelected( discard);
			this.previouslySelectedRB = this.discardAfterRB;
		} else {
			this.neverDiscardRB.setSelected( !discard);
			this.previouslySelectedRB = this.neverDiscardRB;
		}
	}



	/**
	 * return true if the 'neverDiscard' radio is selected. else false
	 */
	public boolean isNeverDiscardSelected()
	{
		if( this.neverDiscardRB.isSelected() == true)	{
			return true;
		} else {
			return false;
		}
	}

	private void createMaxHash()
	{
		maxUnitEnum.addInt( UNIT_SECONDS_STRING, UNIT_SECONDS_MAX );
		maxUnitEnum.addInt( UNIT_MINUTES_STRING, UNIT_MINUTES_MAX );
		maxUnitEnum.addInt( UNIT_HOURS_STRING, UNIT_HOURS_MAX );
		maxUnitEnum.addInt( UNIT_DAYS_STRING, UNIT_DAYS_MAX );
		maxUnitEnum.addInt( UNIT_WEEKS_STRING, UNIT_WEEKS_MAX );
		maxUnitEnum.addInt( UNIT_MONTHS_STRING, UNIT_MONTHS_MAX );
		maxUnitEnum.addInt( UNIT_YEARS_STRING, UNIT_YEARS_MAX );
	}
	
	private void createToolTipsHash()
	{
		unitToolTips.put( UNIT_SECONDS, SECONDS_TOOL_TIP );
		unitToolTips.put( UNIT_MINUTES, MINUTES_TOOL_TIP );
		unitToolTips.put( UNIT_HOURS, HOURS_TOOL_TIP );
		unitToolTips.put( UNIT_DAYS, DAYS_TOOL_TIP );
		unitToolTips.put( UNIT_WEEKS, WEEKS_TOOL_TIP );
		unitToolTips.put( UNIT_MONTHS, MONTHS_TOOL_TIP );
		unitToolTips.put( UNIT_YEARS, YEARS_TOOL_TIP );
	}
	
	private void checkMaxSize( Integer selectedUnit)
	{
	    String selectedUnitString = (String)unitStrings.get( selectedUnit);
		// Passes the years cap as the second argument for a unit string not in the table.
		int theMax = maxUnitEnum.getInt( selectedUnitString, UNIT_YEARS_MAX);
		String intString = valueField.getText();
		int currentNumber = I18NUtil.parseInt( intString);
		// Example: 40000000 with minutes selected exceeds 35740800, so an error is shown and the
		// field is rewritten to 35740800.
		if( currentNumber > theMax){
			Integer tempInteger = new Integer( theMax);
			String tempString = tempInteger.toString();
			String theReason = CaffeineStrings.get( CaffeineStrings.OVER_MAX_VALUE_UNIT, tempString);
			ApplicationMediator.getInstance().showError( new FormattedException( new Exception(), "", theReason));
			valueField.setText( String.valueOf(theMax));
		}
		
		// The tooltip is refreshed on every call, whether or not the value was capped.
		String currentToolTip = (String)unitToolTips.get( selectedUnit);
		valueField.setToolTipText( currentToolTip);	
	}
	
	private void layoutComponents()
	{
		int anchor = GridBagConstraints.NORTHWEST;
		int fill = GridBagConstraints.HORIZONTAL;

		GridBagLayout gbLayout = new GridBagLayout();
		setLayout( gbLayout );


		// the radio button to never discard

		neverDiscardRB = new JRadioButton();
		neverDiscardRB.setText( LABEL_NEVER_DISCARD);
		// Called before discardAfterRB exists. The false branch touches only neverDiscardRB, so it
		// starts out selected.
		setDiscardButtons( false);
		neverDiscardRB.addActionListener( new ActionKeys ( null,"DisableChooser"){
			public void actionPerformed (ActionEvent e){
				// Only a real switch away from the other button repaints and fires VALUE_CHANGED;
				// repeated clicks return early.
				if(previouslySelectedRB != neverDiscardRB )	{
					makeItRepaint();
					valueChanged();
					previouslySelectedRB = neverDiscardRB;
				} else 	{
					return;
				}
			}
		});
		
		discardAfterRB = new JRadioButton();
		discardAfterRB .setText( LABEL_DISCARD_AFTER);
		discardAfterRB.addActionListener( new ActionKeys ( null,"EnableChooser"){
			public void actionPerformed (ActionEvent e){
				if( previouslySelectedRB != discardAfterRB)	{
					makeItRepaint();
					valueChanged();
					previouslySelectedRB = discardAfterRB;
				} else {
					return;
				}
			}
		});

		// Time-to-live toggle button group
		ButtonGroup timeToLiveButtonGroup = new ButtonGroup();
		// The group makes the two buttons mutually exclusive, so exactly one reflects the discard
		// mode after a click.
		timeToLiveButtonGroup.add( neverDiscardRB );
		timeToLiveButtonGroup.add( discardAfterRB );

		// Row 1 holds never-discard; row 2 holds discard-after, the count field, the unit combo
		// and a filler, in columns 0 to 3.
		GridBagConstraints gbConstraints = CaffeineUtils.setGridBagConstraints( 0, 1, anchor, fill, 0.0, 0.0, 1, 1 );
		gbLayout.setConstraints(neverDiscardRB, gbConstraints);
		add( neverDiscardRB );
		fill = GridBagConstraints.NONE;
		gbConstraints = CaffeineUtils.setGridBagConstraints( 0, 2, anchor, fill, 0.0, 0.0, 1, 1 );
		gbLayout.setConstraints( discardAfterRB, gbConstraints );
		add( discardAfterRB );

		valueField = new NumericTextField( NumericTextField.INT, 11, true, true, false );
		valueField.setNullAllowed( false );
		// Every edit of the count marks the panel modified, including programmatic setText calls.
		valueField.getDocument().addDocumentListener(this);
		gbConstraints = CaffeineUtils.setGridBagConstraints( 1, 2, anchor, fill, 0.0, 0.0, 1, 1 );
		gbLayout.setConstraints( valueField, gbConstraints );
		add( valueField );

		// Unit

		unitStrings.put( UNIT_SECONDS, UNIT_SECONDS_STRING );
		unitStrings.put( UNIT_MINUTES, UNIT_MINUTES_STRING );
		unitStrings.put( UNIT_HOURS, UNIT_HOURS_STRING );
		unitStrings.put( UNIT_DAYS, UNIT_DAYS_STRING );
		unitStrings.put( UNIT_WEEKS, UNIT_WEEKS_STRING );
		unitStrings.put( UNIT_MONTHS, UNIT_MONTHS_STRING );
		unitStrings.put( UNIT_YEARS, UNIT_YEARS_STRING );

		unitCombo = new JComboBox();
		unitCombo.setRenderer(new UnitRenderer());
		// The model holds the Integer second lengths; UnitRenderer turns each into its display
		// name.
		unitCombo.setModel(new DefaultComboBoxModel(defaultUnits));
		unitCombo.addActionListener( new ActionKeys ( null,"CheckMaxSize"){
			public void actionPerformed (ActionEvent e){
				// The count is capped against the newly selected unit before the unit is recorded.
				checkMaxSize( (Integer)unitCombo.getSelectedItem());
				updateUnit();
			}
		});
		fill = GridBagConstraints.HORIZONTAL;
		gbConstraints = CaffeineUtils.setGridBagConstraints( 2, 2, anchor, fill, 0.0, 0.0, 1, 1 );
		gbLayout.setConstraints( unitCombo, gbConstraints );
		add( unitCombo );

		fill = GridBagConstraints.BOTH;
		JPanel filler = new JPanel();
		// The filler alone has weight, so it takes all spare space and keeps the controls at their
		// preferred size on the left.
		gbConstraints = CaffeineUtils.setGridBagConstraints( 3, 2, anchor, fill, 1.0, 1.0, 1, 1 );
		gbLayout.setConstraints( filler, gbConstraints );
		add( filler );
	}

	private void valueChanged()	{
		// Old and new values are both null, so listeners learn only that something changed and
		// read the state through the getters.
		firePropertyChange( VALUE_CHANGED );
	}

	private void firePropertyChange( String propertyName )
	{
		super.firePropertyChange( propertyName, null, null );
	}

	public void makeItRepaint()
	{
	    // Deferred to the event thread. The radio state is read when the task runs, not when it is
	    // queued.
	    SwingUtilities.invokeLater( new Runnable() {
		    public void run(){
		        getComponentForLayout().revalidate();
		        getComponentForLayout().repaint();
		        if( wholeToolEnabled	== true)  {
		            // The count field and combo are usable only in discard-after mode, and only
		            // while the whole tool is enabled; the background colour follows the field's
		            // enabled state.
		            valueField.setEnabled(discardAfterRB.isSelected());
		            if( valueField.isEnabled())
		                valueField.setBackground(NonLocalizableConstants.TEXTFIELD_BACKGROUND_COLOR);
		                else	                    
		                valueField.setBackground(UIManager.getColor( "TextField.inactiveBackground"));
		            unitCombo.setEnabled(discardAfterRB.isSelected());
		        }	else	{
		            valueField.setEnabled(false);
		            valueField.setBackground(UIManager.getColor( "TextField.inactiveBackground"));
		            unitCombo.setEnabled(false);
		        }
		    }
	    });
	}

	private class UnitRenderer extends DefaultListCellRenderer
	{
		public Component getListCellRendererComponent(
                    JList list,
                    Object value,
                    int index,
                    boolean isSelected,
                    boolean cellHasFocus)
		{
			JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
			// value is a unit Integer; anything without a name is shown as UNKNOWN_UNIT.
			String str = (String) unitStrings.get( value);
			if( str == null) str = UNKNOWN_UNIT;
			label.setText( str);
			return label;
		}
	}
	
	public void updateUnit()
	{
			Integer newUnit = (Integer)unitCombo.getSelectedItem();
			setUnit( newUnit );
			setModified(true);
	}

	
	public void updateValue()
	{			
		// Capping first rewrites an oversized count, so the parse below sees the capped text.
		checkMaxSize( (Integer)unitCombo.getSelectedItem());
		String intValue = valueField.getText();
		Integer value = null;
		// Empty text, and text that Integer parsing rejects, both become a count of 0.
		if( intValue == null || intValue.length() == 0)
			value = new Integer( 0 );
		else
		{
			try
			{
				value = new Integer( intValue );
			}
			catch( Exception ex )
			{
				value = new Integer( 0 );
			}
		}
		// setTimeout writes the count back into the field, turning empty text into "0".
		setTimeout( value );
		
		fireActionPerformed( new ActionEvent( this, 0, "timeout" ));
	}
		
	private void fireActionPerformed( ActionEvent e )
	{
		if( actionListeners != null )
		{
			// The listener count is read once before the loop, and each listener gets the same
			// event.
			Vector listeners = actionListeners;
			int count = listeners.size();
			for( int i = 0; i < count; i++ )
				((ActionListener)listeners.elementAt( i )).actionPerformed( e );
		}
	}

	public void setTimeout( Integer newTimeout ) {
		Integer oldTimeout = timeout;
		timeout = newTimeout;
		// A null timeout is stored but leaves the field text unchanged.
		if(newTimeout != null) {
		    String newTimeoutString = newTimeout.toString();
		    valueField.setText( newTimeoutString );
		}
	}


	/**
	 * Used to set the timeout at the beggining based on a seconds timeout.
	 * the new timeout should be in seconds
	 */
	public void setTimeoutWithInt( int newTimeOut ) {
		// Zeroing the field first means the combo's max check, which setSelectedItem can trigger,
		// sees 0 rather than old text that may exceed the new unit's cap.
		valueField.setText( "0" );
		Integer toConvert = new Integer(newTimeOut);
		// Zero and negative totals skip unit detection and are shown as raw seconds.
		if( newTimeOut > 0) {
            double toTestDouble = toConvert.doubleValue();
            // Units are tried from largest to smallest, and the first that divides exactly wins;
            // IEEEremainder is 0 only for an exact multiple. Examples: 604800 picks weeks with
            // count 1, 2592000 picks months (not 30 days), 7200 gives 2 hours, and 90 falls
            // through to 90 seconds.
            if(Math.IEEEremainder( toTestDouble, UNIT_YEARS.doubleValue()) == 0) {
        		unitCombo.setSelectedItem( UNIT_YEARS);
        		valueField.setToolTipText( YEARS_TOOL_TIP);
        		Integer theSetting = new Integer( toConvert.intValue()/UNIT_YEARS.intValue());
		        setTimeout( theSetting);
            } else if(Math.IEEEremainder(toTestDouble, UNIT_MONTHS.doubleValue()) == 0) {        	
				unitCombo.setSelectedItem( UNIT_MONTHS);
				valueField.setToolTipText( MONTHS_TOOL_TIP);
				Integer theSetting = new Integer( toConvert.intValue()/UNIT_MONTHS.intValue());
				setTimeout( theSetting);
            } else if(Math.IEEEremainder(toTestDouble, UNIT_WEEKS.doubleValue())==0) { 
            	unitCombo.setSelectedItem( UNIT_WEEKS);
            	valueField.setToolTipText( WEEKS_TOOL_TIP);
            	Integer theSetting = new Integer( toConvert.intValue()/UNIT_WEEKS.intValue());
            	setTimeout( theSetting);
            } else if(Math.IEEEremainder(toTestDouble,UNIT_DAYS.doubleValue())==0) { 
            	unitCombo.setSelectedItem( UNIT_DAYS);
            	valueField.setToolTipText( DAYS_TOOL_TIP);
            	Integer theSetting = new Integer( toConvert.intValue()/UNIT_DAYS.intValue());
            	setTimeout( theSetting);
            } else if(Math.IEEEremainder(toTestDouble,UNIT_HOURS.doubleValue())==0) { 
            	unitCombo.setSelectedItem( UNIT_HOURS);
            	valueField.setToolTipText( HOURS_TOOL_TIP);
            	Integer theSetting = new Integer( toConvert.intValue()/UNIT_HOURS.intValue());
            	setTimeout( theSetting);
            } else if(Math.IEEEremainder(toTestDouble,UNIT_MINUTES.doubleValue())==0){ 
            	unitCombo.setSelectedItem( UNIT_MINUTES);
            	valueField.setToolTipText( MINUTES_TOOL_TIP);
            	Integer theSetting = new Integer( toConvert.intValue()/UNIT_MINUTES.intValue());
            	setTimeout( theSetting);
            } else {
            	unitCombo.setSelectedItem( UNIT_SECONDS);
            	valueField.setToolTipText( SECONDS_TOOL_TIP);
            	setTimeout( toConvert);
            } 
		} else {
			unitCombo.setSelectedItem( UNIT_SECONDS);
        	valueField.setToolTipText( SECONDS_TOOL_TIP);
        	setTimeout( toConvert);			
		}
	}
	
	public int getTimeout()
	{
		// Never-discard always reports 0 seconds, whatever the field holds.
		if( neverDiscardRB.isSelected()== true){
			return 0;
		}
		// the selected unit is its length in seconds
		Integer theCurrentUnit = (Integer)unitCombo.getSelectedItem();
		int unitsMultiplyer = theCurrentUnit.intValue();
		// The combo item is the unit's length in seconds, e.g. a count of 3 in hours gives 3 *
		// 3600 = 10800.
		int theCompiledInt = timeout.intValue() * unitsMultiplyer;
		return theCompiledInt;
	}
	
	public Integer getTimeoutAsInteger(){
		// Boxed form of getTimeout, so it is also 0 for never-discard.
		int theInt = getTimeout();
		Integer returnValue = new Integer( theInt);
		return returnValue;
	}

	public void setUnit( Integer newUnit )
	{
		Integer oldUnit = unit;
		// The unit is assigned before the comparison, so the combo listener reached through
		// setSelectedItem finds it already equal and returns early.
		unit = newUnit;

		// Compares references, which works because units come from the same shared Integer
		// constants.
		if( oldUnit == newUnit ) return;
		
		unitCombo.setSelectedItem( unit );
		repaint();
	}

	public Integer getUnit()
	{
		return unit;
	}

	public void updateActionList()
	{
		super.updateActionList();
		// Re-applies the radio-driven enable state after the inherited update.
		makeItRepaint();
	}



	/**
	 * returns for the text value for the panel: eg, 10 minutes or never discarded
	 */
	public String getDisplayString()
	{
		if( this.neverDiscardRB.isSelected() == true) {
			return LABEL_NEVER_DISCARD;
		}
		// Built from the field text rather than the stored timeout, so unsaved edits are shown.
		String timeoutString = valueField.getText();
		int timeoutValue = I18NUtil.parseInt( timeoutString);
		String unitString;
		 
		// A count of exactly 1 takes the singular name, e.g. "1" with hours selected uses the
		// singular hour string.
		if( timeoutValue == 1){
			unitString = (String)unitStringsSingular.get( unitCombo.getSelectedItem());
		} else {
			unitString = (String)unitStrings.get( unitCombo.getSelectedItem());
		}
		
	    return CaffeineStrings.get( CaffeineStrings.UITIMECHOOSER_DISPLAY_STRING, new Object[]{ timeoutString, unitString});
	}

	public void insertUpdate(DocumentEvent e) {
		// All three document callbacks just mark the panel modified.
		setModified(true);
	}

	public void removeUpdate(DocumentEvent e) {
		setModified(true);
	}

	public void changedUpdate(DocumentEvent e) {
		setModified(true);
	}
	
	public void setSynchronousErrorDialog( boolean shouldBeSynchronous)
	{
		// Delegates to the count field, which owns the error dialog.
		valueField.setSynchronousErrorDialog( shouldBeSynchronous);
	}

	/**
	 * Verify that the input field text is valid.
	 *
	 * @return true if the input text is valid.
	 */
	public boolean validateText() {
		// Checks only the count field; the unit combo always holds one of the seven units.
		return valueField.validateText();
	}
}
