package com.wm.app.b2b.server.migrate.util;

import java.io.File;

/**
 * Directory names for webMethods Integration Server installations.  This class
 * also includes utility methods for locating those directories based on an
 * installation directory provided by the caller.
 *
 *
 */
public class DirectoryProvider {

    /**
     * Paths are relative to an installation directory; each getter joins them with java.io.File,
     * so no separator is hardcoded.
     */
    private static final String PACKAGE_DIR = "packages";
    private static final String CONFIG_DIR = "config";
    private static final String JDBC_DIR = "jdbc";
    private static final String JDBC_POOL_DIR = "pool";
    private static final String JDBC_FUNCTION_DIR = "function";
    private static final String JDBC_DRIVER_DIR = "driver";
    private static final String SECURITY_DIR = "security";
    private static final String SECURITY_PASSMAN_DIR = "passman";
    private static final String CACHING_DIR = "caching";
    private static final String JNDI_DIR = "jndi";
    private static final String DB_DIR = "db";
    private static final String EMBEDDED_DIR = "embedded";
    private static final String LIB_DIR = "lib";
    private static final String BIN_DIR = "bin";
    private static final String MIGRATE_DIR = "migrate";
    private static final String UPDATES_DIR = "updates";


    /**
     * Get the lib directory path for an IS installation directory.
     *
     * @param installDir The installation directory path.
     *
     * @return the lib directory path for the specified installation directory.
     */
    public static File getLibDir(File installDir) {
        return new File(installDir, LIB_DIR);
    }


    /**
     * Get the packages directory path for an IS installation directory.
     *
     * @param installDir The installation directory path.
     *
     * @return the packages directory path for the specified installation directory.
     */
    public static File getPackageDir(File installDir) {
        return new File(installDir, PACKAGE_DIR);
    }


    /**
     * Get the config directory path for an IS installation directory.
     *
     * @param installDir The installation directory path.
     *
     * @return the config directory path for the specified installation directory.
     */
    public static File getConfigDir(File installDir) {
        return new File(installDir, CONFIG_DIR);
    }


    /**
     * Get the JDBC config directory path for an IS installation directory.
     *
     * @param installDir The installation directory path.
     *
     * @return the JDBC directory path for the specified installation directory.
     */
    public static File getJDBCDir(File installDir) {
        // For installDir "IS" this gives IS/config/jdbc.
        return new File(getConfigDir(installDir), JDBC_DIR);
    }


    /**
     * Get the JDBC pools config directory path for an IS installation directory.
     *
     * @param installDir The installation directory path.
     *
     * @return the JDBC pools config directory path for the specified installation directory.
     */
    public static File getJDBCPoolDir(File installDir) {
        // For installDir "IS" this gives IS/config/jdbc/pool.
        return new File(getJDBCDir(installDir), JDBC_POOL_DIR);
    }


    /**
     * Get the JDBC functions config directory path for an IS installation directory.
     *
     * @param installDir The installation directory path.
     *
     * @return the JDBC functions directory path for the specified installation directory.
     */
    public static File getJDBCFunctionDir(File installDir) {
        return new File(getJDBCDir(installDir), JDBC_FUNCTION_DIR);
    }


    /**
     * Get the JDBC drivers data directory path for an IS installation directory.
     *
     * @param installDir The installation directory path.
     *
     * @return the JDBC drivers data directory path for the specified installation directory.
     */
    public static File getJDBCDriverDir(File installDir) {
        return new File(getJDBCDir(installDir), JDBC_DRIVER_DIR);
    }


    /**
     * Get the caching config directory path for an IS installation directory.
     *
     * @param installDir The installation directory path.
     *
     * @return the caching config directory path for the specified installation directory.
     */
    public static File getCachingDir(File installDir) {
        return new File(getConfigDir(installDir), CACHING_DIR);
    }


    /**
     * Get the JNDI config directory path for an IS installation directory.
     *
     * @param installDir The installation directory path.
     *
     * @return the JNDI config directory path for the specified installation directory.
     */
    public static File getJNDIDir(File installDir) {
        return new File(getConfigDir(installDir), JNDI_DIR);
    }


    /**
     * Get the security config directory path for an IS installation directory.
     *
     * @param installDir The installation directory path.
     *
     * @return the security config directory path for the specified installation directory.
     */
    public static File getSecurityDir(File installDir) {
        return new File(getConfigDir(installDir), SECURITY_DIR);
    }

    /**
     * Resolves to config/security/passman under the installation directory, for example
     * IS/config/security/passman.
     */
    public static File getSecurityPassmanDir(File installDir) {
        return new File(getSecurityDir(installDir), SECURITY_PASSMAN_DIR);
    }


    /**
     * Get the db directory path for an IS installation directory.
     *
     * @param installDir The installation directory path.
     *
     * @return the db directory path for the specified installation directory.
     */
    public static File getDBDir(File installDir) {
        return new File(installDir, DB_DIR);
    }


    /**
     * Get the embedded db directory path for an IS installation directory.
     *
     * @param installDir The installation directory path.
     *
     * @return the embedded db directory path for the specified installation directory.
     */
    public static File getDBEmbeddedDir(File installDir) {
        // For installDir "IS" this gives IS/db/embedded.
        return new File(getDBDir(installDir), EMBEDDED_DIR);
    }


    /**
     * Get the bin directory path for an IS installation directory.
     *
     * @param installDir The installation directory path.
     *
     * @return the bin directory path for the specified installation directory.
     */
    public static File getBinDir(File installDir) {
        return new File(installDir, BIN_DIR);
    }


    /**
     * Get the migrate directory path for an IS installation directory.
     *
     * @param installDir The installation directory path.
     *
     * @return the migrate directory path for the specified installation directory.
     */
    public static File getMigrateDir(File installDir) {
        // The migrate directory sits under bin, not at the top level: IS gives IS/bin/migrate.
        return new File(getBinDir(installDir), MIGRATE_DIR);
    }


    /**
     * Get the updates directory path for an IS installation directory.
     *
     * @param installDir The installation directory path.
     *
     * @return the updates directory path for the specified installation directory.
     */
    public static File getUpdatesDir(File installDir) {
        return new File(installDir, UPDATES_DIR);
    }



}
