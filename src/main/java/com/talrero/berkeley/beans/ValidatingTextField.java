/*
 * Empty marker interface; implementing classes are instantiated by the dispatch editor.
 */
package com.talrero.berkeley.beans;

public interface ValidatingTextField {
}
