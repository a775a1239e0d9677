package com.talrero.caffeine.tree;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;

/**
 * Clipboard contents that offer nothing: placed on the clipboard when a cut or copy had no nodes,
 * so that a later paste finds nothing to insert.
 */
public class NullTransferable implements Transferable
{
	/**
	 * It holds no state, so one shared instance serves everywhere.
	 */
	private static final NullTransferable INSTANCE = new NullTransferable();

	private NullTransferable()
	{
	}

	public static NullTransferable getInstance()
	{
		return INSTANCE;
	}

	public DataFlavor[] getTransferDataFlavors()
	{
		// An empty list, so a paste finds no flavor it can use.
		return new DataFlavor[0];
	}

	public boolean isDataFlavorSupported(DataFlavor flavor)
	{
		return false;
	}

	public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException
	{
		// No flavor is ever supported, so every request fails.
		throw new UnsupportedFlavorException(flavor);
	}
}
