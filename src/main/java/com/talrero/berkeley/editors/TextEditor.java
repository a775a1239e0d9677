/*
 * Shows a dialog with a label and a word-wrapping text area filled with the given text, and builds
 * and shows it straight from the constructor. OK hands the area's text to the TextEditorInterface,
 * disposes the dialog and stops editing on the PopupEditor. Cancel disposes the dialog and cancels
 * editing, so the callback never receives a value.
 */
package com.talrero.berkeley.editors;

import com.talrero.berkeley.guiutil.WmDialog;
import com.talrero.berkeley.util.BerkeleyUtil;
import com.talrero.berkeley.util.Constants;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.SwingUtilities;

public class TextEditor {

    WmDialog _dialog;
    String _title;
    String _label;
    JTextArea _textArea;
    String _text;
    PopupEditor _popupEditor;
    TextEditorInterface _textInterface;

    /**
     * All arguments are stored before createGUI runs, because it reads the title, label and text
     * back from the fields.
     */
    public TextEditor( JComponent owner, PopupEditor popupEditor, TextEditorInterface textInterface, String title, String label, String text ) {
        _popupEditor = popupEditor;
        _textInterface = textInterface;
        _title = title;
        _label = label;
        _text = text;
        createGUI(owner);
    }

    /**
     * Callback that receives the edited text, called only when OK is pressed.
     */
    public interface TextEditorInterface {
        public void setTextValue(String text);
    }

    public void createGUI(JComponent owner) {
        // getRoot yields the top-level container; anything that is not a Frame is cast to Dialog,
        // so the owner must sit inside one of the two.
        Component topOwner = SwingUtilities.getRoot(owner);
        if (topOwner instanceof Frame) {
            _dialog = new WmDialog((Frame) topOwner, _title, true);
        } else {
            _dialog = new WmDialog((Dialog) topOwner, _title, true);
        }
        Container top = _dialog.getContentPane();
        top.setLayout(new BorderLayout());

        JLabel label = new JLabel(_label);
        top.add(label, BorderLayout.NORTH);

        // Eight rows by 60 columns sets the preferred size that pack uses; word wrapping breaks
        // lines at word boundaries, so there is no sideways scrolling.
        _textArea = new JTextArea(_text, 8, 60);
        _textArea.setLineWrap(true);
        _textArea.setWrapStyleWord(true);
        JScrollPane textScroll = new JScrollPane(_textArea);
        top.add(textScroll, BorderLayout.CENTER);

        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
        JButton okButton = new JButton(BerkeleyUtil.msg("guiutil.ok"));
        okButton.setMnemonic(BerkeleyUtil.getInt("guiutil.ok.mnemonic"));
        okButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                // The value is handed over before stopCellEditing runs, so the new text is already
                // in place when editing ends.
                _textInterface.setTextValue(_textArea.getText());
                _dialog.dispose();
                _popupEditor.stopCellEditing();
            }
        });
        okButton.setMargin(Constants.BUTTON_INSETS);
        JButton cancelButton = new JButton(BerkeleyUtil.msg("guiutil.cancel"));
        cancelButton.setMnemonic(BerkeleyUtil.getInt("guiutil.cancel.mnemonic"));
        cancelButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent event) {
                _dialog.dispose();
                _popupEditor.cancelCellEditing();
            }
        });
        cancelButton.setMargin(Constants.BUTTON_INSETS);
        // Glue ahead of the buttons pushes them to the right edge, and the 4-pixel strut keeps
        // them apart.
        buttonPanel.add(Box.createGlue());
        buttonPanel.add(okButton);
        buttonPanel.add(Box.createHorizontalStrut(4));
        buttonPanel.add(cancelButton);
        buttonPanel.setBorder(BorderFactory.createEmptyBorder(2, 1, 2, 1));
        top.add(buttonPanel, BorderLayout.SOUTH);

        // pack sizes the dialog from its contents before it is positioned over the owner and
        // shown.
        _dialog.pack();
        _dialog.setLocationRelativeTo(owner);
        _dialog.show();
    }
}
