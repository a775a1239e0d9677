/*
 * Wraps a caught exception in a problem line and a reason line for display to the user. The static
 * handle methods rethrow an existing FormattedException unchanged, so wrapping never nests.
 * Otherwise they build a new one, whose constructor asks the ApplicationMediator to fill the
 * reason when none was given. getMessage joins the problem and the reason with a blank line
 * between them. Details, call stack and pipeline are only stored and returned through their
 * setters and getters.
 */
package com.talrero.caffeine.utils;

import com.talrero.caffeine.ApplicationMediator;
import com.talrero.caffeine.i18n.CaffeineStrings;
import com.wm.data.IData;

import java.util.Vector;

/**
 * A simple but powerful specialization of Exception used for formatting and
 * reporting exceptions to the user.
 *
 */
public class FormattedException extends Exception {
    private static final String LINE_SEP = NonLocalizableConstants.SP_LINE_SEPARATOR;
    /**
     * Two line separators in a row leave one blank line between the problem and the reason in
     * getMessage.
     */
    private static final String MSG_SEP = LINE_SEP + LINE_SEP;

    private Exception gSourceException;
    private String gProblem;
    private String gReason;  // e.g., the initial exception message "...already exists"
    private String gDetails; // e.g., the full msg "Sorry, the object (sym Schedule_Service) already exists.  You can overwrite the existing object if you set the overwrite flag to true or use a different object name."
    private Vector gCallStack;
    private IData gPipeline;

    public static void throwNew(String msg) throws FormattedException {
        throw new FormattedException(null, null, msg);
    }

    public static void handle(Exception x) throws FormattedException {
        handle(x, null);
    }

    public static void handle(Exception x, String problem) throws FormattedException {
        handle(x, problem, null);
    }

    public static void handle(Exception x, String problem, String reason) throws FormattedException {
        // An exception that is already a FormattedException keeps its own problem and reason, and
        // the problem and reason arguments here are ignored.
        if (x instanceof FormattedException)
            throw ((FormattedException)x);
        else
            throw new FormattedException(x, problem, reason);
    }

    public static void makeAssertion(String condition) {
        // The condition serves both as the message of the wrapped exception and as the reason. The
        // stack trace is then printed and the method returns without throwing.
        FormattedException uiX = new FormattedException(new Exception(condition), null, condition);
        uiX.setProblem(CaffeineStrings.ASSERT_CONDITION);

        uiX.printStackTrace();
    }

    public FormattedException(Exception sourceException) {
        this(sourceException, null, null);
    }

    public FormattedException(Exception sourceException, String problem) {
        this(sourceException, problem, null);
    }

    public FormattedException(Exception sourceException, String problem, String reason) {
        gSourceException = sourceException;
        gProblem = problem;
        gReason = reason;
        extractReason(sourceException);
    }

    protected void extractReason(Exception e) {
        // The mediator is consulted only when no reason was passed in. When no mediator exists,
        // the reason stays null.
        if (gReason == null) {
            if (ApplicationMediator.getInstance() == null)
                return;
            ApplicationMediator.getInstance().extractReason(this, e);
        }
    }

    public final String getProblem() {
        return gProblem;
    }

    public final String getReason() {
        return gReason;
    }

    public final void setReason(String reason) {
        gReason = reason;
    }

    public final String getDetails() {
        return gDetails;
    }

    public final void setDetails(String details) {
        gDetails = details;
    }

    public final Vector getCallStack() {
        return gCallStack;
    }

    public final void setCallStack(Vector callStack) {
        gCallStack = callStack;
    }

    public void setPipeline(IData pipeline) {
        gPipeline = pipeline;
    }

    public IData getPipeline() {
        return gPipeline;
    }

    public final void setProblem(String problem) {
        // The first problem set wins. For example, a problem passed to handle is not replaced when
        // ProgressDialogThread later calls setProblem with its own getProblem text.
        if (gProblem == null)
            gProblem = problem;
    }

    public final Exception getSourceException() {
        return gSourceException;
    }

    /**
     * With problem "Save failed" and reason "already exists", the result is "Save failed", the
     * separator, then "already exists". When only one of the two is set, only that one is
     * returned, and when both are null the result is "".
     */
    public final String getMessage() {
        StringBuffer str = new StringBuffer();
        if (gProblem != null) {
            str.append(gProblem);
            if (gReason != null)
                str.append(MSG_SEP);
        }
        if (gReason != null)
            str.append(gReason);
        return str.toString();
    }
}
