package com.wm.app.repov4.comm;

import com.wm.data.IData;
import com.wm.io.comm.CommException;
import com.wm.io.comm.IMessage;
import com.wm.util.data.MemSchemaData;

import java.util.Properties;

/**
 * A Repository based message that uses the internal memory-based tree object
 * for it's data storage.
 *
 */
public class BasicMessage extends MemSchemaData implements IMessage {

    /**
     * The constructor assigns these slot ids in the same order as the getSchema entries (uuid,
     * cmd, hdr, data, error). Keep the two orders in step so each accessor reads its own slot.
     */
    int id_UUID;
    int id_CMD;
    int id_PROPERTIES;
    int id_DATA;
    int id_ERR;

    /**
     * Return the schema for the BasicMessage.
     *
     * @return A table containing the schema for a BasicMessage
     */
    public static Object[][]getSchema() {
        // A new array is built on every call, so no caller can alter the schema another message
        // uses. The properties slot is named "hdr", not "properties".
        Object[][]obj={ {"uuid",null},{"cmd",null},{"hdr",null},{"data",null},{"error",null}};
        return obj;
    }

    /**
     * Create an empty <code>IMessage</code>.
     *
     * @return empty <code>IMessage</code>
     */
    public static BasicMessage create() {
        return new BasicMessage();
    }

    /**
     * Creates an empty message.
     *
     */
    public BasicMessage() {
        // The schema must reach MemSchemaData before any nextID call assigns the slot ids.
        super(getSchema());
        id_UUID=nextID();
        id_CMD=nextID();
        id_PROPERTIES=nextID();
        id_DATA=nextID();
        id_ERR=nextID();
    }

    /**
     * Private constructor used by the static creation method.
     *
     * @param uuid UUID value for the message.
     * @param cmd  String value for the command part of the message.
     * @param ppt Properties associated with the message.
     * @param data The IData data object.
     */
    private BasicMessage(String uuid, String cmd, Properties ppt, IData data) {
        // Delegating to this() first makes sure the slot ids exist before the setters below write
        // through them.
        this();
        setUUID(uuid);
        setCommand(cmd);
        setProperties(ppt);
        setData(data);
    }

    // getter methods

    /**
     * Return the UUID for this message.
     * @return UUID of the message.
     */
    public String getUUID(){
        // Each getter casts its slot, so a value of another type stored there fails with
        // ClassCastException here.
        return (String)get(id_UUID);
    }

    /**
     * Return the command for this message.
     * @return Command of the message.
     */
    public String getCommand(){
        return (String)get(id_CMD);
    }

    /**
     * Return the properties for this message.
     * @return Properties for the message.
     */
    public Properties getProperties(){
        return (Properties)get(id_PROPERTIES);
    }

    /**
     * Return the data for this message.
     * @return Data for the message.
     */
    public IData getData(){
        return (IData)get(id_DATA);
    }

    /**
     * Return an Exception if an error occurred
     * while communicating.
     *
     * @return Exception reported if an error occurred
     * @see CommException
     */
    public CommException getError() {
        return (CommException)get(id_ERR);
    }

    // setters

    /**
     * Set the uuid of the message.
     */
    private void setUUID(String s) {
        set(id_UUID,s);
    }

    /**
     * Set the properties of the message.
     */
    private void setProperties(Properties p) {
        set(id_PROPERTIES,p);
    }

    /**
     * Set the data of the message.
     */
    public void setData(IData d) {
        set(id_DATA,d);
    }

    /**
     * Set the command of the message.
     */
    public void setCommand(String s) {
        set(id_CMD,s);
    }

    /**
     * Set any errors that occurred during communications.
     *
     * @param e Set any errors that occurred during communications to
     *          <code>Exception e</code>.
     * @see CommException
     * @see #getError
     */
    public void setError(CommException e) {
        set(id_ERR,e);
    }

    /**
     * Return a <code>String</code> representation of the value
     * of this message.
     *
     * @return <code>String</code> representation of the value
     *          of this message.
     */
    public String toString() {
        // The error slot is not part of this text.
        return "("+getUUID()+","+getCommand()+","+getProperties()+","+getData()+")";
    }

    /**
     * Builds a populated message with the error slot left unset. RepoSocketLink.send and the batch
     * link wrap outgoing replies this way.
     */
    public static BasicMessage createMessage(String uuid, String cmd, Properties p, IData data) {
        return new BasicMessage(uuid,cmd,p,data);
    }
}
