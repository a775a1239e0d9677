/*
 * Supplies the message texts of FSData exceptions as a ListResourceBundle: getContents hands the
 * resource bundle machinery a fixed table that maps each message id to a MessageFormat pattern.
 * FSException.getLocalizedMessage loads it by the class name held in FSException.BUNDLE and
 * formats the pattern for its id with the message id in {0}, the component name in {1} and its own
 * parameters from {2} on. An id with no entry here makes that lookup fail, and the exception then
 * falls back to its default text.
 */
package com.wm.driver.data.fs.resources;

import java.util.ListResourceBundle;

/**
 * The messages of the FSData store. Every exception that carries them numbers its parameters from
 * {2} ({0} is the message id).
 */
public class FSDataExcpMsgs extends ListResourceBundle
{
    /**
     * Returns the same static table on every call; ListResourceBundle reads it when it builds its
     * key lookup.
     */
    public Object[][] getContents()
    {
        return contents;
    }

    /**
     * Each row is {id, pattern}. No pattern uses {0} or {1}, so an exception's first parameter
     * fills {2}; e.g. BAF.0000.0034 with parameters "free bytes", "10", "12" reads "Database
     * corruption: free bytes (10 != 12)". Patterns without placeholders ignore any parameters.
     * MessageFormat treats a single quote as a quoting character, so a new text containing an
     * apostrophe must double it.
     */
    static final Object[][] contents = {
        // FSException
        { "BAF.0000.0026", "Out of index entries: first null entry {2}, transaction {3}" },
        { "BAF.0000.0027", "Not enough free space: {2} bytes free, {3} bytes needed" },
        { "BAF.0000.0028", "Unable to write a data block" },
        { "BAF.0000.0029", "Database full" },
        { "BAF.0000.0030", "Unable to allocate the only free data block" },
        { "BAF.0000.0031", "Database at maximum data extents" },
        { "BAF.0000.0032", "Index at maximum extents" },
        { "BAF.0000.0033", "Unable to allocate space for an index extent" },
        { "BAF.0000.0034", "Database corruption: {2} ({3} != {4})" },
        { "BAF.0000.0072", "No log devices found for the store" },
        { "BAF.0000.0073", "Error during create - Log store already exists" },
        { "BAF.0000.0079", "Commit of {2} bytes does not fit the log of {3} bytes; written without the log" },
        // warnings, fatal errors and transactions
        { "BAF.0000.0024", "Cache released an entry a cursor still stands on: {2}" },
        { "BAF.0000.0025", "Cursor finalized without destroy: {2} in {3}" },
        { "BAF.0000.0046", "Validation failed after {2}" },
        { "BAF.0000.0047", "Cache entry {2} not found for {3}: {4}" },
        { "BAF.0001.0035", "Fatal error" },
        { "BAF.0001.0036", "Entry changed outside a transaction" },
        { "BAF.0001.0037", "Store validation failed" },
        { "BAF.0001.0038", "Unlinked entry of unexpected type: {2}" },
        { "BAF.0001.0039", "Unlink of entry of unexpected type: {2}" },
        { "BAF.0001.0040", "The first empty block cannot be returned" },
        { "BAF.0001.0041", "Empty chain holds {2} bytes, free bytes are {3}" },
        { "BAF.0001.0042", "Empty chain out of order: {2} before {3}" },
        { "BAF.0001.0043", "No first null entry" },
        { "BAF.0001.0044", "No first empty entry" },
        { "BAF.0001.0049", "Cursor used after destroy" },
        { "BAF.0001.0050", "No transaction to end" },
        { "BAF.0001.0051", "No transaction to abort after: {2}" },
        { "BAF.0001.0052", "Entry is not a {2}: {3}" },
        { "BAF.0001.0053", "Entry no longer belongs to an open store: {2}" },
        { "BAF.0003.0070", "Interrupted while waiting for a transaction" },
        { "BAF.0003.0071", "Cursor is already in a transaction" },
        { "BAF.0003.0072", "Another transaction is in progress" },
        // cursors
        { "BAF.0004.0063", "No element at the cursor to get the key of" },
        { "BAF.0004.0064", "No element at the cursor to get the value of" },
        { "BAF.0004.0065", "No element at the cursor to reference" },
        { "BAF.0004.0066", "No element at the cursor to change" },
        { "BAF.0004.0067", "Element {2} is still in use and cannot be deleted" },
        { "BAF.0004.0068", "Cursor has been destroyed" },
        { "BAF.0004.0069", "Free or empty entries cannot be a value" },
        // block devices
        { "BAF.0005.0077", "The JDBC block device needs its properties" },
        { "BAF.0005.0078", "Missing property fsdata.jdbc.jdbcdriver" },
        { "BAF.0005.0079", "Missing property fsdata.jdbc.dburl" },
        { "BAF.0005.0080", "Unable to create table {2}" },
        { "BAF.0005.0081", "Table {2}: start offset {3} is not supported" },
        { "BAF.0005.0082", "Table {2}: segment {3} is past the end of the device" },
        { "BAF.0005.0083", "Table {2}: segment {3} is past the end of the device" },
        { "BAF.0005.0084", "Table {2}: segments have length {3}" },
        { "BAF.0005.0085", "Table {2} cannot be read" },
        { "BAF.0005.0086", "Unable to connect to the database for table {2}" },
        { "BAF.0005.0092", "Extent {2} not found" },
        { "BAF.0005.0093", "Unable to create an extent on any device of the group" },
        { "BAF.0005.0097", "Invalid open mode {2}" },
        { "BAF.0005.0098", "Unable to find the length of the device" },
        { "BAF.0005.0099", "End of the device: {2} more bytes wanted" },
        { "BAF.0005.0100", "Write does not fit the buffer" },
        { "BAF.0006.0000", "Value cannot be coded" },
    };
}
