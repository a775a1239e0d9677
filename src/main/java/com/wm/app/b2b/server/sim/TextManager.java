/*
 * Keeps editable line buffers in memory, keyed by the canonical path of the file each one is
 * loaded from or saved to. The current destination is the temporary one if set, otherwise the
 * default one, and if neither is set it becomes "default" resolved against the simulator's home
 * directory. Editing calls reach the current buffer through find(), which creates an empty buffer
 * on first use. Each buffer has a cursor: add inserts at it, and prepend, append and replace
 * change the line just before it. get loads the file into the buffer, put writes the buffer to the
 * file, and quit drops the buffer unsaved.
 */
package com.wm.app.b2b.server.sim;

import com.wm.util.EncUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Stack;

/** 
 * Manages all editable text buffers 
 */
public 
class TextManager {
    /**
     * Name of file destination currently set as default
     */
    String _default = null;

    /**
     * Name of file destination currently set as for temporary use
     */
    String _temp = null;

    /**
     * containing Simulator
     */
    Simulator _simulator = null;    

    /** 
     * Map of currently edited fBuffers indexed by name of destination
     */
    HashMap<String, TextInfo> _fBuffers = new HashMap<String, TextInfo>();

    /**
     * simple, prinivate internal class for maintaining editor state
     */
    class TextInfo {
        String destName;        // name of destination for text
        /**
         * Count of lines above the cursor, so the line changed by prepend, append and replace is
         * index curLine-1 and the next add lands at index curLine.
         */
        int curLine;            // current line under edit
        int indent;             // current indent
        Stack<Integer> savedIndents;

        /**
         * Array which holds the contents
         */
        ArrayList<String> contents = new ArrayList<String>();

        public TextInfo(String name) {
            destName = name;
            curLine = 0;
        }

        public ArrayList<String> getArray() { return contents; }

        void add(String text) {
            // Inserts at the cursor and then moves it past the new line, so repeated adds keep
            // their order: from curLine 0, adding "a" then "b" gives ["a","b"] with curLine 2.
            contents.add(curLine++, text);
        }

        void prepend(String text) {
            // With the cursor at the top or an empty buffer there is no line before the cursor, so
            // the call does nothing.
            if (curLine == 0 || size() == 0) return;
            contents.set(curLine-1, text + contents.get(curLine-1));
        }

        void append(String text) {
            if (curLine == 0 || size() == 0) return;
            contents.set(curLine-1, contents.get(curLine-1) + text);
        }

        void replace(String text) {
            if (curLine == 0 || size() == 0) return;
            contents.set(curLine-1, text);
        }

        int size() { return contents.size(); }
    }
    
    
    public
    TextManager(Simulator s) {
        _simulator = s;
    }

    public
    void setDefaultDest(String name) {
        // Holds the canonical path, or null if getFileEntry could not resolve the name.
        _default = getFileEntry(name);
    }

    public
    void setTempDest(String name) {
        _temp = getFileEntry(name);
    }
    
    /**
     * returns the path name of the current destination
     */
    public
    String getDest() {
        // A temporary destination overrides the default one.
        String target = null;
        if (_temp != null) {
            target = _temp;
        }
        else if (_default != null) target = _default;
        else {
            setDefaultDest("default");
            target = _default;
        }
        return target;
    }

    public
    ArrayList<String> getDestArray() {
        String target = getDest();
        TextInfo fi = _fBuffers.get(target);
        if (fi == null) {
            fi = new TextInfo(target);
            _fBuffers.put(target, fi);
        }
        return fi.getArray();
    }

    public
    ArrayList<String> getDestArray(String dest) {
        TextInfo ti = _fBuffers.get(dest);
        if (ti == null) return null;
        return ti.getArray();
    }

    // return canonical path of the name, resolving relative names against the home directory
    public
    String getFileEntry(String name) {
        try {
            File dest = new File(name);
            String s = dest.getAbsolutePath();
            // An absolute name equals its own absolute path, while a relative one does not and is
            // re-rooted under the home directory, so "out.txt" becomes <home>/out.txt. Any
            // exception makes the method return null.
            if (! s.equals(name))
                dest = new File(_simulator.getHomeDirectory(), name);
            String key = dest.getCanonicalPath(); 
            return key;
        } catch (Exception e) { return null; }
    }

    public
    void put() {
        try {
            // Opens with append false, so the file is overwritten, and every line, including the
            // last, is ended with '\n'.
            Writer out = new OutputStreamWriter(new FileOutputStream(new File(getDest()), false),
                                                EncUtil.getFileEncoding());
            ArrayList<String> buf = getDestArray();
            for (String s: buf) {
                out.write(s + '\n');
            }
            out.close();
        }
        catch (Exception e) {
            // The error is shown, then raised as "unexpected result", which TrapExp treats as the
            // unexpected trap type.
            _simulator.writeln(e.getMessage());
            throw new SyntaxError("unexpected result");
        }
    }

    public
    void get() {
        try {
            File f = new File(getDest());
            if (f.exists()) {
                // Lines are added at the end of whatever the buffer already holds, and the cursor
                // does not move. A missing file leaves the buffer unchanged and raises no error.
                InputStreamReader isr = new InputStreamReader(new FileInputStream(getDest()), EncUtil.getFileEncoding());
                BufferedReader in = new BufferedReader(isr);
                ArrayList<String> buf = getDestArray();

                String input = null;
                while( (input = in.readLine() ) != null ) {
                    buf.add(input);
                }
                isr.close();
            }
        } 
        catch (IOException e) {
            _simulator.writeln(e.getMessage());
            throw new SyntaxError("scipt not found");
        }
    }

    public
    void add(String s) { find().add(s); }

    public
    boolean prepend(String s) {
        TextInfo ti = find();
        // A false result tells the caller that there was no line before the cursor to change.
        if (ti.size() == 0 || ti.curLine == 0) return false;
        ti.prepend(s);
        return true;
    }

    public
    boolean append(String s) {
        TextInfo ti = find();
        if (ti.size() == 0 || ti.curLine == 0) return false;
        ti.append(s);
        return true;
    }

    public
    boolean replace(String s) {
        TextInfo ti = find();
        if (ti.size() == 0 || ti.curLine == 0) return false;
        ti.replace(s);
        return true;
    }

    public
    void last() {
        TextInfo ti = find();
        // Puts the cursor after the last line, so the next add appends to the end of the buffer.
        find().curLine = ti.contents.size();
    }

    public
    void top() { find().curLine = 0; }

    public
    void clear() {
        ArrayList<String> buf = getDestArray();
        buf.clear();
        // Resets the cursor along with the contents, so the next add goes to index 0.
        find().curLine = 0;
    }

    public
    void quit() {
        // The buffer is discarded without being written, and the next find() for this destination
        // starts an empty one.
        _fBuffers.remove(getDest());
    }

    public
    TextInfo find() {
        String target = getDest();
        TextInfo fi = _fBuffers.get(target);
        if (fi == null) {
            fi = new TextInfo(target);
            _fBuffers.put(target, fi);
        }
        return fi;
    }

    static final String[] STYPE = new String[0];
    public
    String[] getDestList() {
        // The empty array only gives the element type, and the result lists the canonical paths of
        // every open buffer.
        return _fBuffers.keySet().toArray(STYPE);
    }

}
