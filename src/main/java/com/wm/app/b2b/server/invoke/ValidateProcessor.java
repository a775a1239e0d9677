/*
 * Invoke-chain step that checks the pipeline against the service's input signature before the rest
 * of the chain runs, and against its output signature afterwards. It throws a ServiceException
 * when a check fails.
 */
package com.wm.app.b2b.server.invoke;

import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.lang.flow.FlowInvoke;
import com.wm.lang.flow.resources.FlowExceptionBundle;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSService;
import com.wm.lang.schema.Validator;
import com.wm.lang.schema.ValidatorOptions;
import com.wm.util.JournalLogger;
import com.wm.util.ServerException;

import java.util.Iterator;

public class ValidateProcessor implements InvokeChainProcessor {
    private static final int VALIDATE_IN = 0;
    private static final int VALIDATE_OUT = 1;
    static boolean running;

    public ValidateProcessor() {
        init();
    }

    /**
     * The static flag, read and set under the class lock, makes only the first construction log
     * the info message.
     */
    static synchronized void init() {
        if (!running) {
            JournalLogger.logInfo(20, 25);
            running = true;
        }
    }

    public void process(Iterator chain, BaseService se, IData pipeline, ServiceStatus status) throws ServerException {
        // 0 and 1 are VALIDATE_IN and VALIDATE_OUT; a failed input check stops the rest of the
        // chain from running.
        validateData(se, pipeline, 0);
        if (chain.hasNext()) {
            ((InvokeChainProcessor) chain.next()).process(chain, se, pipeline, status);
        }

        // Skipped when a later step recorded an exception on status instead of throwing it, as
        // ServiceCompletionImpl.process does for a ServerException.
        validateData(se, pipeline, 1, status);
    }

    private static void validateData(NSService se, IData data, int opt, ServiceStatus status) throws ServerException {
        if (status.getException() == null) {
            validateData(se, data, opt);
        }

    }

    private static void validateData(NSService se, IData data, int opt) throws ServerException {
        boolean inOpt = opt == 0;
        int vo = inOpt ? se.getInputValidatorOptions() : se.getOutputValidatorOptions();
        NSRecord nsr;
        // Validation runs only when the option for this direction equals 2; any other value lets
        // the data through unchecked.
        if (vo == 2) {
            nsr = inOpt ? se.getSignature().getInput() : se.getSignature().getOutput();
            ValidatorOptions vtorOpts = Validator.getDefaultOptions();
            Validator vtor = Validator.create(data, nsr, vtorOpts);
            vtor.setLocale(InvokeState.getCurrentLocale());

            IData val;
            try {
                val = vtor.validate();
            } catch (Exception e) {
                throw new ServiceException(e);
            }

            IDataCursor ic = val.getCursor();
            boolean valid = false;
            // A result without an isValid entry counts as invalid.
            if (ic.first("isValid")) {
                valid = IDataUtil.getBoolean(ic);
            }

            ic.destroy();
            if (!valid) {
                // The message carries the service's full name and the validator's messages.
                Object[] subs = new Object[]{se.getNSName().getFullName(), FlowInvoke.getValidationMsgs(val)};
                throw new ServiceException(FlowExceptionBundle.class,
                        inOpt ? FlowExceptionBundle.FAILED_INPUT_VALIDATION : FlowExceptionBundle.FAILED_OUTPUT_VALIDATION, "", subs);
            }
        }

    }
}
