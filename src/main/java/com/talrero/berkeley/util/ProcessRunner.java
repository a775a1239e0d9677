/*
 * Runs queued shell command lines one at a time through Runtime.exec and copies each process's
 * stdout and stderr into a text area. Each started process gets two threads: a ProcessMonitor that
 * polls both streams and finally calls commandDone, and a MonitorKiller that waits for the exit
 * and then tells the monitor to wind down. commandDone reads the exit code, drops the rest of the
 * queue on failure and otherwise starts the next command, so a command begins only after the
 * previous one's output has been drained.
 */
package com.talrero.berkeley.util;

import com.talrero.berkeley.guiutil.GuiUtil;

import java.awt.BorderLayout;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.InputStream;
import java.util.LinkedList;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

/**
 * This runs a set of shell based command lines, capturing their stdout and
 * stderr into a logging window.
 */
public class ProcessRunner {
    JTextArea _log;
    JDialog _top;
    boolean _readyToClose;
    Process _currentProc;
    public ActionListener _listener;
    /**
     * Commands taken from the queue so far, including ones that failed to start; waitFor compares
     * command numbers against it.
     */
    int _cmdsRun;
    LinkedList _cmdStack;
    /**
     * Started processes in command order, with null for a command that failed to start, so entry n
     * - 1 belongs to command n.
     */
    LinkedList _procs = new LinkedList();
    AlierLock _waitLock;

    public ProcessRunner(String command, String title, Frame owner) {
	_readyToClose = false;
	_top = new JDialog(owner, title, false);
	_log = new JTextArea(15, 80);
	_log.setFont(Constants.MONO_FONT_12);

	JScrollPane scroll = new JScrollPane(_log);
	_top.getContentPane().setLayout(new BorderLayout());
	_top.getContentPane().add(scroll, BorderLayout.CENTER);

	JButton ok = new JButton(BerkeleyUtil.msg("button.close"));
	ok.addActionListener(new ActionListener() {
		public void actionPerformed(ActionEvent event) {
		    hide();
		}
	    });
	_top.getContentPane().add(ok, BorderLayout.SOUTH);

	_top.pack();
	_top.setLocationRelativeTo(owner);
	_top.show();

	_cmdsRun = 0;
	_cmdStack = new LinkedList();
	_cmdStack.addLast(command);
	runNextCommand();
    }


    /**
     * Runs a set of shell command lines, hiding the log window as it
     * runs.
     */
    public ProcessRunner(JTextArea log) {
	_log = log;
	_cmdStack = new LinkedList();
	_cmdsRun = 0;
    }

    private ProcessRunner(JTextArea log, Process p) {
	_log = log;
	_cmdStack = new LinkedList();
	_cmdsRun = 0;
	_currentProc = p;
    }

    public static void startMonitoring(String command, Process proc,
				       JTextArea logWindow,
				       ActionListener listener) {
	ProcessRunner runner = new ProcessRunner(logWindow, proc);
	runner.reportLogMessage(command.toString() + "\n");
	ProcessMonitor mon = runner.new ProcessMonitor(proc, logWindow);
	mon.start();
	MonitorKiller killer = runner.new MonitorKiller(proc, mon);
	killer.start();
	runner._listener = listener;
    }

    /**
     * Add a command to be run.  The commands are run sequentially.
     */
    public void addCommand(String command) {
	_cmdStack.addLast(command);
    }

    /**
     * Return the last started process, or null if none has been
     * started yet.
     */
    public Process getProcess() {
	return _currentProc;
    }

    /**
     * Wait until the given command is complete.  If it's already
     * done, returns immediately.  Otherwise, waits until it's done.
     * The command numbering starts with 1.
     *
     * @return the return code of the process from the command
     */
    public int waitFor(int commandNumber) throws InterruptedException {
	if (commandNumber == 0) {
	    throw new NullPointerException(BerkeleyUtil.msg("common.err.invalidCommandNumber"));
	}
	// The highest valid number is the commands already started plus those still queued; for
	// example, two started and one queued allows up to 3.
	if (commandNumber > _cmdsRun + _cmdStack.size()) {
	    throw new ArrayIndexOutOfBoundsException(BerkeleyUtil.msg("common.err.commandNumTooHigh"));
	}
	// A command has a process only after runNextCommand has taken it from the queue, so this
	// repeats until that has happened or the queue is empty.
	while (_cmdsRun < commandNumber && _cmdStack.size() > 0) {
	    _waitLock = new AlierLock();
	    _waitLock.tryLock();
	}
	// Once command n has started, its process sits at index n - 1; otherwise the current process
	// is used. Example: waitFor(2) after three starts returns the second process's exit code.
	Process proc = commandNumber <= _procs.size() ? (Process)_procs.get(commandNumber - 1) : _currentProc;
	// A command that failed to start has no process and counts as failed.
	return proc == null ? -1 : proc.waitFor();
    }

    protected void reportLogMessage(String message) {
	if (_log == null) {
	    return;
	}

	_log.append(message + "\n");
	GuiUtil.showLastLine(_log);
    }

    protected void commandDone() {
	if (_top != null) {
	    AlierAppUtil.removeBusyCursor(_top);
	}

	// This runs on the monitor thread, so waiting for the exit code here does not block the
	// caller.
	int returnCode = 0;
	try {
	    returnCode  = _currentProc.waitFor();
	}
	catch (InterruptedException e) {
	    returnCode = -1;
	}
	// A non-zero code, or an interrupt counted as -1, drops every queued command; only a zero code
	// notifies the listener, and the event it passes is null.
	if (returnCode != 0) {
	    _cmdStack.clear();
	}
	else if (_listener != null) {
	    _listener.actionPerformed(null);
	}
	if (_cmdStack.size() > 0) {
	    runNextCommand();
	}
	else {
	    enableClose();
	}
	if (_waitLock != null) {
	    _waitLock.unlock();
	}

    }

    protected void enableClose() {
	// A dialog the user already hid with Close is disposed now; a visible one stays open until
	// Close is pressed.
	if (_top != null && !_top.isVisible()) {
	    _top.dispose();
	}
	_readyToClose = true;
    }

    private void commandFailedToStart() {
	// The null placeholder keeps _procs aligned with command numbers, and waitFor reports it as
	// -1.
	_procs.add(null);
	if (_top != null) {
	    AlierAppUtil.removeBusyCursor(_top);
	}
	_cmdStack.clear();
	enableClose();
	if (_waitLock != null) {
	    _waitLock.unlock();
	}
    }

    protected void hide() {
	if (_top != null) {
	    if (_readyToClose) {
		_top.dispose();
	    }
	    else {
		_top.setVisible(false);
	    }
	}
    }

    protected void runNextCommand() {
	if (_cmdStack.size() == 0) {
	    return;
	}
	String command = (String)_cmdStack.removeFirst();
	_cmdsRun++;
	reportLogMessage(command);
	if (_top != null) {
	    AlierAppUtil.setBusyCursor(_top);
	}

	try {
	    _currentProc = Runtime.getRuntime().exec(command);
	    _procs.add(_currentProc);
	    ProcessMonitor mon = new ProcessMonitor(_currentProc, _log);
	    mon.start();
	    MonitorKiller killer = new MonitorKiller(_currentProc, mon);
	    killer.start();
	}
	catch (SecurityException e) {
	    GuiUtil.reportError(_log, e);
	    commandFailedToStart();
	}
	catch (IOException e) {
	    GuiUtil.reportError(_log, e);
	    commandFailedToStart();
	}
    }

    public class ProcessMonitor extends Thread {
	Process _process;
	InputStream _input;
	InputStream _error;
	JTextArea _log;
	boolean _continue;

	public ProcessMonitor(Process process, JTextArea log) {
	    _process = process;
	    _input = process.getInputStream();
	    _error = process.getErrorStream();
	    _log = log;
	    _continue = true;
	}

	public void run() {
	    byte[] buffer = new byte[4096];
	    try {
		boolean inputEOF = false;
		boolean errorEOF = false;
		int eofWaitCount = 0;
		int eofWaitLimit = 10;
		// Polling goes on after finish() until ten idle passes of 50 ms have been counted, about
		// half a second, which gives output still buffered after the exit time to be read.
		while (_continue || !(inputEOF && errorEOF)) {
		    boolean wroteOutput = false;
		    // available() is used so neither stream blocks; when nothing is ready on either stream
		    // the thread sleeps 50 ms instead.
		    int len = _input.available();
		    if (len > 0) {
			len = _input.read(buffer, 0, len);

			if (len >= 0) {
			    wroteOutput = true;
			    if (_log != null) {
				_log.append(new String(buffer, 0, len));
				GuiUtil.showLastLine(_log);
			    }
			}
			else {
			    inputEOF = true;
			}
		    }

		    len = _error.available();
		    if (len > 0) {
			len = _error.read(buffer, 0, len);
			if (len >= 0) {
			    wroteOutput = true;
			    if (_log != null) {
				_log.append(">> " + new String(buffer, 0, len));
				GuiUtil.showLastLine(_log);
			    }
			}
			else {
			    errorEOF = false;
			}
		    }
		    if (!wroteOutput) {
			try {
			    sleep(50);
			}
			catch (InterruptedException e) {
			    // time to exit
			    _continue = false;
			}
			// Idle passes are counted only after finish() or an interrupt, and the count is never
			// reset, so output that arrives later does not lengthen the total wait.
			if (!_continue) {
			    ++eofWaitCount;
			    if (eofWaitCount >= eofWaitLimit) {
				break;
			    }
			}
		    }
		}
	    }
	    catch (java.io.IOException e) {
		;
	    }
	    // Reached through the idle count or an IOException; either way the finished message is
	    // logged and commandDone takes the next step on this thread.
	    reportLogMessage(BerkeleyUtil.msg("common.finished"));
	    commandDone();	
	}

	public synchronized void finish() {
	    _continue = false;
	}
    }

    /**
     * This thread sits waiting on the process to exit, and then it
     * tells the monitoring thread to terminate when capable.
     */
    public class MonitorKiller extends Thread {
	ProcessMonitor _monitor;
	Process _process;

	public MonitorKiller(Process process, ProcessMonitor monitor) {
	    _monitor = monitor;
	    _process = process;
	}

	public void run() {
	    try {
		// An interrupt here still leads to finish, so the monitor still begins winding down.
		_process.waitFor();
	    }
	    catch (InterruptedException e) {
	    }
	    _monitor.finish();
	}
    }


}
