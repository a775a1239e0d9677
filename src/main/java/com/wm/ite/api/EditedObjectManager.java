package com.wm.ite.api;

/**
 * Keeps track of the objects open in the application's editors.
 */
public interface EditedObjectManager extends ApplicationService
{
}
