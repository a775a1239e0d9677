package com.talrero.caffeine.utils;

import com.talrero.caffeine.ApplicationMediator;

import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.datatransfer.Clipboard;

/**
 * Data placed on the application clipboard or dragged, offered in the flavors it was made with.
 */
public class ClipboardItem implements Transferable, ClipboardOwner {

    private Object data;
    private DataFlavor[] flavors;

    public ClipboardItem(Object aData, DataFlavor aFlavor) {
        this(aData, new DataFlavor[] { aFlavor });
    }

    public ClipboardItem(Object aData, DataFlavor[] someFlavors) {
        data = aData;
        // The array is kept as given, not copied; changing it afterwards changes what the item
        // offers.
        flavors = someFlavors;
    }

    /**
     * A flavor for Java objects of the given class passed within this virtual machine.
     */
    public static DataFlavor createFlavor(Class aClass) {
        // Two flavors made from the same class are equal, so a request built by another call for
        // the same class matches.
        return new DataFlavor(aClass, aClass.getName());
    }

    /**
     * Puts this item on the application clipboard.
     */
    public void copyToClipboard() {
        // The item is its own owner; lostOwnership does nothing, so being replaced on the
        // clipboard needs no cleanup.
        ApplicationMediator.getInstance().getClipboard().setContents(this, this);
    }

    public DataFlavor[] getTransferDataFlavors() {
        // A copy, so callers cannot change the flavors this item offers.
        return flavors.clone();
    }

    public boolean isDataFlavorSupported(DataFlavor flavor) {
        if (flavor == null) {
            return false;
        }
        for (int i = 0; i < flavors.length; i++) {
            if (flavor.equals(flavors[i])) {
                return true;
            }
        }
        return false;
    }

    public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException {
        // A null flavor is rejected here too, since isDataFlavorSupported returns false for it.
        if (!isDataFlavorSupported(flavor)) {
            throw new UnsupportedFlavorException(flavor);
        }
        return data;
    }

    public void lostOwnership(Clipboard clipboard, Transferable contents) {
    }
}
