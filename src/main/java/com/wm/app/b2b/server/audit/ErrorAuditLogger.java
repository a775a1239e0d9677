package com.wm.app.b2b.server.audit;

import com.wm.app.audit.AuditException;
import com.wm.app.audit.IAuditRuntime;
import com.wm.app.b2b.server.AuditLogManager;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.event.ErrorEvent;
import com.wm.app.b2b.server.event.EventManager;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.JournalLogger;
import com.wm.util.Strings;
import com.wm.util.Values;

import java.io.UnsupportedEncodingException;
import java.text.CharacterIterator;
import java.text.StringCharacterIterator;
import java.util.Stack;
import java.util.StringTokenizer;

public class ErrorAuditLogger extends AbstractAuditLogger {

    private static final String UTF_8 = "UTF-8";   

    public ErrorAuditLogger() throws AuditException {
        super("Error Logger");
    }

    @Override
    public IData[] getLogEntries(int numLines, boolean reverse,
            String startDate, String endDate) throws AuditException {

        // Multi-line text fields are split into one array element per line so each line can be
        // shown separately.
        IData[] entries =
            auditReader.readAuditEntries(numLines, reverse, startDate,
                endDate);
        for (IData entry : entries) {
            IDataCursor cursor = entry.getCursor();
            if (cursor.first("ErrorMessage")) {
                String msg = (String) cursor.getValue();
                cursor.setValue(stringToArray(msg));
            }
            if (cursor.first("ErrStackTrace")) {
                String stack = (String) cursor.getValue();
                cursor.setValue(stringToArray(stack));
            }
            if (cursor.first("ServiceStack")) {
                String stack = (String) cursor.getValue();
                // A null service stack stays null, unlike the other fields, which become an empty
                // array.
                cursor.setValue(stack == null
                        ? null
                        : stringToArray(stack));
            }
            AuditUtils.replaceNullValue(cursor, "ParentContextID");
            cursor.destroy();
        }

        return entries;
    }

    private String[] stringToArray(String str) {
        String[] arr;
        // A null string yields an empty array rather than null.
        if (str == null) {
            arr = new String[0];
        } else {
            // StringTokenizer skips empty tokens, so blank lines are dropped from the result.
            StringTokenizer tokenizer = new StringTokenizer(str, "\n");
            int lines = tokenizer.countTokens();
            arr = new String[lines];
            for (int j = 0; j < lines; j++) {
                arr[j] = tokenizer.nextToken();
            }

        }
        return arr;
    }

    /**
     * Write an Error log
     * @param stackTrace the caught error
     * @param message the system generated message text
     * @param nodeName the name of the service node when the error was caught.
     */
    public void writeLog(String stackTrace, String message, String nodeName) {

        if (!isLoggerEnabled())
            return;

        IAuditRuntime auditRt = null;
        // Without an invoke state the error is always written; with one, it is written only when
        // exception events are enabled.
        InvokeState invokeState = InvokeState.getCurrentState();

        // if there is no invokestate just write the exception
        if (invokeState != null) {
            // if we are not logging the error events then just return
            if (!invokeState.getExceptionEvents())
                return;

            auditRt = invokeState.getAuditRuntime();
        }

        IData audit = null;

        try {

            // An error may be logged without an audit context; make sure
            // one exists before the audit is published.
            if (auditRt == null || auditRt.getContextStack().length < 1) {
                auditRt = AuditLogManager.getAuditRuntime();
                // push an audit context
                auditRt.pushContext();
            }

            // create the contexts for the audit record
            audit = IDataFactory.create();
            IDataCursor cursor = audit.getCursor();

            cursor.insertAfter("AuditRecordType",
                "com.wm.app.b2b.server.audit.type.ErrorRecordType");

            byte[] barray = null;
            try {
                if (stackTrace != null) {
                    barray = stackTrace.getBytes(UTF_8);
                    // Fields above their byte limit are cut to the limit minus 14 bytes, the
                    // length of the "...<truncated>" marker, so 2000 bytes becomes 1986 plus the
                    // marker.
                    if (barray.length > 2000) {
                        String trimStackTrace = byteTrim(stackTrace, 1986);
                        cursor.insertAfter("ErrStackTrace", trimStackTrace);
                    } else
                        cursor.insertAfter("ErrStackTrace", stackTrace);
                }

                // add the system generated message
                if (message != null) {
                    barray = message.getBytes(UTF_8);
                    // Message limit is 1024 bytes; 1010 plus the 14-byte marker stays within it.
                    if (barray.length > 1024) {
                        String trimMessage = byteTrim(message, 1010);
                        cursor.insertAfter("ErrorMessage", trimMessage);
                    } else
                        cursor.insertAfter("ErrorMessage", message);
                }

                // add the node name
                if (nodeName != null) {
                    barray = nodeName.getBytes(UTF_8);
                    // Node name limit is 256 bytes; 242 plus the 14-byte marker stays within it.
                    if (barray.length > 256) {
                        String trimNodeName = byteTrim(nodeName, 242);
                        cursor.insertAfter("ServiceName", trimNodeName);
                    } else
                        cursor.insertAfter("ServiceName", nodeName);
                }
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
            // get the service stack
            String svcStack = getServiceStack(invokeState);
            if (svcStack != null)
                cursor.insertAfter("ServiceStack", svcStack);

            cursor.destroy();

            // publish the audit
            auditRt.publishAudit(audit);

            // Is an event required and does anyone care about it
            if (EventManager.hasSubscribers("com.wm.app.b2b.server.event.ErrorEvent")) {
                ErrorEvent event =
                    new ErrorEvent(stackTrace, message, nodeName);
                EventManager.sendEvent(event);
            }
        } catch (AuditException ae) {
            // Journal the audit exception
            if (audit == null)
                JournalLogger.logError(9998, 95,
                    new Object[] { ae, Strings.getErrorText(ae, false) });
            else
                JournalLogger.logError(10, 95, new Object[] { audit, ae,
                                                             Strings.getErrorText(ae,
                                                                 false) });
        } catch (Exception e) {
            JournalLogger.logError(9998, 95, e,
                Strings.getErrorText(e, false));
        }
    }

    /**
     * Trim a string down to the length and mark it as truncated.
     * 
     * @param trimData
     *            The data to trim
     * @param usefulDataLen
     *            The number of bytes to take from the start of the data
     * @return The trimmed string followed by a truncation marker.
     */
    private static String byteTrim(String trimData, int  usefulDataLen) {
        // The marker is appended after trimming, so the result is usabledataLen plus 14 bytes at
        // most.
        String  trimmed = subStringByte(trimData, UTF_8, usefulDataLen);
        return trimmed + "...<truncated>";
    }

    /**
     * This method is like String.substring(0,maxLength), except that it
     * truncates by byte length instead of String length
     * 
     * @param   length        The maximum number of bytes that the result may contain
     * @return  a substring of this string no longer than length bytes
     */
    private static String subStringByte(String str, String charset, int length){
        
        if(str == null)
            return null;
        
        if(charset == null)
            charset = UTF_8;
        byte[] bytes = null;
        
        try {
            bytes = str.getBytes(charset);
        }
        catch(UnsupportedEncodingException e){
            try {
                charset = UTF_8;
                bytes = str.getBytes(charset);
            }
            catch(UnsupportedEncodingException e1){
              //not possible to happen
            }
        }
         
        if (bytes.length < length)
            return str;

        // When byte length equals char length every character is one byte, so a plain char
        // substring is exact.
        if(bytes.length == str.length())
            return str.substring(0, length);
        
        CharacterIterator  itr = new StringCharacterIterator(str);
        StringBuilder strb = new StringBuilder();
        int cur_length = 0;

        byte[] bytearray = null;
        for (char ch = itr.first(); ch != CharacterIterator.DONE; ch = itr.next()){
            String s = new String(new char[]{ch});
            try {
                bytearray = s.getBytes(charset);
            } catch (UnsupportedEncodingException  e1){                
            }
            
            // A surrogate pair is measured and appended as one unit, so a supplementary character
            // is never split; a dangling high surrogate at the end is dropped.
            if (Character.isHighSurrogate(ch)){
                char high = ch;
                ch = itr.next();
                if (ch  == CharacterIterator.DONE){
                    break;
                }
                try{
                  s = new String(new char[]{high,ch});
                  bytearray = s.getBytes(charset);
                  
                }catch (UnsupportedEncodingException  e1){
                }
            }                
            // Stops at the first character that would overflow, so the result never exceeds length
            // bytes.
            if ( cur_length + bytearray.length > length) //stop before exceeding the byte limit
                break;
            cur_length += bytearray.length;
            strb.append(s);
        }                
        return strb.toString();
    }

    private String getServiceStack(InvokeState invokeState) {
        if (invokeState == null)
            return null;

        StringBuffer output = new StringBuffer();

        Values errorInfo = invokeState.getErrorInfo();
        if (errorInfo != null) {
            // Assumes $errorInfo is present whenever error info exists.
            IData ei = (IData) errorInfo.get("$errorInfo");
            IDataCursor eiCursor = ei.getCursor();

            Stack<Values> callStack = (Stack<Values>) IDataUtil.get(eiCursor,
                "$callStack");

            eiCursor.destroy();

            if (callStack != null && callStack.size() > 0) {
                for (Values stackFrame : callStack) {
                    if (output.length() > 0)
                        output.append('\n');
                    output.append(stackFrame.get("$service"));
                    String path = stackFrame.getString("$currentPath");
                    // Each frame prints as service, then "(path)" when the current path is
                    // non-empty, one frame per line.
                    if (!"".equals(path)) {
                        output.append('(');
                        output.append(stackFrame.get("$currentPath"));
                        output.append(')');
                    }
                }
            }
        }

        // Returns null instead of an empty string so the ServiceStack field is left out of the
        // record.
        return output.length() == 0
                ? null
                : output.toString();

    }

}
