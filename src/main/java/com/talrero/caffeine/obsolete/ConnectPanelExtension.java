/*
 * Declares what an alternate connection panel supplies: its data and last entered connection
 * parameters, a connect call that yields a ServerProxy or throws FormattedException, cleanup, a
 * help topic, a server name and the component to focus first.
 */
package com.talrero.caffeine.obsolete;

import com.talrero.caffeine.server.ServerProxy;
import com.talrero.caffeine.utils.FormattedException;
import com.wm.data.IData;

import javax.swing.JComponent;

/**
 * The ConnectPanelExtension is an interface that allows for the creation
 * of alternate connection panels.
 *
 */
public interface ConnectPanelExtension {
    void                setData(Object aData);

    Object              getData();

    ServerProxy         doConnect() throws FormattedException;

    void                cleanup();

    String              getHelpTopic();

    void                setLastEnteredConnParam(IData connParam);

    IData               getLastEnteredConnParam();

    String              getServerName();

    JComponent          getFirstComponentForFocus();
}
