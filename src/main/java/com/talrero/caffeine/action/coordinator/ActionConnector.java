/*
 * Single callback that connects or disconnects an Action, as chosen by the boolean flag.
 */
package com.talrero.caffeine.action.coordinator;

import javax.swing.Action;

public interface ActionConnector {
    void setConnect(boolean connect, Action action);
}
