package com.talrero.berkeley.guiutil;

import com.talrero.berkeley.util.BerkeleyUtil;
import com.talrero.berkeley.util.Constants;

import java.awt.BorderLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.IOException;
import java.io.OutputStream;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.WindowConstants;

/** This Stream can log the output to a window. If it is created with the
	no-argument constructor, you may have to display the window explicitly
	using the <code>show</code> method.
	@see #show */
public class LogWindowOutputStream extends OutputStream {
	JTextArea _log;
	JFrame _top;

	public LogWindowOutputStream() {
		_top = new JFrame(BerkeleyUtil.msg("guiutil.frame.programLog"));
		_top.setIconImage (Constants.Designer.WEBM_FRAME_ICON.getImage());
		// Closing the frame only hides it, so the log text and this stream remain usable and
		// show() can bring it back.
		_top.setDefaultCloseOperation(WindowConstants.DO_NOTHING_ON_CLOSE);
		_top.addWindowListener(new WindowAdapter() {
			public void windowClosing (WindowEvent e) {
				hide();
			}
		});
		GuiUtil.addStandardFrameDecoration(_top, null, null);
		_log = new JTextArea(15,80);
		setupText(_log);
		
		JScrollPane scroll = new JScrollPane(_log);
		_top.getContentPane().setLayout(new BorderLayout());
		_top.getContentPane().add(scroll, BorderLayout.CENTER);
		
		JPanel buttonPanel = new JPanel();
		JButton clear = new JButton(BerkeleyUtil.msg(
			"button.clearLogWindow"));
        clear.setMnemonic (
            BerkeleyUtil.getInt ("button.clearLogWindow.mnemonic"));
		JButton close = new JButton(BerkeleyUtil.msg("button.close"));
        close.setMnemonic (
            BerkeleyUtil.getInt ("button.close.mnemonic"));
		clear.setMargin(new Insets(0,10,0,10));
		close.setMargin(new Insets(0,10,0,10));
		
		clear.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				_log.setText(null);
			}
		});	

		close.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent event) {
				hide();
			}
		});	

		buttonPanel.add(clear);
		buttonPanel.add(close);

		_top.getContentPane().add(buttonPanel, BorderLayout.SOUTH);

		_top.pack();
	}

	/** This constructor is useful for a TextArea that is already being managed. */
	public LogWindowOutputStream(JTextArea text) {
		setupText(text);
		_top = null;
	}

	/** Associate this component with a JTextArea for display.
		@param text the GUI component displaying the log. */
	public void setupText(JTextArea text) {
		_log = text;
	}

	/** Hide the window. */
	public void hide() {
		_top.setVisible(false);
	}

	/** Show the window. */
	public void show() {
		_top.setVisible(true);
		_top.toFront();
	}

	public void write(int b) throws IOException {
		// Each int is taken as a single character, not decoded as part of a multi-byte sequence.
		_log.append(new String(new char[] {(char)b}));
	}

	public void write(byte[] b) throws IOException {
		// Bytes are decoded with the platform default charset; a multi-byte character split across
		// two writes can be garbled.
		_log.append(new String(b));
	}

	public void write(byte[] b, int off, int len) throws IOException {
		_log.append(new String(b, off, len));
	}

	public void flush() throws IOException {
		// Flushing scrolls the area so the most recently appended line is visible.
		GuiUtil.showLastLine(_log);
	}

	/**
	 * Closing does nothing, so writes after close still reach the text area.
	 */
	public void close() throws IOException {}

	public String getText() {
		return _log.getText();
	}
}
