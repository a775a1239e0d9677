/*
 * Supplies the localized text and shared look-and-feel values that other classes fetch by key, as
 * ResourceBundle entries. Most values are message strings, some with {0} or {1} slots; the rest
 * are ready-made Font, Color, GradientPaint, Insets, Dimension, Border and Integer objects. The
 * calls shown elsewhere pass a key, plus any slot text, to BerkeleyUtil.msg. For example,
 * compileFiles passes the exit code as text alongside "common.err.processExitedWithErrorCode" for
 * {0}, and BeanDebugger passes an exception's text alongside "util.err.beanDebugger".
 */
package com.talrero.berkeley.util;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Insets;
import java.awt.event.KeyEvent;
import java.util.ListResourceBundle;

import javax.swing.BorderFactory;

/**
 * As a ListResourceBundle, the class holds no lookup logic of its own; the base class builds its
 * key table from getContents() the first time a key is looked up. Entries whose value is not a
 * String, such as fonts, colors and the Integer mnemonics holding KeyEvent codes, must be read
 * with getObject and cast, because getString on them throws ClassCastException.
 */
public class BerkeleyMessages extends ListResourceBundle
{
	/**
	 * Hands back the static array itself rather than a copy. Every instance of this bundle
	 * therefore reads the same rows.
	 */
	public Object[][] getContents() { return contents; }
	/**
	 * Each row is a {key, value} pair, and keys are matched exactly and case-sensitively. The
	 * value objects are built once, when the class is initialized, and the same instance is given
	 * to every caller that asks for that key. A caller that changes a fetched Insets or Dimension
	 * therefore changes it for all other users. Some keys share text but are kept apart so each
	 * area of the program can look up its own key: "guiutil.ok" and "button.ok" are both "OK".
	 * Likewise, "guiutil.cancel.mnemonic" and "guiutil.close.mnemonic" both hold VK_C.
	 */
	static final Object[][] contents =
	{
		{ "unknownKey", "unknown" },
		{ "beans.unknown", "unknown" },
		{ "beans.propPanelModel.column0", "Property" },
		{ "beans.propPanelModel.column1", "Value" },
		{ "beans.propPanelModel.root", "{0}root{1}" },
		{ "beans.propPanelModel.error", "error" },
		{ "beans.propPanelModel.cannotEditObject", "Cannot edit object: {0}" },
		{ "beans.err.beanDoesntSupportPropChanges", "Bean {0} does not support property changes" },
        { "beans.err.illegalArgUsedToSetProperty", "Illegal argument of type \"{0}\" was used to set property \"{1}\"" },
        { "beans.err.reflectionErrReadingProp", "Reflection error reading property \"{0}\":" },
	{ "beans.err.noBeanInfoClassFound", "Error trying to determine bean info of class \" {0}\" : {1} " },
		{ "util.constants.smallFont", new Font ("sansserif", Font.PLAIN, 11) },
		{ "util.constants.smallFont10", new Font ("sansserif", Font.PLAIN, 10) },
		{ "util.constants.smallFont9", new Font ("sansserif", Font.PLAIN, 9) },
		{ "util.constants.menuFont", new Font ("sansserif", Font.PLAIN, 11) },
		{ "util.constants.menuFontBold12", new Font ("dialog", Font.BOLD, 12) },
		{ "util.constants.smallButtonFont", new Font ("sansserif", Font.BOLD, 10) },
		{ "util.constants.normalTextFont", new Font ("sansserif", Font.PLAIN, 12) },
	        { "util.constants.boldTextFont11", new Font ("sansserif", Font.BOLD, 11) },
	        { "util.constants.boldTextFont14", new Font ("sansserif", Font.BOLD, 14) },
	        { "util.constants.monoFont12", new Font ("monospaced", Font.PLAIN, 12) },
	        { "util.constants.toDoYellow", new Color (255, 255, 224) },	// lightYellow
	        { "util.constants.extDataBackground", new Color (245, 245, 214) },
        	{ "util.constants.intDataBackground", new Color (255, 255, 224) },	// light yellow
        	{ "util.constants.extDataText", new Color (100, 0, 170) },
        	{ "util.constants.intDataText", Color.blue },
        	{ "util.constants.defaultDescriptionFont", new Font ("sansserif", Font.PLAIN, 11) },
        	{ "util.constants.defaultNodeStatusFont", new Font ("Monospaced", Font.BOLD, 14) },
		{ "util.constants.defaultBackground", new Color (238, 238, 238) },
		{ "util.constants.silverGradientPaint", new GradientPaint (0, 0, Color.gray, 0, 0, Color.white) },
		{ "util.constants.lineColor", Color.blue },
		{ "util.constants.backgroundPaint", new Color (221, 221, 221) }, // light gray
		{ "util.constants.titleFont", new Font ("sansserif", Font.BOLD, 14) },	// group title
		{ "util.constants.defaultConnectionFont", new Font ("sansserif", Font.PLAIN, 10) },
		{ "util.constants.add", "Add {0}" },
		{ "util.constants.couldntFindImageAtPath", "Could not find image at path: {0}" },
		{ "util.constants.origPathWas", "Original path was: {0}" },
                { "util.constants.buttonInstets", new Insets (0, 10, 0, 10) },
		{ "util.constants.arrowButtonSize", new Dimension (15, 15) },
		{ "util.constants.logFieldSize", new Integer (35) },
		{ "util.constants.groupMinimumHeight", new Integer (80) },
		{ "util.constants.groupMinimumWidth", new Integer (80) },
		{ "util.interpreter.displayFont", new Font ("Monospaced", Font.PLAIN, 12) },
        	{ "util.err.beanDebugger", "Error invoking method: {0}" },
		{ "util.constants.system", "System" },
		{ "util.noProperties", "Bean property descriptors not defined." },

		{ "guiutil.error", "Error" },
		{ "guiutil.yes", "YES" },
		{ "guiutil.no", "NO" },
        	{ "guiutil.confirm", "Confirm" },
        	{ "guiutil.ok", "OK" },
        	{ "guiutil.close", "Close" },
        	{ "guiutil.cancel", "Cancel" },
		{ "guiutil.browse", "Browse..." },
		{ "guiutil.areYouSure", "Are you sure you want to {0} ?" },
		{ "guiutil.badLocation", "Bad location: {0}" },
		{ "guiutil.exclamation", "!" },
		{ "guiutil.details", "Details" },
		{ "guiutil.errorDetails", "Error details" },
		{ "guiutil.imageFiles", "Image Files" },
		{ "guiutil.imagePreview", "Image Preview" },
		{ "guiutil.ok.mnemonic", new Integer (KeyEvent.VK_O) },
		{ "guiutil.cancel.mnemonic", new Integer (KeyEvent.VK_C) },
		{ "guiutil.close.mnemonic", new Integer (KeyEvent.VK_C) },
		{ "guiutil.frame.programLog", "Program Log" },

            	// ITE stuff
		{ "ite.err.error", "Error! {0}" },

		// editors stuff
		{ "editors.selectIconEditor.buttonText", "Select" },
		{ "editors.selectFile", "Select File" },
		{ "editors.selectDirectory", "Select Directory" },
		{ "editors.selectDirectory.mnemonic", new Integer (KeyEvent.VK_S) },
		{ "editors.selectIconEditor.popupTitle", "Choose image" },
		{ "editors.indexedPropertyNotArray", "Bad value in IndexedPropertyRootEditor, underlying property is not an array" },
		{ "editors.indexedPropertyAdd", "Add" },
		{ "editors.indexedPropertyDelete", "Remove" },
	   { "editors.imagePath", "Custom Image Location:" },
	   { "editors.colorEditor.chooseColorLabel", "Choose Color" },
	   { "editors.SelectFileEditor.ellipses", "..." },

	   { "editor.buttonEditorBorder", BorderFactory.createEmptyBorder (1, 1, 1, 1) },

           // button stuff
           { "button.ok", "OK" },
           { "button.ok.mnemonic", new Integer (KeyEvent.VK_O) },
           { "button.close", "Close" },
           { "button.close.mnemonic", new Integer (KeyEvent.VK_C) },
	   { "button.clearLogWindow", "Clear Log Window" },
	   { "button.clearLogWindow.mnemonic", new Integer (KeyEvent.VK_W) },
           { "button.cancel", "Cancel" },
           { "button.cancel.mnemonic", new Integer (KeyEvent.VK_C) },

           { "common.openFile", "Open File" },
           { "common.finished", "\n<FINISHED>\n" },

           { "common.err.cantDetermineTempDir", "Cannot determine temp directory - please create one!" },
	   { "common.err.processExitedWithErrorCode", "Process exited with error code {0}" },
		   { "common.err.invalidCommandNumber", "Invalid command number 0" },
		   { "common.err.commandNumTooHigh", "Command number too high" },

		 //runtime
	   {"runtime.UUID.hostError", "Can't get host address: {0}" },
	   {"runtime.UUID.saveError", "Can't set host address: {0}" },

	   // modeler
	   { "modeler.title.compilation", "Compilation..." },

	   // xml
	   { "xml.err.classDeclaredField", "  Class: {0} Declared Field: {1}" },

	};

}
