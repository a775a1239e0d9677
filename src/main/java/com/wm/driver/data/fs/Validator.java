package com.wm.driver.data.fs;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Diagonostic program that walks the FSData in memory and reports any
 * anomalies.
 * Access the Validator through the validate method:
 * <blockquote><pre>
 * boolean valid = Validator.validate(fs);
 * </pre></blockquote>
 * The Validator will print errors to std.err, but the success or failure
 * of the operation is indicated with the return value.
*/
public class Validator
{
    /**
     * FileSystem
     */
    FSData fs;
    /**
     * Temp hashtable for registering
     */
    Hashtable temp = new Hashtable ();
    /**
     * List of error messages
     */
    Vector errors = new Vector();
    /**
     * Flag
     */
    boolean error = false;
    /**
     * Flag
     */
    boolean quick;


    /**
     * Construct the validator
     * @params fs File system
     * @params quick Flag
     */
    private Validator(FSData fs, boolean quick)
    {
        this.fs= fs;
        this.quick = quick;
    }
    private void error(String message)
    {
        errors.addElement(message);
        error = true;
    }
    private boolean checkError()
    {
        return error;
    }
    private void resetError()
    {
        error = false;
    }
    /**
     * Walk the File System and check for any errors
     * @returns true iff the file system is good
     */
    public boolean check()
    {
        /* Empty list */
        FSDEntry FEE = fs.getEntry(fs.getFirstEmptyEntry());
        // The entry looked up by index must be the very object the segment holds, so identity
        // comparison is intended; only when they match is the list walked.
        if (FEE != fs.FEE) error("First Empty Empty differs from Segment's pointer");
        else listCheck(FEE, "Empty", 1, false);

        /* Null list */
        FSDEntry FNE = fs.getEntry(fs.getFirstNullEntry());
        if (FNE != fs.FNE) error("First Null Entry differs from Segment's pointer");
        else listCheck(FNE, "Null", 0, false);

        /* Root dir */
        checkDir(fs.getEntry(1));

        // Errors from every list and directory are collected first, so the result reflects all
        // checks even though printing happens afterwards.
        boolean ok = errors.size() == 0;
        for (Enumeration e = errors.elements(); e.hasMoreElements(); ) {
            String s = (String)e.nextElement();
            System.err.println("** " + s);
        }

        return ok;
    }
    private void checkDir(FSDEntry ptr)
    {
        if (ptr == null) return;
        if (ptr.getType() != 3) {
            error("Dir Root entry " + print(ptr) + " has wrong type");
            return;
        }
        // Walking stops at the first node that reports an error, so later siblings of a bad node
        // are not checked.
        for (FSDEntry node = ptr.getFirstDirNode(); node != null; node= node.getNext()) {
            checkNode(node);
            if (checkError()) break;
        }
    }
    private void checkNode(FSDEntry node)
    {
        // The flag is per node: clearing it here means a failure in an earlier node does not stop
        // this one, only the loop in checkDir does.
        resetError();
        if (node == null) return;
        if (node.getType() != 4) {
            error("Node entry " + print(node) + " has wrong type");
            return;
        }

        /* Key Blocks */
        listCheck(node.getKey(), "KeyBlocks", 2, true);

        /* Data */
        FSDEntry data = node.getData();
        // A node's data is either a chain of data blocks (type 2) or a nested directory (type 3);
        // recursion into checkDir handles subdirectories.
        switch (data.getType()) {
        case 2:
            listCheck(data, "DataBlocks", 2, true);
            break;
        case 3:
            checkDir(data);
            break;
        default:
            error("Data node " + print(data) + " has wrong type");
            break;
        }
    }
    private void listCheck(FSDEntry ptr, String list, int type, boolean refs)
    {
        resetError();
        // In quick mode at most 100 entries of each list are examined, which also bounds the walk
        // if a list is cyclic; a full check follows the list to its end.
        for (int loops = 0; ptr != null && (!quick || loops < 100);ptr=ptr.getNext(), loops++) {
            boolean error = false;
            if (ptr.getType() != type) error("Entry " + print(ptr) + " has wrong type: != " + FSDEntry.t(type));
            // An entry seen before counts as a duplicate only when it has no references;
            // referenced blocks may legitimately be reached more than once.
            if (temp.get(ptr) != null && ptr.getRefs() < 1) error("Duplicate entry " + print(ptr) + " in " + list + " List");
            if (refs) {
                if (ptr.getRefs() < 1) error("Entry " + print(ptr) + " contains no references");
                }
            else {
                if (ptr.getRefs() > 0) error("Entry " + print(ptr) + "> contains references");
                }
            if (ptr.getRefs() < 0) error("Entry " + print(ptr) + " has negative references");

            // Entries are registered in temp only after passing, so a failing entry is not
            // recorded and the walk of this list stops there.
            if (checkError()) return;
            temp.put(ptr, ptr);
        }
    }
    private static String print(FSDEntry ptr)
    {
        return "<" + ptr.toString() + ">";
    }

    /**
     * Validate the File System (quick mode)
     * @params fs File System
     * @returns true iff the File System is good
     */
    public static boolean validate(FSData fs)
    {
        return validate(fs, true);
    }
    /**
     * Validate the File System
     * @params fs File System
     * @params quick If true then it will validate a subset of the file
     * @returns true iff the File System is good
     */
    public static boolean validate(FSData fs, boolean quick)
    {
        return new Validator(fs, quick).check();
    }

}
