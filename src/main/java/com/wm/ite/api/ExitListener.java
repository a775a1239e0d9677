package com.wm.ite.api;

/**
 * Told when the application is about to exit.
 */
public interface ExitListener
{
}
