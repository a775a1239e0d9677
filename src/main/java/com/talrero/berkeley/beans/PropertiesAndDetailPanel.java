/*
 * Shows a bean's properties in a tree table in the top half of a vertical split, with a bottom
 * pane giving the display name and description of the selected row and a title bar naming the
 * shown object. The constructor builds a PropertiesPanel, then the details pane, then the scroll
 * pane that holds the tree table. showPropertiesFor later swaps the bean through updateTreetable,
 * which keeps the scroll positions and attaches one shared selection listener to the table that
 * PropertiesPanel returns. That listener maps the selected row to a tree path and fills in or
 * clears the name and description.
 */
package com.talrero.berkeley.beans;

import com.sun.java.swing.plaf.windows.WindowsSplitPaneUI;
import com.talrero.berkeley.editors.GenericEditor;
import com.talrero.caffeine.HasSplitter;
import com.talrero.caffeine.i18n.CaffeineStrings;
import com.talrero.caffeine.i18n.I18NUtil;
import com.talrero.caffeine.panel.DefaultPanel;
import com.talrero.caffeine.utils.CaffeinePropertiesTitleBar;
import com.talrero.caffeine.utils.CaffeineUtils;
import com.talrero.caffeine.utils.HasPrimaryComponent;
import com.talrero.caffeine.utils.NotFourSidedLineBorder;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.tree.TreePath;

/**
 * 
 * A properties panel in Caffeine.
 * <ul>
 *  <li>Maintains a treetable of all properties, a la {@link PropertiesPanel}</li>
 *  <li>In a small pane at the bottom, shows the name of the property that the cursor is on, plus the extended description.</li>
 *  <li>In the title bar at the top of the property panel, displays the current element.</li>
 *  </ul>
 */

public class PropertiesAndDetailPanel extends DefaultPanel implements HasPrimaryComponent, HasSplitter {

    private JLabel nameLabel;
    private JTextArea descriptionTextArea;
    private JScrollPane _scroll;
    private JTreeTable treetable;
	private PropertiesPanel propertiesPanel;
    private CaffeinePropertiesTitleBar titleBar;
    private JSplitPane splitter;
    /**
     * Scroll bar values are captured before the table is swapped and put back afterwards, so
     * changing the bean does not jump the view to the top.
     */
    private int verticalScrollBarPosition, horizontalScrollBarPosition;
    private DetailsViewUpdateListener detailsViewUpdateListener;
    /**
     * Last bean passed to updateTreetable; it is compared by reference, so passing the same object
     * again skips the rebuild.
     */
    Object oldBean;

	public PropertiesAndDetailPanel(Object aBean) {
		// The order is required: updateTreetable calls propertiesPanel.update, and it ends by
		// clearing nameLabel and descriptionTextArea, so both the properties panel and the details
		// pane must exist before createPropertiesTreetable runs.
		initPropertiesPanel(aBean);
		JPanel details = createDetailsPanel();
		createPropertiesTreetable(aBean);
        splitter = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
        splitter.setUI(new WindowsSplitPaneUI());
        splitter.setTopComponent(_scroll);
        splitter.setBottomComponent(details);
        // A zero minimum size lets the divider be dragged all the way down, hiding the details
        // pane completely.
        details.setMinimumSize(new Dimension(0, 0));
        splitter.setBorder(createBorder());
        // A weight of 1.0 gives all extra height to the table, so the details pane keeps its
        // height when the panel is resized.
        splitter.setResizeWeight(1.0);
        setLayout(new BorderLayout());
        titleBar = new CaffeinePropertiesTitleBar(CaffeineStrings.PROPERTIES,
                null, this, null);
        add(titleBar, BorderLayout.NORTH);
        add(splitter, BorderLayout.CENTER);
        CaffeineUtils.setMinimumSizeWhenVisible(this, titleBar);
	}
    
    /**
     * @return the hybrid border for split panes
     */
    protected Border createBorder() {
        NotFourSidedLineBorder border = new NotFourSidedLineBorder(Color.GRAY, 1);
        border.setDrawTop(false);
        return border;
    }

    /**
     * The double overload of JSplitPane is proportional: 0.0 puts the divider at the top and 1.0
     * at the bottom.
     */
    public void setDividerLocation(double aDividerLocation) {
        splitter.setDividerLocation(aDividerLocation);
    }

	private void createPropertiesTreetable(Object aBean) {
		_scroll = new JScrollPane();
		_scroll.setPreferredSize(new Dimension(350, 250));
        _scroll.setBorder(new EmptyBorder(0, 0, 0, 0));
		// On this first call the scroll bars are at 0 and oldBean is null, so the table is always
		// built and the saved positions restored are 0.
		updateTreetable(aBean);
	}

	
    private JPanel createDetailsPanel() {
        JPanel details = new JPanel();
        JPanel detailsInner = new JPanel();
        detailsInner.setLayout(new BorderLayout());
        JPanel namePanel = new JPanel();
        namePanel.setLayout(new BorderLayout());
        nameLabel = new JLabel();
        CaffeineUtils.makeFontBold(nameLabel);
        namePanel.add(nameLabel, BorderLayout.WEST);
        // The empty centre panel takes up the spare width, so the label stays left-aligned at its
        // preferred size.
        namePanel.add(new JPanel(), BorderLayout.CENTER);
        detailsInner.add(namePanel, BorderLayout.NORTH);
        descriptionTextArea = I18NUtil.createLineBreakingTextAreaAsLabel("");
        descriptionTextArea.setBorder(null);
        // the description text is scrollable
        JScrollPane descriptionLabelScroller = new JScrollPane(descriptionTextArea);
        // Without a horizontal bar, the line-breaking text area wraps to the pane's width instead
        // of widening it; long text scrolls vertically.
        descriptionLabelScroller.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_NEVER);
        descriptionLabelScroller.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED);
        descriptionLabelScroller.setBorder(null);
        detailsInner.add(descriptionLabelScroller, BorderLayout.CENTER);
        details.setLayout(new BorderLayout());
        details.add(detailsInner, BorderLayout.CENTER);
        return details;
    }

    private void initPropertiesPanel(Object aBean) {
        // Callback that ignores reported errors and supplies no editor instance.
        PropertiesPanel.ClientCallback nullCallback = new PropertiesPanel.ClientCallback() {
            public void reportError(String message, Exception e) {
            }

            public GenericEditor constructEditor(Class editorClass) {
                return null;
            }
        };
        propertiesPanel = new PropertiesPanel(aBean, nullCallback, false);
    }

    private void updateTreetable(Object bean) {
        saveScrollBarPositions();
        // A null bean always rebuilds; a different object rebuilds; the same reference keeps the
        // current table and its listener. For example, showing A, then A again, leaves the table
        // untouched, while showing A and then B replaces the model.
        if (bean == null || (bean != oldBean)) {
            // optimization: no need to tell the table to change its bean if it's the same bean
            treetable = (JTreeTable) propertiesPanel.update(bean);
            ListSelectionModel selectionModel = treetable.getSelectionModel();
            // With single selection, the anchor index read by the listener is the selected row.
            selectionModel.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            DetailsViewUpdateListener detailsViewUpdateListener = getDetailsViewUpdateListener();
            // PropertiesPanel.update returns the same table each time, so removing before adding
            // keeps exactly one registration of the listener across rebuilds.
            selectionModel.removeListSelectionListener(detailsViewUpdateListener);
            selectionModel.addListSelectionListener(detailsViewUpdateListener);
        }
        oldBean = bean;
        restoreScrollBarPositions();
        _scroll.setViewportView(treetable);
        // The details are cleared on every call, even for the same bean, so they never describe a
        // row from an earlier view.
        clearNameAndDescription();
    }

    /**
     * Created lazily and kept, so that the remove call in updateTreetable finds the same instance
     * that was added before.
     */
    private DetailsViewUpdateListener getDetailsViewUpdateListener() {
        if (detailsViewUpdateListener == null) {
            detailsViewUpdateListener = new DetailsViewUpdateListener();
        }
        return detailsViewUpdateListener;
    }


    private void restoreScrollBarPositions() {
        _scroll.getVerticalScrollBar().getModel().setValue(verticalScrollBarPosition);
        _scroll.getHorizontalScrollBar().getModel().setValue(horizontalScrollBarPosition);
    }

    private void saveScrollBarPositions() {
        verticalScrollBarPosition = _scroll.getVerticalScrollBar().getModel().getValue();
        horizontalScrollBarPosition = _scroll.getHorizontalScrollBar().getModel().getValue();
    }

    private class DetailsViewUpdateListener implements ListSelectionListener {
        public void valueChanged(ListSelectionEvent e) {
            // When nothing is selected the anchor is -1, and JTree returns a null path for an
            // out-of-range row, which leads to the clearing branch.
            int selectedRow = treetable.getSelectionModel().getAnchorSelectionIndex();
            TreePath treePath = treetable.getTree().getPathForRow(selectedRow);
            if (treePath == null) {
                clearNameAndDescription();
            } else {
                // Every row node is assumed to be a PropertyEntry, so the cast would fail for any
                // other node type.
                PropertyEntry propertyEntry = (PropertyEntry) treePath.getLastPathComponent();
                setNameAndDescription(propertyEntry);
            }
        }
    }

    private void setNameAndDescription(PropertyEntry propertyEntry) {
        nameLabel.setText(propertyEntry.getDisplayName());
        descriptionTextArea.setText(propertyEntry.getDescription());
    }

    private void clearNameAndDescription() {
        nameLabel.setText("");
        descriptionTextArea.setText("");
    }

    public void showPropertiesFor(Object anObject, Icon icon) {
        updateTreetable(anObject);
        if (anObject == null) {
            // A null object shows a single space and no icon in the title bar.
            titleBar.setPropertyLabel(" ", null);
        } else {
            // The title uses the object's toString, together with the given icon.
            titleBar.setPropertyLabel(anObject.toString(), icon);
        }
    }

    /**
     * Keeps the text after the last '.' and then the text after the last ':' in that remainder.
     * For example, "a.b.Type:field" becomes "Type:field" and then "field", and "a.b.Type" becomes
     * "Type". Text with neither separator is returned unchanged, and a trailing separator yields
     * an empty string.
     */
    public static String getCommonName(String fullPath) {
        int lastSeparator = fullPath.lastIndexOf('.');
        String remainder = fullPath;
        if (lastSeparator != -1) {
            remainder = fullPath.substring(lastSeparator + 1, fullPath.length());
        }
        lastSeparator = remainder.lastIndexOf(':');
        return lastSeparator == -1 ? remainder : remainder.substring(lastSeparator + 1, remainder.length());
    }

    public PropertiesPanel getPropertiesPanel() {
        return propertiesPanel;
    }

    public void stopEditingCurrentProperties() {
        // Acts on the table installed by the most recent updateTreetable.
        treetable.stopCellEditing();
    }

    public JComponent getPrimaryComponent() {
        return treetable;
    }
    
    public double getDividerPosition() {
        // Read back through CaffeineUtils so that HasSplitter callers can save the divider
        // position and later pass it to setDividerPosition.
        return CaffeineUtils.getDividerPosition(splitter);
    }
    
    public void setDividerPosition(double editorSplitterPosition) {
       splitter.setDividerLocation(editorSplitterPosition);
    }
    
}
