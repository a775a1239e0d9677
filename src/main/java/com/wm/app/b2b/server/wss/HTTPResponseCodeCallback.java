package com.wm.app.b2b.server.wss;

import org.apache.axis2.context.MessageContext;

/**
 * Told about by a message context's property: decides the HTTP status a response is sent with.
 */
public interface HTTPResponseCodeCallback
{
    /** An HTTP status and its reason. */
    public static class ResponseCode
    {
        private final int code;
        private final String message;

        /**
         * Code and reason are set once and cannot change afterwards.
         */
        public ResponseCode(int code, String message)
        {
            this.code = code;
            this.message = message;
        }

        public int getResponseCode()
        {
            return code;
        }

        public String getResponseMessage()
        {
            return message;
        }
    }

    /** The status of the response to that message; null to keep the usual one. */
    public ResponseCode getResponseCode(MessageContext msgContext);
}
