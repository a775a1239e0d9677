/*
 * Runs a subclass's runSelf work on its own thread while a progress dialog is shown on the Swing
 * event thread. run() marks the optional frame busy, builds the dialog, queues its display, then
 * calls runSelf and postRunSelf. A FormattedException from the work receives the subclass's
 * problem text and is shown later through the ApplicationMediator. The finally block hides the
 * dialog and clears the busy flag, and any action event from the dialog triggers the same hiding.
 * setStatus and setValue hand their updates to the event thread.
 */
package com.talrero.caffeine.utils;

import com.talrero.caffeine.ApplicationMediator;
import com.talrero.caffeine.DefaultFrame;
import com.talrero.caffeine.dialog.ProgressDialog;
import com.talrero.caffeine.i18n.CaffeineStrings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JDialog;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

/**
 * A class for showing a ProgressDialog while performing a long running
 * operation.  The task to perform is implemented in an overridden
 * runSelf() method provided by the subclass.
 *
 */
public abstract class ProgressDialogThread extends Thread implements ActionListener {
    protected ProgressDialog progressDialog;
    private String title;
    /**
     * Written by the worker thread and read by the queued show request on the event thread. It
     * becomes true only after the work succeeds or after destroy.
     */
    private boolean isDone = false;
    /**
     * When null, no frame is marked busy or idle.
     */
    private DefaultFrame frameToSetBusy;

    public ProgressDialogThread() {
        this("");
    }

    public ProgressDialogThread(String title) {
        this(title, null);
    }

    public ProgressDialogThread(String title, DefaultFrame frameToSetBusy) {
        this.title = title;
        this.frameToSetBusy = frameToSetBusy;
    }

    /**
     * Setting isDone first makes a still-queued show request skip the dialog. The running work
     * itself is not stopped; only the dialog and the busy flag are reset.
     */
    public void destroy() {
        title = null;
        isDone = true;
        stopExecution();
    }

    public void run() {
        try {
            if (frameToSetBusy != null) {
                frameToSetBusy.setBusy(true);
            }
            showProgressDialog();
            try {
                runSelf();
                postRunSelf();
                // When runSelf throws, isDone stays false, and the finally block still hides the
                // dialog.
                isDone = true;
            } catch (FormattedException x) {
                x.setProblem(getProblem());
                // Only FormattedException is caught. Any other exception leaves run after the
                // finally block has queued the hide.
                ApplicationMediator.getInstance().showErrorLater(x);
            }
        } finally {
            stopExecution();
        }

    }

    protected abstract void runSelf() throws FormattedException;

    /**
     * Returns the progress dialog.
     */
    protected JDialog getDialog() {
        return progressDialog;
    }

    protected String getProblem() {
        return "";
    }

    protected void postRunSelf() {
    }

    /**
     * Call only after run has built the dialog, as from within runSelf. Otherwise the queued
     * runnable finds progressDialog null. yield gives the event thread a chance to apply the
     * update.
     */
    public void setStatus(final String status) {
        final String statusMessage = status;

        SwingUtilities.invokeLater(
                new Runnable() {
                    public void run() {
                        progressDialog.setStatusMessage(statusMessage);
                    }
                });
        yield();
    }

    public void setValue(int value) {
        final int aValue = value;
        SwingUtilities.invokeLater(
                new Runnable() {
                    public void run() {
                        progressDialog.setValue(aValue);
                    }
                }
        );
        yield();
    }

    private void preShowProgressDialog() {
        progressDialog = new ProgressDialog(null, title, false, CaffeineStrings.PROGRESS_RUNNING);
        // Routes the dialog's action events to actionPerformed, which hides the dialog.
        progressDialog.addActionListener(this);
        progressDialog.setContinuous(true);
    }

    void postShowProgressDialog() {
    }

    /**
     * Display is deferred to the event thread. For short work the isDone check can then skip the
     * dialog entirely. Because invokeLater runs tasks in order, the stop() later queued by
     * hideProgress always runs after this show request.
     */
    private void queueProgressDialog() {
        SwingUtilities.invokeLater(
                new Runnable() {
                    public void run() {
                        if (!isDone) // only show the dialog while the work is still running
                            progressDialog.showDialog(250, 0);
                    }
                }
        );
    }

    private void showProgressDialog() {

        preShowProgressDialog();

        postShowProgressDialog();

        //
        // Show the dialog later on the event thread, unless the work has finished by then
        //
        queueProgressDialog();
    }

    public void actionPerformed(ActionEvent e) {
        // Hides the dialog only; the worker thread keeps running runSelf.
        stopExecution();
    }

    public void stopExecution() {
        hideProgress();
    }

    protected void hideProgress() {
        // The check covers a call made before run has built the dialog, such as destroy on a
        // thread that never started.
        if (progressDialog != null) {
            SwingUtilities.invokeLater(
                    new Runnable() {
                        public void run() {
                            progressDialog.stop();
                        }
                    }
            );
        }
        if (frameToSetBusy != null) {
            // Unlike stop(), this call runs directly on the calling thread rather than being
            // queued to the event thread.
            frameToSetBusy.setBusy(false);
        }
    }

    public static void main(String[] args) {
        // The mediator is created first because run reports errors through
        // ApplicationMediator.getInstance().
        ApplicationMediator.create();
        try {

            ProgressDialogThread progressThread = new ProgressDialogThread("Running Service") {
                protected void runSelf() {
                    TestProgress test = new TestProgress();
                    test.setTarget(this);
                    test.run();
                }
            };

            progressThread.start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    class TestProgress implements ActionListener {
        Object gTarget;
        int i;
        Timer gTimer;

        /**
         * A 250 ms Timer sends status updates from the event thread while the loop keeps the
         * worker busy. Afterwards the application quits with status 0.
         */
        void run() {
            System.out.println("Test.run");
            gTimer = new Timer(250, this);
            gTimer.start();
            for (int j = 0; j < 9000000; j++)
                i = 0;

            System.out.println("Test.run:End");
            ApplicationMediator.getInstance().quit(0);
        }

        void setTarget(Object target) {
            gTarget = target;
        }

        public void actionPerformed(ActionEvent e) {
            ((ProgressDialogThread) gTarget).setStatus("Doing XYZ:" + i++);
        }
    }
}
