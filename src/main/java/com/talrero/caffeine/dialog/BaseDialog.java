package com.talrero.caffeine.dialog;

import com.talrero.caffeine.ApplicationMediator;
import com.talrero.caffeine.i18n.I18NUtil;
import com.talrero.caffeine.i18n.NonStringResourceBundle;
import com.talrero.caffeine.pref.CaffeinePreferences;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.im.InputContext;
import java.util.ResourceBundle;

import javax.swing.JDialog;

/**
 * This class is a BaseDialog that will be parent
 * to all the dialogs used in Caffeine.
 */
public class BaseDialog extends JDialog {
   /**
     * This class is for lightweight listener implementation.
     */
    private static class LightWeightListener extends MouseAdapter {
        /**
         * Keeps presses on the glass pane from reaching the components below while the dialog is
         * busy.
         */
        @Override
		public void mousePressed(MouseEvent ev)
        {
            //To block the mouse presses on the panel do nothing.
        }
    }

    private LightWeightListener gLightWeightListener;
    /**
     * Both constructors call initBusy, so every BaseDialog has the wait cursor and the mouse
     * blocker on its glass pane.
     */
    BaseDialog(java.awt.Dialog owner, String title, boolean modal)
    {
        super(owner, title, modal);
        initBusy();
    }

    public BaseDialog(Frame owner, String title, boolean modal)
    {
        super(owner, title ,modal);
        initBusy();
    }

    /**
     * Returns the input context to be used by this component.
     *
     * @return the input context for the component.
     */
    @Override
	public InputContext getInputContext(){
        InputContext context = super.getInputContext();
        // The owner's input context takes precedence; the mediator's dialog parent is used only
        // for dialogs with no owner.
        if(getOwner() != null)
            return getOwner().getInputContext();
        if(ApplicationMediator.getInstance().getParentForDialog() != null)
        {
            context = ApplicationMediator.getInstance().getParentForDialog().getInputContext();
        }
        return context;
    }

    //Number of outstanding setBusy(true) calls
    private int gBusyCount = 0;

    private void initBusy()
    {
        // The glass pane shows the wait cursor and swallows presses, but only while setBusy makes
        // it visible.
        Component glassPane = this.getGlassPane();
        glassPane.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
        this.gLightWeightListener = new LightWeightListener();
        glassPane.addMouseListener(this.gLightWeightListener);
    }

    /**
    * Sets this application busy.
    *
    * @param busy
    * A busy application will display
    * a wait-cursor.
    */
    public void setBusy(boolean busy)
    {
        // Calls nest as a counter, for example true, true, false leaves the count at 1, so the
        // dialog stays busy until every true is matched.
        if(busy)
        {
            gBusyCount++;
            if(gBusyCount == 1)
            {
                this.setCursor(Cursor.getPredefinedCursor(
                    Cursor.WAIT_CURSOR));
            }
        }
        else
        {
            // Extra false calls cannot push the count below zero, so a later true still makes the
            // dialog busy.
            if(gBusyCount > 0)
                gBusyCount --;
            if(gBusyCount == 0)
            {
                this.setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
            }
        }
        // Runs on every call, so the glass pane's visibility always follows the count.
        getGlassPane().setVisible(this.isBusy());
    }

    /**
    * Returns whether the application is
    * currently busy.
    *
    * @returns true if this application is busy,
    * false otherwise.
    */
    private boolean isBusy()
    {
        return (gBusyCount > 0);
    }

    /**
     * Saves the prefered location of this dialog.
     */
    public void savePreferredLocation()
    {
        // With null keys nothing is saved; subclasses pass real keys to remember the location.
        this.savePreferredLocation(null , null);
    }

    /**
     * Saves the prefered location of a dialog.
     *
     * @param dialog
     * The dialog whose preferred location shall be saved.
     * @param x
     * The preference key for the x coordinate of this dialog.
     * If this value is  <code>null</code> this field will
     * not be remembered.
     * @param y
     * The preference key for the y coordinate of this dialog.
     * If this value is  <code>null</code> this field will
     * not be remembered.
     */
    public static void savePreferredLocation(String x ,String y
                                             ,JDialog dialog)
    {
        // Either key null means the location is not remembered at all, not even in part.
        if ( x == null ||
                y == null)
            return;
        Point p = dialog.getLocation();
        CaffeinePreferences.getInstance().setProperty(x,String.valueOf(p.x));
        CaffeinePreferences.getInstance().setProperty(y,String.valueOf(p.y));

    }


    /**
     * Saves the prefered location of this dialog.
     *
     * @param x
     * The preference key for the x coordinate of this dialog.
     * If this value is  <code>null</code> this field will
     * not be remembered.
     * @param y
     * The preference key for the y coordinate of this dialog.
     * If this value is  <code>null</code> this field will
     * not be remembered.
     */
    public void savePreferredLocation(String x , String y)
    {
        savePreferredLocation( x , y , this);
    }

    /**
     * Loads the prefered location for this dialog, if it exists.
     *
     *
     */
    public void loadPreferredLocation()
    {
        // With null keys nothing is loaded, so setVisible leaves the location unchanged unless a
        // subclass passes keys.
        this.loadPreferredLocation(null ,null);
    }

    /**
     * Loads the prefered location for this dialog, if it exists.
     *
     * @param  x
     * The preference key for the x coordinate.
     * @param  y
     * The preference key for the y coordinate.
     */
    public void loadPreferredLocation(String x,String y)
    {
        loadPreferredLocation(x , y ,this);
    }

    public static void loadPreferredLocation(String x ,String y
                                             ,JDialog dialog)
    {
        if ( x == null || y == null)
            return;
        // load preferred location
        try
        {
            // A missing or non-numeric value throws NumberFormatException, and the dialog is then
            // centred on its parent.
            int pref_x = Integer.parseInt(CaffeinePreferences.getInstance().
                                          getProperty(x), 10);
            int pref_y = Integer.parseInt(CaffeinePreferences.getInstance().
                                          getProperty(y), 10);
            Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();

            //default values
            Point parentPoint = null;
            Component gParentFrame = dialog.getOwner();
            if(gParentFrame != null)
            {
                parentPoint = gParentFrame.getLocation();
            }

            // An x off the screen becomes the owner's horizontal middle, or 0 with no owner. For
            // example, an owner at x 100 and width 800 gives 500.
            if (pref_x < 0 || pref_x > screenSize.width)
	    {
		pref_x = 0;
		if(parentPoint != null)
		    pref_x = parentPoint.x +
			(gParentFrame.getSize().width)/2;
	    }
	    // y is checked alone, so only the bad coordinate is replaced and a valid one is kept.
	    if (pref_y < 0 || pref_y > screenSize.height )
	    {
		pref_y = 0;
		if(parentPoint != null)
		    pref_y =  parentPoint.y +
			(gParentFrame.getSize().height)/2;
	    }
            dialog.setLocation(pref_x,pref_y);
        } catch (NumberFormatException excep)
        {
            dialog.setLocationRelativeTo(dialog.getParent());
        }
    }

    /**
     * Saves the prefered size of this dialog.
     */
    public void savePreferredSize()
    {
        // Null keys make this a no-op; dispose still calls it for every dialog.
        this.savePreferredSize(null, null);
    }

    /**
     * Saves the prefered size of this dialog.
     *
     * @param  width
     * The preference key for the width of this dialog.
     * If this value is  <code>null</code> this field will
     * not be remembered.
     * @param  height
     * The preference key for the height of this dialog.
     * If this value is  <code>null</code> this field will
     * not be remebered.
     */
    public void savePreferredSize(String width,String height)
    {
        savePreferredSize(width,height, this);
    }

    /**
     * Saves the prefered size of this dialog.
     *
     * @param  dialog
     * The dialog whose preferred size needs to be saved.
     * @param  width
     * The preference key for the width of this dialog.
     * If this value is  <code>null</code> this field will
     * not be remembered.
     * @param  height
     * The preference key for the height of this dialog.
     * If this value is  <code>null</code> this field will
     * not be remebered.
     */
    public static void savePreferredSize(String width, String height
                                         ,JDialog dialog)
    {
        // Either key null means the size is not saved.
        if ( width == null || height == null)
            return;
        Dimension dim = dialog.getSize();
        CaffeinePreferences.getInstance().setProperty(width,String.valueOf(dim.width));
        CaffeinePreferences.getInstance().setProperty(height,String.valueOf(dim.height));
    }

    public Dimension getSavedPreferredSize()
    {
        // With null keys this always returns null, so callers must set a size themselves.
        return getSavedPreferredSize(null, null);
    }

    /**
     * Returns the saved size stored under the given width and height keys.
     *
     * @return
     * <code>null</code> if either key is <code>null</code>.
     */
    public static Dimension getSavedPreferredSize(String width, String height)
    {
        //Caution!!
        //This method won't check if the current frame size is
        //set if both the width and the height are null. This has to
        //be done by the caller method.
        if (width != null && height != null) {
            try {
                // load preferred size
                int pref_width = Integer.parseInt(CaffeinePreferences.
                                                  getInstance().getProperty(width), 10);
                int pref_height = Integer.parseInt(CaffeinePreferences.
                                                   getInstance().getProperty(height), 10);

                Dimension screenSize = Toolkit.getDefaultToolkit().
                    getScreenSize();

                // Only the upper bound is clamped: a saved size of 2000 on a 1600 wide screen
                // becomes 1600. Negative or zero values pass through.
                if(pref_width > screenSize.width) {
                    pref_width = screenSize.width;
                }
                if(pref_height > screenSize.height) {
                    pref_height = screenSize.height;
                }
                return new Dimension(pref_width, pref_height);
            }
            catch (NumberFormatException excep) {
                // Use the confirmation dialog width for both sides
                ResourceBundle uiLocaleElements = I18NUtil.getUiLocaleElements();
                // A missing or bad saved size gives a square dialog with the confirmation dialog
                // width on each side.
                int tempSize = ((Integer)uiLocaleElements.getObject(
                                                                    NonStringResourceBundle.KEY_CONFIRMATION_DIALOG_WIDTH)).intValue();
                return new Dimension(tempSize,tempSize);
            }
        }
        else {
            return null;
        }
    }
    /**
     * Cleanup method for this dialog. A sub-class of BaseDialog
     * will overwrite this method to release resources when the
     * dialog is disposed.
     */
    public void cleanup()
    {
    }

    @Override
	public void setVisible(boolean show)
    {
        // The location is loaded before super.setVisible, so the dialog shows up where it was last
        // placed.
        if ( show == true )
        {
            // load preferred location
            loadPreferredLocation();
        }
        super.setVisible(show);
    }

    @Override
	public void dispose()
    {
        // save preferred location
        savePreferredLocation();
        // Location and size are saved before super.dispose, while the dialog still holds its final
        // bounds.
        savePreferredSize();
        super.dispose();
    }
}
