/*
 * Holds one resolved function, pool and driver configuration, together with the driver class, URL,
 * user and password that getJDBCConfiguration copies from them; every field starts null and the
 * setters apply no checks.
 */
package com.wm.app.b2b.server.jdbc;

import com.wm.jdbc.IJDBCConnPoolConfig;
import com.wm.jdbc.IJDBCDriverConfig;
import com.wm.jdbc.IJDBCFunctionConfig;

public class JDBCOfflineConfigData {
	private IJDBCFunctionConfig fc = null;
	private IJDBCConnPoolConfig pc = null;
	/**
	 * Can stay null when the driver file is missing and exceptions are turned off.
	 */
	private IJDBCDriverConfig dc = null;
	private String driverName = null;
	private String url = null;
	private String user = null;
	/**
	 * Holds the clear-text password after handle lookup, not the handle itself.
	 */
	private String password = null;
	
	public JDBCOfflineConfigData() {
		
	}
	
	public void setJDBCFunctionConfig(IJDBCFunctionConfig cfg) {
		fc = cfg;
	}
	
	public void setJDBCPoolConfig(IJDBCConnPoolConfig cfg) {
		pc = cfg;
	}
	
	public void setJDBCDriverConfig(IJDBCDriverConfig cfg) {
		dc = cfg;
	}
	
	public void setDriverName(String name) {
		driverName = name;
	}
	
	public void setURL(String url) {
		this.url = url;
	}
	
	public void setUser(String usr) {
		user = usr;
	}
	
	public void setPassword(String pword) {
		password = pword;
	}
	
	public IJDBCFunctionConfig getJDBCFunctionConfig() {
		return fc;
	}
	
	public IJDBCConnPoolConfig getJDBCPoolConfig() {
		return pc;
	}
	
	public IJDBCDriverConfig getJDBCDriverConfig() {
		return dc;
	}
	
	public String getDriverName() {
		return driverName;
	}
	
	public String getURL() {
		return url;
	}
	
	public String getUser() {
		return user;
	}
	
	public String getPassword() {
		return password;
	}
}
