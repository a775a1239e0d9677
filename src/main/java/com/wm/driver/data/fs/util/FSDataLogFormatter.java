/*
 * Reads a binary log file region by region and writes a readable dump of each region to its own
 * LogReg_<count>_<sequence id>.dmp file. The constructor opens the file and fixes the region size
 * from the format version. run then loops over regions: it reads a 24-byte region header, then
 * typed entries, logging each field through log and handing raw bytes to the Dumper. curpos counts
 * the bytes consumed, so that once a region's entries end, the rest of the space up to the next
 * region boundary can be skipped. main takes the file name and the version from the command line.
 */
package com.wm.driver.data.fs.util;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;

/**
* tool to view internal log file.
*/
public class FSDataLogFormatter
  {
  /**
   * Read strictly forward: nothing seeks back, so every branch must consume exactly the bytes of
   * its field layout or later records are misread.
   */
  private DataInputStream _logfile;
  private Dumper _snapDump = new Dumper();
  /**
   * Byte count reported by available() when the file is opened; only used to derive _regionsize.
   */
  private int _length;
  /**
   * Spacing of region boundaries used by the skip arithmetic in run: an eighth of the file for
   * version 3 and the whole file for later versions, e.g. an 8000-byte version 3 log gives
   * 1000-byte regions.
   */
  private int _regionsize;
  private String _newLine;
  /**
   * Replaced each time a region header is read, so log output always lands in the latest region's
   * dump file.
   */
  private PrintStream _regionOut;
  /**
   * Selects the layout: in version 3, entry headers carry a transaction id and SYNC entries carry
   * a status byte.
   */
  private int _fsdataVersion = 3;
 
  static final byte TYPE_ENTRY = 1;
  static final byte TYPE_DATA = 2;
  static final byte TYPE_SUPER = 3;
  static final byte TYPE_CLOSE = 4;
  static final byte TYPE_SYNC = 5;

  /**
   * Indexed by the entry type byte; slot 0 is never used, because run checks the range 1 to 5
   * before indexing.
   */
  private static final String[] LOG_TYPE =
    {
    "BAD",
    "ENTRY",
    "DATA",
    "SUPER",
    "CLOSE",
    "SYNC"
    };
 
  /**
   * Indexed by the entry record type byte, valid for 0 to 5.
   */
  private static final String[] ENT_TYPE =
    {
    "NULL",
    "EMPTY",
    "DATA",
    "DIR ROOT",
    "DIR NODE",
    "HASH NODE"
    };
    

  /**
   * Opens a log file ready for dumping.
   * @param logfile the log file to dump.
   * @param version the data file format version (3 or higher).
   * @exception IOException thrown if there is an error.
   */
  public FSDataLogFormatter(String logfile, String version)
    throws IOException
    {
    File file = new File(logfile);
    FileInputStream fs = new FileInputStream(file);
    // A non-numeric version throws NumberFormatException here, after the file has already been
    // opened.
    _fsdataVersion = (new Integer(version)).intValue();
    if (_fsdataVersion < 3)
      throw new IllegalArgumentException("Bad version number, " + version);
    _logfile = new DataInputStream(fs);
    _length = _logfile.available();
    
    if (_fsdataVersion <= 3)
      _regionsize = _length / 8;
    else
      _regionsize = _length;
   
    _newLine = System.getProperty("line.separator", "\n");
    }
   
    
   
/**
 * Logs a message to the region file
 *
 */
  private void log(String msg)
    {
    // A failure while printing ends the process with status 0; this includes a call made before
    // run has opened any region stream.
    try
      {
      _regionOut.println(msg);
      }
      
    catch (Exception e)
      {
      System.out.println("log: exception: " + e.getClass().getName() + ":" + e.getMessage());
      System.exit(0);
      }
    }
      
/**
 * Runs the appropriate dump
 *
 */
  public void run()
    {
    int curpos = 0;
    boolean done = false;
    int logcnt = 1;

    try
      {
      // the file is split into log regions, each dumped to its own file
      long regts = -1;

      // Each pass handles one region and the loop ends when no bytes remain; a short read inside a
      // region throws EOFException into the catch below.
      while (_logfile.available() > 0)
        {
        int s_magic = _logfile.readInt();
        long timestmp = _logfile.readLong();
        int logSig = _logfile.readInt();
        long logSeqId = _logfile.readLong();
        long ts = -1;
        
        // regts holds the lowest sequence id seen so far, and a region whose id drops below it is
        // reported on the console; e.g. ids 7, 8, 3 report the third region.
        if (regts == -1)
          regts = logSeqId;
          
        if (regts > logSeqId)
          {
          System.out.println("First Log Region " + logcnt);
          regts = logSeqId;
          }
        
        if (_regionOut != null)
          _regionOut.close();
        
        // Opened in append mode, so running the tool twice in one directory adds to the existing
        // dumps.
        FileOutputStream fos = new FileOutputStream("LogReg_" + logcnt + "_" + logSeqId + ".dmp", true);
        _regionOut = new PrintStream(fos, true);
        _snapDump.setPrintStream(_regionOut);
        logcnt++;
        // Region header: two ints and two longs, 24 bytes.
        curpos += 24;
        done = false;
        int logindex = 0;

        log("Dumping Log Region " + logSeqId  + " signature=" + logSig + " timestamp=" + timestmp + " magic=" + Integer.toHexString(s_magic));
         
        while (!done)
          {
          // Printed as -2 when the version has no transaction id field.
          int txn = -2;
          int l_sig = _logfile.readInt();
          int l_idx = _logfile.readInt();
          // The byte is sign-extended, so values above 127 become negative and get the bad-type
          // description.
          int l_typ = _logfile.readByte();
        
          if (_fsdataVersion == 3)
            txn = _logfile.readInt();
           
          String typdesc = "***BAD***";
          if (l_typ >= TYPE_ENTRY && l_typ < (TYPE_SYNC+1))
            typdesc = LOG_TYPE[l_typ];

          String entrystatus = "";
          if (l_sig != logSig)
            entrystatus = "*** ENTRY SIG MISMATCH ***";
              
          String idxstatus = "";
          if (l_idx != logindex)
            idxstatus = "*** ENTRY INDEX OUT OF SEQUENCE ***";
              
          logindex++;
          log("      -----------------------------------------------------------------------------------------");
          log("      Log Header: signature=" + l_sig + " log index=" + l_idx + " log entry type=" + l_typ + "(" + typdesc + ") txn id=" + txn + " " + entrystatus + " " + idxstatus);

          // The entry header is two ints and a type byte (9 bytes), plus the 4-byte transaction id
          // in version 3.
          if (_fsdataVersion == 3)
            curpos += 13;
	  else
	    curpos += 9;
            
          // continue in these cases restarts the inner while loop with the next entry header; only
          // CLOSE and unknown types reach the region-end code below.
          switch (l_typ)
            {
            case TYPE_ENTRY:
              {
              int e_idx = _logfile.readInt();
              byte type = _logfile.readByte();
              String etyp = "***BAD***";
              if (type >= 0 && type < (5+1))
                etyp = ENT_TYPE[type];
              int counter = _logfile.readShort();
              int idx1 = _logfile.readInt();
              int idx2 = _logfile.readInt();
              int idx3 = _logfile.readInt();
              int idx4 = _logfile.readInt();
              int idx5 = _logfile.readInt();

              // Each offset shown is the index multiplied by 23, e.g. index 4 gives 92, printed as
              // 0x5c.
              long e_idxoff = e_idx *  23L;
              long idx1off = idx1 * 23L;
              long idx2off = idx2 * 23L;
              long idx3off = idx3 * 23L;
              long idx4off = idx4 * 23L;
              long idx5off = idx5 * 23L;
              log("      -- index            =" + e_idx + "(0x" + Integer.toHexString(e_idx) + ") offset[0x" + Long.toHexString(e_idxoff) + "]");
              log("      -- type             =" + type + "(" + etyp + ")");
              log("      -- link counter     =" + counter + "(0x" + Integer.toHexString(counter) + ")");
              log("      -- blklen/hash      =" + idx1 + "(0x" + Integer.toHexString(idx1) + ") offset[0x" + Long.toHexString(idx1off) + "]");
              log("      -- prev index       =" + idx2 + "(0x" + Integer.toHexString(idx2) + ") offset[0x" + Long.toHexString(idx2off) + "]");
              log("      -- next index       =" + idx3 + "(0x" + Integer.toHexString(idx3) + ") offset[0x" + Long.toHexString(idx3off) + "]");
              log("      -- key index        =" + idx4 + "(0x" + Integer.toHexString(idx4) + ") offset[0x" + Long.toHexString(idx4off) + "]");
              log("      -- data index       =" + idx5 + "(0x" + Integer.toHexString(idx5) + ") offset[0x" + Long.toHexString(idx5off) + "]");
              // Entry body: int, byte, short and five ints, 27 bytes.
              curpos += 27;
              continue;
              }

            case TYPE_DATA:
              {
              int e_idx = _logfile.readInt();
              long e_idxoff = e_idx *  23L;
              int len = _logfile.readInt();
              byte[] raw = new byte[len];
              
              // The whole payload is read so the stream stays aligned, but only its first 20 bytes
              // are dumped.
              _logfile.readFully(raw);
              log("      -- index            =" + e_idx + "(0x" + Integer.toHexString(e_idx) + ") offset[0x" + Long.toHexString(e_idxoff) + "]");
              log("      -- data dump length =" + len);
              int dlen = 20;
              if (dlen > len)
                dlen = len;
              _snapDump.dumpBytes(raw, 0, dlen);
              // Payload plus the index and length ints.
              curpos += raw.length + 8;
              continue;
              }
                
            case TYPE_SUPER:
              {
              int firstEmptyEntry = _logfile.readInt();
              int firstNullEntry = _logfile.readInt();
              int freeEntries = _logfile.readInt();
              long freeBytes = _logfile.readLong();
              int dataExtents = _logfile.readShort();
              int logExtents = _logfile.readShort();
              long devLength = _logfile.readLong();
              long nulloff = firstNullEntry *  23L;
              long emptyoff = firstEmptyEntry *  23L;

              log("      -- first Empty Entry=" + firstEmptyEntry + "(0x" + Integer.toHexString(firstEmptyEntry) + ") offset[0x" +  Long.toHexString(emptyoff) + "]");
              log("      -- first Null Entry =" + firstNullEntry + "(0x" + Integer.toHexString(firstNullEntry) + ") offset[0x" +  Long.toHexString(nulloff) + "]");
              log("      -- free Entries     =" + freeEntries + "(0x" + Integer.toHexString(freeEntries) + ")");
              log("      -- free Bytes       =" + freeBytes + "(0x" + Long.toHexString(freeBytes) + ")");
              log("      -- data Extents     =" + dataExtents + "(0x" + Integer.toHexString(dataExtents) + ")");
              log("      -- log Extents      =" + logExtents + "(0x" + Integer.toHexString(logExtents) + ")");
              log("      -- dev length       =" + devLength + "(0x" + Long.toHexString(devLength) + ")");
              // Three ints, a long, two shorts and a long: 32 bytes.
              curpos += 32;
              continue;
              }
                
            case TYPE_SYNC:
              if (_fsdataVersion <= 3)
                {
                byte luwstatus = _logfile.readByte();
                String luw = (luwstatus == 0) ? "NOT Processed" : "Processed";
                log("      -- LUW " + luw);
                curpos += 1;
                continue;
                }
              else
                {
                // Later versions have no SYNC body, so nothing is read and curpos is unchanged.
                log("      -- SYNC");
                continue;
                }
                 
            case TYPE_CLOSE:

              break;
              
            default:
              log("Unknown log type:" + l_typ);
              break;
            }

          // end of the region: skip the remaining dead space up to the next region
          int nregions = curpos / _regionsize;
          // Distance to the next multiple of _regionsize: with 1000-byte regions and curpos 1030,
          // nregions is 1 and remain is 970. Of those, 20 bytes are dumped and 950 skipped,
          // leaving curpos at 2000.
          int remain = _regionsize * (nregions + 1) - curpos;
            
          int snaplen;
          log("      -- skipping " + remain + " bytes; first 20 bytes of dead space:");
            
          if (remain > 20)
            {
            snaplen = 20;
            remain -= 20;
            }
              
          else
            {
            snaplen = remain;
            remain = 0;
            }
                          
          byte[] snapbuf = new byte[snaplen];
          _logfile.readFully(snapbuf);
            
          _snapDump.dumpBytes(snapbuf, 0, snaplen);
            
          if (remain > 0)
            _logfile.skip(remain);
            
          // Keeps curpos on the boundary, so the next region's arithmetic starts from a multiple
          // of _regionsize.
          curpos += remain + snaplen;  
            
          done = true;
          } // while
        } // while
      } // try
          
    catch (Exception e)
      {
      // Any read failure, including end of file inside a region, stops the whole dump after
      // logging to the current region file.
      log("run: Exception: " + e.getClass().getName() + ":" + e.getMessage());
      }
    }

/**
 * Main routine
 *
 * @param args       log filename and data file format version
 */
    public static void main(String[] args)
      {
      try
        {
        if (args.length < 2)
          throw new IllegalArgumentException("Missing arguments: need log filename and version");
        
        new FSDataLogFormatter(args[0], args[1]).run();
        }
        
       catch (Exception e)
         {
         System.out.println("main: exception:" + e.getClass().getName() + ":" + e.getMessage());
         }
      }

  }
