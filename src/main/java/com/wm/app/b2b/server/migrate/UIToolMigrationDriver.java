/*
 * Declares an abstract driver type that inherits everything from MigrationDriverLite unchanged.
 */
package com.wm.app.b2b.server.migrate;

/**
 * Being abstract with an empty body, it can only be used through subclasses.
 */
public abstract class UIToolMigrationDriver extends MigrationDriverLite
{
}
