package com.talrero.berkeley.guiutil;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;

import javax.swing.JTree;
import javax.swing.tree.TreePath;

public class TransferablePath implements Transferable {
    protected String _dataName;
    DataFlavor _calculatedFlavors[];

    /** Constructs an empty transferable with no path, tree or data name. */
    public TransferablePath() {
    }

    /** Constructs a Transferable tree path.
        @param path the tree path being transferred; a copy of it is kept.
        @param source the tree the path was taken from.
        @param dataName an optional name restricting which named flavors match;
            may be null. */
    public TransferablePath(TreePath path, JTree source, String dataName) {
        _source = source;
        // Copying the path's elements keeps later changes to the caller's array out of this
        // transferable.
        _path = new TreePath(path.getPath());
        _dataName = dataName;
    }

    /** Returns this transferable itself, whatever flavor is requested. */
    public Object getTransferData(DataFlavor flavor) {
        return this;
    }

    /** Returns an array of DataFlavor objects indicating the flavors the data
        can be provided in. The array should be ordered according to preference
        for providing the data (from most richly descriptive to least descriptive).
        @return an array of data flavors in which this data can be transferred */
    public DataFlavor[] getTransferDataFlavors() {
        // Without a data name the shared default flavor list is returned; otherwise a single named
        // flavor is built once and cached.
        if (_dataName == null)
            return flavors;

        if (_calculatedFlavors == null)
            _calculatedFlavors = new DataFlavor[]{getNamedFlavor(_dataName)};
        return _calculatedFlavors;
    }

    /** Returns whether or not the specified data flavor is supported for this object.
        @param flavor the requested flavor for the data
        @return boolean indicating whether or not the data flavor is supported */
    public boolean isDataFlavorSupported(DataFlavor flavor) {
        if (flavor instanceof TreePathFlavor) {
            TreePathFlavor tpFlav = (TreePathFlavor)flavor;
            // A null name on either side matches anything, so an unnamed flavor or an unnamed
            // transferable accepts every TreePathFlavor.
            if (tpFlav.getDataName() == null || _dataName == null)
                return true;
            else
                return tpFlav.getDataName().equals(_dataName);
        }

        return false;
    }

    public class TreePathFlavor extends DataFlavor {
        protected String _dataName;

        public TreePathFlavor(Class representationClass, String humanPresentableName) {
            super(representationClass, humanPresentableName);
        }

        public TreePathFlavor(String dataName) {
            super(TreePath.class, "Tree Path");
            _dataName = dataName;
        }

        public String getDataName() {
            return _dataName;
        }

        public boolean isFlavorSerializedObjectType() {
            return false;
        }

        /**
         * Equality uses the same null-matches-all rule, so it is not transitive: two differently
         * named flavors both equal an unnamed one.
         */
        public boolean equals(Object flavor) {
            if (flavor instanceof TreePathFlavor) {
                TreePathFlavor tpFlav = (TreePathFlavor)flavor;
                if (tpFlav.getDataName() == null || _dataName == null)
                    return true;
                else
                return tpFlav.getDataName().equals(_dataName);
            }
            return false;
        }
    }

    /** Return the Tree path object. */
    public TreePath getPath() {
        return _path;
    }

    /** Return the Tree object that was the source of this transferable. */
    public JTree getTree() {
        return _source;
    }

    /** Return a named Tree path flavor. */
    public static DataFlavor getNamedFlavor(String dataName) {
        // TreePathFlavor is an inner class, so a throwaway outer instance is needed to construct
        // it from a static method.
        TransferablePath tp = new TransferablePath();
        return tp.new TreePathFlavor(dataName);
    }

    /** The default tree path transferable constants */
    public final static TreePathFlavor TREE_PATH_FLAVOR = (new TransferablePath()).new TreePathFlavor(TreePath.class, "Tree Path");

    //used to remember a list of compatible flavors
    static DataFlavor flavors[] = {TREE_PATH_FLAVOR};

    // what is transferred and from where.
    private TreePath _path;
    private JTree _source;
}
