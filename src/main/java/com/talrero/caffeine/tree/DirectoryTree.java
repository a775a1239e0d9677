package com.talrero.caffeine.tree;

import com.talrero.caffeine.ApplicationMediator;
import com.talrero.caffeine.i18n.Icons;
import com.talrero.caffeine.text.CaffeineTextField;
import com.talrero.caffeine.utils.NonLocalizableConstants;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.Box;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JSeparator;
import javax.swing.JTextField;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.border.MatteBorder;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.filechooser.FileSystemView;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

/** A DirectoryTree is a CaffeineTree that uses DirectoryNodes, and displays directory names only (no file names). The fake root node is invisible.
 * @see DirectoryNode
 */
public class DirectoryTree extends CaffeineTree
{
	private DefaultTreeModel gTreeModel;
	/**
	 * The fake root only holds the file system roots and is hidden below, which lets several
	 * drives appear as top-level nodes.
	 */
	private Node gRootNode; // we use a fake root node as parent of the file system root nodes
	private FileSystemView gFileSystemView = FileSystemView.getFileSystemView();


	public DirectoryTree()
	{
		super(true);

		gRootNode = new Node();
		gRootNode.setActionContainer(this);
		// now add file system root nodes
		File[] roots = File.listRoots();

    for (int i = 0; i < roots.length; i++)
    {
      File root = roots[i];
      DirectoryNode rootNode = new DirectoryNode(root, gFileSystemView);
      gRootNode.add(rootNode);
    } // for

    // With asksAllowsChildren set to true, leaf status follows each node's allowsChildren setting
    // rather than its child count.
    gTreeModel = new DefaultTreeModel(gRootNode, true);
		setModel(gTreeModel);

		// we always have a fake root, so we need to make it invisible
		setRootVisible(false);
		setShowsRootHandles(true);
  }


  public String convertValueToText(Object value, boolean selected, boolean expanded, boolean leaf, int row, boolean hasFocus)
  {
  	if (value == null)
		return "";
  	if (!(value instanceof DirectoryNode))
  	{
  		return "";
  	}
  	DirectoryNode node = (DirectoryNode)value;
  	String fileName = ((File)node.getUserObject()).getName();
  	// A root such as "C:\" has an empty getName, so the full path is shown instead.
  	if (fileName.length() == 0) // file system roots have an empty name
  	{
      return node.getUserObject().toString();
    } // if

		return fileName;
  }


  /**
   * Returns null when no root node matches, or when the directory is not reachable through the
   * nodes that smartSearch visits.
   */
  public DirectoryNode findDirectoryNode(File aDirectory)
	{
		File root = getRootFor(aDirectory); // what is the root?
		DirectoryNode rootNode = getRootNodeFor(root); // find it's DirectoryNode
		if (rootNode == null)
		{
			return null; // that didn't work.
		}

    return smartSearch(rootNode, aDirectory); // search for the desired node
  }


  private DirectoryNode getRootNodeFor(File aRootDirectory)
	{
    int rootNodes = gRootNode.getChildCount();
    for (int i = 0; i < rootNodes; i++)
    {
      DirectoryNode rootNode = (DirectoryNode)gRootNode.getChildAt(i);
      if (rootNode.contains(aRootDirectory))
      {
          return rootNode;
      } // if
    } // for

    return null;
  }


  /**
   * Walks up the getParent chain to the topmost ancestor; for "C:\a\b" the result is "C:\".
   */
  private static File getRootFor(File aDirectory)
	{
		File child = aDirectory;
		String parent = child.getParent();

		while (parent != null)
		{
			child = new File(parent);
			parent = child.getParent();
		}
		return child;
	}


	/**
	 * Checks the node itself, then its direct children, and then descends into the first child
	 * whose path plus a separator prefixes the target.
	 */
	private DirectoryNode smartSearch(DirectoryNode node, File aDirectory)
	{
		// if we match, return us.
		if (node.contains(aDirectory))
		{
			return node;
		}
		// check the direct children first

		int count = node.getChildCount();
		for (int i=0; i<count; i++)
		{
			DirectoryNode childNode = (DirectoryNode)node.getChildAt(i);
			if (childNode.contains(aDirectory))
			{
				return childNode;
			}
		}

		// we did not find it, it was not adjacent. now search children
		for (int i=0; i<count; i++)
		{
			DirectoryNode childNode = (DirectoryNode)node.getChildAt(i);
			String directoryPath = aDirectory.toString().toLowerCase();
			// The separator is appended so that "c:\ab" is not taken as lying inside "c:\a".
			String childNodePath = childNode.getDirectory().getPath().toLowerCase()+NonLocalizableConstants.SP_FILE_SEPARATOR;
			if (directoryPath.startsWith(childNodePath))
			{
				return smartSearch(childNode, aDirectory);
			}
		}

		return null;
	}


	/**
	 * Standalone demo: choosing a node shows its path, and typing a path and pressing Enter
	 * selects the matching node.
	 */
	public static void main(String[] args)
	{
		ApplicationMediator app = ApplicationMediator.create();
		app.setProductionBuild(false);
		app.processArgs(args);
		Icons.create();
		JFrame frame = new JFrame("DirectoryTree tester");
		// testing DirectoryTree
		// create the tree
		frame.getContentPane().setLayout(new BorderLayout());
		// create a text field
		final JTextField textField = new CaffeineTextField();
		// and some layout labels/boxes
		final DirectoryTree instance = new DirectoryTree();

		// add a treeSelectionListener to update the textField
		instance.addTreeSelectionListener
			(new TreeSelectionListener()
			{
				public void valueChanged(TreeSelectionEvent e)
				{
					TreePath path = e.getPath();
					DirectoryNode node = (DirectoryNode)path.getLastPathComponent();
					String nodeName = node.getDirectory().toString();
					textField.setText(nodeName);
				}

			}
			);

		// add an actionListener to the textField to cause it to jump path to a particular folder
		textField.addActionListener
			(new ActionListener()
			{
				public void actionPerformed(ActionEvent e)
				{
					String fileText = textField.getText();
					File file = new File(fileText);
					DirectoryNode node = instance.findDirectoryNode(file);
					if (node != null)
					{
						instance.selectNode(node);
					}
				}
			}
			);

		JLabel label = new JLabel("This is a DirectoryTree.");
		Border emptyBorder = new EmptyBorder(5, 5, 5, 5);
		Color backgroundColor = frame.getContentPane().getBackground();
		Border matteBorder = new MatteBorder(5, 5, 5, 5, backgroundColor);

		label.setBorder(emptyBorder);
		textField.setBorder(emptyBorder);
		instance.getComponentForLayout().setBorder(emptyBorder);
		JSeparator separator = new JSeparator();

		Box box = Box.createVerticalBox();
		box.add(label);
		box.add(textField);
		box.add(Box.createVerticalStrut(5));

		frame.getContentPane().add(instance.getComponentForLayout(), BorderLayout.CENTER);
		frame.getContentPane().add(box, BorderLayout.NORTH);

		frame.setSize(500, 500);
		frame.setVisible(true);
  }
}
