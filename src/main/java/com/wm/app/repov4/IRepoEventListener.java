package com.wm.app.repov4;

import com.wm.data.IData;

/**
 * Told of the changes made in a repository: the event holds the "path" of the entry, the "action"
 * (ADD, DELETE or CHANGE), the "target" key and the "operation".
 */
public interface IRepoEventListener
{
    /**
     * Called for each change matching the key and action the listener was registered with.
     */
    public void handleEvent(IData event);
}
