package com.wm.app.b2b.server.diagnostic;

import com.wm.app.audit.AuditException;
import com.wm.app.b2b.server.AuditLogManager;
import com.wm.app.b2b.server.JournalLog;
import com.wm.data.IData;
import com.wm.data.IDataCursor;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipOutputStream;

public class LogDataCollector {
	/**
	 * Number of hours, whose log and stats files should be included in the diagnostic zip file.
	 */
	public static final String DIAG_PROP_LOGPERIOD = "watt.server.diagnostic.logperiod"; 

	public synchronized static void getLogData(OutputStream out) throws IOException {
		getLogData(out,0);
	}

	/**
	 * Get the log data and write it to the given outputstream. If note size is specified (non zero), 
	 * files exceeding this limit will not be included. 
	 * 
	 * @param out Output stream where the log data will lie. It will be zipped contents.
	 * @param noteSize Max Note size. 0 means no limit (all files will be included).
	 * @throws IOException
	 */
	public synchronized static void getLogData(OutputStream out, long noteSize) throws IOException  {

		List<String> filesNotAdded = new ArrayList<String>();
		
		// Reads a JVM system property, not server config; defaults to 6 hours.
		int logperiod = Integer.getInteger(DIAG_PROP_LOGPERIOD, 6);

		//If the property is set to 0, do not fetch the log information
		if (logperiod == 0) return;

		// Create a vector of all the dates in one of the periods
		GregorianCalendar startCal = new GregorianCalendar();
		GregorianCalendar endCal = new GregorianCalendar();
		// endCal starts logperiod hours back and steps a day at a time, giving one yyyyMMdd stamp
		// per day from then through today, e.g. 6 hours at 02:00 gives yesterday and today.
		endCal.add(GregorianCalendar.HOUR,-1 * logperiod);
		Vector<String> dates = new Vector<String>();
		StringBuffer sb = null;

		int curDay = startCal.get(GregorianCalendar.DAY_OF_YEAR);
		int curYear = startCal.get(GregorianCalendar.YEAR);

		do {
			sb = new StringBuffer();
			// Get the dates for which log files should be included
			sb.append(endCal.get(GregorianCalendar.YEAR));
			sb.append(LogDataCollector.convert(endCal.get(GregorianCalendar.MONTH) + 1));
			sb.append(LogDataCollector.convert(endCal.get(GregorianCalendar.DAY_OF_MONTH)));
			dates.addElement(sb.toString());
			endCal.add(GregorianCalendar.HOUR, 24);

		} while (endCal.get(GregorianCalendar.YEAR) < curYear || endCal.get(GregorianCalendar.DAY_OF_YEAR) <= curDay);


		// The caller must pass a ZipOutputStream.
		ZipOutputStream zipout = (ZipOutputStream)out;
		String logFileName = JournalLog.getLogOption(); 
		if (logFileName == null || logFileName.length() == 0) { 
			logFileName = "logs/server.log"; 
		}
		// Files that are absent count as added; only files over noteSize are listed as not added.
		if(!addFile(zipout, logFileName, noteSize)){
			filesNotAdded.add(logFileName);
		}
		if(!addFile(zipout, "logs/stats.log", noteSize)){
			filesNotAdded.add("logs/stats.log");
		}
		for (String date : dates) {
			if(!addFile(zipout, logFileName + "." + date, noteSize)){
				filesNotAdded.add(logFileName + "." + date);
			}
			if(!addFile(zipout, "logs/stats" + date + ".log", noteSize)){
				filesNotAdded.add("logs/stats" + date + ".log");
			}
		}
		// Get the audit records
		endCal = new GregorianCalendar();
		startCal = new GregorianCalendar();
		startCal.add(GregorianCalendar.HOUR, -1 * logperiod);
		// HH is the 0-23 hour field, so midnight prints as 00.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		String startDate = sdf.format(startCal.getTime());
		String endDate = sdf.format(endCal.getTime());
		try {
			IData[] logRecords = AuditLogManager.getAuditLog(Integer.MAX_VALUE, false, startDate, endDate);
			if(!addTempFileToZip(zipout, "service.log", logRecords, noteSize)){
				filesNotAdded.add("service.log");
			}
			
			logRecords = AuditLogManager.getAuditAssocLog(Integer.MAX_VALUE, false, startDate, endDate);
			if(!addTempFileToZip(zipout, "serviceassoc.log", logRecords, noteSize)){
				filesNotAdded.add("serviceassoc.log");
			}
			
			logRecords = AuditLogManager.getErrorLog(Integer.MAX_VALUE, false, startDate, endDate);
			if(!addTempFileToZip(zipout, "error.log", logRecords, noteSize)){
				filesNotAdded.add("error.log");
			}
			
			logRecords = AuditLogManager.getSessionLog(Integer.MAX_VALUE, false, startDate, endDate);
			if(!addTempFileToZip(zipout, "session.log", logRecords, noteSize)){
				filesNotAdded.add("session.log");
			}
			
			logRecords = AuditLogManager.getSecurityLog(Integer.MAX_VALUE, false, startDate, endDate);
			if(!addTempFileToZip(zipout, "security.log", logRecords, noteSize)){
				filesNotAdded.add("security.log");
			}
			
			logRecords = AuditLogManager.getTxInLog(Integer.MAX_VALUE, false, startDate, endDate);
			if(!addTempFileToZip(zipout, "txin.log", logRecords, noteSize)){
				filesNotAdded.add("txin.log");
			}
			
			logRecords = AuditLogManager.getTxOutLog(Integer.MAX_VALUE, false, startDate, endDate);
			if(!addTempFileToZip(zipout, "txout.log", logRecords, noteSize)){
				filesNotAdded.add("txout.log");
			}
			logRecords = AuditLogManager.getLog("Process Logger", Integer.MAX_VALUE, false, startDate, endDate);
			if(!addTempFileToZip(zipout, "process.log", logRecords, noteSize)){
				filesNotAdded.add("process.log");
			}
			
			// The warning file is only written when the audit records were read; an AuditException
			// skips it even if log files were left out.
			if(filesNotAdded.size() > 0){
				addErrorFileToZip(zipout, filesNotAdded, noteSize);
			}
		}
		// Failed to get audit records not severe.
		catch (AuditException ae) {
			ae.printStackTrace();
		}
	}

	/**
	 * No records, or null, means nothing to add and counts as success.
	 */
	private static boolean addTempFileToZip(ZipOutputStream zos, String fname, IData[] records, long noteSize) throws IOException {
		
		if (records != null && records.length != 0) {
			String dir = "logs";	
			// The temporary file is written under the logs directory with the entry name and
			// deleted after zipping.
			File file = createTempFile(dir, fname, records);
			boolean isFileAdded = addFile(zos, file, noteSize);
			file.delete();
			return isFileAdded;
		}
		return true;
	}
	
	// Add a file to the zip file saying some files are missing.
	private static void addErrorFileToZip(ZipOutputStream zos, List<String> filesNotAdded, long noSize) throws IOException {
		if (filesNotAdded.size() > 0) {
			String dir = "logs";
			File file = new File(dir,"diagnosticwarning.txt");
			PrintWriter pw = new PrintWriter(new FileWriter(file));
			String msg = "Following log files are not added in the zip file, as it exceeds maximum size specified in bytes - " + noSize + ".";
			pw.println(msg);
			pw.println(filesNotAdded.toString());
			pw.flush();
			// Limit 0 so the warning file itself is never skipped for size.
			addFile(zos, file, 0);
			pw.close();

			file.delete();
		}
	}

	private static File createTempFile(String dir, String fname, IData[] records) throws IOException {
		File file = new File(dir, fname);
		PrintWriter pw = new PrintWriter(new FileWriter(file));
		StringBuffer sb = new StringBuffer();
		for (IData record : records) {
			sb.setLength(0);
			IDataCursor cur = record.getCursor();
			while (cur.next()) {
				Object val = cur.getValue();
				if (val != null) {
					if (val instanceof String) {
						sb.append(val);
					} else if (val instanceof String[]) {
						for (String str : (String[])val) {
							sb.append(str);
							sb.append('\n');
						}
						// Drop the trailing newline added after the last element
						if (((String[])val).length > 0) {
							sb.setLength(sb.length() - 1);
						}
					} else {
						throw new IOException("Unexpected datatype: " + val.getClass().getName());
					}
					// Tab separates a record's fields; each record becomes one line.
					if (cur.hasMoreData()) {
						sb.append('\t');
					}
				}
			}
			pw.println(sb.toString());
			cur.destroy();
		}
		pw.close();
		return file;
	}
	
	private static boolean addFile(ZipOutputStream zipout, String filename, long noteSize) throws ZipException, IOException {
		File f = new File(filename);
		// If file is not present, return
		if (!f.exists()) return true;
		return addFile(zipout, f, noteSize);
	}

	//Returns true if the specified file is added in zip, false if file is not added
	// (i.e. file size is greater than max file size limit).
	private static boolean addFile(ZipOutputStream zipout, File file, long maxFileSizeLimit) throws ZipException, IOException {
		
		//If size of file is more than max size limit, return false
		if(file.length() > maxFileSizeLimit && maxFileSizeLimit != 0){
			return false;
		}
		
		// Append logs at the start of the file path
		StringBuffer entryName = new StringBuffer("logs/");
		entryName.append(file.getName());

		// Put the file itself into the zip file.
		zipout.putNextEntry(new ZipEntry(entryName.toString()));

		// Add the file to the zip file
		BufferedInputStream bis = new BufferedInputStream(new FileInputStream(file), 40000);
		byte[] data = new byte[40000];
		int bytesRead;
		while ((bytesRead = bis.read(data, 0, data.length)) >= 0) {
			zipout.write(data, 0, bytesRead);
		}
		// Close the zipentry and the file.
		zipout.closeEntry();
		bis.close();
		//Return true as file successfully added to zip.
		return true;
	}
	
	private static String convert(int value) {
		// Pads a month or day to two digits, e.g. 7 gives "07".
		if (value >= 10) return new Integer(value).toString();
		return "0" + value;
	}

}
