/*
 * A dialog that builds its own PropertiesPanel for one bean and shows its tree table above a
 * details pane in a split, with a close button below that disposes the dialog. Both constructors
 * store the bean and callback and then call commonSetup, which builds the content, packs, centres
 * on the parent and shows the dialog. For a modal dialog, show blocks until the dialog is closed,
 * so the constructor returns only after the user closes it.
 */
package com.talrero.berkeley.beans;

import com.talrero.berkeley.guiutil.WmDialog;
import com.talrero.berkeley.util.BerkeleyUtil;
import com.talrero.berkeley.util.Constants;
import com.talrero.caffeine.utils.CaffeineUtils;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTextArea;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.tree.TreePath;

public class PropertiesDialog extends WmDialog {

	JScrollPane _scroll;
	Object _bean;
	PropertiesPanel.ClientCallback _clientHandler;

	public PropertiesDialog(java.awt.Frame owner, String title, boolean modal,
							Object bean,
							PropertiesPanel.ClientCallback clientHandler)
	{
		super(owner, title, modal);
		// These must be assigned before commonSetup, because addPropertiesPanel reads them while
		// building the table.
		_bean = bean;
		_clientHandler = clientHandler;
		commonSetup();
	}

	public PropertiesDialog(java.awt.Dialog owner, String title, boolean modal,
							Object bean,
							PropertiesPanel.ClientCallback clientHandler)
	{
		super(owner, title, modal);
		_bean = bean;
		_clientHandler = clientHandler;
		commonSetup();
	}

	protected void commonSetup()
	{
		JPanel buttonPanel = new JPanel();
		final JButton okButton = new JButton(BerkeleyUtil.msg("guiutil.close"));
		okButton.setMnemonic(BerkeleyUtil.getInt("guiutil.close.mnemonic"));
		okButton.setMargin(Constants.BUTTON_INSETS);
		okButton.addActionListener(new ActionListener() {
	    		public void actionPerformed(ActionEvent e) {
				// Closing disposes the dialog; the bean is not reverted.
				dispose();
	    		}
		});
		buttonPanel.add(okButton);
		getContentPane().add(buttonPanel, BorderLayout.SOUTH);
		// The buttons go in the south region and the split pane in the centre, so the buttons stay
		// at the bottom as the dialog resizes.
		addPropertiesPanel();

		// Packing must follow the adds, because it sizes the dialog from the preferred sizes of
		// its content, including the 350 by 250 table scroller.
		pack();
		setLocationRelativeTo(getParent());
		show();
	}

	/**
	 * These fields are assigned further down in addPropertiesPanel, before the dialog is shown, so
	 * they exist by the time the selection listener can fire.
	 */
	private JLabel nameLabel;
	private JTextArea descriptionLabel;

	private void addPropertiesPanel() {
		PropertiesPanel pp = new PropertiesPanel(_bean, _clientHandler, false);
		// Only the table is kept; the PropertiesPanel that owns its model is not stored in a
		// field.
		final JTreeTable table = (JTreeTable) pp.update(_bean);
		ListSelectionModel selectionModel = table.getSelectionModel();
		selectionModel.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		selectionModel.addListSelectionListener( new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				// With single selection the anchor is the selected row; with no selection it is
				// -1, the path is null, and both labels are cleared.
				int selectedRow = table.getSelectionModel().getAnchorSelectionIndex();
				TreePath treePath = table.getTree().getPathForRow(selectedRow);
				if (treePath == null) {
					nameLabel.setText("");
					descriptionLabel.setText("");
					return;
				}
				PropertyEntry propertyEntry = (PropertyEntry) treePath.getLastPathComponent();
				nameLabel.setText(propertyEntry.getDisplayName());
				descriptionLabel.setText(propertyEntry.getDescription());
			}
		});

        JPanel details = new JPanel();
        JPanel detailsInner = new JPanel();
        detailsInner.setLayout(new BorderLayout());
        JPanel namePanel = new JPanel();
        namePanel.setLayout(new BorderLayout());
        nameLabel = new JLabel();
        CaffeineUtils.makeFontBold(nameLabel);
        namePanel.add(nameLabel, BorderLayout.WEST);
        namePanel.add(new JPanel(), BorderLayout.CENTER);
        detailsInner.add(namePanel, BorderLayout.NORTH);
        descriptionLabel = CaffeineUtils.createTextAreaAsLabel("");
        detailsInner.add(descriptionLabel, BorderLayout.CENTER);
        details.setLayout(new BorderLayout());
        // The details sit in the north region with a filler in the centre, so the name and
        // description stay at the top of their scroll pane rather than stretching to fill it.
        details.add(detailsInner, BorderLayout.NORTH);
        JPanel filler = new JPanel();
        details.add(filler, BorderLayout.CENTER);

		_scroll = new JScrollPane();
		_scroll.setViewportView(table);
		_scroll.setPreferredSize(new Dimension(350, 250));
		JSplitPane splitter = new JSplitPane(JSplitPane.VERTICAL_SPLIT);
		splitter.setTopComponent(_scroll);
		JScrollPane detailsScroller = new JScrollPane(details);
		splitter.setBottomComponent(detailsScroller);
		// The int overload places the divider 200 pixels from the top.
		splitter.setDividerLocation(200);
		getContentPane().add(splitter, BorderLayout.CENTER);
	}

}
