package com.wm.app.b2b.server.event;

/** Raised when a service ends with an exception. */
public class ExceptionEvent extends ServerEvent {

    public ExceptionEvent() {
    }

    /**
     * Both are kept as given; the error is text, not the exception.
     */
    public ExceptionEvent(String service, String error) {
        put("service", service);
        put("error", error);
    }
}
