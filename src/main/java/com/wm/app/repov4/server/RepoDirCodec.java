/*
 * Extends BinaryCodec to write and read repository directories, queues and data objects as typed
 * records, telling them apart by which attributes key they contain. Encoding reaches encodeRepoDir
 * or encodeRepoObject through unknownEncodeType. Each record is a header, the attributes, then
 * key/value pairs ending in a null key, and nested repository objects recurse into a record of
 * their own. Decoding requires setDecodeParms first: decode opens the base directory's transaction
 * and starts a stack of parent cursors at the base directory. unknownDecodeType then rebuilds each
 * record into the cursor on top of that stack. The _txn field holds the transaction that cursors
 * used in a pass join.
 */
package com.wm.app.repov4.server;

import com.wm.app.repov4.IRepoDirectory;
import com.wm.app.repov4.RepositoryException;
import com.wm.app.repov4.client.LocalRepoDirectory;
import com.wm.data.DataException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataSharedCursor;
import com.wm.io.codec.CodecException;
import com.wm.io.codec.IDecodeContainer;
import com.wm.io.codec.IObjectReferer;
import com.wm.txn.ITransaction;
import com.wm.txn.TransactionException;
import com.wm.util.BasisRuntimeException;
import com.wm.util.codec.BinaryCodec;
import com.wm.util.data.MemData;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Stack;

/**
 * This class is the Binary Codec for WM Repository Objects.
 */
public class RepoDirCodec extends BinaryCodec {
    
    /**
     * Type codes that writeHeader puts in front of each record and that unknownDecodeType matches
     * on the way back, so the two sides must keep the same values.
     */
    private static final int DT_REPODIR     = 100;
    private static final int DT_REPOQUEUE   = 101;
    private static final int DT_REPODATA    = 102;
    private static final int DT_REPOOBJECT  = 103;
    
    /**
     * Kinds returned by getRepoObjType; NOTREPO means the IData holds none of the attributes keys
     * and is encoded as ordinary data.
     */
    private static final int NOTREPO  = 0;
    private static final int REPODIR  = 1;
    private static final int REPOQUEUE= 2;
    private static final int REPODATA = 3;
    
    private static final String MSG1602        = "BAR.0005.1602";
    private static final String BUNDLE         = "com.wm.app.repov4.resources.RepoExcpMsgs"; 


    /**
     * Decode state is kept per instance and is overwritten by setDecodeParms and decode, so one
     * codec instance can decode only one stream at a time.
     */
    private RepoServerDirectory _decodeBaseDir  = null;
    /**
     * An empty string means the decoded object replaces the contents of the parent cursor; any
     * other value is the key the new object is inserted under. decodeRepoObject overwrites it with
     * each key it reads, so nested objects land under their own keys.
     */
    private String              _decodeObjectName    = null;
    private RepoServerSession   _decodeSession;
    /**
     * The top entry is the cursor of the object currently being filled; decode starts it with the
     * base directory at the bottom.
     */
    private Stack               _decodeParentCursor  = null;
    
    
    // Transaction that cursors join while encoding or decoding.
    private ITransaction _txn = null;
            
    /*********************************************
     * Public Routines
     ********************************************/
    
    public RepoDirCodec() { 
    	super();
    }

    /**
     * dir must be a LocalRepoDirectory whose getObject returns a RepoServerDirectory; any other
     * type causes a ClassCastException, which becomes a BasisRuntimeException. This must run
     * before decode, which throws a CodecException while no base directory is set.
     */
    public void setDecodeParms(IRepoDirectory dir, String newname) {
        try {
            _decodeBaseDir = (RepoServerDirectory) ((LocalRepoDirectory)dir).getObject();
            _decodeObjectName   = newname;
        } catch (ClassCastException e) {
            throw new BasisRuntimeException(MSG1602, BUNDLE, e);
        }
    }
    
    /**
     * Decodes inside the base directory's session. It commits on success and rolls back on
     * RepositoryException, DataException, CodecException or IOException, with rollback failures
     * ignored.
     */
    public Object decode(InputStream is, IObjectReferer referer) throws IOException, CodecException {

        Object ret = null;
        
        if (_decodeBaseDir == null) {
            throw new CodecException("BAR.0005.1600", BUNDLE);
        }

        try {
            _decodeSession = _decodeBaseDir.getSession();
            // A transaction already open on the directory is kept; otherwise the directory is
            // added to the session's resources before its transaction is read on the next line.
            if (!_decodeBaseDir.inTransaction())
                _decodeSession.addTransResource(_decodeBaseDir);
            _txn = _decodeBaseDir.getTransaction().getTXN();
            _decodeParentCursor = new Stack();
            // decodeRepoObject pushes one cursor and pops one per record, so the base entry stays
            // at the bottom for the pop after super.decode returns.
            _decodeParentCursor.push(_decodeBaseDir.getObject());
            ret = super.decode(is, referer);
            IDataSharedCursor cur = (IDataSharedCursor)_decodeParentCursor.pop();
            cur.home();     // restore home position of base directory's cursor
            _decodeSession.commit();
        } catch (RepositoryException e) {
            try {
                _decodeSession.rollback();
            } catch (RepositoryException ee) {
            }
            throw new CodecException(e);
        } catch (DataException e) {
            try {
                _decodeSession.rollback();
            } catch (RepositoryException ee) {
            }
            throw new CodecException(e);
        } catch (CodecException e) {
            try {
                _decodeSession.rollback();
            } catch (RepositoryException ee) {
            }
            throw e;
        } catch (IOException e) {
            try {
                _decodeSession.rollback();
            } catch (RepositoryException ee) {
            }
            throw e;
        }
        
        return(ret);
    }
    
    /**
     * BinaryCodec hands over any value it has no type for. A nested shared cursor passed to
     * _encode inside encodeRepoObject also comes back through this method, which is how nested
     * records are written.
     */
    protected void unknownEncodeType(OutputStream os, Object value, IObjectReferer referer) throws IOException, CodecException {
        
        if (value instanceof LocalRepoDirectory) {
            encodeRepoDir(os, ((LocalRepoDirectory)value), referer);
        } else if (value instanceof IDataSharedCursor) {
            encodeRepoObject(os, ((IDataSharedCursor)value), referer);
        } else {
            super.unknownEncodeType(os, value, referer);
        }
    }

    /**
     * Maps the header code to an internal kind for decodeRepoObject; codes not listed go back to
     * BinaryCodec.
     */
    protected void unknownDecodeType(InputStream is, int dtype, IDecodeContainer ic, IObjectReferer referer) throws
            IOException, CodecException {
        switch (dtype) {
            case DT_REPODIR:
                decodeRepoObject(REPODIR, is, ic, referer);
                break;
            case DT_REPOQUEUE:
                decodeRepoObject(REPOQUEUE, is, ic, referer);
                break;
            case DT_REPODATA:
                decodeRepoObject(REPODATA, is, ic, referer);
                break;
            default:
                super.unknownDecodeType(is, dtype, ic, referer);
        }
    }

    /***********************************************
     * Private Helper routines 
     ***********************************************/

    // Encodes a WM Repository Directory.
    // These can be any object in the hierarchy rooted at the RepoDirectory passed in.
    private void encodeRepoDir(OutputStream os, LocalRepoDirectory lrDir, IObjectReferer referer)
    throws IOException, CodecException {

        // If the directory has no transaction, one is started on its session, and that transaction
        // becomes _txn for the rest of the encode. Every failure, including a failed cast of
        // lrDir.getObject, is wrapped in CodecException.
        IDataSharedCursor cDir = null;
        try {
            RepoServerDirectory rsDir = (RepoServerDirectory)(lrDir.getObject());
            RepoServerTransaction rsTxn = rsDir.getTransaction();

            if (rsTxn == null) {
                rsDir.getSession().startNewTransaction(rsDir);
                rsTxn = rsDir.getTransaction();
            }
            _txn = rsTxn.getTXN();

            cDir = rsDir.getData().getSharedCursor();
            _txn.joinTXN(cDir);
            encodeRepoObject(os, cDir, referer);
            cDir.destroy();
        } catch (Exception e) {
            throw new CodecException(e);
        }
    }

    /**
     * Does the actual encoding of a cursor pointing to a repo object or subobject.
     * Errors, including an unknown object type, are rethrown as CodecException.
     */
    private void encodeRepoObject(OutputStream os, IDataSharedCursor cur, IObjectReferer referer) throws IOException,
            CodecException {
        try {
            // Working on a clone leaves the caller's cursor where it was.
            IDataSharedCursor sc = cur.getCursorClone();
            // getRepoObjType moves sc with first onto the attributes entry it finds, which is why
            // each sc.getValue right after writeHeader reads the attributes. For example, a
            // directory clone ends up on $$$REPO_Directory_Attributes.
            int objType = getRepoObjType(sc);
            switch (objType) {
                case REPODIR:
                    writeHeader(os, 1, DT_REPODIR);
                    _encode(os, sc.getValue(), referer);    // Directory Attributes
                    // home then next walks every entry from the start, so the attributes entry is
                    // met again and skipped by key.
                    sc.home();
    
                    while (sc.next()) {
                        String k = sc.getKey();
                        if (k.equals("$$$REPO_Directory_Attributes")) { // attributes were written above
                            continue;
                        }
                        Object o = sc.getValue();
                        if (o instanceof IData) {
                            // A nested repository object is written as its key followed by its
                            // shared cursor. That cursor returns through unknownEncodeType as a
                            // nested typed record, which decodeRepoObject inserts itself.
                            if (getRepoObjType((IData)o) != NOTREPO) {
                                // Sub-Object is a repository object.
                                IDataSharedCursor sc1 = ((IData)o).getSharedCursor();
                                if(sc1.isTXNSupported()) {
                                    _txn.joinTXN(sc1);
                                }
                                _encode(os, k, referer);
                                _encode(os, sc1, referer);
                                sc1.destroy();
                                continue;
                            }    
                            //...else fall through and encode as IData
                            _encode(os, k, referer);
                            _encode(os, o, referer);
                        } else if (o != null && o.getClass().getName().equals("com.wm.app.repov4.util.RepoServerConnections")) {
                            // connection objects are not encoded
                            continue;
                        } else {
                            _encode(os, k, referer);
                            _encode(os, o, referer);
                        }
                    }
                    // decodeRepoObject ends the record when it decodes this null in key position.
                    _encode(os, null, referer); // no more...
                    break;
                case REPOQUEUE:
                    writeHeader(os, 1, DT_REPOQUEUE);
                    _encode(os, sc.getValue(), referer);    // Queue Attributes
                    sc.home();
    
                    while (sc.next()) {
                        String k = sc.getKey();
                        if (sc.getKey().equals("$$$REPO_Queue_Attributes")) { // attributes were written above
                            continue;
                        }
                        // Each queue entry is expected to be an IData. Any other value causes a
                        // ClassCastException, which the outer catch rethrows.
                        IData container = (IData)sc.getValue();
                        // Only the entry's own key/value pairs are written, not the entry's key;
                        // on decode they are rebuilt under a child named QUEUE, whatever the entry
                        // was called.
                        IDataCursor c1 = container.getCursor();
                        while (c1.next()) {
                            _encode(os, c1.getKey(), referer);
                            Object o = c1.getValue();
                            // The key was already written above, so here only the value or nested
                            // record follows.
                            if (o instanceof IData && getRepoObjType((IData)o) != NOTREPO) {
                                // Sub-Object is a repository object.
                                IDataSharedCursor sc1 = ((IData)o).getSharedCursor();
                                if(sc1.isTXNSupported()) {
                                    _txn.joinTXN(sc1);
                                }
                                _encode(os, sc1, referer);
                                sc1.destroy();
                            } else {
                                _encode(os, o, referer);
                            }
                        }
                        c1.destroy();
                        break; // only the first entry after the attributes is encoded
                    } 
                    _encode(os, null, referer); // no more...
                    break;
                case REPODATA:
                    writeHeader(os, 1, DT_REPODATA);
                    _encode(os, sc.getValue(), referer);    // IData Attributes
                    sc.home();
                    while (sc.next()) {
                        String k = sc.getKey();
                        if (k.equals("$$$REPO_IData_Attributes")) { // attributes were written above
                            continue;
                        }
                        Object o = sc.getValue();
                        if (o instanceof IData) {
                            if (getRepoObjType((IData)o) != NOTREPO) {
                                // Sub-Object is a repository object.
                                IDataSharedCursor sc1 = ((IData)o).getSharedCursor();
                                if(sc1.isTXNSupported()) {
                                    _txn.joinTXN(sc1);
                                }
                                _encode(os, k, referer);
                                _encode(os, sc1, referer);
                                sc1.destroy();
                                continue;
                            }    //...else fall through and encode as IData
                            _encode(os, k, referer);
                            _encode(os, o, referer);
                        } else {
                            _encode(os, k, referer);
                            _encode(os, o, referer);
                        }
                    }
                    _encode(os, null, referer); // no more...
                    break;
                default:
                    throw new CodecException("BAR.0005.1601", BUNDLE);
            }
            sc.destroy();
        } catch (Exception e) {
            // Failures are passed to the caller. By then the stream may hold a partial object
            // with no null terminator.
            throw new CodecException(e);
        }
    }

    /**
     * Does actual decoding of stream into a repository object or subobject.
     */
    private void decodeRepoObject(int type, InputStream is, IDecodeContainer idc, IObjectReferer referer)
            throws IOException, CodecException {

        // dObj stays null when the parent's contents are replaced, so setDecodedValue receives
        // null in that case.
        IData dObj = null;
        String attrKey;

        switch (type) {
            case REPODIR:
                attrKey = "$$$REPO_Directory_Attributes";
                break;
            case REPOQUEUE:
                attrKey = "$$$REPO_Queue_Attributes";
                break;
            case REPODATA:
                attrKey = "$$$REPO_IData_Attributes";
                break;
            default:
                return;
        }
        
        try {
            IDataSharedCursor cPar = (IDataSharedCursor)_decodeParentCursor.peek();
            IDataSharedCursor cObj;

            // If we have an object name, insert object at this location in parent.
            // Otherwise, replace existing contents of parent with what we are about to read.
            if (!_decodeObjectName.equals("")) {
                dObj = cPar.insertDataAfter(_decodeObjectName);
                cObj = dObj.getSharedCursor();
                _txn.joinTXN(cObj);
            } else {
                cObj = cPar.getCursorClone();
                cObj.first();
                while (cObj.delete()) ;
                cObj.home();
            }

            // Get the object's attributes and add to pos 1...
            IData dAttr = (IData)_decode(is, referer);
            // The attributes are inserted before any other entry of the object, so getRepoObjType
            // finds the same kind on the rebuilt object.
            cObj.insertAfter(attrKey, dAttr);
            // For a queue, the remaining pairs go into a QUEUE child. cObj is switched to the
            // child's cursor, so it becomes the stack top and receives every later insert; the
            // queue's own cursor is destroyed first.
            if (type==REPOQUEUE) {
                IData dObj1 = cObj.insertDataAfter("QUEUE");
                IDataSharedCursor cObj1 = dObj1.getSharedCursor();
                _txn.joinTXN(cObj1);
                cObj.destroy();
                cObj = cObj1;
            }
            //...then get the object(s) and add to pos 2...
            _decodeParentCursor.push(cObj);
            while (true) {
                String s = (String)_decode(is, referer);
                if (s == null) {    // End of object?
                    break;
                }
                // The key becomes the insert name, so if the value that follows is a repository
                // record, decodeRepoObject puts it under this key into the object on top of the
                // stack.
                _decodeObjectName = s;
                Object o = _decode(is, referer);
                // getRepoObjType recognises the nested object from its attributes; inserting it
                // again here would duplicate it.
                if (o instanceof IData && getRepoObjType((IData)o) != NOTREPO) {
                    // Nested repository objects were already inserted into this object while decoding.
                    continue;
                } 
                cObj.insertAfter(s, o);
            }
            cObj.destroy();
            cPar = (IDataSharedCursor)_decodeParentCursor.pop();
            cPar.home(); // restore home position of parent
            
            idc.setDecodedValue(dObj);
            
        } catch (DataException e) {
            throw new CodecException(e);
        } catch (TransactionException e) {
            throw new CodecException(e);
        }
    }

    /*********************************************
     * Debugging and Utility Routines
     ********************************************/

    /**
     * Do object type dispatching by IData
     */
    private int getRepoObjType(IData d) throws TransactionException {
        IDataSharedCursor c = d.getSharedCursor();
        if (_txn != null) {
            if(c.isTXNSupported())
            	_txn.joinTXN(c);
        }
        int ret = getRepoObjType(c);
        c.destroy();
        return ret;
    }

    /** 
     * Do object type dispatching based on attributes found in IDataSharedCursor passed.
     */
    private int getRepoObjType(IDataSharedCursor c) {
        int ret = NOTREPO;
        try {
            if (c.first("$$$REPO_Directory_Attributes")) {
                ret = REPODIR;
            } else if (c.first("$$$REPO_Queue_Attributes")) {
                ret = REPOQUEUE;
            } else if (c.first("$$$REPO_IData_Attributes")) {
                ret = REPODATA;
            }
        } catch (DataException e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Prints each key=value pair of d on one line to standard output; none of the shown code calls
     * it.
     */
    private void dump(IData d) {
        IDataCursor c = d.getCursor();
        System.out.print("IData: ");
        while (c.next()) {
            System.out.print(c.getKey() + "=" + c.getValue() + " ");
        }
        System.out.println();
        c.destroy();
    }

    /**
     * Reads a clone from home so the given cursor keeps its position; a DataException ends the
     * dump without output.
     */
    private void dump(IDataSharedCursor cur) {
        try {
            IDataSharedCursor c = cur.getCursorClone();
            c.home();
            System.out.print("IDataSharedCursor object: ");
            while (c.next()) {
                System.out.print(c.getKey() + "=" + c.getValue() + " ");
            }
            System.out.println();
            c.destroy();
        } catch (DataException e) {
            return;
        }
    }

    /*********************************************
     * Class to MemData
     ********************************************/

   class RepoMemData extends MemData {
        /**
         * newInstance returns a RepoMemData rather than a plain MemData.
         */
        public MemData newInstance() { return new RepoMemData(); }
    }

} // end of class
