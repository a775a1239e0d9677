package com.wm.ite.api;

import java.awt.Image;
import java.awt.Toolkit;
import java.net.URL;

import javax.swing.ImageIcon;

/**
 * Turns the different forms an icon resource may take into an image.
 */
public class IconManager
{
	/**
	 * The image for a resource given as an Image, an ImageIcon, a URL, or a String naming a
	 * class path resource or a file. Null when there is none.
	 */
	public static Image getImage(Object resource)
	{
		// A null resource matches no branch and yields null.
		if (resource instanceof Image)
			return (Image) resource;
		if (resource instanceof ImageIcon)
			return ((ImageIcon) resource).getImage();
		if (resource instanceof URL)
			return Toolkit.getDefaultToolkit().getImage((URL) resource);
		if (resource instanceof String)
		{
			String name = (String) resource;
			// Looked up from the class path root: "icons/a.gif" and "/icons/a.gif" find the same
			// resource.
			URL url = IconManager.class.getResource(name.startsWith("/") ? name : "/" + name);
			if (url != null)
				return Toolkit.getDefaultToolkit().getImage(url);
			// Not on the class path: the name is read as a file path.
			return Toolkit.getDefaultToolkit().getImage(name);
		}
		return null;
	}
}
