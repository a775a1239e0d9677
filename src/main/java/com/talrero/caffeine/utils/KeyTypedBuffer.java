/*
 * Records the characters delivered by keyTyped events, for use as a KeyListener on a component,
 * and returns them as a string or a char array. Enter ('\n') is consumed and never recorded. When
 * acceptControlCharacters is false, characters typed while Ctrl is held are dropped.
 */
package com.talrero.caffeine.utils;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

/**
 * The KeyTypedBuffer class holds the sequence of keys typed, including
 * special characters such as BACKSPACE, TAB, CTRL+, and the like.
 *
 */
public class KeyTypedBuffer extends KeyAdapter implements KeyListener {
    private StringBuffer keyTypedBuffer = new StringBuffer();
    private boolean acceptControlCharacters;

    public KeyTypedBuffer() {
        this(true);
    }

    public KeyTypedBuffer(boolean acceptControlCharacters) {
        this.acceptControlCharacters = acceptControlCharacters;
    }

    public void keyTyped(KeyEvent e) {
        synchronized (this) {
            if (e.getKeyChar() == '\n') {
                e.consume();
            } else if (acceptControlCharacters) {
                keyTypedBuffer.append(e.getKeyChar());
            } else if (userDidNotPressControl(e)) {
                keyTypedBuffer.append(e.getKeyChar());
            }
        }
    }

    private boolean userDidNotPressControl(KeyEvent e) {
        return (e.getModifiers() & KeyEvent.CTRL_MASK) == 0;
    }

    public char[] getKeysTyped() {
        char[] bufferChars = new char[keyTypedBuffer.length()];
        for (int i = 0; i < keyTypedBuffer.length(); i++) {
            bufferChars[i] = keyTypedBuffer.charAt(i);
        }
        return bufferChars;
    }

    public void clearBuffer() {
        keyTypedBuffer = new StringBuffer();
    }

    public String toString() {
        return keyTypedBuffer.toString();
    }

    /**
     * Compares the typed text. Because it overloads rather than overrides equals(Object),
     * collections still compare buffers by identity.
     */
    public boolean equals(KeyTypedBuffer buffer) {
        return (buffer.toString().equals(this.toString()));
    }

    public char getLastKeyTyped() {
        // On an empty buffer this evaluates charAt(-1) and throws, so call wasThereAKeyTyped
        // first.
        return keyTypedBuffer.charAt(keyTypedBuffer.length() - 1);
    }

    public boolean wasThereAKeyTyped() {
        return keyTypedBuffer.length() > 0;
    }
}
