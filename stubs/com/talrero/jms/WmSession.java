// Stand-in for the maker's JMS client (com.talrero.jms): hands on to the javax.jms provider.
package com.talrero.jms;

import javax.jms.Session;

/** A session of the maker's JMS client (large-message streaming works only on these). */
public interface WmSession extends Session
{
}
