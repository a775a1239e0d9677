package com.wm.ite.api;

/**
 * Keeps track of what the user has selected in the application.
 */
public interface SelectionManager
{
}
