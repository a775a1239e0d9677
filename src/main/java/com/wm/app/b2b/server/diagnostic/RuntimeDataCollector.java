/*
 * Collects a snapshot of a running server's state as a set of plain-text reports: service usage,
 * triggers, JDBC pools, listener ports, threads, statistics, store settings, PKI profiles,
 * scheduled tasks, client socket pools and, when installed, Trading Networks data. getRuntimeData
 * runs the collectors in a fixed order, and all of them share one output stream. Each collector
 * renders its report into its own in-memory buffer through a PrintWriter. It then hands that
 * buffer, the diagnosticzip flag and a "runtime/..." entry name to DiagUtil.write, so each report
 * lands as a separately named piece of output. Several collectors catch failures from the
 * subsystem they query and print the error and stack trace into the report, while I/O errors from
 * writing the output propagate to the caller. Thread dumps come from a ThreadDumper chosen by Java
 * version and are also available as standalone strings.
 */
package com.wm.app.b2b.server.diagnostic;

import com.wm.app.b2b.server.JDBCConnectionManager;
import com.wm.app.b2b.server.ListenerAdmin;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServerListenerIf;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.control.StrategyUtil;
import com.wm.app.b2b.server.dispatcher.Configurator;
import com.wm.app.b2b.server.dispatcher.trigger.TriggerFacade;
import com.wm.app.b2b.server.dispatcher.trigger.TriggerManagementUtil;
import com.wm.app.b2b.server.stats.Statistics;
import com.wm.control.ControlException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.data.ValuesEmulator;
import com.wm.jdbc.IJDBCConnPool;
import com.wm.jdbc.IJDBCConnPoolAdmin;
import com.wm.jdbc.IJDBCFunctionConfig;
import com.wm.net.socket.pool.SocketPool;
import com.wm.net.socket.pool.SocketPoolManager;
import com.wm.util.Strings;
import com.wm.util.Values;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipOutputStream;

/**
 * Holds no fields, and every method is static, so each call reads fresh data from the server and
 * nothing is cached between calls.
 */
public class RuntimeDataCollector {
    
    /**
     * Runs the twelve collectors one after another on the same stream, so reports are produced in
     * this order, and an exception from any collector skips all later ones. When diagnosticzip is
     * true, out must be a ZipOutputStream, because the thread list and thread dump steps cast it
     * to one. When it is false, getThreadList casts out to ByteArrayOutputStream, so the caller
     * must pass one of those. Some collectors emit nothing when there is nothing to report: no
     * triggers, no listeners, WmPKI or WmTN disabled, or no PKI profiles.
     */
    public static void getRuntimeData(boolean diagnosticzip, OutputStream out) throws ZipException, IOException{
        getServiceUsageInfo(diagnosticzip, out);
        getTriggerInfo(diagnosticzip, out);
        getJDBCPoolInfo(diagnosticzip, out);
        getPortsInfo(diagnosticzip, out);
        getThreadList(diagnosticzip, out);
        getThreadDump(diagnosticzip, out);
        getServerStats(diagnosticzip, out);
        getStoreSettings(diagnosticzip, out);
        getPKIinfo(diagnosticzip, out);
        getSchedulerInfo(diagnosticzip, out);
        getSocketPoolInfo(diagnosticzip, out);
        getTradingNetworksData(diagnosticzip, out);
    }  
    
    /**
     * Describes the default, trigger, outbound and XA recovery stores from configuration values.
     * Broker-dependent figures are queried only when a broker is configured; otherwise the fixed
     * text "(Broker Not Configured)" or "Not Available" is printed for them.
     */
    private static void getStoreSettings(boolean diagnosticzip, OutputStream out) throws ZipException, IOException{
        String filename = "runtime/StoreSettings.txt";

        ByteArrayOutputStream baos = null;
        PrintWriter writer = null;
        try {
            baos = new ByteArrayOutputStream();
            writer = new PrintWriter(baos);

            DiagUtil.printHeader(writer, "Store Settings");
            
            writer.println("Document Store Settings");
            writer.println("-----------------------");
            writer.print("   Store Location: ");
            writer.println(Configurator.getDefaultStoreDBGroup());
            writer.print("   Initial Store Size(MB): ");
            writer.println(Configurator.getDefaultStoreDBSize()); 
            
            if (Configurator.isBrokerConfigured()) {
                // The counts start at 0 so that they still print as 0 if the strategy lookup
                // returns nothing or throws one of the exceptions caught below.
                int maxDocsDefStore = 0;
        		int minDocsDefStore = 0;
        		int curDocsDefStore = 0;
        		
                try {
                    // Only the first strategy entry is read. Its ACTIVE_KEY, MAX_KEY and MIN_KEY
                    // values become the current, capacity and refill-level figures. An empty array
                    // leaves all three at 0.
                    IData[] ids = StrategyUtil.getInfo("InboundDeliveryStrategy");
                    
                    if (ids.length > 0) {
                    	curDocsDefStore = ValuesEmulator.getInt(ids[0], "ACTIVE_KEY");
                        maxDocsDefStore = ValuesEmulator.getInt(ids[0], "MAX_KEY");
                        minDocsDefStore = ValuesEmulator.getInt(ids[0], "MIN_KEY");                     
                    }
                } catch (IllegalArgumentException ilae) {
                } catch (ControlException ce) {
                    // Getting the default inbound strategy may have failed; the counts stay 0.
                }
    
                // The print order is capacity, refill level, then current count, which differs
                // from the order the values were read above.
                writer.print("   Capacity(Documents): ");
                writer.println(maxDocsDefStore);
                writer.print("   Refill Level(Documents): ");
                writer.println(minDocsDefStore);
                writer.print("   Current Documents: ");
                writer.println(curDocsDefStore); 
            } else {
                writer.println("   Capacity(Documents): (Broker Not Configured)");
                writer.println("   Refill Level(Documents): (Broker Not Configured)");
                writer.println("   Current Documents: (Broker Not Configured)");
            }
            
            writer.println();
            writer.println();
            
            
            writer.println("Trigger Document Store");
            writer.println("----------------------");
            writer.print("   Store Location: ");
            writer.println(Configurator.getTriggerStoreDBGroup());
            writer.print("   Initial Store Size(MB): ");
            writer.println(Configurator.getTriggerStoreDBSize());
           
            
        	// This one cursor over the processor properties supplies both the client-side queuing
        	// flag and the trigger run-as user further down.
        	IData processorProps = Configurator.getProcessorProps();
        	IDataCursor proc = processorProps.getCursor(); 
            
        	// Both conditions must hold: a broker is configured and exactly-once is not supported.
        	// If either fails, both lines read "Not Available".
        	if(Configurator.isBrokerConfigured() && !Configurator.isExactlyOnceSupported()){ 
                writer.print("   Inbound Document History(Minutes): ");
                writer.println(Configurator.getDefaultMsgHistoryTime());
                writer.print("   Inbound Client Side Queuing: ");
                // Only the exact lowercase value "on" prints On. A missing key or any other value,
                // "ON" included, prints Off.
                writer.println("on".equals(IDataUtil.getString(proc, "INBOUNDQUEUING")) ? "On" : "Off");
        	} else {
    	       writer.println("   Inbound Document History(Minutes): Not Available");
    	       writer.println("   Inbound Client Side Queuing: Not Available");
        	}
            
            writer.print("   Run Trigger Service As User: ");
            writer.println(IDataUtil.getString(proc, "TRIGGERUSER"));
            writer.println();
            writer.println();

            writer.println("Outbound Document Store");
            writer.println("-----------------------");
            if (Configurator.isBrokerConfigured()) { 
                writer.print("   Current Documents in Outbound Store: ");
                // The outbound document count is queried only inside this broker branch, so the
                // strategy layer is not touched when no broker is configured.
                writer.println(StrategyUtil.getOutboundMessageCount());
                writer.print("   Maximum Documents to Send per Transaction: ");
    	        writer.println(Configurator.getOutboundBrokerDocReaderMax());
            } else {
                writer.println("   Current Documents in Outbound Store: (Broker Not Configured)");
                writer.println("   Maximum Documents to Send per Transaction: (Broker Not Configured)");
            }
            writer.println();
            writer.println();

            writer.println("XA Recovery Store");
            writer.println("-----------------");
            writer.print("   Store Location: ");
            // Written fully qualified because this is the JCA recovery-store Configurator, a
            // different class from the dispatcher Configurator imported at the top.
            writer.println(com.wm.app.b2b.server.jca.transactions.recovery.store.Configurator.getDefaultStoreDBGroup());
            writer.print("   Initial Store Size(MB): ");
            writer.println(com.wm.app.b2b.server.jca.transactions.recovery.store.Configurator.getDefaultStoreDBSize());
            
            // Closing the PrintWriter pushes its buffered text into baos before baos is handed on.
            // The close calls in the finally block then have no further effect, and a closed
            // ByteArrayOutputStream still holds its bytes.
            writer.flush();
            writer.close();
            DiagUtil.write(diagnosticzip, out, baos, "runtime/StoreSettings.txt");
        } finally{
            if(writer != null) writer.close();
            if(baos != null) baos.close();
        }
    }

        /**
         * Copies a fixed set of keys from Statistics.getStatValues into labelled lines. Each value
         * is printed as the string Statistics holds, with no parsing or arithmetic here.
         */
        private static void getServerStats(boolean diagnosticzip, OutputStream out) throws ZipException, IOException{
    	  	String filename = "runtime/ServerStats.txt";
    	  	
    	  	ByteArrayOutputStream baos = null;
            PrintWriter writer = null;
            
            try {
                baos = new ByteArrayOutputStream();
                writer = new PrintWriter(baos);
                
                DiagUtil.printHeader(writer, "Integration Server Statistics");
                
              	// All figures come from this single Values snapshot, so they describe the same
              	// moment rather than being read one by one from live counters.
              	Values stats = Statistics.getStatValues();
              	writer.print("Start Time: ");
              	writer.println(stats.getString("startTime"));
              	writer.println();
              	
              	writer.print("Uptime: ");
              	writer.println(stats.getString("uptime"));
              	
              	writer.println();
              	writer.print("Service Errors: ");
              	writer.println(stats.getString("errSvc"));

              	writer.println();
              	writer.println("Total Sessions");
              	writer.print("   Current: ");
              	writer.println(stats.getString("conn"));
              	writer.print("   Peak: ");
              	writer.println(stats.getString("connMax"));
              	
              	writer.println();
              	writer.println("Licensed Sessions");
              	writer.print("   Current: ");
              	writer.println(stats.getString("ssnUsed"));
              	writer.print("   Peak: ");
              	writer.println(stats.getString("ssnPeak"));
              	writer.print("   Limit: ");
              	writer.println(stats.getString("ssnMax"));
              	
              	writer.println();
              	writer.println("Total Stateful Sessions");
              	writer.print("   Current: ");
              	writer.println(stats.getString("connStatefulSessionsCurrent"));
              	writer.print("   Peak: ");
              	writer.println(stats.getString("connStatefulSessionsPeak"));
              	writer.print("   Limit: ");
              	writer.println(stats.getString("connStatefulSessionsLimit"));
               	
              	writer.println();
              	writer.println("Service Threads");
              	writer.print("   Current: ");
              	writer.println(stats.getString("svrT"));
              	writer.print("   Peak: ");
              	writer.println(stats.getString("svrTMax"));
              	
              	writer.println();
              	writer.println("System Threads");
              	writer.print("   Current: ");
              	writer.println(stats.getString("sysT"));
              	writer.print("   Peak: ");
              	writer.println(stats.getString("sysTMax"));
              	
              	writer.println();
              	writer.println("Memory");
              	// The padded labels "   Maximum:", " Committed:", "      Used:" and "      Free:"
              	// are each ten characters before the colon, so the four memory values start in the
              	// same column. The " KB" unit is appended here to the statistics string.
              	writer.print("   Maximum: ");
              	writer.println(stats.getString("maxMem") + " KB");
              	writer.print(" Committed: ");
              	writer.println(stats.getString("totalMem") + " KB");
              	writer.print("      Used: ");
              	writer.println(stats.getString("usedMem") + " KB");
              	writer.print("      Free: ");
              	writer.println(stats.getString("freeMem") + " KB");
                
                writer.flush();
                writer.close();
              	DiagUtil.write(diagnosticzip, out, baos, "runtime/ServerStats.txt");
            } finally{
                if(writer != null) writer.close();
                if(baos != null) baos.close();
            }
	}

    /**
     * Builds the full dump from getThreadDump() and adds it as runtime/ThreadDump.txt. The entry
     * is written only when diagnosticzip is true; with false, the text is built but out receives
     * nothing from this step.
     */
    private static void getThreadDump(boolean diagnosticzip, OutputStream out) throws ZipException, IOException{

        ByteArrayOutputStream baos = null;
        PrintWriter writer = null;
        
        try {
            baos = new ByteArrayOutputStream();
            writer = new PrintWriter(baos);

            // The dump is printed without a DiagUtil header, so this entry contains only what the
            // ThreadDumper produces.
            writer.print(getThreadDump());
            
            writer.flush();
            writer.close();
            
            if(diagnosticzip){
                ZipOutputStream zipout = (ZipOutputStream) out;
                // The entry is opened, filled with the whole buffer, then closed, so that the next
                // collector can start its own entry on the same ZipOutputStream.
                zipout.putNextEntry(new ZipEntry("runtime/ThreadDump.txt"));
                zipout.write(baos.toByteArray());
                zipout.closeEntry();
            }      
        } finally{
            if(writer != null) writer.close();
            if(baos != null) baos.close();
        }
    }

    /**
     * Lists every thread returned by Server.getThreadList with name, hash code, priority, alive
     * flag and daemon flag in fixed-width columns.
     */
    private static void getThreadList(boolean diagnosticzip, OutputStream out) throws ZipException, IOException {

        ByteArrayOutputStream baos = null;
        PrintWriter writer = null;
        try{
            baos = new ByteArrayOutputStream();
            writer = new PrintWriter(baos);
            
            DiagUtil.printHeader(writer, "Thread List");

            Thread[] threads = Server.getThreadList();
            
            // The header cells and the row cells below use the same widths (60, 15, 10, 8, 8), so
            // each value is formatted to the width of its heading.
            writer.print(DiagUtil.formatString("ThreadName", 60));
            writer.print(DiagUtil.formatString("HashCode", 15)); 
            writer.print(DiagUtil.formatString("Priority", 10));
            writer.print(DiagUtil.formatString("Alive", 8)); 
            writer.println(DiagUtil.formatString("Daemon", 8));
            writer.println();
            
            for(int i=0; i<threads.length; i++){
                writer.print(DiagUtil.formatString(threads[i].getName(), 60));
                // Thread does not override hashCode, so this column is the identity hash, which
                // distinguishes threads that share a name.
                writer.print(DiagUtil.formatString(threads[i].hashCode(), 15));
                writer.print(DiagUtil.formatString(threads[i].getPriority(), 10));
                writer.print(DiagUtil.formatString(threads[i].isAlive(), 8));
                writer.println(DiagUtil.formatString(threads[i].isDaemon(), 8));
                writer.flush(); 
            }
            // The writer is closed before baos is read, so every row has been flushed into the
            // buffer.
            writer.close();
            
            // In zip mode the list becomes the runtime/ThreadList.txt entry. Otherwise the bytes
            // are appended directly to out, which the cast requires to be a ByteArrayOutputStream;
            // unlike most collectors, this one does not go through DiagUtil.write.
            if(diagnosticzip){
                ZipOutputStream zipout = (ZipOutputStream) out;
                zipout.putNextEntry(new ZipEntry("runtime/ThreadList.txt"));
                zipout.write(baos.toByteArray());
                zipout.closeEntry();
            }else{
                ((ByteArrayOutputStream)out).write(baos.toByteArray());
            }
            
        } finally{
            if(writer != null) writer.close();
            if(baos != null) baos.close();
        }
    }

    /**
     * Writes one section per JDBC function alias, each produced by getPoolInfo, into
     * runtime/JDBCPools.txt. The buffer and writer are created before any try, so the header is
     * already in place if the alias lookup fails.
     */
    private static void getJDBCPoolInfo(boolean diagnosticzip, OutputStream out) throws IOException{

        String filename = "runtime/JDBCPools.txt";
        
        ByteArrayOutputStream baos = null;
        PrintWriter writer = null;
        
        IJDBCFunctionConfig fc = null;
        String fn[] = null;
        IJDBCConnPool pool = null;
        boolean error = false;
        
        baos = new ByteArrayOutputStream();    
        writer = new PrintWriter(baos);   
        
        DiagUtil.printHeader(writer, "JDBC Pools - Runtime Info");
        
        IJDBCConnPoolAdmin admin = JDBCConnectionManager.getConnPoolAdmin();

        try{
            // The list of function aliases drives the whole report, with one getPoolInfo section
            // per alias in the order returned.
            fn = admin.getAllFunctionAliases();
        } catch(SQLException sqlex){
            // On failure the report holds only the header and the SQL error text. It is written
            // out, and the method returns before any pool is inspected.
            error = true;
            
            writer.println();
            writer.println("   *** ERROR reading functional aliases.");
            writer.print("   *** Exception message is: ");
            writer.println(sqlex.getMessage());
            writer.println("   The stacktrace follows: ");
            sqlex.printStackTrace(writer);
            writer.println();
        }

        if(error){
            writer.flush();
            writer.close();
            
            DiagUtil.write(diagnosticzip, out, baos, "runtime/JDBCPools.txt");
            baos.close();
            
            return;
        }
        
		try{    		
			// Each function's section is followed by two blank lines, so the sections are visibly
			// separated in the text.
			for(int i=0; i<fn.length; i++){
	            getPoolInfo(writer, fn[i]);
	            writer.println();
	            writer.println();
	        }

	        writer.flush();
			writer.close();
			DiagUtil.write(diagnosticzip, out, baos, "runtime/JDBCPools.txt");
		}finally{
			if(writer != null) writer.close();
			if(baos != null) baos.close();
		}
    }
    
    /**
     * Appends one JDBC function's pool section to the caller's writer. The stages run in order:
     * resolve the function's pool alias, look up the pool, check it for null, print its counts,
     * then probe it with a real connection. A failure in the lookup or probe stages is printed as
     * text and ends the section early. getTradingNetworksData reuses this method for the "TN"
     * function.
     */
    protected static void getPoolInfo(PrintWriter writer, String fnalias){
        
        IJDBCFunctionConfig fc = null;
        IJDBCConnPool pool = null;
        boolean exit = false;
        
        IJDBCConnPoolAdmin admin = JDBCConnectionManager.getConnPoolAdmin();
        
        writer.println();
        DiagUtil.printSubHeader(writer, "JDBC Function: " + fnalias, true);

        writer.print("   JDBC Pool Name: ");
        try{
            // Any exception here, including one caused by a null config, prints ***ERROR*** after
            // the label with the stack trace and ends the section. An alias that Strings.isEmpty
            // treats as empty ends it with "(Not Defined)".
            fc = admin.getFunctionConfig(fnalias);
            if(Strings.isEmpty(fc.getConnPoolAlias())){
                writer.println("(Not Defined)");
                exit = true;
            } else {
                writer.println(fc.getConnPoolAlias());
            }
        } catch(Exception ex){
            exit = true;
            writer.println("***ERROR***");
            writer.println("      ERROR reading functional alias information.");             
            writer.print("      Exception message is: ");
            writer.println(ex.getMessage());
            writer.println("      The stacktrace follows: ");
            ex.printStackTrace(writer);
            writer.println();
        }
        writer.flush();
        
        if(exit) return;
        
        try{
            // The pool is looked up by the function alias, not by the pool alias printed above.
            pool = JDBCConnectionManager.getConnPool(fnalias);
        }catch(Exception e){
            exit = true;
            
            writer.println();
            writer.println("   Error getting connection pool for JDBC Function : " + fnalias);
            writer.print("   Exception message is: ");
            writer.println(e.getMessage());
            writer.println("   The stacktrace follows: ");
            e.printStackTrace(writer);
            writer.println();
        }
        
        if(exit) return;
     
        // A null pool gets its own message and ends the section, so the counts and probe below
        // always run against a real instance.
        if (pool == null)
        {
            writer.println();
            writer.println("   Error: Connection pool instance is null. You should restart the associated JDBC Function or restart the Integration Server.");
            writer.println();
            return;
        }
        
        // The configured minimum and maximum are printed next to the live total (size) and free
        // (avail) counts, so a pool sitting at its maximum with no free connections is visible in
        // the report.
        writer.print("   Min Connections: ");
        writer.println(pool.getMinConnections());
        writer.print("   Max Connections: ");
        writer.println(pool.getMaxConnections());
        writer.print("   Total Connections: ");
        writer.println(pool.size());
        writer.print("   Available Connections: ");
        writer.println(pool.avail());      
        
        writer.print("   Pool status: ");
        Connection conn = null;
        try{
            //
            // JDBCConnPool will have a connection wait time during acquire operation.
            // Status = Active, when an available connection is acquired.
            //
            int wait = 1500;
            // Elapsed time is measured around the single getConnection call. For example, a start
            // of 1000 and an end of 1042 print "Get connection took (42) milliseconds". A null
            // return within the 1500 ms wait is reported as Unknown, not as a failure.
            long start = System.currentTimeMillis();
            conn = pool.getConnection(wait);
            long end = System.currentTimeMillis();
            if(conn == null){
                writer.println("Unknown");
                writer.print("      Unable to get a connection within (");
                writer.print(wait);
                writer.println(") milliseconds.");
            } else{
                writer.println("Active");
                writer.print("      Get connection took (");
                writer.print(end-start);
                writer.println(") milliseconds.");
            }

        }catch(Exception e){
            // An exception marks the pool Inactive/Failed. The return still runs the finally
            // block; conn is null there, so only the flush happens.
            writer.println("Inactive/Failed");
            writer.println("      Unable to get connection from pool. getConnection failed with an exception.");
            writer.print("      The exception message is: ");
            writer.println(e.getMessage());
            writer.println("      The stacktrace follows: ");
            e.printStackTrace(writer);
            writer.println();
            return;
        } finally{
            try{
                // The probe connection is handed back to the pool here, so the diagnostic does not
                // keep one of the pool's connections. If the release fails, the exception is
                // printed into the report instead of being thrown.
                if(conn != null) pool.releaseConnection(conn);
            } catch (SQLException sqlex) {
                writer.println();
                writer.println("   *** releaseConnection failed with an exception.");
                writer.print("   The exception message is: ");
                writer.println(sqlex.getMessage());
                writer.println("   The stacktrace follows: ");
                sqlex.printStackTrace(writer);
                writer.println(); 
            }
            writer.flush();
        }
    }
   
    /**
     * Reports enablement and runtime status for each trigger into runtime/TriggersInfo.txt. With
     * no triggers, null or empty, it returns before creating any buffer, so no trigger report is
     * written.
     */
    private static void getTriggerInfo(boolean diagnosticzip, OutputStream out) throws ZipException, IOException{
        String filename = "runtime/TriggersInfo.txt";
        
        String triggers[] = TriggerManagementUtil.getTriggerList();
        if(triggers == null || triggers.length == 0) return;
        
        ByteArrayOutputStream baos = null;
        PrintWriter writer = null;
        
        TriggerFacade facade = null;
        try {
            baos = new ByteArrayOutputStream();
            writer = new PrintWriter(baos);

            DiagUtil.printHeader(writer, "Triggers");
            
            for(int i=0; i< triggers.length; i++){
                DiagUtil.printSubHeader(writer, triggers[i], true);
                
                // facade is reset on every pass, so a trigger can never be reported with the
                // previous trigger's facade.
                facade = null;
                try {
                    facade = new TriggerFacade(triggers[i]);
                } catch (ServiceException se) {
                    // A trigger whose facade cannot be built gets an error block under its
                    // subheader, and the loop moves on to the next trigger.
                    writer.println("   *** ERROR getting trigger properties.");
                    writer.print("   Exception message is: ");
                    writer.println(se.getMessage());
                    writer.println("   The stacktrace follows: ");
                    se.printStackTrace(writer);
                    writer.println();
                    continue;
                }
                
                if(facade != null){
                    writer.print("   Execution Enabled: ");
                    writer.println(facade.isExecuteEnabled());
                    
                    TriggerFacade.TriggerRunTimeStatus runtime = null;
                    try {
                        // If the runtime status lookup fails, the "Execution Enabled" line has
                        // already been printed. The error block follows it, and the remaining
                        // status lines for this trigger are skipped.
                        runtime = facade.getTriggerRunTimeStatus();
                    } catch (ServiceException se) {
                        writer.println("   *** ERROR getting trigger runtime status.");
                        writer.print("   Exception message is: ");
                        writer.println(se.getMessage());
                        writer.println("   The stacktrace follows: ");
                        se.printStackTrace(writer);
                        writer.println();
                        continue;
                    }
                    
                    // The processing state, retrieval state, active thread count and both queue
                    // counts all come from the single status object fetched above.
                    writer.print("   Processing State: ");
                    writer.println(runtime.getProcessingState());
                    writer.print("   Retrieval State: ");
                    writer.println(runtime.getRetrievalState());
                    writer.print("   Current Thread Count: ");
                    writer.println(runtime.getActiveThreadCount());
                    writer.print("   Persisted Queue Count: ");
                    writer.println(runtime.getPersistedQueueCount());
                    writer.print("   Volatile Queue Count: ");
                    writer.println(runtime.getVolatileQueueCount());
                    writer.println();
                    writer.flush();
                }
            }
            
            writer.close();
            DiagUtil.write(diagnosticzip, out, baos, "runtime/TriggersInfo.txt");
        } finally {
            if(writer != null) writer.close();
            if(baos != null) baos.close();
        }
    }
    
    /**
     * Writes one block per service found under "SvcStats" into runtime/ServiceUsage.txt. The
     * getString helpers turn the "&nbsp;" placeholder into readable text.
     */
    private static void getServiceUsageInfo(boolean diagnosticzip, OutputStream out) throws ZipException, IOException{
        String filename = "runtime/ServiceUsage.txt";
        
        ByteArrayOutputStream baos = null;
        PrintWriter writer = null;
        
        try {
            baos = new ByteArrayOutputStream();
            writer = new PrintWriter(baos);
            
            DiagUtil.printHeader(writer, "Service Usage");
            
            Values stats = Statistics.getSvcStatValues(false);
            Values[] v = (Values[]) stats.get("SvcStats");
            // A missing "SvcStats" array leaves a report with only the header.
            if (v != null){
                boolean cached = false;
                boolean prefetched = false;
                for (int i = 0; i < v.length; i++){
        	        writer.println(getString(v[i], "name"));
                    writer.print("   Count: ");
                    writer.println(getString(v[i], "sAccessTotal"));
                    writer.print("   Running: ");
                    // sRunning uses "false" as its fallback, so a "&nbsp;" value reads as false
                    // instead of an empty field.
                    writer.println(getString(v[i], "sRunning", "false"));
                    writer.print("   Last Ran: ");
                    writer.println(getString(v[i], "sAccessLast"));
                        
                    // Any value other than exactly "N", null included, counts as cached. For
                    // example, "Y" prints true and adds the indented cache lines, while "N" prints
                    // false and skips them.
                    String cv = v[i].getString("isCached");
                    cached = !("N".equals(cv));
                    writer.print("   Cached: ");
                    writer.println(cached);
                    if (cached) {
                        writer.print("      Last Cache Hit: ");
                        writer.println(getString(v[i], "cHitLast"));
                        writer.print("      Cache Hits: ");
                        writer.println(getString(v[i], "cHitTotal"));
                        writer.print("      Cache Hitratio: ");
                        writer.println(getString(v[i], "cHitRatio"));
                        writer.print("      Cache Entries: ");
                        writer.println(getString(v[i], "cEntries"));
                        writer.print("      Cache Expires: ");
                        writer.println(getString(v[i], "cExpires"));
                        writer.print("      Cache Entries: ");
                        writer.println(getString(v[i], "cEntries"));
                    }

                    // Prefetching uses the same rule as caching: anything but "N" prints true and
                    // adds the three prefetch lines.
                    String pv = v[i].getString("isPrefetched");
                    prefetched = !("N".equals(pv));
                    writer.print("   Prefetched: ");
                    writer.println(prefetched);
                    if (prefetched) {
                        writer.print("      Last Prefetch: ");
                        writer.println(getString(v[i], "cPrefetchLast"));
                        writer.print("      Total Prefetches: ");
                        writer.println(getString(v[i], "cPrefetchTotal"));
                        writer.print("      Recent Prefetch: ");
                        writer.println(getString(v[i], "cPrefetched"));
                    }
                    writer.println();
                    writer.flush();
                }
            }
            
            writer.close();
            DiagUtil.write(diagnosticzip, out, baos, "runtime/ServiceUsage.txt");
        } finally {
            if(writer != null) writer.close();
            if(baos != null) baos.close();
        }
    }

    /**
     * Lists every server listener as one fixed-width row of port, protocol, type, enabled,
     * listening and primary into runtime/Ports.txt.
     */
    private static void getPortsInfo(boolean diagnosticzip, OutputStream out) throws ZipException, IOException{
        
        String filename = "runtime/Ports.txt";
        ByteArrayOutputStream baos = null;
        PrintWriter writer = null;
        
        try{
            ServerListenerIf[] listeners = ListenerAdmin.listListeners();
            // With no listeners the method returns before any buffer exists, so no Ports report is
            // written; the finally block skips the null writer and baos.
            if(listeners.length == 0) return;
            
            baos = new ByteArrayOutputStream();       
            writer = new PrintWriter(baos);       
            
            DiagUtil.printHeader(writer, "Ports - Runtime Info");
      
            writer.print(DiagUtil.formatString("Port", 30));
            writer.print(DiagUtil.formatString("Protocol", 15)); 
            writer.print(DiagUtil.formatString("Type", 15));
            writer.print(DiagUtil.formatString("Enabled", 10)); 
            writer.print(DiagUtil.formatString("Listening", 11));
            writer.println(DiagUtil.formatString("Primary", 8));
            writer.println();
            
            String port = null;
            String protocol = null;
            Values props = null;
            String type = null;
            
            for(int i=0; i<listeners.length; i++){
                props = listeners[i].getProperties();
                port = props.getString("port");
                protocol = listeners[i].getProtocol();
                
                // Two protocols are adjusted before printing. "HTTP-Diagnostic" is shown as plain
                // HTTP, and an EMail listener shows user@host in the port column instead of a
                // port, e.g. user "ops" and host "mail" print "ops@mail".
                if("HTTP-Diagnostic".equals(protocol))
                    protocol = "HTTP";
                else if("EMail".equals(protocol))
                    port = props.getString("user") + "@" + props.getString("host");
                
                writer.print(DiagUtil.formatString(port, 30));
                writer.print(DiagUtil.formatString(protocol, 15));

                // A missing listenerType means Regular. "registration" and "proxy" are
                // capitalised, and any other value is printed exactly as stored.
                type = props.getString("listenerType");
                if(type == null){
                    type = "Regular";
                }else if("registration".equals(type)){
                    type = "Registration";
                }else if ("proxy".equals(type)){
                    type = "Proxy";
                }
                
                writer.print(DiagUtil.formatString(type, 15));
                writer.print(DiagUtil.formatString(listeners[i].isEnabled(), 10)); 
                writer.print(DiagUtil.formatString(listeners[i].isListening(), 11));
                writer.println(DiagUtil.formatString(listeners[i].isPrimary(), 8));
                writer.flush();
            }
            
            writer.println();
            writer.println();
            writer.println();
            
            writer.flush();
            writer.close();
            DiagUtil.write(diagnosticzip, out, baos, "runtime/Ports.txt");
        } finally{
            if(writer != null) writer.close();
            if(baos != null) baos.close();
        }
    }

    /**
     * Runs only when the WmPKI package is enabled, and lists each PKI profile's alias, login state
     * and type into runtime/PKIinfo.txt.
     */
    private static void getPKIinfo(boolean diagnosticzip, OutputStream out) throws ZipException, IOException{
        if(!PackageManager.isEnabled("WmPKI")) return;
        
        String filename = "runtime/PKIinfo.txt";
        IData[] profiles = null;
        ByteArrayOutputStream baos = null;
        PrintWriter writer = null;
        
        baos = new ByteArrayOutputStream();       
        writer = new PrintWriter(baos);  
        
        DiagUtil.printHeader(writer, "WmPKI");
        
        boolean error = false;
        
        try{
            // ProfileManager is loaded by name, and its no-argument getDiagnosticData is invoked
            // with a null target, i.e. as a static method. This class therefore has no
            // compile-time reference to the WmPKI code, and any loading or invocation failure
            // lands in the catch below.
            Class c = Class.forName("com.wm.app.b2b.server.pki.ProfileManager");
            Method m = c.getMethod("getDiagnosticData", (Class[]) null);
            profiles = (IData[]) m.invoke(null, (Object[]) null);
        } catch(Exception e){
            error = true;
            
            writer.println("   *** ERROR reading WmPKI information.");
            writer.print("   Exception message is: ");
            writer.println(e.getMessage());
            writer.println("   The stacktrace follows: ");
            e.printStackTrace(writer);
            writer.println();
        }

        try{
            
            // On a reflection failure the report holds the header and the error text. It is
            // written out and the method returns; the finally block still runs.
            if(error){
                writer.flush();
                writer.close();
                DiagUtil.write(diagnosticzip, out, baos, "runtime/PKIinfo.txt");
                return;
            }
            
            // An empty profile array returns without writing, so the header already in the buffer
            // is discarded and no PKI report appears.
            if(profiles.length == 0) return;

            IDataCursor cursor = null;
            
            writer.print(DiagUtil.formatString("Alias Name", 22));
            writer.print(DiagUtil.formatString("Logged In", 11));
            writer.println(DiagUtil.formatString("Type", 8));
            writer.println();
            
            for(int i=0; i<profiles.length; i++){
                // Each profile gets its own cursor, which is destroyed after its three values are
                // read.
                cursor = profiles[i].getCursor();

                writer.print(DiagUtil.formatString(IDataUtil.getString(cursor, "Alias"), 22));
                writer.print(DiagUtil.formatString(IDataUtil.getString(cursor, "LoggedIn"), 11)); 
                writer.println(DiagUtil.formatString(IDataUtil.getString(cursor, "Type"), 8));
                    
                cursor.destroy();
                writer.flush();
            }
            
            writer.close();
            DiagUtil.write(diagnosticzip, out, baos, "runtime/PKIinfo.txt");
        } finally{
            if(writer != null) writer.close();
            if(baos != null) baos.close();
        }
    }

    /**
     * Reads the user task list from the scheduler service and prints two tables into
     * runtime/Scheduler.txt: one for one-time and simple-interval tasks ("tasks") and one for
     * complex repeating tasks ("extTasks").
     */
    private static void getSchedulerInfo(boolean diagnosticzip, OutputStream out) throws ZipException, IOException{
        String filename = "runtime/Scheduler.txt";
        
        ByteArrayOutputStream baos = null;
        PrintWriter writer = null;
        
        try {
            baos = new ByteArrayOutputStream();
            writer = new PrintWriter(baos);

            DiagUtil.printHeader(writer, "Scheduler - Runtime Info");
            
            IData output = null;
            boolean error = false;
            try{
                // Throwable is caught, so even an Error raised inside the invoked service ends up
                // as report text instead of stopping the remaining collectors.
                output = Service.doInvoke("wm.server.schedule", "getUserTaskList", null);
            } catch(Throwable t) {
                error = true;
                
                writer.println("*** ERROR reading Scheduler information.");
                writer.println();
                writer.print("Exception message is: ");
                writer.println(t.getMessage());
                writer.println();
                writer.println("The stacktrace follows: ");
                t.printStackTrace(writer);
                writer.println();
            }
            
            IData tasks[] = null;
            if(output != null)
                tasks = (IData[]) ValuesEmulator.get(output, "tasks");
    
            // An invocation failure or a missing "tasks" array writes whatever has been printed so
            // far and stops. That is the header, plus the error text after a failure.
            if(error || tasks == null){
                writer.flush();
                writer.close();
                DiagUtil.write(diagnosticzip, out, baos, "runtime/Scheduler.txt");
                return;
            }      
    
            writer.println();
            DiagUtil.printSubHeader(writer, "One-Time and Simple Interval Tasks", true);
            writer.println();
    
            writer.print(DiagUtil.formatString("Service", 40));
            writer.print(DiagUtil.formatString("Run As User", 16)); 
            writer.print(DiagUtil.formatString("Interval", 12));
            writer.print(DiagUtil.formatString("Next Run", 20)); 
            writer.println(DiagUtil.formatString("Status", 12));
            writer.println();

            if(tasks == null)
                return;

            // custom, num and status are reused across rows, so each is reassigned before use in
            // every pass.
            IData custom = null;
            long num = 0;
            String status = null;
            for(int i=0; i<tasks.length; i++){
                // Null task entries are skipped without printing a row.
                if(tasks[i] == null){
                    continue;
                }
                
                writer.print(DiagUtil.formatString(ValuesEmulator.getString(tasks[i], "name"), 40));
    
                custom = (IData) ValuesEmulator.get(tasks[i], "custom");
                // The run-as user comes from the task's "custom" record. Without that record, the
                // placeholder "--" fills the column.
                if(custom != null)
                    writer.print(DiagUtil.formatString(ValuesEmulator.getString(custom, "runAsUser"), 16));
                else 
                   writer.print(DiagUtil.formatString("    --    ", 16));
                
                // The interval is stored in milliseconds. "300000" becomes 300 and prints "300
                // sec". A missing or non-numeric value throws NumberFormatException and leaves 0,
                // which prints "once", and so does any value under 1000, e.g. 500/1000 = 0.
                num = 0;
                try{
                    num = Long.parseLong(ValuesEmulator.getString(tasks[i], "interval"));
                } catch(NumberFormatException nfe){
                    num = 0;
                }
                
                if(num > 0)
                    num = num/1000;
    
                writer.print(DiagUtil.formatString(num==0 ? "once" : num + " sec", 12));
                
                status = ValuesEmulator.getString(tasks[i], "execState");
                // A suspended task has no next run, so "--" is printed. Otherwise msDelta, also in
                // milliseconds, is truncated to whole seconds, e.g. "4500" prints "4 sec", and an
                // unparsable value prints "0 sec".
                if("suspended".equals(status)){
                    writer.print(DiagUtil.formatString("    --    ", 20));
                }
                else{
                    num = 0;
                    try{
                        num = Long.parseLong(ValuesEmulator.getString(tasks[i], "msDelta"));
                    } catch(NumberFormatException nfe){
                        num = 0;
                    }
                    if(num > 0)
                        num = num/1000;
    
                    writer.print(DiagUtil.formatString(num + " sec", 20));
                }
                // In this table "suspended" prints Suspended, "running" prints Running, and any
                // other state, null included, prints Active.
                writer.println(DiagUtil.formatString("suspended".equals(status) ? "Suspended" : "running".equals(status) ? "Running" : "Active", 12));
                writer.flush();
            }      
    
            writer.println();
            writer.println();
            writer.println();
            
            DiagUtil.printSubHeader(writer, "Complex Repeating Tasks", true);
            writer.println();
    
            writer.print(DiagUtil.formatString("Service", 40));
            writer.print(DiagUtil.formatString("Run As User", 20)); 
            writer.print(DiagUtil.formatString("Last Run", 25));
            writer.println(DiagUtil.formatString("Status", 12));
            writer.println();

            // Complex tasks come from the same service output, read under "extTasks".
            IData exttasks[] = (IData[]) ValuesEmulator.get(output, "extTasks");
            
            String neverrun = null;
            String lastrun = null;
            String execstate = null;
            
            for(int i=0; i<exttasks.length; i++){
                if(exttasks[i] == null){
                    continue;
                }
                
                writer.print(DiagUtil.formatString(ValuesEmulator.getString(exttasks[i], "name"), 40));
    
                custom = (IData) ValuesEmulator.get(exttasks[i], "custom");
                if(custom != null)
                    writer.print(DiagUtil.formatString(ValuesEmulator.getString(custom, "runAsUser"), 20));
                else 
                    writer.print(DiagUtil.formatString("    --    ", 20));
                
                // neverRun "true" takes precedence and prints never. Otherwise lastRun is parsed:
                // -1 prints never, and any other number goes to DiagUtil.formatDate, including 0
                // when the string is not numeric. A missing lastRun prints "--".
                neverrun = ValuesEmulator.getString(exttasks[i], "neverRun");
                lastrun = ValuesEmulator.getString(exttasks[i], "lastRun");
                
                if("true".equals(neverrun)){
                    writer.print(DiagUtil.formatString("never", 25));
                }else if (lastrun!=null){
                    try{
                        num = 0;
                        num = Long.parseLong(lastrun);
                    } catch(NumberFormatException nfe){
                        num = 0;
                    }
                    
                    if(num==-1){
                        writer.print(DiagUtil.formatString("never", 25));
                    }else{
                        writer.print(DiagUtil.formatString(DiagUtil.formatDate(num), 25));  
                    }
                }else{
                    writer.print(DiagUtil.formatString("    --    ", 25));
                }
                // In this table only "running" maps to Active, and every other state prints
                // Suspended. This differs from the simple-task table above, where "running" prints
                // Running.
                writer.println(DiagUtil.formatString("running".equals(ValuesEmulator.getString(exttasks[i], "execState"))? "Active": "Suspended", 12));
                writer.flush();
            }      
    
            writer.println();
            writer.println();
            writer.println();
            
            writer.flush();
            writer.close();
            DiagUtil.write(diagnosticzip, out, baos, "runtime/Scheduler.txt");
        } finally{
            if(writer != null) writer.close();
            if(baos != null) baos.close();
        }
    }

    /**
     * Describes the HTTP client socket pools into runtime/ClientSocketPool.txt: the monitor
     * interval and pool count first, then one section per pool.
     */
    private static void getSocketPoolInfo(boolean diagnosticzip,OutputStream out) throws ZipException, IOException{
        String filename = "runtime/ClientSocketPool.txt";
        
        ByteArrayOutputStream baos = null;
        PrintWriter writer = null;
        
        try {
            baos = new ByteArrayOutputStream();
            writer = new PrintWriter(baos);

            DiagUtil.printHeader(writer, "HTTP Client Persistent Connections");
        
            // The collection is fetched once, so the count printed below and the sections that
            // follow describe the same set of pools.
            Collection<SocketPool> pools = SocketPoolManager.getCurrent().getPools();
            
            writer.print(DiagUtil.formatString("Socket Pool Monitor Interval ", 35));
            writer.print(": ");
            writer.print(SocketPoolManager.getSweeperInterval());
            writer.println(" seconds");
            writer.print(DiagUtil.formatString("Number of socket pools defined ", 35));
            writer.print(": ");
            writer.println(pools.size());
            writer.println();
            writer.println();
            
            if(pools.size()>0){
                
                Iterator<SocketPool> itr = pools.iterator();
                SocketPool pool = null;
                StringBuilder sb = null;
                
                while(itr.hasNext()){
                    pool = itr.next();
                    
                    sb = new StringBuilder();
                    if (pool.isRG()){
                        sb.append("Reverse Gateway Registration port : ");
                        sb.append(pool.getPort());
                    }else{
                        sb.append(pool.getProtocol());
                        sb.append("://");
                        sb.append(pool.getHostname());
                        sb.append(":");
                        sb.append(pool.getPort());
                    }
                    
                    DiagUtil.printSubHeader(writer, "Socket Pool : " + sb.toString(), true);
                    
                    writer.print(DiagUtil.formatString("Pooled Sockets ", 23));
                    writer.print(": ");
                    writer.println(pool.getSize());
                    
                    // Keep-alive limits, timeout and certificate key are printed only for
                    // non-Reverse-Gateway pools. For Reverse Gateway pools, only the pooled socket
                    // count appears.
                    if(!pool.isRG()){
                        writer.print(DiagUtil.formatString("MaxKeepAlive Sockets ", 23));
                        writer.print(": ");
                        writer.println(pool.getMaxKeepAliveConns());
                        
                        writer.print(DiagUtil.formatString("KeepAlive timeout ", 23));
                        writer.print(": ");
                        writer.print(pool.getKeepAliveTimeout());
                        writer.println(" seconds");

                        // The Certificate Key line appears only when the pool has a key set.
                        if(pool.getCertKey()!= null){
                            writer.print(DiagUtil.formatString("Certificate Key ", 23));
                            writer.print(": ");
                            writer.println(pool.getCertKey());
                        }
                    }
                    
                    writer.println();
                    writer.println();
                }
            }
            
            writer.println();
            writer.println();
            writer.println();
            
            writer.flush();
            writer.close();
            DiagUtil.write(diagnosticzip, out, baos, "runtime/ClientSocketPool.txt");
        } finally{
            if(writer != null) writer.close();
            if(baos != null) baos.close();
        }
    }
    
    /**
     * Runs only when the WmTN package is enabled. It lets a Trading Networks collector write its
     * own data, then appends the "TN" JDBC function's pool section.
     */
    private static void getTradingNetworksData(boolean diagnosticzip, OutputStream out) throws ZipException, IOException{
        if (!PackageManager.isEnabled("WmTN")) return;
        
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        PrintWriter writer = new PrintWriter(baos);
        DiagUtil.printHeader(writer, "Trading Networks - Runtime Info");
        
        boolean error = false;
        IDiagnosticData obj = null;
        
        try{
            // The collector class is loaded by name and built through its no-argument constructor,
            // then used through the IDiagnosticData interface. Any failure in those steps is
            // printed into the report and marks error.
            Class c = Class.forName("com.wm.app.tn.util.diagnostic.TNDataCollector");
            obj = (IDiagnosticData) c.newInstance();
        } catch(Exception e){
            error = true;
            
            writer.println("   *** ERROR reading Trqading Networks information.");
            writer.print("   Exception message is: ");
            writer.println(e.getMessage());
            writer.println("   The stacktrace follows: ");
            e.printStackTrace(writer);
            writer.println();
        }

        // The entry name defaults to "TradingNetworks.txt". When the collector loads, the name it
        // returns from getRuntimeData replaces the default, and the final entry is always placed
        // under "runtime/".
        String filename = "TradingNetworks.txt";
        if(!error)
            filename = obj.getRuntimeData(writer);
        
        //JDBC Connection Pools
        writer.flush();
        writer.println();
        writer.println();
        // The TN pool section is appended whether or not the collector loaded, so pool status is
        // still reported alongside a load error.
        getPoolInfo(writer, "TN");
        writer.println();
        
        writer.flush();
        writer.close();
        
        DiagUtil.write(diagnosticzip, out, baos, "runtime/" + filename);
        baos.close();
    }
    
    /**
     * Shorthand that maps the "&nbsp;" placeholder to an empty string.
     */
    private static String getString(Values v, String key) {
    	return getString(v, key, "");
    }

    /**
     * Statistics values use "&nbsp;" as an empty placeholder, and it is swapped for defaultvalue
     * so the text report doesn't show the HTML entity. A null from v.getString is passed through
     * unchanged and prints as "null".
     */
    private static String getString(Values v, String key, String defaultvalue) {
    	String val = v.getString(key);
    	if ("&nbsp;".equals(val)) {
    		return defaultvalue;
    	}
    	return val;
    }
    
    /**
     * Builds a full thread dump as one string. The ThreadDumper supplies the dump header,
     * per-thread info, headers and stack traces, plus a deadlock section when it finds one.
     */
    public static String getThreadDump(){
        StringBuffer output = new StringBuffer();
        
        ThreadMXBean mxBean = ManagementFactory.getThreadMXBean();
        // init must run before any other dumper call, because it receives the ThreadMXBean the
        // dumper works from.
        ThreadDumper dumper = getThreadDumper();
        dumper.init(mxBean);
        output.append(dumper.getDumpHeader());
        
        // The thread id snapshot is taken once, so threads started after this call are not
        // included.
        long tIds[] = mxBean.getAllThreadIds();

        for (ThreadInfo tInfo : dumper.getThreadInfo(tIds)) {
            // Null entries from the dumper's thread info array are skipped instead of being
            // printed.
            if (tInfo != null) {
                output.append(dumper.getThreadHeader(tInfo));
                output.append(dumper.getStackTrace(tInfo));
            }
        }
        // A null from getDeadlocks adds nothing, so the dump ends after the last stack trace.
        String deadlocks = dumper.getDeadlocks();
        if(deadlocks != null){
            output.append(deadlocks);
        }
        
        return output.toString();
    }
    
    /**
     * Builds the same style of dump for one thread id, without the deadlock section.
     */
    public static String getThreadDump(long threadID){
        StringBuffer output = new StringBuffer();
        
        ThreadMXBean mxBean = ManagementFactory.getThreadMXBean();
        ThreadDumper dumper = getThreadDumper();
        dumper.init(mxBean);
        output.append(dumper.getDumpHeader());

        // Integer.MAX_VALUE asks for the whole stack. ThreadMXBean returns null for an id with no
        // live thread, in which case only the dump header is returned.
        ThreadInfo tInfo = mxBean.getThreadInfo(threadID, Integer.MAX_VALUE);
        
        if (tInfo != null) {
            output.append(dumper.getThreadHeader(tInfo));
            output.append(dumper.getStackTrace(tInfo));
        }
        
        return output.toString();
    }
    
    /**
     * Picks LockInfoThreadDumper on Java 6 or later and OldThreadDumper otherwise. Both are loaded
     * by name, so neither is referenced directly in this class. If loading or instantiation fails,
     * the stack trace goes to standard error and null is returned.
     */
    private static ThreadDumper getThreadDumper(){
        ThreadDumper dumper = null;
        Class<?> clazz = null;
        try {
            if(isJava6OrHigher()){
                clazz = Class.forName("com.wm.app.b2b.server.diagnostic.LockInfoThreadDumper");
            }else{
                clazz = Class.forName("com.wm.app.b2b.server.diagnostic.OldThreadDumper");
            }
            // newInstance calls the chosen class's no-argument constructor, and the result is used
            // only through the ThreadDumper type.
            dumper = (ThreadDumper) clazz.newInstance();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return dumper;
    }
    
    /**
     * Parses java.specification.version as a float and compares it with 1.5. "1.5" gives false,
     * while "1.6", "1.8" and single-number versions such as "11" or "17" give true.
     */
    protected static boolean isJava6OrHigher(){
        String sVer = System.getProperty("java.specification.version"); //$NON-NLS-1$
        float fVer = Float.parseFloat(sVer);
        return fVer > 1.5;
    }
}
