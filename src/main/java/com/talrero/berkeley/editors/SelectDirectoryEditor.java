/*
 * Directory-only form of the file editor, with its chooser's approve label and mnemonic read from
 * messages; the superclass constructor calls this override.
 */
package com.talrero.berkeley.editors;

import com.talrero.berkeley.util.BerkeleyUtil;

import javax.swing.JFileChooser;

public class SelectDirectoryEditor extends SelectFileEditor
{
    protected void setChooser(JFileChooser chooser)
    {
        super.setChooser(chooser);
        chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
        chooser.setApproveButtonText(BerkeleyUtil.msg("editors.selectDirectory"));
        chooser.setApproveButtonMnemonic(BerkeleyUtil.getInt("editors.selectDirectory.mnemonic"));
    }
}
