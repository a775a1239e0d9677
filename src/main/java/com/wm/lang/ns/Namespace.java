package com.wm.lang.ns;

import com.wm.data.IData;
import com.wm.util.Values;

/**
 * A namespace: the nodes known by name, the packages they come in, and the invoking of its
 * services. The server's namespace and the simulator's in-memory one are its kinds.
 */
public abstract class Namespace
{
    /**
     * Only subclasses create namespaces.
     */
    protected Namespace()
    {
    }

    public abstract NSNode getNode(NSName name);

    public abstract boolean nodeExists(NSName name);

    /** Takes the node in under its name, replacing one there, and registers it. */
    public abstract void putNode(NSNode node);

    /**
     * Deleting may fail with NSException, while putNode declares no failure.
     */
    public abstract void deleteNode(NSNode node) throws NSException;

    /** Takes a new node in; a node of that name already there is an error. */
    public abstract IData makeNode(NSNode node) throws NSException;

    /**
     * Takes a record in when its kind of namespace keeps records apart; false when the caller has
     * to put it as any other node.
     */
    public abstract boolean registerRecord(NSRecord record) throws NSException;

    public abstract boolean registerSchema(NSSchema schema) throws NSException;

    /**
     * getPackage looks a package up; createPackage makes one.
     */
    public abstract NSPackage getPackage(String name);

    public abstract NSPackage createPackage(String name);

    public abstract NSPackage[] getAllPackages();

    public abstract NSInterface getRootNode();

    public abstract NSInterface createInterface(NSPackage pkg, NSName name);

    public abstract NSService createService(NSPackage pkg, NSName name, NSServiceType type);

    /**
     * Both invoke forms declare Exception, so callers must handle any checked exception a service
     * invocation throws.
     */
    public abstract Values invoke(NSService svc, Values input) throws Exception;

    public abstract IData invoke(NSService svc, IData pipeline) throws Exception;
}
