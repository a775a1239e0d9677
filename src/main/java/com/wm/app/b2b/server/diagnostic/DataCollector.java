package com.wm.app.b2b.server.diagnostic;

import com.wm.app.b2b.server.Server;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.data.ValuesEmulator;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.zip.ZipOutputStream;

public class DataCollector
{

  public static final String ZIP_FILENAME = "diagnostic_data.zip";

  /**
   * Synchronized so concurrent requests cannot overwrite the same zip file; every Throwable is
   * swallowed after printing, so the caller gets no error.
   */
  public static synchronized void getDiagnosticData(IData pipe)
  {
    try
    {
      _getDiagnosticData(pipe);
    }
    catch (Throwable t)
    {
      t.printStackTrace();
    }
  }

  private static synchronized void _getDiagnosticData(IData pipe) throws IOException
  {
    boolean zip = true;
    ZipOutputStream out = null;
    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    File logdir = null;

    // By default, store the diagnostic zip file in the server log dir.
    // The wm.internal.diag.zipdir system property overrides it.
    String zipdir = System.getProperty("wm.internal.diag.zipdir");

    // If the diag data zip dir is specified, use that instead
    if (zipdir != null && zipdir.length() != 0)
      logdir = new File(zipdir);
    else
      logdir = Server.getLogDir();

    // Check that we can write to this dir.
    // If not, send out the file as a bytearrayoutputstream.
    File zipfile = null;
    // An unwritable directory or a failed file creation switches to building everything in memory.
    if (logdir.canWrite())
    {
      zipfile = new File(logdir, ZIP_FILENAME);
      if (zipfile.exists())
      {
        // The previous zip is replaced; the delete result is not checked, and a leftover file is
        // truncated by the stream anyway.
        zipfile.delete();
      }
      try
      {
        zipfile.createNewFile();
        out = new ZipOutputStream(new FileOutputStream(zipfile));
      }
      catch (IOException ioe)
      {
        zip = false;
      }
    }
    else
    {
      zip = false;
    }

    // On a zip write failure, fall back to the byte stream and retry the step
    boolean repeat = false;
    // If a zip write fails, zip is switched off and the outer loop reruns everything into the byte
    // buffer; in-memory writes do not fail, so this repeats at most once.
    do
    {
      try
      {
        if (zip)
          ConfigDataCollector.getConfigData(zip, out);
        else
          ConfigDataCollector.getConfigData(zip, baos);
      }
      catch (IOException ioe)
      {
        Server.logError(ioe);
        if (zip)
        {
          zip = false;
          repeat = true;
          // continue in a do-while jumps to the loop condition, so with repeat set this restarts
          // the outer loop with the byte buffer.
          continue;
        }
      }

      do
      {
        try
        {
          if (zip)
            RuntimeDataCollector.getRuntimeData(zip, out);
          else
            RuntimeDataCollector.getRuntimeData(zip, baos);
        }
        catch (IOException ioe)
        {
          Server.logError(ioe);
          if (zip)
          {
            zip = false;
            repeat = true;
            // This continue leaves only the inner loop, so it reruns just the runtime step into
            // the buffer, and then the zip check below is skipped.
            continue;
          }
        }
        repeat = false;
      }
      while (repeat);

      // Log files go only into a zip; the byte stream fallback carries no log data.
      if (zip)
      {
        try
        {

          IDataCursor diag_cursor = pipe.getCursor();
          // A maxLogSize of 0 is the default when the pipeline omits it.
          long maxSize = IDataUtil.getLong(diag_cursor, "maxLogSize", 0);
          LogDataCollector.getLogData(out, maxSize);
        }
        catch (IOException ioe)
        {
          Server.logError(ioe);
        }
      }
    }
    while (repeat);

    // flush the streams
    if (zip)
    {
      // Closing finishes the zip directory; the file must be complete before it is reopened for
      // reading below.
      out.close();

      // pack pipeline with input stream to generated zip file
      ValuesEmulator.put(pipe, "$diag_zipstream", new BufferedInputStream(new FileInputStream(zipfile), 40000));
    }
    else
    {
      baos.flush();

      // pack pipeline with byte stream
      ValuesEmulator.put(pipe, "$diag_bytestream", baos);
    }
  }

  // Print out the header of the page.
  public static void printHeader(PrintWriter writer, String heading)
  {
    DiagUtil.printHeader(writer, heading);
  }

}
