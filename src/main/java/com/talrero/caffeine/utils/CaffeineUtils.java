package com.talrero.caffeine.utils;

import com.talrero.berkeley.util.BerkeleyUtil;
import com.talrero.caffeine.ApplicationMediator;
import com.talrero.caffeine.DefaultFrame;
import com.talrero.caffeine.Factories;
import com.talrero.caffeine.PreviousFocusOwnerManager;
import com.talrero.caffeine.button.MenuButton;
import com.talrero.caffeine.button.SynchronousMouseRolloverListener;
import com.talrero.caffeine.form.Form;
import com.talrero.caffeine.i18n.CaffeineStrings;
import com.talrero.caffeine.i18n.I18NUtil;
import com.talrero.caffeine.i18n.Icons;
import com.talrero.caffeine.panel.ArbitraryDataPanel;
import com.talrero.caffeine.panel.LabelPanel;
import com.talrero.caffeine.table.CaffeineTableModel;
import com.talrero.caffeine.table.StringTable;
import com.talrero.caffeine.table.ToolBarTable;
import com.talrero.caffeine.text.CaffeineTextArea;
import com.talrero.caffeine.text.CaffeineTextField;
import com.talrero.caffeine.text.ReadOnlyTextArea;
import com.talrero.caffeine.tree.CaffeineTree;
import com.talrero.caffeine.wizard.CaffeineWizardPage;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.data.ValuesEmulator;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSRecord;
import com.wm.util.Debug;
import com.wm.util.Values;
import com.wm.util.coder.IDataXMLCoder;
import com.wm.util.coder.XMLCoderWrapper;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridBagConstraints;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Method;
import java.text.CollationKey;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.MissingResourceException;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JRootPane;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.JToolBar;
import javax.swing.ListSelectionModel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.BevelBorder;
import javax.swing.border.Border;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;
import javax.swing.plaf.basic.BasicSplitPaneDivider;

public class CaffeineUtils
{
	/**
	 * Registers a default focus-owner manager once, when the class is first used, so the focus
	 * helpers below find one. An existing registration is kept.
	 */
	static
	{
		PreviousFocusOwnerManager check = (PreviousFocusOwnerManager) Factories
				.get(PreviousFocusOwnerManager.class);
		if (check == null)
		{
			Factories.set(PreviousFocusOwnerManager.class,
					new PreviousFocusOwnerManager());
		}
	}

	public static final double GIVE_TOP_COMPONENT_EXTRA_SPACE = 1.0;

	public static final double GIVE_RIGHT_COMPONENT_EXTRA_SPACE = 0.0;

	public static final double DIVIDE_EXTRA_SPACE_EQUALLY = 0.5;

	public static final double GIVE_LEFT_COMPONENT_EXTRA_SPACE = 1.0;

	private static final String WHITE_SPACE_DELIMS = " \t\r\n";

	private static final String JavaVersionConstant = "java.version";

	public static final String DEVELOPER_CONTEXT = "Developer";

	public static final Object[] ZERO_LENGTH_OBJECT_ARRAY = new Object[0];

	public static final String[] ZERO_LENGTH_STRING_ARRAY = new String[0];

	/**
	 * Get the java version of the virtual machine
	 * 
	 * @return the value of the <code>java.version</code> system property
	 */
	public static String getJavaVersion()
	{
		return System.getProperty(JavaVersionConstant);
	}

	/**
	 * Convenience function to get an Object array out of a Vector
	 */
	public static Object[] vectorToArray(Vector vector)
	{
		Object[] array = new Object[vector.size()];
		vector.copyInto(array);
		return array;
	}

	/**
	 * Convenience method to get a Vector out of an Object array.
	 */
	public static Vector arrayToVector(Object[] array)
	{
		Vector vector = new Vector(array.length);
		for (int i = 0; i < array.length; i++)
		{
			vector.addElement(array[i]);
		}
		return vector;
	}

	/**
	 * Convenience function to get a String array out of a Vector
	 */
	public static String[] vectorToStringArray(Vector vector)
	{
		String[] array = new String[vector.size()];
		vector.copyInto(array);
		return array;
	}

	/**
	 * Determine if an Object can be found within an Object Array.
	 * 
	 * <p>
	 * This simply walks the array, calling the equals() method of each element
	 * until one returns true. If none return true, a false is returned.
	 * </p>
	 * 
	 * @param ObjectArray
	 *            an Object array into which to search
	 * @param object
	 *            the Object to search for within the ObjectArray
	 * @return true if the object was found in the array. If the array is null,
	 *         returns false.
	 */
	public static boolean contains(Object[] ObjectArray, Object object)
	{
		if (ObjectArray == null)
		{
			return false;
		}
		for (int i = 0; i < ObjectArray.length; i++)
		{
			if (ObjectArray[i].equals(object))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Sort an integer array in place using the "Selection Sort" routine.
	 * 
	 * @param indexes
	 *            the array of indices to be sorted
	 * @param ascending
	 *            sort order
	 */
	public static void sort(int[] indexes, boolean ascending)
	{
		int n = indexes.length;
		for (int i = 0; i < n - 1; i++)
		{
			int k = i;
			for (int j = i + 1; j < n; j++)
			{
				int result;
				if (indexes[j] > indexes[k])
				{
					result = (1);
				}
				else if (indexes[j] < indexes[k])
				{
					result = (-1);
				}
				else
				{
					result = (0);
				}
				if (ascending)
				{
					// Only a strictly smaller or larger value moves k. Equal values keep the
					// earlier index, though later swaps can still reorder equal elements.
					if (result < 0)
					{
						k = j;
					}
				}
				else
				{
					if (result > 0)
					{
						k = j;
					}
				}
			}
			int tmp = indexes[i];
			indexes[i] = indexes[k];
			indexes[k] = tmp;
		}
	}

	/**
	 * Check if the IData is empty or not
	 * 
	 * @return boolean true if empty else false
	 */
	public static boolean isEmpty(IData data)
	{
		return (ValuesEmulator.size(data) == 0);
	}

	/**
	 * Defining the GridBagConstraints for which Screen has to be redrawn.
	 * 
	 * <p>
	 * The following will have to be passed on to the method.
	 * 
	 * <ul>
	 * 
	 * <li> pos_x specifies the cell at the left of the component's display area,
	 * where the leftmost cell has gridx=0. <code>GridBagConstraints.REMAINDER</code>
	 * may be used for the last component in the row. The default value is
	 * <code>GridBagConstraints.RELATIVE</code>. </li>
	 * 
	 * <li> pos_y specifies the cell at the top of the component's display area,
	 * where the topmost cell has gridy=0. <code>GridBagConstraints.REMAINDER</code>
	 * may be used for the last component in the column. The default value is
	 * <code>GridBagConstraints.RELATIVE</code>. </li>
	 * 
	 * <li> anchor used when the component's display area is larger than the
	 * component's requested size to determine where (within the area) to place
	 * the component <code>GridBagConstraints.CENTER</code> (the default) or
	 * <code>GridBagConstraints.NORTH</code>,
	 * <code>GridBagConstraints.NORTHEAST</code>,
	 * <code>GridBagConstraints.EAST</code>,
	 * <code>GridBagConstraints.SOUTHEAST</code>,
	 * <code>GridBagConstraints.SOUTH</code>,
	 * <code>GridBagConstraints.SOUTHWEST</code>,
	 * <code>GridBagConstraints.WEST</code>, or
	 * <code>GridBagConstraints.NORTHWEST</code>. </li>
	 * 
	 * <li> fill used when the component's display area is larger than the
	 * component's requested size to determine whether (and how) to resize the
	 * component <code>GridBagConstraints.NONE</code> (the default),
	 * <code>GridBagConstraints.VERTICAL</code>,
	 * <code>GridBagConstraints.HORIZONTAL</code>, or
	 * <code>GridBagConstraints.BOTH</code>. </li>
	 * 
	 * <li> weight_x/weight_y specifies how to distribute extra horizontal/vertical
	 * space The grid bag lays out all rows/columns with weight_x=/y=0 near the
	 * center of the container. If all the weights for a row/column are zero,
	 * then anything extra space goes to the container boundary. The default
	 * value of these fields is 0. </li>
	 * 
	 * <li> grid_width specifies the number of cells in a row for the component's
	 * display area. Use <code>GridBagConstraints.REMAINDER</code> to specify
	 * that the component's display area will be from gridx to the last cell in
	 * the row. </li>
	 * </ul>
	 * </p>
	 * 
	 * @return the proper GridBagConstraints to show the screen.
	 */
	public static GridBagConstraints setGridBagConstraints(int pos_x, int pos_y,
			int anchor, int fill, double weight_x, double weight_y, int grid_width)
	{
		GridBagConstraints gbc = new GridBagConstraints();
		gbc.gridx = pos_x;
		gbc.gridy = pos_y;
		gbc.anchor = anchor;
		gbc.fill = fill;
		// This overload always sets a top inset of 5 and no other padding. The overloads taking a
		// height replace the insets.
		gbc.insets = new Insets(5, 0, 0, 0);
		gbc.weightx = weight_x;
		gbc.weighty = weight_y;
		gbc.gridwidth = grid_width;
		return gbc;
	}

	/**
	 * Defining the GridBagConstraints for various screens.
	 * 
	 * <p>
	 * The following will have to be passed on to the method.
	 * 
	 * <ul>
	 * 
	 * <li> xPos specifies the cell at the left of the component's display area,
	 * where the leftmost cell has gridx=0. <code>GridBagConstraints.REMAINDER</code>
	 * may be used for the last component in the row. The default value is
	 * <code>GridBagConstraints.RELATIVE</code>. </li>
	 * 
	 * <li> yPos specifies the cell at the top of the component's display area,
	 * where the topmost cell has gridy=0. <code>GridBagConstraints.REMAINDER</code>
	 * may be used for the last component in the column. The default value is
	 * <code>GridBagConstraints.RELATIVE</code>. </li>
	 * 
	 * <li> anchor used when the component's display area is larger than the
	 * component's requested size to determine where (within the area) to place
	 * the component <code>GridBagConstraints.CENTER</code> (the default) or
	 * <code>GridBagConstraints.NORTH</code>,
	 * <code>GridBagConstraints.NORTHEAST</code>,
	 * <code>GridBagConstraints.EAST</code>,
	 * <code>GridBagConstraints.SOUTHEAST</code>,
	 * <code>GridBagConstraints.SOUTH</code>,
	 * <code>GridBagConstraints.SOUTHWEST</code>,
	 * <code>GridBagConstraints.WEST</code>, or
	 * <code>GridBagConstraints.NORTHWEST</code>. </li>
	 * 
	 * <li> fill used when the component's display area is larger than the
	 * component's requested size to determine whether (and how) to resize the
	 * component <code>GridBagConstraints.NONE</code> (the default),
	 * <code>GridBagConstraints.VERTICAL</code>,
	 * <code>GridBagConstraints.HORIZONTAL</code>, or
	 * <code>GridBagConstraints.BOTH</code>. </li>
	 * 
	 * <li> x/y specifies how to distribute extra horizontal/vertical space The
	 * grid bag lays out all rows/columns with x=/y=0 near the center of the
	 * container. If all the weights for a row/column are zero, then anything
	 * extra space goes to the container boundary. The default value of these
	 * fields is 0. </li>
	 * 
	 * <li> width specifies the number of cells in a row for the component's
	 * display area. Use <code>GridBagConstraints.REMAINDER</code> to specify
	 * that the component's display area will be from gridx to the last cell in
	 * the row. </li>
	 * 
	 * <li> height specifies the number of cells in a column for the component's
	 * display area. Use <code>GridBagConstraints.REMAINDER</code> to specify
	 * that the component's display area will be from gridy to the last cell in
	 * the column. </li>
	 * </ul>
	 * </p>
	 * 
	 * @return the proper GridBagConstraints to show the screen.
	 */
	public static GridBagConstraints setGridBagConstraints(int xPos, int yPos,
			int anchor, int fill, double x, double y, int width, int height)
	{
		return setGridBagConstraints(xPos, yPos, anchor, fill, x, y, width, height, 0);
	}

	/**
	 * Defining the GridBagConstraints for various screens.
	 * 
	 * <p>
	 * The following will have to be passed on to the method.
	 * 
	 * <ul>
	 * 
	 * <li> xPos specifies the cell at the left of the component's display area,
	 * where the leftmost cell has gridx=0. <code>GridBagConstraints.REMAINDER</code>
	 * may be used for the last component in the row. The default value is
	 * <code>GridBagConstraints.RELATIVE</code>. </li>
	 * 
	 * <li> yPos specifies the cell at the top of the component's display area,
	 * where the topmost cell has gridy=0. <code>GridBagConstraints.REMAINDER</code>
	 * may be used for the last component in the column. The default value is
	 * <code>GridBagConstraints.RELATIVE</code>. </li>
	 * 
	 * <li> anchor used when the component's display area is larger than the
	 * component's requested size to determine where (within the area) to place
	 * the component <code>GridBagConstraints.CENTER</code> (the default) or
	 * <code>GridBagConstraints.NORTH</code>,
	 * <code>GridBagConstraints.NORTHEAST</code>,
	 * <code>GridBagConstraints.EAST</code>,
	 * <code>GridBagConstraints.SOUTHEAST</code>,
	 * <code>GridBagConstraints.SOUTH</code>,
	 * <code>GridBagConstraints.SOUTHWEST</code>,
	 * <code>GridBagConstraints.WEST</code>, or
	 * <code>GridBagConstraints.NORTHWEST</code>. </li>
	 * 
	 * <li> fill used when the component's display area is larger than the
	 * component's requested size to determine whether (and how) to resize the
	 * component <code>GridBagConstraints.NONE</code> (the default),
	 * <code>GridBagConstraints.VERTICAL</code>,
	 * <code>GridBagConstraints.HORIZONTAL</code>, or
	 * <code>GridBagConstraints.BOTH</code>. </li>
	 * 
	 * <li> x/y specifies how to distribute extra horizontal/vertical space The
	 * grid bag lays out all rows/columns with x=/y=0 near the center of the
	 * container. If all the weights for a row/column are zero, then anything
	 * extra space goes to the container boundary. The default value of these
	 * fields is 0. </li>
	 * 
	 * <li> width specifies the number of cells in a row for the component's
	 * display area. Use <code>GridBagConstraints.REMAINDER</code> to specify
	 * that the component's display area will be from gridx to the last cell in
	 * the row. </li>
	 * 
	 * <li> height specifies the number of cells in a column for the component's
	 * display area. Use <code>GridBagConstraints.REMAINDER</code> to specify
	 * that the component's display area will be from gridy to the last cell in
	 * the column. </li>
	 * 
	 * <li> rightInset specifies how much space goes to the right. </li>
	 * </ul>
	 * </p>
	 * 
	 * @return the proper GridBagConstraints to show the screen.
	 */
	public static GridBagConstraints setGridBagConstraints(int xPos, int yPos,
			int anchor, int fill, double x, double y, int width, int height,
			int rightInset)
	{
		// The top and left insets are fixed at 5; only the right inset varies.
		Insets insets = new Insets(5, 5, 0, rightInset);
		return setGridBagConstraints(xPos, yPos, anchor, fill, x, y, width, height,
				insets);
	}

	/**
	 * Defining the GridBagConstraints for various screens.
	 * 
	 * <p>
	 * The following will have to be passed on to the method.
	 * 
	 * <ul>
	 * 
	 * <li> xPos specifies the cell at the left of the component's display area,
	 * where the leftmost cell has gridx=0. <code>GridBagConstraints.REMAINDER</code>
	 * may be used for the last component in the row. The default value is
	 * <code>GridBagConstraints.RELATIVE</code>. </li>
	 * 
	 * <li> yPos specifies the cell at the top of the component's display area,
	 * where the topmost cell has gridy=0. <code>GridBagConstraints.REMAINDER</code>
	 * may be used for the last component in the column. The default value is
	 * <code>GridBagConstraints.RELATIVE</code>. </li>
	 * 
	 * <li> anchor used when the component's display area is larger than the
	 * component's requested size to determine where (within the area) to place
	 * the component <code>GridBagConstraints.CENTER</code> (the default) or
	 * <code>GridBagConstraints.NORTH</code>,
	 * <code>GridBagConstraints.NORTHEAST</code>,
	 * <code>GridBagConstraints.EAST</code>,
	 * <code>GridBagConstraints.SOUTHEAST</code>,
	 * <code>GridBagConstraints.SOUTH</code>,
	 * <code>GridBagConstraints.SOUTHWEST</code>,
	 * <code>GridBagConstraints.WEST</code>, or
	 * <code>GridBagConstraints.NORTHWEST</code>. </li>
	 * 
	 * <li> fill used when the component's display area is larger than the
	 * component's requested size to determine whether (and how) to resize the
	 * component <code>GridBagConstraints.NONE</code> (the default),
	 * <code>GridBagConstraints.VERTICAL</code>,
	 * <code>GridBagConstraints.HORIZONTAL</code>, or
	 * <code>GridBagConstraints.BOTH</code>. </li>
	 * 
	 * <li> x/y specifies how to distribute extra horizontal/vertical space The
	 * grid bag lays out all rows/columns with x=/y=0 near the center of the
	 * container. If all the weights for a row/column are zero, then anything
	 * extra space goes to the container boundary. The default value of these
	 * fields is 0. </li>
	 * 
	 * <li> width specifies the number of cells in a row for the component's
	 * display area. Use <code>GridBagConstraints.REMAINDER</code> to specify
	 * that the component's display area will be from gridx to the last cell in
	 * the row. </li>
	 * 
	 * <li> height specifies the number of cells in a column for the component's
	 * display area. Use <code>GridBagConstraints.REMAINDER</code> to specify
	 * that the component's display area will be from gridy to the last cell in
	 * the column. </li>
	 * 
	 * <li> insets this field specifies the external padding of the component,
	 * the minimum amount of space between the component and the edges of its
	 * display area. <br>
	 * The default value is <code>new Insets(0, 0, 0, 0)</code>. </li>
	 * </ul>
	 * </p>
	 * 
	 * @return the proper GridBagConstraints to show the screen.
	 */
	public static GridBagConstraints setGridBagConstraints(int xPos, int yPos,
			int anchor, int fill, double x, double y, int width, int height,
			Insets insets)
	{
		GridBagConstraints gbc = setGridBagConstraints(xPos, yPos, anchor, fill, x, y,
				width);
		gbc.gridheight = height;
		gbc.insets = insets;
		return gbc;
	}

	/**
	 * The JCheckBox is a component that has a two state selection (eg,
	 * Selected/Deselected). If multiple JCheckBoxes are part of the same button
	 * group, the button group automatically manages the on states of the
	 * checkboxes ensuring that only one may be selected at any one time.
	 * Checkboxes in the same group may be turned off simultaneously using
	 * clearSelection().
	 * 
	 * @return CheckBox with the boolean value specified.
	 */
	public static JCheckBox createCheckbox(String text, boolean selected)
	{
		JCheckBox cb = new JCheckBox(text, selected);
		return cb;
	}

	/**
	 * Creates a black JLabel instance with the specified text. The label is
	 * aligned against the leading edge of its display area, and centered
	 * vertically.
	 * 
	 * @param text
	 *            text to display
	 * @return JLabel
	 */
	public static JLabel createLabel(String text)
	{
		return createColoredLabel(text, Color.black);
	}

	/**
	 * Creates a JLabel instance with the specified text and color. The label is
	 * aligned against the leading edge of its display area, and centered
	 * vertically.
	 * 
	 * @param text
	 *            text to display
	 * @param color
	 *            of the foreground (can be null)
	 * @return JLabel
	 */
	public static JLabel createColoredLabel(String text, Color color)
	{
		JLabel label = new JLabel(text);
		if (color != null)
			label.setForeground(color);
		return label;
	}

	/**
	 * Returns a JLabel with the specified text and having
	 * <code>SwingConstants.RIGHT</code> set as the alignment property.
	 */
	public static JLabel createRightAlignedLabel(String text)
	{
		JLabel label = createLabel(text);
		label.setHorizontalAlignment(SwingConstants.RIGHT);
		return label;
	}

	/**
	 * Creates an instance of JTextArea to be used as a label. It has the
	 * background of its parent, is not editable and wraps its lines.
	 * 
	 * @param labelText
	 *            this is the text of the label
	 * @return JTextArea made to look like a label
	 */
	public static JTextArea createTextAreaAsLabel(String labelText)
	{
		return createTextAreaAsLabel(labelText, null);
	}

	/**
	 * Creates an instance of JTextArea to be used as a label. It has the
	 * background of its parent, is not editable and wraps its lines.
	 * 
	 * @param labelText
	 *            this is the text of the label
	 * @param aFont
	 *            the font to use, may be <code>null</code> in which case
	 *            <code>Label.font</code> look and feel looks up will be done
	 * @return JTextArea made to look like a label
	 */
	public static JTextArea createTextAreaAsLabel(String labelText, Font aFont)
	{
		return decorateAsLabel(new CaffeineTextArea(labelText), aFont);
	}

	/**
	 * Convert a plain <code>JTextArea</code> into one that looks like a label.
	 * 
	 * @param plainTextArea
	 *            the text area to convert
	 * @return the same text area converted to be a label
	 */
	public static JTextArea decorateAsLabel(JTextArea plainTextArea)
	{
		return decorateAsLabel(plainTextArea, null);
	}

	/**
	 * Convert a plain <code>JTextArea</code> into one that looks like a label.
	 * 
	 * @param plainTextArea
	 *            the text area to convert
	 * @param aFont
	 *            the font to use, may be <code>null</code> in which case
	 *            <code>Label.font</code> look and feel looks up will be done
	 * @return the same text area converted to be a label
	 */
	public static JTextArea decorateAsLabel(JTextArea plainTextArea, Font aFont)
	{
		// set attributes so that it is actually the same color as label
		plainTextArea.setEditable(false);
		plainTextArea.setBackground(null);
		if (aFont != null)
		{
			plainTextArea.setFont(aFont);
		}
		else
		{
			plainTextArea.setFont((Font) UIManager.get("Label.font"));
		}
		plainTextArea.setLineWrap(true);
		plainTextArea.setWrapStyleWord(true);

		return plainTextArea;
	}

	/**
	 * Creates a vertical filler for tab windows that intentionally leaves lots
	 * of blank screen space.
	 * 
	 * @return a large strut to use for vertically space filling in component
	 *         heirarchies
	 */
	public static Component newVerticalFiller()
	{
		return Box.createVerticalStrut(500);
	}

	/**
	 * Creates a button with the given text as its label and action command, a
	 * small margin, and without requesting the focus on click.
	 * 
	 * @param text
	 *            label for the button
	 * @return the new button
	 */
	public static JButton createButton(String text)
	{
		JButton button = new JButton(text);
		button.setActionCommand(text);
		button.setRequestFocusEnabled(false);
		button.setAlignmentY(0.5F); // make vertically aligned
		button.setMargin(new Insets(2, 4, 2, 4));
		// This sets the border the button already has, so its look does not change.
		button.setBorder(button.getBorder());
		button.setEnabled(true);
		return button;
	}

	/**
	 * Remove the tab with the given title from a JTabbedPane, if there is one.
	 * 
	 * @param tab
	 *            the pane the tab is in
	 * @param title
	 *            the tab title
	 */
	public static void removeTab(JTabbedPane tab, String title)
	{
		int index = tab.indexOfTab(title);
		if (index != -1)
		{
			tab.removeTabAt(index);
			tab.validate();
			tab.updateUI();
		}
	}

	/**
	 * Add a tab to a JTabbedPane unless a tab with the same title is already
	 * there.
	 * 
	 * @param tab
	 *            the tab pane
	 * @param title
	 *            the tab title
	 * @param comp
	 *            the component to add
	 */
	public static void addTab(JTabbedPane tab, String title, Component comp)
	{
		int index = tab.indexOfTab(title);
		if (index == -1)
		{
			tab.addTab(title, comp);
			tab.validate();
			tab.updateUI();
		}
	}

	/**
	 * Insert a tab into a JTabbedPane at the given position unless a tab with
	 * the same title is already there or the position is out of range.
	 * 
	 * @param tabbedPane
	 *            the tab pane
	 * @param title
	 *            the tab title
	 * @param component
	 *            the component to add
	 * @param position
	 *            position to add the tab into
	 */
	public static void insertTab(JTabbedPane tabbedPane, String title,
			Component component, int position)
	{
		int index = tabbedPane.indexOfTab(title);
		if (index == -1)
		{
			// A position equal to the tab count is let through to JTabbedPane.insertTab, which
			// appends. A duplicate title or out-of-range positions add nothing.
			if ((position >= 0) && (position <= tabbedPane.getTabCount()))
			{
				tabbedPane.insertTab(title, null, component, null, position);
				tabbedPane.validate();
			}
		}
	}

	/**
	 * a convient way to handle resource exceptions.
	 * 
	 * @param x
	 *            any resource exception
	 */
	public static void handleMissingResourceException(MissingResourceException x)
	{
		System.out.println(x.getLocalizedMessage());
		x.printStackTrace();
	}

	/**
	 * convenience method to handle all exceptions the same way
	 */
	public static void handleException(Exception anException)
	{
		anException.printStackTrace();
	}

	/**
	 * Collapse whitespace in a string. Any consecutive sequence of whitespace,
	 * consisting of spaces, tabs, carriage returns, or line feeds, will be
	 * converted into a single space. The tokens are cut off once their total
	 * length reaches the specified maximum length; the separating spaces are
	 * not counted against it.
	 * 
	 * @param maxLength
	 *            the maximum length of the tokens taken over
	 * @return the collapsed whitespace version of the string
	 */
	public static String collapseWhiteSpace(String text, int maxLength)
	{
		if (text == null)
			return null;

		StringTokenizer tokenizer = new StringTokenizer(text, WHITE_SPACE_DELIMS,
				false);
		StringBuffer buffer = new StringBuffer(maxLength);

		int capacity = maxLength;
		while (capacity > 0 && tokenizer.hasMoreElements())
		{
			String next = tokenizer.nextToken();
			if (capacity < next.length())
			{
				buffer.append(next.substring(0, capacity));
			}
			else
			{
				buffer.append(next);
			}
			// Capacity may go negative after a cut token. That is what stops both the loop and the
			// trailing space.
			capacity -= next.length();

			if (capacity > 0 && tokenizer.hasMoreElements())
			{
				buffer.append(' '); // join tokens with a single space
			}
		}
		return buffer.toString();
	}

	/**
	 * Convenience method for breaking up a String into tokens. Note that the
	 * separator characters will _not_ be returned with the tokens.
	 * 
	 * @return the tokens, or <code>null</code> if the input is
	 *         <code>null</code>
	 */
	public static String[] tokenize(String input, String separator)
	{
		if (input == null)
		{
			return null;
		}
		StringTokenizer t = new StringTokenizer(input, separator);
		// The array is sized from countTokens, so the loop below fills it exactly. Empty input
		// gives a zero-length array.
		String[] tokens = new String[t.countTokens()];
		int i = 0;
		while (t.hasMoreTokens())
		{
			tokens[i++] = t.nextToken();
		}
		return tokens;
	}

	/**
	 * Split the <code>input</code> string at any of the characters of
	 * <code>oldStr</code> and append <code>newStr</code> after each piece.
	 * If the input string is <code>null</code>, returns <code>null</code>.
	 * If no piece remains, the <code>input</code> string will be returned.
	 */
	public static String replace(String input, String oldStr, String newStr)
	{
		String outputStr = null;
		if (input == null)
		{
			return null;
		}
		String[] strArray = tokenize(input, oldStr);
		if (strArray.length == 0)
		{
			// Nothing to replace! Just return the inputted string!
			return input;
		}
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < strArray.length; i++)
		{
			sb.append(strArray[i]);
			sb.append(newStr);
		}
		outputStr = sb.toString();
		return outputStr;
	}

	/**
	 * Takes an array of strings, and returns a version of the array with all
	 * blank lines taken out.
	 * 
	 * <p>
	 * Note that this function returns a _different_ array than it is given.
	 * This function returns <code>null</code> if it is given
	 * <code>null</code>, and an empty array if all the lines are blank.
	 * </p>
	 * 
	 * @param inStringArray -
	 *            array of strings that may contain blank lines
	 * @return string array with blank lines stripped out, or <code>null</code>.
	 */
	public static String[] stripOutBlankLines(String[] inStringArray)
	{
		if (inStringArray == null)
		{
			return null;
		}
		Vector strippedVector = new Vector();
		Collator coll = Collator.getInstance();
		CollationKey compareKey;
		CollationKey blankKey;
		blankKey = coll.getCollationKey("");
		for (int i = 0; i < inStringArray.length; i++)
		{
			compareKey = coll.getCollationKey(inStringArray[i]);
			if (compareKey.compareTo(blankKey) != 0)
			{
				strippedVector.addElement(inStringArray[i]);
			}
		}
		// Now, convert vector back into an array
		int strippedSize = strippedVector.size();
		String[] strippedArray = new String[strippedSize];
		for (int i = 0; i < strippedSize; i++)
		{
			strippedArray[i] = (String) strippedVector.elementAt(i);
		}
		return strippedArray;
	}

	/**
	 * Iterate through each element in the array and trim the string. This is
	 * convenience method for global string arrays. If the incoming array is
	 * null, the null is returned.
	 * 
	 * @param inStringArray
	 *            incoming string array may be null
	 * @return the parameter array trimmed
	 */
	public static String[] trimArray(String[] inStringArray)
	{
		if (inStringArray == null)
		{
			return null;
		}
		for (int i = 0; i < inStringArray.length; i++)
		{
			// Trims in place and returns the same array. A null element would throw.
			inStringArray[i] = inStringArray[i].trim();
		}
		return inStringArray;
	}

	/**
	 * Take an array of strings and remove duplicates. Preserve the first string
	 * found and remove all subsequent duplicates. Return <code>null</code> if
	 * the string Array is <code>null</code>.
	 * 
	 * @param inStringArray -
	 *            array of string that may contain duplicates
	 * @return string array in same order but with duplicates removed.
	 */
	public static String[] stripOutDuplicates(String[] inStringArray)
	{
		if (inStringArray == null)
		{
			return null;
		}
		Vector resultVector = new Vector();
		for (int i = 0; i < inStringArray.length; i++)
		{
			// Vector.contains uses equals() and a linear scan, so this is quadratic. The first
			// occurrence keeps its position.
			if (!resultVector.contains(inStringArray[i]))
			{
				resultVector.addElement(inStringArray[i]);
			}
		}
		return vectorToStringArray(resultVector);
	}

	/**
	 * Modify each string in the passed-in string array in place, deleting the
	 * trailing line-ending. The second argument explicitly gives the
	 * characters defined as the line-ending because it could be more than one
	 * character, in the case of, say, the combination carriage return, line
	 * feed that often occurs on Windows. Strings that do not end with the
	 * line-ending are left unchanged.
	 * 
	 * @param stringArray -
	 *            array of string with trailing line-endings to be stripped.
	 * @param lineEndingString -
	 *            the line-ending to strip
	 */
	public static void stripOffLineEndings(String[] stringArray,
			String lineEndingString)
	{
		String currentString;
		boolean endsWithLineEnding;
		int currentStringLength;
		int lengthWithoutLineEnding;
		int lineEndingLength;
		if (stringArray == null)
		{
			return;
		}
		if (lineEndingString == null)
		{
			return;
		}
		lineEndingLength = lineEndingString.length();
		for (int i = 0; i < stringArray.length; i++)
		{
			currentString = stringArray[i];
			// Only one trailing ending is removed per string. A null element throws here.
			endsWithLineEnding = currentString.endsWith(lineEndingString);
			if (endsWithLineEnding)
			{
				currentStringLength = currentString.length();
				lengthWithoutLineEnding = currentStringLength - lineEndingLength;
				stringArray[i] = currentString.substring(0, lengthWithoutLineEnding);
			}
		}
	}

	/**
	 * Log at debug level 5 for a given context.
	 */
	public static final void log(String context, String aString)
	{
		logWithLevel(context, aString, 5);
	}

	/**
	 * Log at debug level 4 for a given context.
	 */
	public static final void debug(String context, String aString)
	{
		logWithLevel(context, aString, 4);
	}

	/**
	 * Record either auditing or complete user transactions. This routine
	 * expects <code>aString</code> to be a complete message prepared for
	 * presentation to the user.
	 * <p>
	 * NOTE: This method always displays it's argument. There are no debugging
	 * conditionals at present.
	 * </p>
	 */
	public static final void record(String aString)
	{
		System.out.println(aString);
	}

	/**
	 * Log at debug level 5 with the <code>DEVELOPER_CONTEXT</code> context
	 * string.
	 */
	public static final void log(String aString)
	{
		logWithLevel(DEVELOPER_CONTEXT, aString, 5);
	}

	/**
	 * Log at debug level 4 with the <code>DEVELOPER_CONTEXT</code> context
	 * string.
	 */
	public static final void debug(String aString)
	{
		logWithLevel(DEVELOPER_CONTEXT, aString, 4);
	}

	public static final void logWithLevel(String context, String aString,
			int level)
	{
		ApplicationMediator application = ApplicationMediator.getInstance();
		boolean notInProduction = (application.isProductionBuild() == false);
		// A message is logged only in non-production builds and only when the Debug level is at
		// least the given level. Level 4 calls therefore appear at a lower setting than level 5
		// calls.
		boolean wantLotsOfDebugMessages = (Debug.getLevel() >= level);
		if (notInProduction && wantLotsOfDebugMessages)
		{
			Debug.log(level, context, aString);
		}
	}

	/**
	 * Create an Etched border with the given title across the top.
	 * 
	 * @param title
	 *            the border title
	 * @return an Etched border with <code>title</code> across the top
	 */
	public static Border createTitledBorder(String title)
	{
		return (new TitledBorder(new EtchedBorder(), title,
				TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.TOP));
	}

	/**
	 * print out the string array
	 */
	private static void printStringArray(String[] aStringArray)
	{
		if (aStringArray == null)
		{
			return;
		}
		for (int i = 0; i < aStringArray.length; i++)
		{
			System.out.println(aStringArray[i]);
		}
	}

	/**
	 * test stripping out blank lines
	 */
	private static void testStripOutBlankLines()
	{
		String[] noBlanks =
		{ "one", "two", "three" };
		String[] someBlanks =
		{ "", "one", "", "two", "", "", "three" };
		String[] allBlanks =
		{ "", "", "" };
		String[] nothing = new String[0];
		String[] nullStringArray = null;

		String[] resultArray; // Use for tests

		System.out.println("<noBlanks>");
		printStringArray(noBlanks);
		resultArray = stripOutBlankLines(noBlanks);
		printStringArray(resultArray);
		System.out.println("</noBlanks>");

		System.out.println("<someBlanks>");
		printStringArray(someBlanks);
		resultArray = stripOutBlankLines(someBlanks);
		printStringArray(resultArray);
		System.out.println("</someBlanks>");

		System.out.println("<allBlanks>");
		printStringArray(allBlanks);
		resultArray = stripOutBlankLines(allBlanks);
		printStringArray(resultArray);
		System.out.println("</allBlanks>");

		System.out.println("<nothing>");
		printStringArray(nothing);
		resultArray = stripOutBlankLines(nothing);
		printStringArray(resultArray);
		System.out.println("</nothing>");

		System.out.println("<null>");
		printStringArray(nullStringArray);
		resultArray = stripOutBlankLines(nullStringArray);
		printStringArray(resultArray);
		System.out.println("</null>");
	}

	/**
	 * Convert a <code>Vector</code> of node names into a string naming the
	 * current node and the entire path to it from the root.
	 * 
	 * @param nodeNames
	 *            a <code>Vector</code> of <code>String</code> naming the
	 *            current node (last element) and its ancestors.
	 * 
	 * @return a <code>String</code> name of the node, or <code>null</code>
	 *         if there are no names.
	 */
	public static String getNodePath(Vector nodeNames)
	{
		String path;

		if (nodeNames == null || nodeNames.size() == 0)
			return null;

		// the last element is the current node
		path = new StringBuffer((String) nodeNames
				.elementAt(nodeNames.size() - 1)).toString();
		// followed by the parents
		for (int i = nodeNames.size() - 2; i >= 0; i--)
			path += "/" + nodeNames.elementAt(i);

		return path;
	}

	/**
	 * convert a String to a boolean The parameter string will be converted only
	 * if it matches (ignoring case) the string "true", in which case this method
	 * returns true. Any other value, including null, will result in a false
	 * return value.
	 * 
	 * @param aString
	 *            the string to convert.
	 * @return a boolean value of the converted string
	 * @see java.lang.Boolean#valueOf(java.lang.String)
	 */
	public static final boolean stringToBoolean(String aString)
	{
		Boolean booleanObject = Boolean.valueOf(aString);
		return booleanObject.booleanValue();
	}

	/**
	 * convert a boolean value to its String representation
	 * 
	 * @param aBoolean
	 *            the boolean value to convert.
	 * @return the String representationof <i>aBoolean</i>
	 * @see java.lang.String#valueOf(boolean)
	 */
	public static final String booleanToString(boolean aBoolean)
	{
		return String.valueOf(aBoolean);
	}

	/**
	 * Test whether testString is contained by testContainer. If wholeWord is
	 * <code>true</code>, then testString must be a "whole word" - i.e., if
	 * one character is in either of the locations immediately surrounding
	 * testString, then it is not a match. These boundary characters must be
	 * white space or non-alphanumeric.
	 * 
	 * <p>
	 * NOTE: null strings are not handled. Also, if "wholeword" checking is on,
	 * then white space or non-alphanumeric characters which match the edge
	 * condition (start or end of the string) <b>will</b> be found.
	 * </p>
	 */
	public static boolean containsString(String testString,
			String testContainer, boolean caseSensitive, boolean wholeWord,
			int testStringLength)
	{

		// Check for case sensitivite matching
		if (!caseSensitive)
			testContainer = testContainer.toLowerCase();

		// Search for the string in the container. Where pos loops around
		// just starting in the next character after the previous loop pass.
		// For every loop cycle it searches for "testString" in the container
		// starting at "pos".
		for (int pos = 0; (pos = testContainer.indexOf(testString, pos)) != -1; pos++)
		{
			if (!wholeWord)
			{
				return true;
			}

			// determine if testString is bounded by either white space or
			// non-alphanumeric characters.
			char frontBoundary = (pos == 0) ? ' ' : testContainer.charAt(pos - 1);
			// A match at either end of the container uses a space as its boundary, so it counts as
			// a whole word.
			char endBoundary = (pos + testStringLength >= testContainer.length()) ? ' '
					: (testContainer.charAt(pos + testStringLength));

			if (!Character.isLetterOrDigit(frontBoundary)
					&& !Character.isLetterOrDigit(endBoundary))
				return true;
		}
		return false;
	}

	/**
	 * Checks if a string contains a space. This is intended to assist in error
	 * checking - certain types of names cannot contain spaces, such as flow
	 * service names, field names, temp names, etc.
	 * 
	 * @param aString
	 *            the string to check
	 * @return <code>true</code> if the input string contains a space;
	 *         <code>false</code> otherwise
	 */
	public static boolean doesContainASpace(String aString)
	{
		int spaceIndex;
		// The I18NUtil lookup starts from index 1, so a space as the very first character may not
		// be found, depending on how I18NUtil counts.
		spaceIndex = I18NUtil.indexOf(aString, " ", 1);

		if (spaceIndex != -1)
			return true;
		else
			return false;
	}

	public static void main(String[] args)
	{
		testStripOutBlankLines();
	}

	public static boolean isStringEmpty(String aString)
	{
		if (aString == null)
		{
			return true; // i.e. no value
		}
		aString = aString.trim();
		return aString.length() == 0;
	}

	/**
	 * Set all elements of a character array to '\0'
	 * 
	 * @param charArray
	 *            the character array
	 */
	public static void clearCharArray(char[] charArray)
	{
		for (int i = 0; i < charArray.length; i++)
			charArray[i] = '\0';

		charArray = null;
	}

	/**
	 * Check whether an input IData can be fully described by an NSRecord schema.
	 * Field type 1 is a string field, field type 2 a record field.
	 */
	public static boolean validateInput(IData input, NSRecord record)
	{
		if (input == null || record == null)
		{
			return true;
		}
		NSField[] fields = record.getFieldNodes();
		if (fields.length == 0)
		{
			return true;
		}
		// input has to match cardinality of record in order to conform.
		if (fields.length != ValuesEmulator.size(input))
		{
			return false;
		}
		for (int i = 0; i < fields.length; i++)
		{
			NSField field = fields[i];
			int type = field.getType();
			int dim = field.getDimensions();
			String name = field.getName();
			if (!containsKey(input, name))
			{
				return false;
			}
			Object data = ValuesEmulator.get(input, name);
			// A field that is present but holds null passes without any type check.
			if (data == null)
			{
				continue;
			}
			if (data instanceof String)
			{
				if (type != NSField.FIELD_STRING)
				{
					return false;
				}
			}
			else if (data instanceof String[])
			{
				if (type != NSField.FIELD_STRING || dim != NSField.DIM_ARRAY)
				{
					return false;
				}
			}
			else if (data instanceof String[][])
			{
				// a 2 dimensional table is also a String table
				if ((type != NSField.FIELD_STRING) || (dim != NSField.DIM_TABLE))
				{
					return false;
				}
			}
			else if (data instanceof Values)
			{
				if (type != NSField.FIELD_RECORD || dim != NSField.DIM_SCALAR)
				{
					return false;
				}
				// The cast relies on type-2 fields being NSRecord instances; a type-2 field of
				// another class would throw ClassCastException here.
				if (!validateInput((Values) data, (NSRecord) field))
				{
					return false;
				}
			}
			else if (data instanceof Values[])
			{
				if (type == NSField.FIELD_RECORD && dim == NSField.DIM_ARRAY)
				{
					Values[] dataArray = (Values[]) data;
					for (int j = 0; j < dataArray.length; j++)
					{
						if (!validateInput(dataArray[j], (NSRecord) field))
						{
							return false;
						}
					}
				}
				else
				{
					return false;
				}
			}
			else if (data instanceof IData)
			{
				if (type != NSField.FIELD_RECORD || dim != NSField.DIM_SCALAR)
				{
					return false;
				}
				if (!validateInput((IData) data, (NSRecord) field))
				{
					return false;
				}
			}
			else
			{
				if (!(data instanceof IData[]))
				{
					return false;
				}
				if (type == NSField.FIELD_RECORD && dim == NSField.DIM_ARRAY)
				{
					IData[] dataArray = (IData[]) data;
					for (int j = 0; j < dataArray.length; j++)
					{
						if (!validateInput(dataArray[j], (NSRecord) field))
						{
							return false;
						}
					}
				}
				else
				{
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * Method to test if IData contains a key.
	 */
	public static boolean containsKey(IData data, String key)
	{
		boolean ret = false;
		// The cursor is always destroyed before returning, whether or not the key is found.
		IDataCursor cursor = data.getCursor();
		if (cursor.first(key))
		{
			ret = true;
		}
		cursor.destroy();
		return ret;
	}

	/**
	 * Method to access the value at a given position of an IData.
	 */
	public static Object get(IData data, int key)
	{
		if (key >= ValuesEmulator.size(data))
		{
			return null;
		}
		IDataCursor item = data.getCursor();
		for (int i = 0; i <= key; i++)
		{
			item.next();
		}
		return item.getValue();
	}

	/**
	 * Method to resolve list of keys
	 */
	public static String[] listKeys(IData data)
	{
		IDataCursor cursor = data.getCursor();
		Vector v = new Vector();
		while (cursor.next())
		{
			String nextElement = cursor.getKey();
			v.addElement(nextElement);
		}
		String[] keyList = new String[v.size()];
		v.copyInto(keyList);
		return keyList;
	}

	/**
	 * Disable or enable a container and its child containers.
	 * 
	 * @param parent
	 *            the container with all data to look at
	 * @param enable
	 *            whether to enable or disable
	 */
	public static void deepEnable(Container parent, boolean enable)
	{
		Component[] myComponentsArray = parent.getComponents();
		List myComponents = Arrays.asList(myComponentsArray);
		Iterator iterator = myComponents.iterator();
		Component component;

		while (iterator.hasNext())
		{
			component = (Component) iterator.next();
			if ((component instanceof JToolBar)
					|| (component instanceof ArbitraryDataPanel)
					|| (component instanceof JScrollBar)
					|| (component instanceof LabelPanel))
			{
				continue; // left untouched
			}
			// Every AWT Component that gets here passes this test, since JComponent extends
			// Container. Plain AWT leaf components are the only ones skipped.
			if (component instanceof Container)
			{
				enableComponent(component, enable);
				if (component instanceof ToolBarTable)
				{
					// stop at a toolbar table
					continue;
				}
				if (component instanceof ToolBarTable.TableButtonPanel)
				{
					// stop at a table button panel
					continue;
				}
				// This is true when enabling. When disabling, it is true for everything except a
				// BasicSplitPaneDivider.
				if (enable
						|| (enable == false && !(component instanceof BasicSplitPaneDivider)))
				{
					if (component instanceof Form)
					{
						// forms are not descended into
						continue;
					}
					deepEnable((Container) component, enable);
				}
			}
		}
	}

	/**
	 * For a given component, set it to enabled or disabled
	 */
	public static void enableComponent(Component component, boolean enable)
	{
		if (enable == false)
		{
			if (component instanceof JTabbedPane)
			{
				return;
			}
			if (component instanceof JSplitPane)
			{
				return;
			}
			if (component instanceof JScrollPane)
			{
				return;
			}
			if (component instanceof JScrollBar)
				return;
			if (component instanceof BasicSplitPaneDivider)
			{
				return;
			}
			if (component instanceof JLabel)
			{
				return;
			}
		}

		// Text areas and text fields stay enabled; only their editability
		// and background follow the argument
		if (component instanceof JTextArea)
		{
			// Set the actual enablitity (which is always true)
			component.setEnabled(true);
			// set the editability
			if (component instanceof ReadOnlyTextArea)
			{
				((ReadOnlyTextArea) component).setEditable(false);
			}
			else
			{
				// set the editability as what we get passed into the method
				((JTextArea) component).setEditable(enable);
			}
			// set the background
			if (((JTextArea) component).isEditable() == true)
				component.setBackground(NonLocalizableConstants.TEXTAREA_BACKGROUND_COLOR);
			else
			{
				component.setBackground(UIManager
						.getColor("TextArea.inactiveBackground"));
			}
		}
		else if (component instanceof JTextField)
		{
			// set the actual enablitity (which is always true)
			component.setEnabled(true);
			// set the editability

			((JTextField) component).setEditable(enable);

			// set the background
			if (enable == true)
			{
				component.setBackground(NonLocalizableConstants.TEXTFIELD_BACKGROUND_COLOR);
			}
			else
			{
				component.setBackground(UIManager
						.getColor("TextField.inactiveBackground"));
			}
		}
		else if (component instanceof ToolBarTable)
		{
			((ToolBarTable) component).setReadOnlyState(enable);
		}
		else
		{
			component.setEnabled(enable);
		}
	}

	/**
	 * Centers a window on a specified parent window.
	 * 
	 * If parent is <code>null</code> or not visible, child window gets centered
	 * on the screen. If child window is larger than the screen, the child gets
	 * set to fit the screen.
	 * 
	 * @param child
	 *            window to be moved
	 * @param parent
	 *            window to center on
	 */
	public static void center(Window child, Window parent)
	{

		// Get screen size from toolkit
		Dimension screenSize = getScreenSize(child.getToolkit());

		// Current size of the child window
		Dimension childSize = child.getSize();
		boolean setBounds = false;

		// Shrink the child to fit the screen
		if ((childSize.width > screenSize.width)
				|| (childSize.height > screenSize.height))
		{
			setBounds = true;
			childSize = new Dimension(Math.min(childSize.width, screenSize.width),
					Math.min(childSize.height, screenSize.height));
		}

		int x, y;

		// Attempt to set window on frame
		if ((parent != null) && (parent.isVisible()))
		{
			// Set parent data
			Point parentLoc = parent.getLocation();
			Dimension parentSize = parent.getSize();

			// Account for the menu bar on Windows
			if ((isWindows()) && parent instanceof Frame)
			{
				Frame f = (Frame) parent;
				// On Windows, 36 pixels are taken off a parent frame's height when it has a menu
				// bar before centering.
				if (f.getMenuBar() != null)
					parentSize = new Dimension(parentSize.width,
							parentSize.height - 36);
			}

			x = parentLoc.x + (parentSize.width - childSize.width) / 2;
			y = parentLoc.y + (parentSize.height - childSize.height) / 2;
		}
		// Without a visible parent, center on the whole screen
		else
		{
			x = (screenSize.width - childSize.width) / 2;
			y = (screenSize.height - childSize.height) / 2;
		}

		// Do not move window off screen
		x = Math.min(x, screenSize.width - childSize.width);
		y = Math.min(y, screenSize.height - childSize.height);

		// Do not move window off screen
		x = Math.max(x, 0);
		y = Math.max(y, 0);

		// Move the window
		if (setBounds)
		{
			child.setBounds(x, y, childSize.width, childSize.height);
		}
		else
		{
			child.setLocation(x, y);
		}
	}

	/**
	 * Get the usable screen size, which is reduced in height on Windows.
	 * 
	 * @param toolkit
	 *            the toolkit to ask for the screen size
	 * @return Dimension the screen size
	 */
	private static Dimension getScreenSize(Toolkit toolkit)
	{

		// Get screen size from toolkit
		Dimension screenSize = toolkit.getScreenSize();

		// Reduce the height on Windows
		if (isWindows())
		{
			screenSize = new Dimension(screenSize.width, screenSize.height - 28);
		}
		return screenSize;
	}

	/**
	 * Checks the OS to account for screen differences in Unix VS Windows
	 * systems.
	 * 
	 * @return true if this OS is a Windows version
	 */
	public static boolean isWindows()
	{
		// Assumes the os.name property is set; a null value would throw here.
		String osname = System.getProperty("os.name");
		return osname.startsWith("Windows");
	}

	public static IData retrieveValuesFromAFile(DefaultFrame frame)
	{
		return retrieveValuesFromAFileComponent(frame);
	}

	public static IData retrieveValuesFromAFileUiWizPage(CaffeineWizardPage parent)
	{
		return retrieveValuesFromAFileComponent(parent);
	}

	/**
	 * Shared by the frame and wizard-page entry points. It keeps asking for a file until one
	 * decodes or the user cancels. A decode failure shows an error and reopens the dialog rather
	 * than returning, so only a cancel or a successful decode ends the loop. It returns null on
	 * cancel.
	 */
	private static IData retrieveValuesFromAFileComponent(Component parent)
	{

		File file = null;
		FileInputStream fis = null;
		IData val = null;

		// Get the file the user wants loaded
		boolean fileAcquired = false;

		// Only the success path after the try block sets the flag. The catch block's continue
		// skips that assignment, so a failing file never ends the loop.
		while (fileAcquired == false)
		{
			file = FileUtils.showOpenDialog(parent, CaffeineStrings.LOAD_FILE);

			// if file is cancelled
			if (file == null)
			{
				// discard the document
				val = null;
				return val;
			}

			// Decode the inputted file
			try
			{
				XMLCoderWrapper coder = new XMLCoderWrapper();

				// The stream is recreated on every attempt so that each chosen file is read from
				// its start.
				fis = null;
				fis = new FileInputStream(file);
				val = coder.decode(fis);
			}
			catch (Exception e)
			{
				// Alert error
				FormattedException uiX = new FormattedException(e,
						CaffeineStrings.PROBLEM_FILENOTFOUND);
				ApplicationMediator.getInstance().showError(uiX);
				continue;
			}
			finally
			{
				if (fis != null)
				{
					try
					{
						fis.close();
					}
					catch (Exception closeX)
					{
						logException(closeX);
					}
				}
			}
			// break out of loop
			fileAcquired = true;
		}
		return val;
	}

	public static void writeValuesToAFile(IData val, DefaultFrame parent)
	{
		writeValuesToAFileComponent(val, parent);
	}

	public static void writeValuesToAFileComponent(IData val, Component parent)
	{
		// Get the file the user wants written to
		File file = FileUtils.showSaveDialog(parent, CaffeineStrings.SAVE_FILE);

		// if no file is chosen
		if (file == null)
			return;

		// Encode the outputted IData object into the inputted file
		IDataXMLCoder coder = new IDataXMLCoder();
		try
		{
			coder.writeToFile(file, Values.use(val));
		}
		catch (Exception e)
		{
			// Alert error
			FormattedException uiX = new FormattedException(e,
					CaffeineStrings.PROBLEM_SAVEFILE);
			ApplicationMediator.getInstance().showError(uiX);
		}
	}

	/**
	 * Helper method to log any exception.
	 */
	public static void logException(Throwable x)
	{
		x.printStackTrace();
	}

	/**
	 * NewMenuItem is a helper method that allows for easy creation of menu
	 * items with or without icons. Additionally, it sets the label as the
	 * action command of the menu item.
	 * 
	 * @param label
	 *            - the name of the menu item.
	 * @param iconName
	 *            - the name of the icon that should be associated with the menu
	 *            item. Icon can be null.
	 */
	public static JMenuItem newMenuItem(String label, String iconName)
	{
		Icon icon = (iconName == null) ? null : Icons.getInstance()
				.getIcon(iconName);
		JMenuItem item = new JMenuItem(label, icon);
		item.setActionCommand(label);
		return item;
	}

	/**
	 * Uppercase the first character in a string.
	 * 
	 * @param stringValue
	 *            the string to change
	 * @return uppercased string value
	 */
	public static String uppercaseFirstChar(String stringValue)
	{
		// An empty string throws at index 0, and a null string throws here.
		char[] chars = stringValue.toCharArray();
		chars[0] = Character.toUpperCase(chars[0]);
		String uppercasedStringValue = new String(chars);
		return uppercasedStringValue;
	}

	/**
	 * Change a {@link JLabel}'s font to bold
	 * 
	 * @param aLabel
	 *            the label whose font to change to bold
	 */
	public static void makeFontBold(JLabel aLabel)
	{
		Font oldFont = aLabel.getFont();
		Font boldFont = new Font(oldFont.getName(), oldFont.getStyle() | Font.BOLD,
				oldFont.getSize());
		aLabel.setFont(boldFont);
	}

	/**
	 * This method links two sibling buttons to roll over in synchronicity
	 * when the user interacts with either button in the pair. If the right
	 * button is a {@link MenuButton}, the left button also becomes its
	 * alternate popup invoker.
	 * 
	 * @param theLeftButton
	 *            the left button
	 * @param theRightButton
	 *            the right button
	 */
	public static JButton[] synchronizeRolloverButtons(JButton theLeftButton,
			JButton theRightButton)
	{
		SynchronousMouseRolloverListener synchronousRolloverListener = new SynchronousMouseRolloverListener();
		JButton[] buttons =
		{ theLeftButton, theRightButton };
		synchronousRolloverListener.synchronizeButtons(buttons);
		// if theRightButton is of type menu button, set the invoker
		if (theRightButton instanceof MenuButton)
		{
			((MenuButton) theRightButton).setAlternatePopupInvoker(theLeftButton);
		}
		return buttons;
	}

	/**
	 * Add a property change listener to a bean via reflection. The method
	 * "addPropertyChangeListener" is found on the bean and called with the
	 * argument listener.
	 * 
	 * @param aBean
	 *            the bean to add the property change listener to.
	 * @param aListener
	 *            the listener to add
	 */
	public static void addPropertyChangeListenerTo(Object aBean,
			PropertyChangeListener aListener)
	{
		if (aBean == null)
			return;

		try
		{
			// Looks up a public method taking exactly PropertyChangeListener. If the bean lacks
			// one, a message is printed and nothing else happens. Any other reflection failure
			// only prints a stack trace.
			Method addMeth = aBean.getClass().getMethod("addPropertyChangeListener",
					new Class[] //
					{ PropertyChangeListener.class });
			addMeth.invoke(aBean, // object to act on
					new Object[] //
					{ aListener }); // arguments
		}
		catch (NoSuchMethodException e)
		{
			System.err.println(BerkeleyUtil.msg(
					"beans.err.beanDoesntSupportPropChanges", aBean.toString()));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Remove a property change listener from a bean via reflection. The method
	 * "removePropertyChangeListener" is found on the bean and called with the
	 * argument listener.
	 * 
	 * @param aBean
	 *            the bean to remove the property change listener from.
	 * @param aListener
	 *            the listener to remove
	 */
	public static void removePropertyChangeListenerTo(Object aBean,
			PropertyChangeListener aListener)
	{

		if (aBean == null)
			return;

		try
		{
			Method addMeth = aBean.getClass().getMethod(
					"removePropertyChangeListener", new Class[] //
					{ PropertyChangeListener.class });
			addMeth.invoke(aBean, // object to act on
					new Object[] //
					{ aListener }); // arguments
		}
		catch (NoSuchMethodException e)
		{
			System.err.println(BerkeleyUtil.msg(
					"beans.err.beanDoesntSupportPropChanges", aBean.toString()));
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Merge two String arrays & return the result as a new array. Members will
	 * not be repeated in the result.
	 */
	public static String[] mergeArrays(String[] stringArray1,
			String[] stringArray2)
	{

		if (stringArray1 == null && stringArray2 == null)
		{
			return ZERO_LENGTH_STRING_ARRAY;
		}
		else if (stringArray1 == null || stringArray1.length == 0)
		{
			return canonicalizeArray(stringArray2);
		}
		else if (stringArray2 == null || stringArray2.length == 0)
		{
			return canonicalizeArray(stringArray1);
		}

		ArrayList outList = new ArrayList(Arrays
				.asList(canonicalizeArray(stringArray1)));
		for (int j = 0; j < stringArray2.length; j++)
		{
			if (!outList.contains(stringArray2[j]))
			{
				outList.add(stringArray2[j]);
			}
		}

		return (String[]) outList.toArray(new String[0]);
	}

	/**
	 * Merge two Object arrays & return the result as a new array. Members will
	 * not be repeated in the result.
	 */
	public static Object[] mergeArrays(Object[] Array1, Object[] Array2)
	{

		if (Array1 == null && Array2 == null)
		{
			return ZERO_LENGTH_OBJECT_ARRAY;
		}
		else if (Array1 == null || Array1.length == 0)
		{
			return canonicalizeArray(Array2);
		}
		else if (Array2 == null || Array2.length == 0)
		{
			return canonicalizeArray(Array1);
		}

		ArrayList outList = new ArrayList(Arrays
				.asList(canonicalizeArray(Array1)));
		for (int j = 0; j < Array2.length; j++)
		{
			if (!outList.contains(Array2[j]))
			{
				outList.add(Array2[j]);
			}
		}

		// an empty copy keeps the runtime component type of Array1
		return outList.toArray(Arrays.copyOf(Array1, 0));
	}

	/**
	 * Merge two Node arrays & return the result as a new array. Members will
	 * not be repeated in the result.
	 */
	public static CaffeineTree.Node[] mergeArrays(CaffeineTree.Node[] Array1,
			CaffeineTree.Node[] Array2)
	{

		if (Array1 == null && Array2 == null)
		{
			return new CaffeineTree.Node[0];
		}
		else if (Array1 == null || Array1.length == 0)
		{
			return canonicalizeArray(Array2);
		}
		else if (Array2 == null || Array2.length == 0)
		{
			return canonicalizeArray(Array1);
		}

		ArrayList outList = new ArrayList(Arrays
				.asList(canonicalizeArray(Array1)));
		for (int j = 0; j < Array2.length; j++)
		{
			if (!outList.contains(Array2[j]))
			{
				outList.add(Array2[j]);
			}
		}

		return (CaffeineTree.Node[]) outList.toArray(new CaffeineTree.Node[0]);
	}

	/**
	 * Canonicalize an array by removing all duplicates. The removal of
	 * duplicates will preserve everything else, [i.e., the order of the
	 * elements].
	 * <p>
	 * This method returns a new array, so the original array will not be
	 * modified.
	 * </p>
	 * 
	 * @param anArray
	 *            the <code>String[]</code> to copy from
	 * @return the canonical array with duplicates removed. If the array was
	 *         <code>null</code> or empty then an empty array will be returned.
	 */
	public static String[] canonicalizeArray(String[] anArray)
	{
		if (anArray == null || anArray.length == 0)
		{
			return ZERO_LENGTH_STRING_ARRAY;
		}
		List outList = new ArrayList();
		for (int i = 0; i < anArray.length; i++)
		{
			if (!outList.contains(anArray[i]))
			{
				outList.add(anArray[i]);
			}
		}
		return (String[]) outList.toArray(new String[0]);
	}

	/**
	 * Canonicalize an array by removing all duplicates. The removal of
	 * duplicates will preserve everything else, [i.e., the order of the
	 * elements].
	 * <p>
	 * This method returns a new array, so the original array will not be
	 * modified.
	 * </p>
	 * 
	 * @param anArray
	 *            the <code>Object[]</code> to copy from
	 * @return the canonical array with duplicates removed. If the array was
	 *         <code>null</code> or empty then an empty array will be returned.
	 */
	public static Object[] canonicalizeArray(Object[] anArray)
	{
		if (anArray == null || anArray.length == 0)
		{
			return ZERO_LENGTH_OBJECT_ARRAY;
		}
		List outList = new ArrayList();
		for (int i = 0; i < anArray.length; i++)
		{
			if (!outList.contains(anArray[i]))
			{
				outList.add(anArray[i]);
			}
		}
		// an empty copy keeps the runtime component type of anArray
		return outList.toArray(Arrays.copyOf(anArray, 0));
	}

	/**
	 * Canonicalize an array by removing all duplicates. The removal of
	 * duplicates will preserve everything else, [i.e., the order of the
	 * elements].
	 * <p>
	 * This method returns a new array, so the original array will not be
	 * modified.
	 * </p>
	 * 
	 * @param anArray
	 *            the <code>Node[]</code> to copy from
	 * @return the canonical array with duplicates removed. If the array was
	 *         <code>null</code> or empty then an empty array will be returned.
	 */
	public static CaffeineTree.Node[] canonicalizeArray(
			CaffeineTree.Node[] anArray)
	{
		if (anArray == null || anArray.length == 0)
		{
			return new CaffeineTree.Node[0];
		}
		List outList = new ArrayList();
		for (int i = 0; i < anArray.length; i++)
		{
			if (!outList.contains(anArray[i]))
			{
				outList.add(anArray[i]);
			}
		}
		return (CaffeineTree.Node[]) outList.toArray(new CaffeineTree.Node[0]);
	}

	/**
	 * Merge the source IData into the target IData. Returns the target if the
	 * source is null or empty, and null if the target is null or empty.
	 */
	public static IData mergeIDataValue(IData source, IData target)
	{
		// Check if source is null
		if (source == null)
			return target;
		// Check if source is 0
		if (IDataUtil.size(source.getCursor()) == 0)
			return target;
		// Check if target is null
		if (target == null)
			return null;
		// Check if target is 0
		if (IDataUtil.size(target.getCursor()) == 0)
			return null;

		// Apply Merge
		IDataUtil.merge(source, target);
		return target;
	}

	// Method to make text copiable and display only (Not editable)
	public static CaffeineTextField copiableText(String txt)
	{
		CaffeineTextField copyTxtField = new CaffeineTextField(txt);
		copyTxtField.setBorder(null);
		copyTxtField.setBackground(null);
		copyTxtField.setEditable(false);
		copyTxtField.setOpaque(false);
		return copyTxtField;
	}

	/**
	 * Removes nodes from the specified list of nodes. For each node in the
	 * someNodesToRemove array, its first occurrence in the list is removed.
	 * 
	 * @param someNodes
	 *            the list to remove from
	 * @param someNodesToRemove
	 *            the nodes to remove
	 * @return the same list
	 */
	public static ArrayList removeNodesFromList(ArrayList someNodes,
			CaffeineTree.Node[] someNodesToRemove)
	{

		if (someNodesToRemove == null || someNodesToRemove.length == 0)
		{
			return someNodes;
		}
		for (int i = 0; i < someNodesToRemove.length; i++)
		{
			CaffeineTree.Node aNodeToRemove = someNodesToRemove[i];
			if (someNodes.contains(aNodeToRemove))
			{
				someNodes.remove(aNodeToRemove);
			}

		}
		return someNodes;
	}

	/**
	 * Simple utility method for counting the number of lines in a given string.
	 * Returns <code>0</code> if the String is null.
	 * <p>
	 * Lines are only split at line feeds; carriage-return line endings are not
	 * handled.
	 * </p>
	 * 
	 * @param aString
	 *            is the reference to the string to count.
	 * @return number of non-empty text lines in <code>aString</code>.
	 */
	public static int getLineCount(String aString)
	{
		if (aString == null)
		{
			return 0;
		}
		// Consecutive line feeds give no empty tokens, so blank lines are not counted. "a\n\nb"
		// counts 2, and "" counts 0.
		return new StringTokenizer(aString, "\n").countTokens();
	}

	/**
	 * Get the placement of the divider in a JSplitPane. Return this position as
	 * a fraction of the distance across or down the split pane.
	 * <p>
	 * Min value 0.0 = the divider is pushed all the way to the left or top edge
	 * of the split pane.
	 * </p>
	 * <p>
	 * Max value 1.0 = the divider is pushed all the way to the right or bottom
	 * edge of the split pane.
	 * </p>
	 * <p>
	 * Return the default (center) value if the result is out of range.
	 * </p>
	 * 
	 * @param splitPane
	 *            a readable JSplitPane
	 * @return <code>dividerLocation/windowWidth</code> if the split
	 *         pane is <code>JSplitPane.HORIZONTAL_SPLIT</code> or
	 *         <code>dividerLocation/windowHeight</code> if the split pane is
	 *         <code>JSplitPane.VERTICAL_SPLIT</code>, or the default (center)
	 *         if the result is out of bounds.
	 */
	public static double getDividerPosition(JSplitPane splitPane)
	{
		double position = -1.0;
		if (splitPane.getOrientation() == JSplitPane.VERTICAL_SPLIT)
		{
			// Before layout, the height may not exceed the divider size, giving a zero or negative
			// divisor. Division by zero yields infinity or NaN. Infinity fails the bounds test and
			// falls back to 0.5, but NaN passes both comparisons and is returned.
			position = ((double) splitPane.getDividerLocation())
					/ (splitPane.getHeight() - splitPane.getDividerSize());
		}
		else
		{
			position = ((double) splitPane.getDividerLocation())
					/ (splitPane.getWidth() - splitPane.getDividerSize());
		}
		if (dividerPositionOutOfBounds(position))
		{
			// fall back to the middle
			position = getDefaultPosition();
		}
		return position;
	}

	/**
	 * Place the divider in the middle of the split pane.
	 * 
	 * @return a halfway position value for split pane dividers.
	 */
	private static double getDefaultPosition()
	{
		return 0.5;
	}

	/**
	 * Determine if a given divider percentage is out of bounds, regardless or
	 * whether horizontally or vertically split.
	 * 
	 * @param position
	 *            value from 0.0 to 1.0 if inclusive. If more or less. Then this
	 *            is out of bounds.
	 * @return true if the position is out of bounds
	 */
	private static boolean dividerPositionOutOfBounds(double position)
	{
		return (position < 0.0) || (position > 1.0);
	}

	/**
	 * Slave the minimum size of a component to another component. Whenever the
	 * showing state of the title bar changes, the minimum height of the
	 * container is set to the height of the title bar.
	 * 
	 * @param container
	 *            to receive the size limits
	 * @param titleBar
	 *            driving for size changes
	 */
	public static void setMinimumSizeWhenVisible(final JComponent container,
			final JComponent titleBar)
	{
		// The minimum height is read each time showing changes, so the container follows the title
		// bar's current height. The width minimum is always 0.
		titleBar.addHierarchyListener(new HierarchyListener()
		{

			public void hierarchyChanged(HierarchyEvent e)
			{
				if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0)
				{
					// limit the container's minimum height to the title bar's
					// height
					container.setMinimumSize(new Dimension(0, titleBar
							.getHeight()));
				}
			}

		});
	}

	/**
	 * Figure out if a given component has the keyboard focus or will if the
	 * user is currently menuing, i.e. a heavyweight menu holds the focus and
	 * the component had it before.
	 * 
	 * @param component
	 *            is the component to be checked
	 * @return does the argument component have the frame's focus?
	 */
	public static boolean hasFocusInFrame(Component component)
	{
		// The static initializer registers a PreviousFocusOwnerManager if none exists, so this
		// lookup is non-null unless another one was later set to null. A JRootPane as the current
		// owner is taken to mean a heavyweight menu holds the focus, and then the previous owner
		// is checked instead.
		PreviousFocusOwnerManager previousFocusOwnerManager = (PreviousFocusOwnerManager) Factories
				.get(PreviousFocusOwnerManager.class);
		boolean heavyweightMenuHasFocus = previousFocusOwnerManager
				.getCurrentFocusOwner() instanceof JRootPane;
		boolean componentHadFocusPreviously = previousFocusOwnerManager
				.getPreviousFocusOwner() == component;
		return component.hasFocus()
				|| (heavyweightMenuHasFocus && componentHadFocusPreviously);
	}

	/**
	 * Works like {@link #hasFocusInFrame(Component)}, but checks to see whether
	 * a container is an ancestor of the currently focused component.
	 */
	public static boolean isAncestorOfFocusedComponent(Component component)
	{
		PreviousFocusOwnerManager previousFocusOwnerManager = (PreviousFocusOwnerManager) Factories
				.get(PreviousFocusOwnerManager.class);
		boolean heavyweightMenuHasFocus = previousFocusOwnerManager
				.getCurrentFocusOwner() instanceof JRootPane;
		boolean componentHadFocusPreviously = previousFocusOwnerManager
				.getPreviousFocusOwner() == component;
		if (component.hasFocus()
				|| (heavyweightMenuHasFocus && componentHadFocusPreviously))
		{
			return true;
		}

		// Falls back to containment. If a menu holds the focus, the previous owner is tested;
		// otherwise the current one is. Any non-Component owner gives false.
		if (component instanceof Container)
		{
			Object currentFocusOwner = previousFocusOwnerManager
					.getCurrentFocusOwner();
			Object previousFocusOwner = previousFocusOwnerManager
					.getPreviousFocusOwner();
			Container panel = (Container) component;
			if (heavyweightMenuHasFocus)
			{
				if (previousFocusOwner instanceof Component)
				{
					return panel.isAncestorOf((Component) previousFocusOwner);
				}
			}
			else
			{
				if (currentFocusOwner instanceof Component)
				{
					return panel.isAncestorOf((Component) currentFocusOwner);
				}
			}
		}

		return false;
	}

	/**
	 * Do the shift or control keys NOT have a pressed state in the given mouse
	 * event?
	 * 
	 * @param e
	 *            a mouse event rendering shift and control keys
	 * @return true if the shift and control keys are considered "lifted"
	 */
	public static boolean shiftOrControlNotPressed(MouseEvent e)
	{
		return !(e.isShiftDown() || e.isControlDown());
	}

	/** Determine if an array with some members has only null values */
	public static boolean arrayListsOnlyNullValues(Object[] objects)
	{
		for (int i = 0; i < objects.length; i++)
		{
			if (objects[i] != null)
			{
				return false;
			}
		}
		return true;
	}

	/** Determine if an array list has at least one non-null member and a size */
	public static boolean arrayHasData(Object[] objects)
	{
		return objects != null && objects.length > 0
				&& !arrayListsOnlyNullValues(objects);
	}

	/**
	 * Concatenate two CaffeineTree.Node arrays into one. The order is such that
	 * array2's elements are appended to array1's.
	 * 
	 * @param array1
	 *            the first array
	 * @param array2
	 *            the second array
	 * @return an array which is a concatenation of array1 + array2
	 */
	public static CaffeineTree.Node[] concatArrays(
			CaffeineTree.Node[] array1, CaffeineTree.Node[] array2)
	{
		// The destination array is presized to the exact total, so toArray fills it in place.
		// Either array being null would throw.
		int outArraySize = array1.length + array2.length;
		ArrayList outList = new ArrayList(outArraySize);
		for (int i = 0; i < array1.length; i++)
		{
			outList.add(array1[i]);
		}
		for (int i = 0; i < array2.length; i++)
		{
			outList.add(array2[i]);
		}
		return (CaffeineTree.Node[]) outList
				.toArray(new CaffeineTree.Node[outArraySize]);
	}

	/**
	 * Acquire all of the <code>IData</code> values for the given fieldnames in
	 * given array of <code>IData</code> objects, and restructure them as a
	 * tabular array. Each row corresponds to an <code>IData</code> object in
	 * the original, mutli-level structure, and each column corresponds to a
	 * field value. The field values are looked up in the <code>IData</code>
	 * object using the name of the fields as keys.
	 * 
	 * @param hierarchicalData
	 *            the <code>IData</code> objects identifying each row of the
	 *            new structure
	 * @param keys
	 *            the columns of the new structure
	 * 
	 * @return rows of data from the original data read across the columns of
	 *         the new structure
	 */
	public static Object[][] getAsTabularData(IData[] hierarchicalData,
			String[] keys)
	{
		// Rows line up with the input array. A null row stays all nulls, and a missing key leaves
		// that cell as ValuesEmulator returns it.
		Object[][] tabularData = new Object[hierarchicalData.length][keys.length];
		// iterate through rows
		for (int i = 0; i < hierarchicalData.length; i++)
		{
			// iterate across columns, looking up values by field name
			for (int j = 0; j < keys.length; j++)
			{
				if (hierarchicalData[i] != null)
				{ // rows may be empty
					tabularData[i][j] = ValuesEmulator
							.get(hierarchicalData[i], keys[j]);
				}
			}
		}
		return tabularData;
	}

	/**
	 * Create a JComponent containing a decorative line of the supplied
	 * dimensions, used to "break" or underline sections.
	 * 
	 * @param Width -
	 *            the width of the line
	 * @param Height -
	 *            the height of the line
	 */
	public static JComponent createLine(int Width, int Height)
	{
		JPanel line = new JPanel();
		Dimension lineDim = new Dimension(Width, Height);
		line.setPreferredSize(lineDim);
		line.setMinimumSize(lineDim);
		line.setMaximumSize(lineDim);
		line.setBorder(new BevelBorder(BevelBorder.RAISED, Color.gray,
				Color.lightGray, Color.white, Color.gray));
		line.setAlignmentX(Component.CENTER_ALIGNMENT);
		line.setAlignmentY(Component.CENTER_ALIGNMENT);
		return line;
	}

	/**
	 * Returns the trimmed text of a text field, or <code>null</code> if the
	 * field has no text.
	 */
	public static String getNonNullText(JTextField textField)
	{
		// A field with text returns it trimmed; otherwise the null from getText is returned
		// unchanged.
		return (textField.getText() != null ? textField.getText().trim()
				: textField.getText());
	}

	public static void customizeUneditableTable(final StringTable table)
	{
		table.setColumnManipulationAllowed(false);
		table.setRowManipulationAllowed(true);
		table.setButtonsEnabled(false);
		table.setColumnSelectionAllowed(false);
		table.setCellSelectionEnabled(false);
		table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		table.setRowSelectionAllowed(true);
		((CaffeineTableModel) table.getModel()).setCellEditable(false);
		table.setBackground(UIManager.getColor("Panel.background"));
	}
}
