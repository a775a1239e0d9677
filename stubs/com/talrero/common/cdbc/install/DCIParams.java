/*
 * Stand-in for the maker's database component installer (the parameters of one run: where the
 * database is, which component, which action and versions).
 */
package com.talrero.common.cdbc.install;

public class DCIParams
{
    private String userName;
    private String password;
    private String dbmsType;
    private String jdbcURL;
    private String actionName;
    private String componentName;
    private String componentVersion;
    private String fromVersionCode;

    public String getUserName() { return userName; }
    public void setUserName(String s) { userName = s; }
    public String getPassword() { return password; }
    public void setPassword(String s) { password = s; }
    public String getDbmsType() { return dbmsType; }
    public void setDbmsType(String s) { dbmsType = s; }
    public String getJdbcURL() { return jdbcURL; }
    public void setJdbcURL(String s) { jdbcURL = s; }
    public String getActionName() { return actionName; }
    public void setActionName(String s) { actionName = s; }
    public String getComponentName() { return componentName; }
    public void setComponentName(String s) { componentName = s; }
    public String getComponentVersion() { return componentVersion; }
    public void setComponentVersion(String s) { componentVersion = s; }
    public String getFromVersionCode() { return fromVersionCode; }
    public void setFromVersionCode(String s) { fromVersionCode = s; }
}
