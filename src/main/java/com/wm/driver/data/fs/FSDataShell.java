/*
 * Runs a line-oriented command interpreter over an FSData store. Each input line is split into
 * tokens, matched against a fixed set of commands, and applied through a shared tree cursor on the
 * store's root IData; results go out through the inherited log and print methods. The command-line
 * constructor parses options and opens the store, and run then may start a loopback listener whose
 * Server thread builds one socket-bound instance per connection, all sharing the same FSData and
 * each running cmd on its own thread. Only the instance that started the listener closes the
 * store. Lines prefixed with tdie or fdie turn a command's boolean result into an assertion that
 * ends the process when it fails.
 */
package com.wm.driver.data.fs;

import com.wm.data.DataCursorEmulator;
import com.wm.data.DataException;
import com.wm.data.DataSharedTreeCursor;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataSharedCursor;
import com.wm.util.codec.TextDataCodec;
import com.wm.util.data.MInteger;
import com.wm.util.data.MemData;
import com.wm.util.io.Files;
import com.wm.util.text.Strings;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Date;
import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * Implements Runnable so each socket session can run its command loop on a thread of its own.
 * Because run is synchronized, a second call on the same instance waits until the first loop has
 * finished.
 */
public class FSDataShell extends Debuggable implements Runnable
{
   /**
    * MemData subclass whose newInstance returns this same inner type, so instances created through
    * newInstance stay MData. Only the x1 command builds one, as a small nested record.
    */
   class MData extends MemData
   {
      public MemData newInstance()
      {
         return new MData();
      }
   }

   /**
    * Store behind every cursor this shell opens. Socket sessions receive the listener owner's
    * instance, so all sessions read and write one store.
    */
   private FSData fs;
   /**
    * Root IData taken from fs in every constructor; cmd builds both of its cursors from it.
    */
   private IData data;
   /**
    * Last argument that matched no option branch; passed to FSData.open.
    */
   private String devName;
   /**
    * Set only by -l/--log; stays null when absent, and the mount banner then omits it.
    */
   private String logName;
   /**
    * When true, no prompt is printed and every line read is echoed to the log as SHELL-CMD, which
    * suits input piped from a script.
    */
   private boolean shell;
   /**
    * True only for the command-line instance given a positive port. It decides both whether run
    * starts a listener and whether run closes fs at the end.
    */
   private boolean server;
   private int debug;
   /**
    * Zero means no listener; set by -p or by startListener, and read by the Server thread when it
    * binds.
    */
   private int port = 0;
   /**
    * Non-null only for sessions built from an accepted connection; closed in run's finally block.
    */
   private Socket socket;

   public int getDebugMask()
   {
      return 128;
   }

   /**
    * Builds the shell from the arguments and runs it on the main thread. With no arguments the
    * constructor prints usage and exits with status 1 before run is reached.
    */
   public static void main(String args[]) throws Exception
   {
      new FSDataShell(args).run();
   }

   /**
    * Accept loop for remote sessions. It is a daemon thread, so it does not keep the JVM alive
    * once the main shell loop returns.
    */
   class Server extends Thread
   {
      Server()
      {
         // setDaemon has to be called before start; Thread throws IllegalThreadStateException if
         // the thread is already running.
         setDaemon(true);
      }

      public void run()
      {
         try
         {
            // the shell asks for no login, so it answers on this machine only (50 is the usual backlog)
            ServerSocket ss = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
            // Each accepted socket becomes a new shell whose constructor starts its own thread, so
            // the loop goes straight back to accept.
            while (true)
            {
               // The new session receives this instance's fs, so every remote session works on the
               // same open store.
               new FSDataShell(ss.accept(), fs);
            }
         }
         catch (Exception ex)
         {
            // A failure to bind or accept ends only the listener; the local command loop keeps
            // running.
            ex.printStackTrace();
         }
      }
   }

   /**
    * The listener is started before the local loop so remote clients can connect while the local
    * shell is in use. cmd returns on quit, end of input, or an uncaught runtime error, and only
    * then is the store closed or the socket released.
    */
   public synchronized void run()
   {
      if (server)
      {
         // Passes the port field back into startListener, which stores the same value again and
         // starts the Server thread.
         startListener(port);
      }
      try
      {
         log("FSDataShell", new java.util.Date());
         cmd();
         log("umount", "-------------------------");
         if (server)
         {
            // Socket sessions have server false and skip this step, because the store they use
            // belongs to the listening instance and stays open for the other sessions.
            fs.close();
         }
      }
      catch (Exception ex)
      {
         ex.printStackTrace();
      }
      finally
      {
         // Runs whether cmd ended normally or threw, so a remote client's connection is always
         // released when its session ends.
         if (socket != null)
         {
            try
            {
               socket.close();
            }
            catch (IOException ex)
            {
               ex.printStackTrace();
            }
         }
      }
   }

   /**
    * Stores the port for the Server thread, which reads the field when it binds. The method
    * returns without waiting for the bind, so a bind failure is only printed by that thread.
    */
   public synchronized void startListener(int port)
   {
      this.port = port;
      new Server().start();
   }

   /**
    * Session constructor for one accepted connection. Input and output are redirected to the
    * socket, lines end in CRLF with an 80-column width for terminal clients, and server is false,
    * so this session never starts a listener or closes the shared store.
    */
   private FSDataShell(Socket s, FSData fs) throws IOException
   {
      this.fs = fs;
      this.data = fs.getData();
      this.server = false;
      this.socket = s;
      setInputStream(s.getInputStream());
      setOutputStream(new PrintStream(s.getOutputStream()));
      setLineWidth(80);
      setNewLine("\r\n");
      // The thread is started last, after every field and stream is set, so run never sees a
      // half-built session.
      new Thread(this).start();
   }

   /**
    * processArg returns how many following arguments an option consumed, and that count is added
    * to i before the loop's own increment. Example: for -l logs -p 9000 dev, i goes 0 to 2 to 4,
    * logName is logs, port is 9000, devName is dev, and server becomes true.
    */
   public FSDataShell(String args[]) throws IOException, FSException
   {
      // With no arguments there is no device to open, so usage is printed and the JVM exits with
      // status 1.
      if (args.length == 0)
      {
         usage();
         System.exit(1);
      }
      for (int i = 0; i < args.length; i++)
      {
         i += processArg(args, args[i], i, args.length - i - 1);
      }
      // Derived after all arguments are parsed, so -p may appear anywhere on the line.
      this.server = port > 0;
      log("mount", "---( " + devName + (logName != null ? " " + logName : "") + " )---");
      fs = FSData.open(devName, logName, true);
      data = fs.getData();
   }

   /**
    * Embeds a shell over a store that is already open. No listener is started, the store is never
    * closed by this instance, and input and output keep whatever defaults the inherited streams
    * have.
    */
   public FSDataShell(FSData fs)
   {
      this.fs = fs;
      this.data = fs.getData();
      this.server = false;
   }

   private void usage()
   {
      System.out.println("FSDataShell [-l <logs>] [-d <debug>] [-s] <dev> [-p port]");
   }

   /**
    * Returns 1 when the option consumed the next argument and 0 otherwise. An option that needs a
    * value but has none left, such as a trailing -p, matches no branch and is taken as the device
    * name. Any unrecognised argument overwrites devName, so the last one wins.
    */
   private int processArg(String args[], String arg, int index, int left) throws IOException, FSException
   {
      if (arg.equals("-s") || arg.equals("--shell"))
      {
         shell = true;
         return 0;
      }
      else
      {
         if ((arg.equals("-l") || arg.equals("--log")) && left > 0)
         {
            logName = args[index + 1];
            return 1;
         }
         else
         {
            if ((arg.equals("-d") || arg.equals("--debug")) && left > 0)
            {
               // A non-numeric value throws NumberFormatException, which leaves the constructor
               // and stops startup.
               debug = Integer.parseInt(args[index + 1]);
               return 1;
            }
            else
            {
               if ((arg.equals("-p") || arg.equals("--port")) && left > 0)
               {
                  port = Integer.parseInt(args[index + 1]);
                  return 1;
               }
               else
               {
                  devName = arg;
               }
            }
         }
      }
      return 0;
   }

   /**
    * Main command loop. oc is a root cursor kept only as the source of fresh clones, c is the
    * working cursor, and key holds the prompt text. Commands that only print end with continue and
    * skip the shared tail; the others set result and fall through to it. The loop ends on quit,
    * end of input, or a runtime error not caught by the more specific handlers.
    */
   public void cmd()
   {
      // Counts every line read, blank ones included, so the script-failure message points at the
      // right input line.
      int line = 0;
      try
      {
         DataSharedTreeCursor oc = DataSharedTreeCursor.create(data);
         // Working on a clone lets cc destroy c and start over from oc without losing the root
         // position.
         DataSharedTreeCursor c = (DataSharedTreeCursor) oc.getCursorClone();
         BufferedReader in = new BufferedReader(new InputStreamReader(getInputStream()));
         FSDEntry e = null;
         // Shown in the prompt whenever no current key can be read.
         String key = "***";
         String cmd = null;
         boolean done = false;
         while (!done)
         {
            try
            {
               boolean chkres = false;
               boolean result = false;
               boolean trueFail = false;
               if (!shell)
               {
                  // The prompt shows the key the cursor was last known to be on; in shell mode it
                  // is left out so piped output holds only results.
                  print(hdr("<" + key + ">") + " | ");
               }
               // readLine returns null at end of input, which takes the else branch below and
               // leaves the loop.
               String raw = in.readLine();
               ++line;
               if (shell)
               {
                  log("SHELL-CMD", "***** " + raw + " *****");
               }
               if (raw != null)
               {
                  // Blank lines are counted but skipped, so neither the command tail nor a result
                  // is printed for them.
                  if (raw.length() == 0)
                  {
                     continue;
                  }
                  StringTokenizer st = new StringTokenizer(raw);
                  cmd = st.nextToken();
                  // A tdie prefix fails the script when the result is true; fdie leaves trueFail
                  // false, so it fails when the result is false. Example: fdie tk foo exits unless
                  // the current key is foo. In both cases the command is the next token.
                  if (cmd.equals("tdie"))
                  {
                     chkres = true;
                     trueFail = true;
                     // A prefix with no command after it makes nextToken throw
                     // NoSuchElementException, which is reported as a missing command.
                     cmd = st.nextToken();
                  }
                  else
                  {
                     if (cmd.equals("fdie"))
                     {
                        chkres = true;
                        cmd = st.nextToken();
                     }
                  }
                  Vector v = new Vector();
                  while (st.hasMoreTokens())
                  {
                     v.addElement(st.nextElement());
                  }
                  // Stays null when the command has no arguments. Indexing it or reading its
                  // length then throws NullPointerException, and too few arguments throw
                  // ArrayIndexOutOfBoundsException; both are reported as not enough arguments.
                  String opt[] = null;
                  if (v.size() > 0)
                  {
                     opt = new String[v.size()];
                     v.copyInto(opt);
                  }
                  // continue returns to the while test, which now sees done and leaves the loop
                  // without printing a result.
                  if (cmd.equals("q") || cmd.equals("quit"))
                  {
                     done = true;
                     continue;
                  }
                  if (cmd.equals("h") || cmd.equals("?"))
                  {
                     _printHelp();
                     continue;
                  }
                  if (cmd.equals("x"))
                  {
                     // Ends the whole JVM at once, including any remote sessions and without
                     // closing the store.
                     System.exit(1);
                  }
                  // Counts on a clone so c keeps its position. The clone starts at first and
                  // counts until next fails, and an empty level logs 0.
                  if (cmd.equals("count"))
                  {
                     IDataSharedCursor cc = c.getCursorClone();
                     int i = 0;
                     if (cc.first())
                     {
                        do
                        {
                           ++i;
                        }
                        while (cc.next());
                     }
                     log("entries", i);
                     cc.destroy();
                     continue;
                  }
                  if (cmd.equals("ck"))
                  {
                     Validator.validate(fs, false);
                     continue;
                  }
                  if (cmd.equals("df"))
                  {
                     FSDataAdmin a = new FSDataAdmin(fs);
                     a.cloneSettings(this);
                     a.print();
                     continue;
                  }
                  if (cmd.equals("mp"))
                  {
                     // Allocates 10000 int arrays of 1024 elements, roughly 40 MB in all, each
                     // dropped straight away, to give the garbage collector work.
                     for (int i = 0; i < 10000; i++)
                     {
                        int b[] = new int[1024];
                        b[0] = 12345;
                     }
                     continue;
                  }
                  if (cmd.equals("pl"))
                  {
                     fs.log.printLogs();
                     continue;
                  }
                  if (cmd.equals("rl"))
                  {
                     fs.log.rotateLog();
                     continue;
                  }
                  if (cmd.equals("sd"))
                  {
                     // The level comes from the first argument; sdn and sdx below set fixed
                     // levels.
                     setLogLevel(Integer.parseInt(opt[0]));
                     continue;
                  }
                  if (cmd.equals("sdn"))
                  {
                     setLogLevel(6);
                     continue;
                  }
                  if (cmd.equals("sdx"))
                  {
                     setLogLevel(9);
                     continue;
                  }
                  // The start index is hexadecimal and the optional limit decimal, defaulting to
                  // 10. Example: trace 1f 3 logs entry 31 and then at most two more found through
                  // getNext; the walk stops early at a null link.
                  if (cmd.equals("trace"))
                  {
                     int len = 0;
                     int max = opt.length > 1 ? Integer.parseInt(opt[1]) : 10;
                     for (e = fs.getEntry(Integer.parseInt(opt[0], 16)); e != null && len < max; e = e.getNext(), len++)
                     {
                        log("#" + e.getIndex(), e);
                     }
                     continue;
                  }
                  if (cmd.equals("tree"))
                  {
                     // Unlike trace and dump, the entry index here is parsed as decimal.
                     tree(fs, fs.getEntry(new Integer(opt[0]).intValue()), "");
                     continue;
                  }
                  if (cmd.equals("vm"))
                  {
                     // Both figures are reported in KB by dividing by 1024.
                     long mem = Runtime.getRuntime().totalMemory();
                     long fre = Runtime.getRuntime().freeMemory();
                     log("System", System.getProperty("os.name") + " " + System.getProperty("os.arch") + " " + System.getProperty("os.version"));
                     log("JVM", new StringBuilder().append(System.getProperty("java.version")).append(" ").append(System.getProperty("java.vendor")).append(" ").append("mem=").append(mem / 1024L).append("k ").append("free=").append(fre / 1024L).append("k").toString());
                     continue;
                  }
                  if (cmd.equals("pk"))
                  {
                     log("key", c.getKey());
                     continue;
                  }
                  if (cmd.equals("pv"))
                  {
                     log("value", c.getValue());
                     continue;
                  }
                  if (cmd.equals("pwd"))
                  {
                     log("path", c.getPath());
                     continue;
                  }
                  if (cmd.equals("sk"))
                  {
                     // sk and sv change the current item in place and print nothing, since they
                     // skip the result tail.
                     c.setKey(opt[0]);
                     continue;
                  }
                  if (cmd.equals("sv"))
                  {
                     c.setValue(opt[0]);
                     continue;
                  }
                  // Cursor moves set result and fall through to the tail, which refreshes the
                  // prompt key only when the move succeeded.
                  if (cmd.equals("n"))
                  {
                     result = c.next();
                  }
                  else
                  {
                     if (cmd.equals("p"))
                     {
                        result = c.previous();
                     }
                     else
                     {
                        if (cmd.equals("f"))
                        {
                           result = c.first();
                        }
                        else
                        {
                           if (cmd.equals("l"))
                           {
                              result = c.last();
                           }
                           else
                           {
                              if (cmd.equals("ls"))
                              {
                                 list(c, false);
                                 continue;
                              }
                              if (cmd.equals("lsv"))
                              {
                                 list(c, true);
                                 continue;
                              }
                              if (cmd.equals("d"))
                              {
                                 // When delete fails, the key is read here, because the tail
                                 // refreshes it only on success.
                                 result = c.delete();
                                 if (!result)
                                 {
                                    key = c.getKey();
                                 }
                              }
                              else
                              {
                                 // Drops the working cursor and takes a fresh clone of the root
                                 // cursor, which puts the shell back where it started.
                                 if (cmd.equals("cc"))
                                 {
                                    c.destroy();
                                    c = (DataSharedTreeCursor) oc.getCursorClone();
                                    result = true;
                                 }
                                 else
                                 {
                                    // Accepts absolute or relative paths; result is false when the
                                    // path does not resolve.
                                    if (cmd.equals("cd"))
                                    {
                                       result = c.navigate(opt[0]);
                                    }
                                    else
                                    {
                                       // Reads the whole local file as bytes and inserts it after
                                       // the current item under the key in the second argument. A
                                       // missing file gives false and leaves the store untouched.
                                       if (cmd.equals("cp"))
                                       {
                                          File f = new File(opt[0]);
                                          if (!f.exists())
                                          {
                                             result = false;
                                          }
                                          else
                                          {
                                             c.insertAfter(opt[1], Files.readFully(f));
                                             result = true;
                                          }
                                       }
                                       else
                                       {
                                          if (cmd.equals("dall"))
                                          {
                                             // Deletes through a clone, starting at its first item
                                             // and repeating while delete reports success, so c
                                             // itself is not moved.
                                             IDataSharedCursor cc = c.getCursorClone();
                                             if (cc.first())
                                             {
                                                while (cc.delete())
                                                {
                                                   ;
                                                }
                                             }
                                             cc.destroy();
                                             result = true;
                                          }
                                          else
                                          {
                                             if (cmd.equals("ib"))
                                             {
                                                c.insertBefore(opt[0], opt[1]);
                                                result = true;
                                             }
                                             else
                                             {
                                                if (cmd.equals("ia"))
                                                {
                                                   c.insertAfter(opt[0], opt[1]);
                                                   result = true;
                                                }
                                                else
                                                {
                                                   if (cmd.equals("idb"))
                                                   {
                                                      // idb and ida insert a new empty IData under the
                                                      // given key; result is true when the insert returned
                                                      // one.
                                                      result = c.insertDataBefore(opt[0]) != null;
                                                   }
                                                   else
                                                   {
                                                      if (cmd.equals("ida"))
                                                      {
                                                         result = c.insertDataAfter(opt[0]) != null;
                                                      }
                                                      else
                                                      {
                                                         // The target directory is the second argument or the
                                                         // working directory. Because of the && order, the
                                                         // cursor is moved to the first argument only after
                                                         // the directory is confirmed, and it stays at that
                                                         // position after the export.
                                                         if (cmd.equals("dexport"))
                                                         {
                                                            File f = opt.length > 1 ? new File(opt[1]) : new File(".");
                                                            if (f.exists() && f.isDirectory() && c.navigate(opt[0]))
                                                            {
                                                               // _export rewinds the cursor to the first item of
                                                               // its level and writes every item from there.
                                                               _export(f, c);
                                                               result = true;
                                                            }
                                                            else
                                                            {
                                                               result = false;
                                                            }
                                                         }
                                                         else
                                                         {
                                                            // The second argument is optional; without it the
                                                            // import goes in at the current position. Here
                                                            // navigation happens before the directory check, so
                                                            // the cursor may move even when the import is
                                                            // refused.
                                                            if (cmd.equals("dimport"))
                                                            {
                                                               File f = new File(opt[0]);
                                                               boolean nav = opt.length > 1 ? c.navigate(opt[1]) : true;
                                                               if (nav && f.exists() && f.isDirectory())
                                                               {
                                                                  _import(f, c);
                                                                  result = true;
                                                               }
                                                               else
                                                               {
                                                                  result = false;
                                                               }
                                                            }
                                                            else
                                                            {
                                                               if (cmd.equals("fexport"))
                                                               {
                                                                  // Encodes from the navigated position with
                                                                  // TextDataCodec and writes the text as bytes in the
                                                                  // platform default charset; fimport decodes with the
                                                                  // same charset.
                                                                  if (c.navigate(opt[0]))
                                                                  {
                                                                     Files.write(new File(opt[1]), TextDataCodec.encode(c).getBytes());
                                                                     result = true;
                                                                  }
                                                                  else
                                                                  {
                                                                     result = false;
                                                                  }
                                                               }
                                                               else
                                                               {
                                                                  if (cmd.equals("fimport"))
                                                                  {
                                                                     // With only a file argument the decode goes in at
                                                                     // the current position; otherwise the cursor is
                                                                     // first moved to the second argument.
                                                                     if (opt.length == 1 || c.navigate(opt[1]))
                                                                     {
                                                                        TextDataCodec.decode(c, new String(Files.readFully(new File(opt[0]))));
                                                                        result = true;
                                                                     }
                                                                     else
                                                                     {
                                                                        result = false;
                                                                     }
                                                                  }
                                                                  else
                                                                  {
                                                                     if (cmd.equals("tk"))
                                                                     {
                                                                        // tk and tv are tests meant for script prefixes. tv
                                                                        // compares with the value's own equals, so a
                                                                        // non-String value such as a byte array never
                                                                        // matches.
                                                                        result = c.getKey().equals(opt[0]);
                                                                     }
                                                                     else
                                                                     {
                                                                        if (cmd.equals("tv"))
                                                                        {
                                                                           result = c.getValue().equals(opt[0]);
                                                                        }
                                                                        else
                                                                        {
                                                                           if (cmd.equals("dn"))
                                                                           {
                                                                              result = c.down();
                                                                           }
                                                                           else
                                                                           {
                                                                              if (cmd.equals("up"))
                                                                              {
                                                                                 result = c.up();
                                                                              }
                                                                              else
                                                                              {
                                                                                 // Inserts count items of size bytes, each filled
                                                                                 // with repeating ASCII digits, since 48 is the code
                                                                                 // for '0'. Example: bli 2 12 inserts keys 0 and 1,
                                                                                 // each with value 012345678901.
                                                                                 if (cmd.equals("bli"))
                                                                                 {
                                                                                    int count = Integer.parseInt(opt[0]);
                                                                                    byte foo[] = new byte[Integer.parseInt(opt[1])];
                                                                                    for (int i = 0; i < foo.length; i++)
                                                                                    {
                                                                                       foo[i] = (byte)(48 + i % 10);
                                                                                    }
                                                                                    for (int i = 0; i < count; i++)
                                                                                    {
                                                                                       c.insertAfter(Integer.toString(i), new String(foo));
                                                                                    }
                                                                                    result = true;
                                                                                 }
                                                                                 else
                                                                                 {
                                                                                    // Inserts keys 0 to count-1, each holding the
                                                                                    // current time in milliseconds as a decimal string.
                                                                                    if (cmd.equals("bi"))
                                                                                    {
                                                                                       int count = Integer.parseInt(opt[0]);
                                                                                       for (int i = 0; i < count; i++)
                                                                                       {
                                                                                          c.insertAfter(Integer.toString(i), Long.toString(System.currentTimeMillis()));
                                                                                       }
                                                                                       result = true;
                                                                                    }
                                                                                    else
                                                                                    {
                                                                                       // Builds a three-pair MData and inserts it as a
                                                                                       // nested item under basic, then destroys the helper
                                                                                       // cursor. The command ends in continue, so the key
                                                                                       // is refreshed here instead of in the tail.
                                                                                       if (cmd.equals("x1"))
                                                                                       {
                                                                                          MData bd = new MData();
                                                                                          IDataCursor dc = bd.getCursor();
                                                                                          dc.insertAfter("foo", "bar");
                                                                                          dc.insertAfter("123", "456");
                                                                                          dc.insertAfter("xyz", "123");
                                                                                          c.insertAfter("basic", bd);
                                                                                          dc.destroy();
                                                                                          key = c.getKey();
                                                                                          continue;
                                                                                       }
                                                                                       // Inserts four String items and one MInteger, then
                                                                                       // rewinds to the first item and sets the prompt key,
                                                                                       // skipping the tail.
                                                                                       if (cmd.equals("x2"))
                                                                                       {
                                                                                          c.insertAfter("a", "a");
                                                                                          c.insertAfter("b", "b");
                                                                                          c.insertAfter("c", "c");
                                                                                          c.insertAfter("d", "d");
                                                                                          c.insertAfter("m1", new MInteger(123));
                                                                                          c.first();
                                                                                          key = c.getKey();
                                                                                          continue;
                                                                                       }
                                                                                       // Both bounds are hexadecimal. A bad or missing
                                                                                       // first bound becomes 0, and a bad or missing second
                                                                                       // bound becomes equal to the first, which makes dump
                                                                                       // show its summary. Example: dump 10 20 logs entries
                                                                                       // 16 to 31.
                                                                                       if (cmd.equals("dump"))
                                                                                       {
                                                                                          int x1, x2;
                                                                                          try
                                                                                          {
                                                                                             x1 = Integer.parseInt(opt[0], 16);
                                                                                          }
                                                                                          catch (Exception ex)
                                                                                          {
                                                                                             x1 = 0;
                                                                                          }
                                                                                          try
                                                                                          {
                                                                                             x2 = Integer.parseInt(opt[1], 16);
                                                                                          }
                                                                                          catch (Exception ex)
                                                                                          {
                                                                                             x2 = x1;
                                                                                          }
                                                                                          dump(fs, x1, x2);
                                                                                          continue;
                                                                                       }
                                                                                       else
                                                                                       {
                                                                                          // Clones the working cursor and destroys the clone
                                                                                          // at once, as the help text describes.
                                                                                          if (cmd.equals("sync"))
                                                                                          {
                                                                                             c.getCursorClone().destroy();
                                                                                             continue;
                                                                                          }
                                                                                          else
                                                                                          {
                                                                                             // Unknown commands are only reported; the script
                                                                                             // prefixes do not apply to them because of the
                                                                                             // continue.
                                                                                             log("Unknown command: '" + cmd + "'");
                                                                                             continue;
                                                                                          }
                                                                                       }
                                                                                    }
                                                                                 }
                                                                              }
                                                                           }
                                                                        }
                                                                     }
                                                                  }
                                                               }
                                                            }
                                                         }
                                                      }
                                                   }
                                                }
                                             }
                                          }
                                       }
                                    }
                                 }
                              }
                           }
                        }
                     }
                  }
                  // Under a tdie or fdie prefix the result is checked instead of printed; without
                  // a prefix it is logged with an empty header.
                  if (chkres)
                  {
                     if (result == trueFail)
                     {
                        // Exits with status 1 and reports the input line number and command, so a
                        // failing script stops at its first failed assertion.
                        System.out.println("script fail: line=" + line + " cmd" + cmd);
                        System.exit(1);
                     }
                  }
                  else
                  {
                     log("", new Boolean(result));
                  }
                  if (result)
                  {
                     try
                     {
                        // Refreshes the prompt after a successful command; a DataException, such
                        // as when no current item can be read, puts the placeholder back.
                        key = c.getKey();
                     }
                     catch (DataException de)
                     {
                        key = "***";
                     }
                  }
               }
               else
               {
                  // end of input
                  break;
               }
            }
            catch (NullPointerException npe)
            {
               // Unlike the other argument errors, a NullPointerException also prints its stack
               // trace, since it may come from a cause other than missing arguments.
               log("not enough arguments to '" + cmd + "' command.");
               npe.printStackTrace();
            }
            catch (ArrayIndexOutOfBoundsException ai)
            {
               log("not enough arguments to '" + cmd + "' command.");
            }
            catch (NumberFormatException nfe)
            {
               log("invalid argument to '" + cmd + "' command.");
            }
            catch (NoSuchElementException nse)
            {
               log("missing command.");
            }
            catch (RuntimeException ex)
            {
               // The specific runtime errors above are caught first, so only other runtime errors
               // end the loop. Checked exceptions such as I/O or data errors fall to the next
               // handler and the loop continues.
               ex.printStackTrace();
               break;
            }
            catch (Exception ex)
            {
               ex.printStackTrace();
            }
         }
         // Both cursors are released once the loop ends, including after a break.
         c.destroy();
         oc.destroy();
      }
      catch (Exception xxx)
      {
         xxx.printStackTrace();
      }
   }

   /**
    * The help text is separate from the dispatch in cmd, so a command added there must also be
    * listed here to appear in help.
    */
   private void _printHelp()
   {
      log("command line help:");
      log(" ?, h                  = this help message");
      log(" q                     = quit");
      log(" x                     = exit Java VM");
      log("-( cursor )--------------------------------------------------");
      log(" cd <path>             = navigate with abs or rel path");
      log(" cp <src> [dst]        = copy from local filesystem");
      log(" d                     = delete current");
      log(" f                     = first item in IData");
      log(" ib <key> <val>        = insert before");
      log(" ia <key> <val>        = insert after");
      log(" idb <key>             = insert data before <key>");
      log(" ida <key>             = insert data after <key>");
      log(" l                     = last item in IData");
      log(" n                     = next");
      log(" p                     = previous");
      log(" pk                    = print current key");
      log(" up                    = step 'up' out of IData");
      log(" dn                    = step 'down' into IData");
      log(" pv                    = print current value");
      log(" sk <key>              = set current key");
      log(" sv <value>            = set current value");
      log("-( utility )-------------------------------------------------");
      log(" cc                    = clear cursor & start over at root");
      log(" dall                  = delete all items in current dir");
      log(" dexport <src> [dst]   = export items to directory tree");
      log(" dimport <src> [dst]   = import items from directory tree");
      log(" fexport <src> <dst>   = export items to ascii file");
      log(" fimport <src> <dst>   = import items from ascii file");
      log(" ls                    = list all keys in dir");
      log(" lsv                   = list all keys and values in dir");
      log(" pwd                   = print tree path to current position");
      log(" tk <key>              = test for key equals <key>");
      log(" tv <key>              = test for value equals <key>");
      log("-( debug )---------------------------------------------------");
      log(" count                 = count entries in current directory");
      log(" ck                    = perform filesystem integrity check");
      log(" dump <x1> <x2>        = dump inodes x1 thru x2");
      log(" df                    = dump filesystem state");
      log(" mp                    = create memory pressure (for gc)");
      log(" pl                    = process all logs");
      log(" rl                    = rotate log");
      log(" sd <level>            = set debugging level");
      log(" sdn                   = set debug level to norm");
      log(" sdx                   = set debug level to max");
      log(" sync                  = clones cursor and calls destroy");
      log(" trace <x> <y>         = trace inode chain starting w/ x");
      log(" tree <ent>            = trace a dir root tree");
      log(" vm                    = print Java VM stats");
      log("-( macro )---------------------------------------------------");
      log(" bi <x>                = bulk insert x random items");
      log(" bli <x> <y>           = bulk insert x items of y bytes");
      log(" x1                    = insert test MemData 1");
      log(" x2                    = insert test MemData 2");
   }

   /**
    * Writes each item at the cursor's level as a file named by its key under f, recursing into
    * nested IData as subdirectories. Byte arrays are written raw; any other value is
    * Java-serialized into a name ending in ~. Repeated keys get #n suffixes from a per-key
    * counter: three raw items keyed a become a, a#1 and a#2, and two serialized items keyed b
    * become b~ and b#1~.
    */
   private void _export(File f, IDataSharedCursor c) throws Exception
   {
      if (c.first() && f.exists() && f.isDirectory())
      {
         Hashtable store = new Hashtable();
         do
         {
            String key = c.getKey();
            Object val = c.getValue();
            File nf = new File(f, key);
            // The counter table is local to one call, so suffixes restart at each directory level.
            MInteger num = (MInteger) store.get(key);
            if (num == null)
            {
               num = new MInteger(0);
               store.put(key, num);
            }
            int nval = num.getValue();
            log("export", nf);
            if (val instanceof IData)
            {
               // Nested IData keeps its plain key as a directory name and gets no #n suffix.
               nf.mkdirs();
               // Each nested level gets its own shared cursor, released after the recursive call.
               IDataSharedCursor nc = ((IData) val).getSharedCursor();
               _export(nf, nc);
               nc.destroy();
            }
            else
            {
               if (val instanceof byte[])
               {
                  FileOutputStream os = new FileOutputStream(nf + (nval > 0 ? "#" + nval : ""));
                  os.write((byte[])val);
                  os.close();
               }
               else
               {
                  // ObjectOutputStream needs the value to be Serializable; otherwise writeObject
                  // throws NotSerializableException and the export stops there.
                  ObjectOutputStream os = new ObjectOutputStream(new FileOutputStream(nf + (nval > 0 ? "#" + nval : "") + "~"));
                  os.writeObject(val);
                  os.close();
               }
            }
            // Incremented after the write, so the first item with a given key gets no suffix.
            num.setValue(nval + 1);
         }
         while (c.next());
      }
   }

   /**
    * Wraps the shared cursor in a DataCursorEmulator and hands it to the other list overload; b
    * selects whether values are listed too, as the ls and lsv commands use it.
    */
   private void list(IDataSharedCursor c, boolean b)
   {
      list(DataCursorEmulator.create(c), b);
   }

   /**
    * Reverses _export. Each subdirectory becomes a nested IData filled by recursion, and each file
    * becomes an item inserted after the current position. File.list gives no order guarantee, so
    * items may come back in a different order from the one they were exported in.
    */
   private void _import(File f, IDataSharedCursor c) throws Exception
   {
      if (f.exists() && f.isDirectory())
      {
         String l[] = f.list();
         for (int i = 0; i < l.length; i++)
         {
            File nf = new File(f, l[i]);
            if (nf.isDirectory())
            {
               // insertDataAfter returns the new nested IData, and its own shared cursor receives
               // the subdirectory's contents.
               IData d = c.insertDataAfter(l[i]);
               IDataSharedCursor dc = d.getSharedCursor();
               _import(nf, dc);
               dc.destroy();
            }
            else
            {
               if (nf.isFile())
               {
                  Object data;
                  if (l[i].endsWith("~"))
                  {
                     // For serialized files the trailing ~ is removed, then any #n suffix.
                     // Example: b#1~ becomes key b. The > 0 test keeps a name that starts with #
                     // unchanged.
                     l[i] = l[i].substring(0, l[i].length() - 1);
                     if (l[i].indexOf("#") > 0)
                     {
                        l[i] = l[i].substring(0, l[i].indexOf("#"));
                     }
                     data = new ObjectInputStream(new FileInputStream(nf)).readObject();
                  }
                  else
                  {
                     // Other files are read whole as bytes and inserted under their file name as
                     // the key.
                     data = Files.readFully(nf);
                  }
                  log("import", nf);
                  c.insertAfter(l[i], data);
               }
            }
         }
      }
   }

   /**
    * Prints the whole tree starting from entry 0, the same entry that dump labels as the first
    * directory.
    */
   public void tree(FSData fs) throws FSException
   {
      tree(fs, fs.getEntry(0), "");
   }

   private void lg(String h, String m)
   {
      log(4, h, m);
   }

   /**
    * Recursive printer holding each entry's lock while it prints and descends. Entries for which
    * canUnlink(0) is true are shown in yellow. Type 3 descends into getFirstDirNode one level
    * deeper; type 4 prints its key and data subtrees one level deeper and then its next sibling at
    * the same indent. Other types print only themselves, and a null entry ends the branch.
    */
   private void tree(FSData fs, FSDEntry e, String pad) throws FSException
   {
      if (e == null)
      {
         return;
      }
      synchronized (e)
      {
         String line = e.canUnlink(0) ? Strings.yellow(pad + e) : pad + e;
         log(Integer.toString(e.getIndex()), line);
         switch (e.getType())
         {
            case 3:
            {
               tree(fs, e.getFirstDirNode(), pad + padinc);
               break;
            }
            case 4:
            {
               tree(fs, e.getKey(), pad + padinc);
               tree(fs, e.getData(), pad + padinc);
               tree(fs, e.getNext(), pad);
            }
         }
      }
   }

   /**
    * Logs the store first. Equal bounds show the summary entries; otherwise the half-open range
    * from x1 to x2 is listed, with returnable entries in white and the rest in yellow.
    */
   public void dump(FSData fs, int x1, int x2) throws Exception
   {
      log("super", fs);
      if (x1 == x2)
      {
         FSDEntry rd = fs.getEntry(0);
         FSDEntry fe = fs.getEntry(fs.getFirstEmptyEntry());
         FSDEntry fn = fs.getEntry(fs.getFirstNullEntry());
         log("*-1st-dir---*", rd);
         log("*-1st-empty-*", fe);
         log("*-1st-null--*", fn);
      }
      else
      {
         for (int i = x1; i < x2; i++)
         {
            FSDEntry e = fs.getEntry(i);
            log("#" + i, Strings.color(e, Strings.NORMAL, e.isReturnable() ? Strings.WHITE : Strings.YELLOW));
         }
      }
   }

   /**
    * Indent added for each nesting level when tree prints.
    */
   static final String padinc = "   ";
}
