/*
 * Lets an object hand out the ServerProxy it is tied to.
 */
package com.talrero.caffeine.server;

public interface HasServerConnection {
	ServerProxy getServFacade();
} /* END Interface:HasServerConnection */
