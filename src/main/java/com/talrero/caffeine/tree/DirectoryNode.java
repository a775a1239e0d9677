/*
 * Represents one file-system directory as a tree node whose user object is the File.
 * createChildren asks the FileSystemView for the directory's entries and orders them by lowercased
 * name with a shared static merge sorter. It then wraps only the subdirectories as new
 * DirectoryNode objects that reuse the same FileSystemView. contains matches paths
 * case-insensitively, and isLeaf forces the floppy root to count as expandable.
 */
package com.talrero.caffeine.tree;

import com.talrero.caffeine.collection.MergeSort;
import com.talrero.caffeine.i18n.CaffeineStrings;
import com.talrero.caffeine.i18n.Icons;

import java.io.File;
import java.text.Collator;
import java.util.Vector;

import javax.swing.filechooser.FileSystemView;

/**
 * A directory node.
 *
 */
public class DirectoryNode extends CaffeineTree.Node
{
	/**
	 * Compared with the directory's toString in isLeaf; a match is never reported as a leaf,
	 * whatever the superclass would decide.
	 */
	static final private String WINDOWS_FLOPPY = "A:\\";
	/**
	 * One sorter instance is shared by every DirectoryNode.
	 */
	static final private FileMergeSort gSorter = new FileMergeSort();

	private FileSystemView gFileSystemView;

	public DirectoryNode(File aFile, FileSystemView aFileSystemView)
	{
		super(aFile);
		gFileSystemView = aFileSystemView;
		gIcon = Icons.getInstance().getIcon(Icons.ICON_FOLDER);
	}


	public final File getDirectory()
	{
		return (File)getUserObject();
	}


	public boolean contains(File aDirectory)
	{
		// Each null check returns false, so a missing File or path on either side never matches.
		if (aDirectory == null)
		{
			return false;
		}
		if (aDirectory.getPath() == null)
		{
			return false;
		}
		if (getDirectory() == null)
		{
			return false;
		}
		if (getDirectory().getPath() == null)
		{
			return false;
		}
		Collator coll = Collator.getInstance();
		// Both paths are lowercased before the Collator compares them, so C:\Temp and c:\temp
		// count as the same directory.
		String myPath = getDirectory().getPath().toLowerCase();
		String pathToCompare = aDirectory.getPath().toLowerCase();
		if (coll.compare(myPath, pathToCompare) == 0)
		{
			return true;
		}
		else
		{
			return false;
		}
	}


	protected CaffeineTree.Node[] createChildren() throws ChildCreationException
	{
		final File parent = getDirectory();
    // The false argument tells the view not to apply file hiding, so hidden directories also
    // become children.
    final File[] children = gFileSystemView.getFiles(parent, false);
    // The whole listing, files included, is sorted before filtering, so the directories that
    // survive keep name order.
    gSorter.sort(children);
    final Vector childrenVector = new Vector(children.length);

    for (int i = 0; i < children.length; i++)
    {
      final File currentChild = children[i];
      // Plain files are dropped here, so only folders become child nodes.
      if (currentChild.isDirectory())
      {
          final DirectoryNode childNode = new DirectoryNode(currentChild, gFileSystemView);
          childrenVector.addElement(childNode);
      } // if
    } // for

    final DirectoryNode[] finalChildrenArray = new DirectoryNode[childrenVector.size()];
    childrenVector.copyInto(finalChildrenArray);

    return finalChildrenArray;
  }


  public boolean isLeaf()
  {
    if ((getDirectory() != null) && CaffeineStrings.equals(getDirectory().toString(), WINDOWS_FLOPPY)) // A:\ is never treated as a leaf
    {
      return false;
    }
    else
    {
    	return super.isLeaf();
    }
  }


  private static class FileMergeSort extends MergeSort
  {

  	/**
  	 * @see com.talrero.caffeine.collection.MergeSort#compareElementsAt(int, int)
  	 */
  	public int compareElementsAt(int beginLoc, int endLoc)
  	{
  		File firstFile = (File)toSort[beginLoc];
  		File secondFile = (File)toSort[endLoc];

  		// Names are lowercased and then compared with String.compareTo. For apple and Banana the
  		// keys apple and banana give a negative result, so apple sorts first; a case-sensitive
  		// compare would put Banana first because B precedes a in code order.
  		String firstFileName = firstFile.getName().toLowerCase();
  		String secondFileName = secondFile.getName().toLowerCase();

  		return firstFileName.compareTo(secondFileName);
  	}

  }
}
