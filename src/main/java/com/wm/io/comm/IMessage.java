package com.wm.io.comm;

import com.wm.data.IData;

import java.util.Properties;

/**
 * A message on a link: its id, its command, its header properties and its data. A reply carries
 * the id of the request it answers.
 */
public interface IMessage
{
    public String getUUID();

    public String getCommand();

    public Properties getProperties();

    public IData getData();

    public CommException getError();
}
