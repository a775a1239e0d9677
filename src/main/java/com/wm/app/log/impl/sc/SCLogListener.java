package com.wm.app.log.impl.sc;

import com.talrero.sc.logging.log4j.GlobalizedEvent;

import org.apache.log4j.Level;

/**
 * Receives the entries an SCLogConsumer lets through, made into log4j events: the event, its
 * log4j level, and the name of the logger (the product id) it belongs to.
 */
public interface SCLogListener
{
    public void processEntry(GlobalizedEvent event, Level level, String logger);
}
