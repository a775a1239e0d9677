package com.wm.app.b2b.server.diagnostic;

import com.wm.app.b2b.client.Context;
import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.Build;
import com.wm.app.b2b.server.JDBCConnectionManager;
import com.wm.app.b2b.server.ListenerAdmin;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServerListenerIf;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.dispatcher.trigger.TriggerFacade;
import com.wm.app.b2b.server.dispatcher.trigger.TriggerManagementUtil;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.jdbc.IJDBCConnPool;
import com.wm.jdbc.IJDBCConnPoolAdmin;
import com.wm.jdbc.IJDBCConnPoolConfig;
import com.wm.jdbc.IJDBCDriverConfig;
import com.wm.jdbc.IJDBCFunctionConfig;
import com.wm.lang.ns.AuditSettings;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSPackage;
import com.wm.util.Strings;
import com.wm.util.Values;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Properties;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipOutputStream;

/**
 * Collection of APIs to get IS configuration data.
 */

public class ConfigDataCollector
{

  /**
   * Gets all available configuration data.
   * 
   * @param zip
   *            Data is to be sent in a zip output stream.
   * @param out
   *            The zip output stream.
   * @throws ZipException
   * @throws IOException
   */
  public static void getConfigData(boolean zip, OutputStream out) throws ZipException, IOException
  {
    // Sections are written in this fixed order, each as its own zip entry or appended to one byte
    // stream; the first IOException stops the rest, and the caller retries the whole sequence
    // unzipped.
    getServerAbout(zip, out);
    getServiceInfo(zip, out);
    getTriggerInfo(zip, out);
    getJDBCPoolInfo(zip, out);
    getPortsInfo(zip, out);
    getServerConfig(zip, out);
    getTradingNetworksData(zip, out);

  }

  /**
   * Gets information about the IS Server.
   * 
   * @param zip
   *            Data is to be sent in a zip output stream.
   * @param out
   *            The zip output stream.
   * @throws ZipException
   * @throws IOException
   */
  private static void getServerAbout(boolean zip, OutputStream out) throws ZipException, IOException
  {
    // Text is built in a memory buffer first so a zip entry is only opened once the whole section
    // has been produced.
    ByteArrayOutputStream baos = null;
    PrintWriter writer = null;

    try
    {
      baos = new ByteArrayOutputStream();
      writer = new PrintWriter(baos);
      DiagUtil.printHeader(writer, "webMethods Integration Server About Information");

      writer.println("System");
      writer.println("--------");

      // A null result prints "Not Available" rather than failing the section.
      IData sysInfo = Server.getSysInfoIData();
      if (sysInfo != null)
      {
        IDataCursor cur = sysInfo.getCursor();

        while (cur.hasMoreData())
        {
          cur.next();
          writer.println(cur.getKey() + ": " + IDataUtil.getString(cur, cur.getKey()));
        }

        // The cursor is destroyed only on the normal path; an exception while iterating skips
        // this.
        cur.destroy();
      }
      else
      {
        writer.println("Not Available");
      }
      writer.println();

      // Get the system properties
      Properties props = System.getProperties();

      writer.println("Software");
      writer.println("--------");
      writer.println("Product: webMethods Integration Server");
      writer.print("Version: ");
      writer.println(Build.getVersion());
      writer.print("Build: ");
      writer.println(Build.getBuild());
      writer.print("Updates: ");
      // Falls back to "None" when the property is unset.
      writer.println(props.getProperty("wm.server.updates", "None"));
      writer.print("SSL: ");
      // Get SSL capability of IS
      int ssl = Context.getSSLSupport();
      // Only the value 1 is reported as strong; every other value, including unknown ones, prints
      // the standard label.
      if (ssl == 1)
      {
        writer.println("Strong (128-bit)");
      }
      else
      {
        writer.println("Standard (40-bit)");
      }
      writer.println();

      writer.println("Server Environment");
      writer.println("------------------");
      writer.print("Java Version: ");
      writer.println(props.getProperty("java.version") + " (" + props.getProperty("java.class.version") + ")");
      writer.print("Java Vendor: ");
      writer.println(props.getProperty("java.vendor"));
      writer.print("Java Home: ");
      writer.println(props.getProperty("java.home"));
      writer.print("Java Classpath: ");
      writer.println(props.getProperty("java.class.path"));
      writer.print("Server Classpath: ");
      writer.println(props.getProperty("wm.server.class.path"));
      writer.println();
      writer.print("OS: ");
      writer.println(props.getProperty("os.name"));
      writer.print("OS Platform: ");
      writer.println(props.getProperty("os.arch"));
      writer.print("OS Version: ");
      writer.println(props.getProperty("os.version"));
      writer.print("Current User: ");
      writer.println(props.getProperty("user.name"));
      writer.print("Working Dir: ");
      writer.println(props.getProperty("user.dir"));

      // The writer must be flushed and closed before reading the buffer, or buffered text would be
      // missing from the entry.
      writer.flush();
      writer.close();

      // Write the file contents
      if (zip)
      {
        // When zip is true the caller must pass a ZipOutputStream, otherwise a
        // ByteArrayOutputStream; any other stream type fails this cast.
        ZipOutputStream zipout = (ZipOutputStream) out;
        zipout.putNextEntry(new ZipEntry("config/ServerAbout.txt"));
        zipout.write(baos.toByteArray());
        zipout.closeEntry();
      }
      else
      {
        ((ByteArrayOutputStream) out).write(baos.toByteArray());
      }
    }
    finally
    {
      // Closing again in finally is harmless because PrintWriter and ByteArrayOutputStream
      // tolerate repeated close.
      if (writer != null)
      {
        writer.close();
      }
      if (baos != null)
      {
        baos.close();
      }
    }
  }

  /**
   * Gets information about ports/listeners configured on IS.
   * 
   * @param zip
   *            Data is to be sent in a zip output stream.
   * @param out
   *            The zip output stream.
   * @throws ZipException
   * @throws IOException
   */
  private static void getPortsInfo(boolean zip, OutputStream out) throws ZipException, IOException
  {
    ByteArrayOutputStream baos = null;
    PrintWriter writer = null;

    try
    {
      ServerListenerIf[] listeners = ListenerAdmin.listListeners();

      // With no listeners, no Ports entry is written at all rather than an empty one.
      if (listeners.length == 0)
      {
        return;
      }

      baos = new ByteArrayOutputStream();
      writer = new PrintWriter(baos);

      DiagUtil.printHeader(writer, "Ports Configuration Information");

      Values props = null;
      String type = null;
      String port = null;
      String protocol = null;

      for (int i = 0; i < listeners.length; i++)
      {
        props = listeners[i].getProperties();

        port = props.getString("port");
        protocol = listeners[i].getProtocol();
        // Diagnostic listeners are reported under the plain HTTP protocol name.
        if ("HTTP-Diagnostic".equals(protocol))
          protocol = "HTTP";
        else if ("EMail".equals(protocol))
          port = props.getString("user") + "@" + props.getString("host");

        writer.print("Port: ");
        writer.println(port);

        writer.print("Primary: ");
        writer.println(listeners[i].isPrimary());

        writer.print("Provider: ");
        writer.println((String) props.get("provider"));

        writer.print("Protocol: ");
        writer.println(protocol);

        writer.print("Type: ");
        type = (String) props.get("listenerType");

        // A missing listenerType means an ordinary listener; unrecognised values are printed
        // unchanged.
        if (type == null)
          type = "Regular";
        else if ("registration".equals(type))
          type = "Registration";
        else if ("proxy".equals(type))
          type = "Proxy";
        writer.println(type);

        writer.print("Package: ");
        writer.println(listeners[i].getPackage());

        writer.print("Enabled: ");
        writer.println(listeners[i].isEnabled());

        writer.print("Listening: ");
        writer.println(listeners[i].isListening());

        writer.println("-----------------------------------------------------");

        writer.println();
        // Flushing each listener keeps the buffer complete up to the last finished listener.
        writer.flush();
      }

      writer.close();

      // Write the file contents
      if (zip)
      {
        ZipOutputStream zipout = (ZipOutputStream) out;
        zipout.putNextEntry(new ZipEntry("config/Ports.txt"));
        zipout.write(baos.toByteArray());
        zipout.closeEntry();
      }
      else
      {
        ((ByteArrayOutputStream) out).write(baos.toByteArray());
      }
    }
    finally
    {
      if (writer != null)
      {
        writer.close();
      }
      if (baos != null)
      {
        baos.close();
      }

    }
  }

  /**
   * Get information on configured JDBC pools.
   * 
   * @param zip
   *            Data is to be sent in a zip output stream.
   * @param out
   *            The zip output stream.
   * @throws ZipException
   * @throws IOException
   */
  private static void getJDBCPoolInfo(boolean zip, OutputStream out) throws ZipException, IOException
  {
    String filename = "config/JDBCPools.txt"; // Name of output file
    ByteArrayOutputStream baos = null;
    PrintWriter writer = null;

    IJDBCFunctionConfig fc = null;
    String[] fn = null;

    IJDBCConnPool pool = null;

    boolean error = false;

    // These are created outside the try, so an exception from the admin lookup below leaves them
    // to the garbage collector.
    baos = new ByteArrayOutputStream();
    writer = new PrintWriter(baos);

    DiagUtil.printHeader(writer, "JDBC Pools - Configuration");

    IJDBCConnPoolAdmin admin = JDBCConnectionManager.getConnPoolAdmin();

    // read all jdbc function aliases
    try
    {
      // A failure here still produces a JDBCPools entry holding the error text instead of skipping
      // the section.
      fn = admin.getAllFunctionAliases();
    }
    catch (SQLException sqlex)
    {
      error = true;
      writer.println();
      writer.println("   *** ERROR reading functional aliases.");
      writer.print("   *** Exception message is: ");
      writer.println(sqlex.getMessage());
      writer.println("   The stacktrace follows: ");
      sqlex.printStackTrace(writer);
      writer.println();
    }

    // fn is null after a failure, so the method must return before the loop below.
    if (error)
    {
      writer.flush();
      writer.close();
      DiagUtil.write(zip, out, baos, "config/JDBCPools.txt");
      // This path closes the buffer itself because it returns before the finally-guarded block.
      baos.close();
      return;
    }
    try
    {
      // An empty alias list yields an entry containing only the header.
      for (int i = 0; i < fn.length; i++)
      {
        getPoolInfo(writer, fn[i]);
        writer.println();
        writer.println();
      }

      writer.flush();
      writer.close();

      DiagUtil.write(zip, out, baos, "config/JDBCPools.txt");
    }
    finally
    {
      if (writer != null)
        writer.close();
      if (baos != null)
        baos.close();
    }
  }

  /**
   * Gets the JDBC pool information.
   * 
   * @param writer
   *            The PrintWriter used to send data.
   * @param fnalias
   *            The JDBC function alias.
   */
  protected static void getPoolInfo(PrintWriter writer, String fnalias)
  {
    // Prints one function alias, then its pool, then the pool's driver; each stage stops the
    // output when its alias is empty or its lookup throws.
    IJDBCFunctionConfig fc = null;
    IJDBCConnPoolConfig pc = null;
    IJDBCDriverConfig dc = null;
    IJDBCConnPool pool = null;
    boolean exit = false;

    IJDBCConnPoolAdmin admin = JDBCConnectionManager.getConnPoolAdmin();

    writer.println();
    DiagUtil.printSubHeader(writer, "JDBC Function: " + fnalias, true);

    writer.print("   JDBC Pool Name: ");
    try
    {
      // get function configuration for function alias
      fc = admin.getFunctionConfig(fnalias);
      // An empty pool alias is not an error; the pool and driver details are simply omitted.
      if (Strings.isEmpty(fc.getConnPoolAlias()))
      {
        writer.println("(Not Defined)");
        exit = true;
      }
      else
      {
        pc = admin.getConnPoolConfig(fc.getConnPoolAlias());
        writer.println(fc.getConnPoolAlias());
      }
    }
    catch (Exception ex)
    {
      exit = true;
      writer.println("***ERROR***");
      writer.println("      ERROR reading JDBC Pool information.");
      writer.print("      Exception message is: ");
      writer.println(ex.getMessage());
      writer.println("      The stacktrace follows: ");
      ex.printStackTrace(writer);
      writer.println();
    }
    writer.flush();

    // If error encountered then exit with message
    if (exit)
    {
      return;
    }

    // print the pool configuration
    writer.print("   Pool Description: ");
    writer.println(pc.getDescription());
    writer.print("   Database URL: ");
    writer.println(pc.getURL());
    writer.print("   User Id: ");
    writer.println(pc.getUserid());
    writer.print("   Minimum Connections: ");
    writer.println(pc.getMinConn());
    writer.print("   Maximum Connections: ");
    writer.println(pc.getMaxConn());
    writer.print("   Idle Timeout (milliseconds): ");
    writer.println(pc.getIdleTimeout());
    writer.println();

    writer.print("   Associated Driver Alias: ");
    try
    {
      if (Strings.isEmpty(pc.getDriverAlias()))
      {
        writer.println("(Not Defined)");
        exit = true;
      }
      else
      {
        dc = admin.getDriverConfig(pc.getDriverAlias());
        writer.println(pc.getDriverAlias());
      }
    }
    catch (Exception ex)
    {
      exit = true;
      writer.println("***ERROR***");
      writer.println("      ERROR reading Driver Alias information.");
      writer.print("      Exception message is: ");
      writer.println(ex.getMessage());
      writer.println("      The stacktrace follows: ");
      ex.printStackTrace(writer);
      writer.println();
    }
    writer.flush();

    // If error encountered then exit with message
    if (exit)
    {
      return;
    }

    writer.print("      Driver Alias Description: ");
    writer.println(dc.getDescription());
    writer.print("      Driver Class Name: ");
    writer.println(dc.getDriverClass());
    writer.flush();
  }

  /**
   * Gets information on triggers.
   * 
   * @param zip
   *            Data is to be sent in a zip output stream.
   * @param out
   *            The zip output stream.
   * @throws ZipException
   * @throws IOException
   */
  private static void getTriggerInfo(boolean zip, OutputStream out) throws ZipException, IOException
  {
    String[] triggers = TriggerManagementUtil.getTriggerList();

    // Both a null and an empty trigger list skip the section, so no Triggers entry is written.
    if (triggers == null || triggers.length == 0)
    {
      return;
    }

    ByteArrayOutputStream baos = null;
    PrintWriter writer = null;
    TriggerFacade facade = null;

    try
    {
      baos = new ByteArrayOutputStream();
      writer = new PrintWriter(baos);
      DiagUtil.printHeader(writer, "Triggers Configuration Information");

      for (int i = 0; i < triggers.length; i++)
      {
        writer.print("  Trigger Name: ");
        writer.println(triggers[i]);
        facade = null;

        try
        {
          facade = new TriggerFacade(triggers[i]);
        }
        catch (ServiceException se)
        {
          writer.println("  Error getting trigger properties. The exception is : " + se.getMessage());
          continue;
        }

        if (facade != null)
        {
          writer.print("  Join Timeout: ");
          writer.println(facade.getJoinTimeout());

          writer.println("  Trigger Queue");

          writer.print("    Capacity: ");
          writer.println(facade.getMaxDocsPrefetch());

          writer.print("    Refill level: ");
          writer.println(facade.getMinDocsPrefetch());

          writer.print("    Acknowledgement Queue Size: ");
          writer.println(facade.getTransportAckSize());

          writer.print("  Document Processing Mode: ");
          writer.println(facade.isConcurrent() ? "Concurrent" : "Serial");

          // Deliver Until - Successful/Max attempts reached,
          // Retries on error.
          writer.println("  Retries on error: ");
          writer.print("    Deliver Until: ");
          // A max attempt count of -1 means redelivery until success; any other value, including
          // 0, is shown as attempt-limited.
          writer.println(facade.getMaxDeliveryAttempts() == -1 ? "Successful" : "Max attempts reached");

          writer.print("    Max attempts: ");
          writer.println(facade.getMaxDeliveryAttempts());

          writer.print("    Retry interval: ");
          writer.println(facade.getRedeliveryDelay());
          writer.println();
          writer.flush();
        }
      }
      writer.close();
      // Write the file contents
      if (zip)
      {
        ZipOutputStream zipout = (ZipOutputStream) out;
        zipout.putNextEntry(new ZipEntry("config/TriggersInfo.txt"));
        zipout.write(baos.toByteArray());
        zipout.closeEntry();
      }
      else
      {
        ((ByteArrayOutputStream) out).write(baos.toByteArray());
      }
    }
    finally
    {
      if (writer != null)
      {
        writer.close();
      }
      if (baos != null)
      {
        baos.close();
      }

    }
  }

  /**
   * Gets information like stateless/caching details on IS services.
   * 
   * @param zip
   *            Data is to be sent in a zip output stream.
   * @param out
   *            The zip output stream.
   * @throws ZipException
   * @throws IOException
   */
  private static void getServiceInfo(boolean zip, OutputStream out) throws ZipException, IOException
  {
    ByteArrayOutputStream baos = null;
    PrintWriter writer = null;

    try
    {
      baos = new ByteArrayOutputStream();
      writer = new PrintWriter(baos);
      DiagUtil.printHeader(writer, "Services Configuration Information");

      Namespace ns = Namespace.current();
      NSPackage[] pkgs = ns.getAllPackages();
      com.wm.app.b2b.server.Package pkg = null;

      for (int i = 0; i < pkgs.length; i++)
      {
        // Do not process WmRoot or disabled packages
        pkg = PackageManager.getPackage(pkgs[i].getName());
        // WmRoot and disabled packages are left out of the report.
        if ("WmRoot".equals(pkg.getName()) || !pkg.isEnabled())
          continue;

        getPackageSvcInfo(pkg, writer);
        writer.flush();
      }

      writer.close();
      // Write the file contents
      if (zip)
      {
        ZipOutputStream zipout = (ZipOutputStream) out;
        zipout.putNextEntry(new ZipEntry("config/ServicesInfo.txt"));
        zipout.write(baos.toByteArray());
        zipout.closeEntry();
      }
      else
      {
        ((ByteArrayOutputStream) out).write(baos.toByteArray());
      }
    }
    finally
    {
      if (writer != null)
      {
        writer.close();
      }
      if (baos != null)
      {
        baos.close();
      }

    }
  }

  /**
   * Parses all services under a package.
   * 
   * @param pkg
   *            The package being parsed.
   * @param writer
   *            The writer to use to pass the services information.
   */
  private static void getPackageSvcInfo(com.wm.app.b2b.server.Package pkg, PrintWriter writer)
  {
    // Packages with nothing loaded are skipped entirely, header included.
    Enumeration enumvar = pkg.getLoaded();

    if (!enumvar.hasMoreElements())
      return;

    writer.println("---------------------------------");
    writer.print("Package: ");
    writer.println(pkg.getName());
    writer.println("---------------------------------");
    writer.println();

    String svcname = null;
    String ifcname = null;
    BaseService service = null;

    while (enumvar.hasMoreElements())
    {

      svcname = (String) enumvar.nextElement();
      ifcname = null;
      // Loaded entries may be written as "interface:service"; everything before the first colon is
      // treated as the interface.
      int idx = svcname.indexOf(":");
      if (idx >= 0)
      {
        ifcname = svcname.substring(0, idx);
        svcname = svcname.substring(idx + 1);
      }

      NSName name = (ifcname == null ? NSName.create(svcname) : NSName.create(ifcname, svcname));

      service = Namespace.getService(name);

      // Names that do not resolve to a service are silently skipped.
      if (service != null)
      {
        writer.print("  Service Name: ");
        writer.println(svcname);

        writer.print("  Stateless: ");
        writer.println(new Boolean(service.isStateless()).toString());

        writer.print("  Caching: ");
        writer.println(new Boolean(service.isCacheEnabled()).toString());

        // The cache expiry and prefetch level are printed only when the matching feature is
        // enabled.
        if (service.isCacheEnabled())
        {
          writer.print("  Cache Expire: ");
          writer.println(service.getCacheTTL());
        }

        writer.print("  Prefetch: ");
        writer.println(new Boolean(service.isPrefetchEnabled()).toString());

        if (service.isPrefetchEnabled())
        {
          writer.print("  Prefetch activation: ");
          writer.println(service.getPrefetchLevel());
        }

        writer.println("  Audit Settings");
        writer.print("   Enable auditing: ");
        writer.println(getAuditOptionString(service.getAuditOption()));

        AuditSettings auditsettings = service.getAuditSettings();
        writer.print("   Log on: ");
        writer.println(getWhenToLog(auditsettings));

        writer.print("   Include pipeline: ");
        writer.println(getWhenToIncludeInput(auditsettings));
        writer.println();
      }
    }
  }

  /**
   * Gets the server configuration file.
   * 
   * @param zip
   *            Data is to be sent in a zip output stream.
   * @param out
   *            The zip output stream.
   * @throws ZipException
   * @throws IOException
   */
  private static void getServerConfig(boolean zip, OutputStream out) throws ZipException, IOException
  {
    // Copies the raw file in 40000-byte chunks; the relative path resolves against the process
    // working directory, and a missing file throws before the copy starts.
    BufferedInputStream bis;
    byte[] data;
    int bytesRead;

    // Write the file contents
    if (zip)
    {
      ZipOutputStream zipout = (ZipOutputStream) out;
      zipout.putNextEntry(new ZipEntry("config/Server.cnf"));

      bis = new BufferedInputStream(new FileInputStream("config/server.cnf"), 40000);
      data = new byte[40000];

      while (true)
      {
        bytesRead = bis.read(data, 0, 40000);

        // read returns -1 at end of stream; the entry is closed only then, so a read error leaves
        // it open.
        if (bytesRead < 0)
        {
          zipout.closeEntry();
          break;
        }

        zipout.write(data, 0, bytesRead);
      }

      // An exception during the copy skips this close.
      bis.close();
    }
    else
    {
      ByteArrayOutputStream baos = (ByteArrayOutputStream) out;

      bis = new BufferedInputStream(new FileInputStream("config/server.cnf"), 40000);
      data = new byte[40000];

      while (true)
      {
        bytesRead = bis.read(data, 0, 40000);

        if (bytesRead < 0)
        {
          break;
        }

        baos.write(data, 0, bytesRead);
      }

      bis.close();
    }
  }

  /**
   * Gets Trading Networks configuration.
   * 
   * @param zip
   *            Data is to be sent in a zip output stream.
   * @param out
   *            The zip output stream.
   * @throws ZipException
   * @throws IOException
   */
  private static void getTradingNetworksData(boolean zip, OutputStream out) throws ZipException, IOException
  {
    // Trading Networks data is collected only when the WmTN package is enabled.
    if (!PackageManager.isEnabled("WmTN"))
    {
      return;
    }

    IDiagnosticData obj = null;

    // The TN collector is loaded by name; skip TN data if it cannot be created.
    try
    {
      // Loaded reflectively so this class has no compile-time dependency on the Trading Networks
      // package.
      Class c = Class.forName("com.wm.app.tn.util.diagnostic.TNDataCollector");
      obj = (IDiagnosticData) c.newInstance();
    }
    catch (Exception e)
    {
      // Any load or instantiation failure skips the section with a console message instead of
      // aborting the whole collection.
      System.out.println("*** error reading TN information");
      return;
    }

    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    PrintWriter writer = new PrintWriter(baos);
    // The collector supplies the entry name; its text and the file below are written as two
    // separate entries under config/.
    String filename = obj.getConfigData(writer);
    writer.flush();

    // Write the file contents
    if (zip)
    {
      ZipOutputStream zipout = (ZipOutputStream) out;
      zipout.putNextEntry(new ZipEntry("config/" + filename));
      zipout.write(baos.toByteArray());
      zipout.closeEntry();
    }
    else
    {
      ((ByteArrayOutputStream) out).write(baos.toByteArray());
    }
    writer.close();
    baos.close();

    // A fresh buffer keeps the configuration file bytes apart from the text written above.
    baos = new ByteArrayOutputStream();

    filename = obj.getConfigFile(baos);
    baos.flush();

    // Write the file contents
    if (zip)
    {
      ZipOutputStream zipout = (ZipOutputStream) out;
      zipout.putNextEntry(new ZipEntry("config/" + filename));
      zipout.write(baos.toByteArray());
      zipout.closeEntry();
    }
    else
    {
      ((ByteArrayOutputStream) out).write(baos.toByteArray());
    }
  }

  /**
   * Get the text equivalent of the enableAuditing option. Input parameter
   * enableAuditing is the output of BaseService.getAuditOption().
   * 
   * @param enableAuditing
   *            The enableAuditing option to translate.
   * @return The text equivalent of the enableAuditing option.
   */
  private static String getAuditOptionString(int enableAuditing)
  {
    // Maps 0, 1 and 2 to labels; any other value is reported as invalid rather than thrown.
    switch (enableAuditing)
    {
    case 0:
      return "Never";

    case 1:
      return "Always";

    case 2:
      return "When Top-level service";

    default:
      return "Invalid setting";
    }
  }

  /**
   * Get the text equivalent of the when to log option. Input parameter
   * settings is the output of BaseService.getAuditSettings().
   * 
   * @param settings
   *            The audit settings to translate.
   * @return The text equivalent of the when to log option.
   */
  private static String getWhenToLog(AuditSettings settings)
  {
    boolean start = settings.isStartAuditEnabled();
    boolean error = settings.isErrorAuditEnabled();
    boolean success = settings.isCompleteAuditEnabled();

    // Only three flag combinations are recognised; every other combination, such as start without
    // error, reports as invalid.
    if (error && !success && !start) // error on
    {
      return "Error only";
    }
    else if (error && success && !start) // error and success on
    {
      return "Error and success";
    }
    else if (error && success && start) // error, success and start on
    {
      return "Error, success and start";
    }

    return "Invalid setting";
  }

  /**
   * Get the text equivalent of the when to include input option. Input
   * parameter anAuditSettings is the output of
   * BaseService.getAuditSettings().
   * 
   * @param anAuditSettings
   *            The audit settings to translate.
   * @return The text equivalent of the when to include input option.
   */
  private static String getWhenToIncludeInput(AuditSettings anAuditSettings)
  {
    // The method returns an int level: 0 never, 1 on errors, 2 always.
    switch (anAuditSettings.isDocumentAuditEnabled())
    {
    case 1:
      return "On errors only";

    case 0:
      return "Never";

    case 2:
      return "Always";

    default:
      return "Invalid setting";
    }
  }
}
