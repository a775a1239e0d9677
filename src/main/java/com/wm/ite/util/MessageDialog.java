/*
 * Builds and at once shows a dialog for one message, a set of messages or an exception. Each
 * constructor makes the JDialog with its owner, title and modality, then hands the text and kind
 * to build. build lays out the icon, the wrapped text, an optional stack trace and an OK button,
 * then packs and shows the dialog. For a modal dialog the constructor returns only after the
 * dialog is closed.
 */
package com.wm.ite.util;

import com.wm.ite.resources.ITEUtil;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.UIManager;

/**
 * A dialog that shows a message to the user: a warning (type 0), an error (type 1) or
 * information (type 2), with the stack trace of an exception when there is one. The dialog shows
 * itself as soon as it is made; it is modal unless told otherwise.
 */
public class MessageDialog extends JDialog
{
	public MessageDialog(JFrame owner, String title, String message, int type)
	{
		this(owner, title, message, type, true);
	}

	public MessageDialog(JFrame owner, String title, String message, int type, boolean modal)
	{
		super(owner, title, modal);
		build(message, type, null);
	}

	public MessageDialog(JFrame owner, String title, String message, Exception exception)
	{
		this(owner, title, message, exception, true);
	}

	public MessageDialog(JFrame owner, String title, String message, Exception exception, boolean modal)
	{
		super(owner, title, modal);
		// An exception always shows as an error, whatever its kind.
		build(message, Message.ERROR, exception);
	}

	public MessageDialog(JFrame owner, String title, Message message)
	{
		this(owner, title, message, true);
	}

	public MessageDialog(JFrame owner, String title, Message message, boolean modal)
	{
		super(owner, title, modal);
		// message must not be null; its text and type go to build as they are.
		build(message.getText(), message.getType(), null);
	}

	public MessageDialog(JFrame owner, String title, MessageSet messageSet)
	{
		this(owner, title, messageSet, true);
	}

	public MessageDialog(JFrame owner, String title, MessageSet messageSet, boolean modal)
	{
		super(owner, title, modal);
		// Joins the texts one per line with no newline after the last: texts A and B become A, a
		// newline, B. An empty set gives empty text with the information icon, since getType then
		// returns INFO.
		Message[] messages = messageSet.getMessages();
		StringBuffer text = new StringBuffer();
		for (int i = 0; i < messages.length; i++)
		{
			if (i > 0)
				text.append('\n');
			text.append(messages[i].getText());
		}
		build(text.toString(), messageSet.getType(), null);
	}

	private void build(String message, int type, Exception exception)
	{
		JPanel content = new JPanel(new BorderLayout(10, 10));
		content.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		content.add(new JLabel(getIcon(type)), BorderLayout.WEST);
		JTextArea messageArea = new JTextArea(message);
		messageArea.setEditable(false);
		// Not opaque, so the read-only text shows the panel's background like a label while
		// wrapping at words within 40 columns.
		messageArea.setOpaque(false);
		messageArea.setLineWrap(true);
		messageArea.setWrapStyleWord(true);
		messageArea.setColumns(40);
		content.add(messageArea, BorderLayout.CENTER);
		if (exception != null)
		{
			StringWriter trace = new StringWriter();
			// The full stack trace goes into a scrollable area of 10 rows under the localized
			// Details title.
			exception.printStackTrace(new PrintWriter(trace));
			JTextArea details = new JTextArea(trace.toString(), 10, 40);
			details.setEditable(false);
			JScrollPane detailsPane = new JScrollPane(details);
			detailsPane.setBorder(BorderFactory.createTitledBorder(ITEUtil.msg("messageDialog.details")));
			content.add(detailsPane, BorderLayout.SOUTH);
		}
		// Uses the OK label of the current look and feel, so it follows the Swing locale.
		JButton okButton = new JButton(UIManager.getString("OptionPane.okButtonText"));
		okButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				// Frees the dialog; DISPOSE_ON_CLOSE below makes the window's close box do the
				// same.
				dispose();
			}
		});
		JPanel buttons = new JPanel();
		buttons.add(okButton);
		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(content, BorderLayout.CENTER);
		getContentPane().add(buttons, BorderLayout.SOUTH);
		getRootPane().setDefaultButton(okButton);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		// pack comes before centring so the size is known; setVisible comes last because a modal
		// dialog blocks there.
		pack();
		setLocationRelativeTo(getOwner());
		setVisible(true);
	}

	private static Icon getIcon(int type)
	{
		// WARNING and ERROR get their own icons; INFO and any other number fall to the information
		// icon.
		switch (type)
		{
			case Message.WARNING:
				return UIManager.getIcon("OptionPane.warningIcon");
			case Message.ERROR:
				return UIManager.getIcon("OptionPane.errorIcon");
			default:
				return UIManager.getIcon("OptionPane.informationIcon");
		}
	}
}
