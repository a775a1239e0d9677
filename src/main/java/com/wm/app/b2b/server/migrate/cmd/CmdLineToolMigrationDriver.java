/*
 * Runs a console migration of server configuration from a source installation to a destination
 * installation, either interactively or silently. main first turns command-line flags into system
 * properties, falling back to installer-supplied properties. It then resolves the source
 * directory, source version, destination directory and over-install flag from an optional import
 * file, those properties, or console prompts; in silent mode, wherever a prompt would be needed it
 * throws MigrationException instead. After validate checks these values, main builds the driver,
 * then loads imported migrator data or gathers it, confirms it, optionally exports it, and
 * performs the migration after a final yes/no. The instance's display methods send normal output
 * to stdout and warnings or errors to stderr, while continueOnError reads the isSilentMigrate
 * field that main sets.
 */
package com.wm.app.b2b.server.migrate.cmd;

import com.wm.app.b2b.server.migrate.IMigrationImporter;
import com.wm.app.b2b.server.migrate.IMigratorClient;
import com.wm.app.b2b.server.migrate.InstallationData;
import com.wm.app.b2b.server.migrate.MigrationDriverLite;
import com.wm.app.b2b.server.migrate.MigrationException;
import com.wm.app.b2b.server.migrate.MigrationUtil;
import com.wm.app.b2b.server.migrate.MigratorContainer;
import com.wm.app.b2b.server.migrate.MigratorProvider;
import com.wm.data.IData;
import com.wm.data.IDataUtil;
import com.wm.util.Files;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

/**
 * A command line tool to migrate Integration Server's configuration from
 * a previous version to a newly installed version.
 */
public class CmdLineToolMigrationDriver extends MigrationDriverLite {
    /**
     * Set by main right after construction, not by the constructor; continueOnError uses it to
     * choose between prompting and reading a system property.
     */
    private boolean isSilentMigrate;
    /**
     * Marker that getDestDir looks for in the working directory to build a default destination
     * path.
     */
    private static final String IS_DIR = "IntegrationServer";

    protected CmdLineToolMigrationDriver(String srcDir, String srcVersion, String destDir, String destVersion, boolean isOverInstall) throws MigrationException {
        super(srcDir, srcVersion, destDir, destVersion, isOverInstall);
    }

    public void displayMessage(String message) {
        System.out.println(message);
        System.out.flush();
    }

    /**
     * The throwable is not printed; only the message reaches stdout.
     */
    public void displayMessage(String message, Throwable ex) {
        displayMessage(message);
    }

    public void displayWarningMessage(String message) {
        System.err.println(message);
        System.err.flush();
    }

    /**
     * The throwable is dropped here as well; only the message goes to stderr.
     */
    public void displayWarningMessage(String message, Throwable ex) {
        displayWarningMessage(message);
        System.err.flush();
    }

    public void displayErrorMessage(String message) {
        System.err.println(message);
        System.err.flush();
    }

    public void displayErrorMessage(String message, Throwable ex) {
        displayErrorMessage(message);
        System.err.flush();
    }

    /**
     * Interactive runs embed the error in a yes/no prompt, and an IOException while prompting
     * leaves the answer false. Silent runs read watt.migrate.error.continue, which processArgs
     * fills from -continueOnError. Boolean.getBoolean is true only for "true" in any case, so an
     * absent property stops the migration.
     */
    public boolean continueOnError(String message) {
        boolean continueOnError = false;

        if (!(isSilentMigrate)) {
            try {
                message = MigrationUtil.formatMessage("cmdMigrationDriverPromptDuringError", message);
                continueOnError = MigrationUtil.promptForYesOrNo(message);
            } catch (IOException ex) {
                // A failed prompt means: do not continue.
            }
        } else {
            // -Dwatt.migrate.error.continue=true
            continueOnError = Boolean.getBoolean("watt.migrate.error.continue");
        }

        return continueOnError;
    }

    @Override
    protected IMigratorClient getMigratorClient(MigratorContainer container) {
        // Each container's console client is used, so gathering, import and export all act on the
        // same client objects.
        return container.getCmdLineClient();
    }

    /**
     * Each recognized flag, matched ignoring case, takes the next argument as its value and copies
     * it into a watt.migrate.* system property. Unknown arguments are skipped, and a flag in last
     * position with no value is ignored. Example: "-srcDir /old -silent true" sets
     * watt.migrate.srcDir=/old and watt.migrate.silent=true.
     */
    private static void processArgs(String[] args) {
        for (int i = 0; i < args.length; i++) {
            if (args[i].equalsIgnoreCase("-srcDir") && (args.length > i+1)) {
                System.setProperty("watt.migrate.srcDir", args[i+1]);
                // Skips the consumed value so it is not examined as a flag.
                i++;
            } else if (args[i].equalsIgnoreCase("-srcFile") && (args.length > i+1)) {
                System.setProperty("watt.migrate.srcFile", args[i+1]);
                i++;
            } else if (args[i].equalsIgnoreCase("-destDir") && (args.length > i+1)) {
                System.setProperty("watt.migrate.destDir", args[i+1]);
                i++;
            } else if (args[i].equalsIgnoreCase("-srcVersion") && (args.length > i+1)) {
                System.setProperty("watt.migrate.srcVersion", args[i+1]);
                i++;
            } else if (args[i].equalsIgnoreCase("-overInstall") && (args.length > i+1)) {
                System.setProperty("watt.migrate.isOverInstall", args[i+1]);
                i++;
            } else if (args[i].equalsIgnoreCase("-silent") && (args.length > i+1)) {
                System.setProperty("watt.migrate.silent", args[i+1]);
                i++;
            } else if (args[i].equalsIgnoreCase("-importFile") && (args.length > i+1)) {
                System.setProperty("watt.migrate.import.file", args[i+1]);
                i++;
            } else if (args[i].equalsIgnoreCase("-continueOnError") && (args.length > i+1)) {
                System.setProperty("watt.migrate.error.continue", args[i+1]);
                i++;
            }
        }

        // Fall back to the properties the installer may have specified.
        String srcVersion = System.getProperty("watt.migrate.srcVersion");

        // A command-line value wins; the installer property is copied over only when it is
        // non-blank. The same pattern follows for over-install and the destination directory.
        if (srcVersion == null) {
            srcVersion = System.getProperty("watt.installer.migrate.srcVersion");
            if ((srcVersion != null) && (srcVersion.trim().length() != 0)) {
                System.setProperty("watt.migrate.srcVersion", srcVersion);
            }
        }

        String overInstall = System.getProperty("watt.migrate.isOverInstall");

        if (overInstall == null) {
            overInstall = System.getProperty("watt.installer.migrate.isOverInstall");
            if ((overInstall != null) && (overInstall.trim().length() != 0)) {
                System.setProperty("watt.migrate.isOverInstall", overInstall);
            }
        }

        String destDir = System.getProperty("watt.migrate.destDir");

        if (destDir == null) {
            destDir = System.getProperty("watt.installer.migrate.destDir");
            if ((destDir != null) && (destDir.trim().length() != 0)) {
                System.setProperty("watt.migrate.destDir", destDir);
            }
        }

        String srcDir = System.getProperty("watt.migrate.srcDir");

        // The source directory is derived only when -srcDir is absent and some over-install value
        // exists. For an in-place (over-install) migration the source is the destination
        // directory; otherwise the installer's source directory is used. A blank over-install
        // value parses as false.
        if (overInstall != null && srcDir == null) {
             boolean isOverInstall = (Boolean.valueOf(overInstall)).booleanValue();
            if (isOverInstall) {
                srcDir = destDir;
            } else {
                srcDir = System.getProperty("watt.installer.migrate.srcDir");
            }

            if ((srcDir != null) && (srcDir.trim().length() != 0))
                System.setProperty("watt.migrate.srcDir", srcDir);
        }
    }

    /**
     * Returns an importer loaded from a readable file. A readable file that was named is used
     * directly. Otherwise, silent mode fails with MigrationException, and interactive mode keeps
     * prompting until the entered path can be read.
     */
    private static IMigrationImporter getIMigrationImporter
    (
        String importFileName,
        boolean isSilentMigrate
    )   throws MigrationException, IOException
    {
        boolean continueForPrompt = true ;
        File importFile = null ;

        if (importFileName != null) {
            importFile = new File(importFileName);
            // continueForPrompt stays true while no readable file is known yet.
            continueForPrompt = ! importFile.canRead();
        }

        // User did not specify a valid import file name!

        if (isSilentMigrate && continueForPrompt) {
            throw new MigrationException
            (
                MigrationUtil.formatMessage("cmdMigrationDriverInvalidImportFileMsg", importFileName)
            ) ;
        }

        while (continueForPrompt) {

            importFileName = MigrationUtil.promptForMessage
            (
                MigrationUtil.formatMessage("cmdMigrationDriverPromptImportFileName")
            ) ;

            importFile = new File(importFileName);

            if (importFile.canRead()) {
                continueForPrompt = false ;
            }
        }

        IMigrationImporter importer = new CmdLineToolMigrationImporter();

        try {
            // A load failure propagates unchanged as MigrationException.
            importer.loadConfiguration(importFile);
            return importer ;
        } catch (MigrationException ex) {
            throw ex ;
        }
    }

    /**
     * Reached only when neither the import file nor the properties gave a version, so silent mode
     * cannot recover and throws. Interactive mode first tries to detect the version from srcDir,
     * then prompts with the list of supported versions until a valid one is entered.
     */
    private static String getSrcVersion
    (
        boolean isSilentMigrate,
        String srcDir
    )   throws MigrationException, IOException
    {
        String srcVersion = null ;

        if (isSilentMigrate) {
            throw new MigrationException
            (
                MigrationUtil.formatMessage("cmdMigrationDriverNoSrcVersionMsg")
            ) ;
        }

        srcVersion = MigrationUtil.getVersion(srcDir);

        boolean continueForPrompt = true ;

        while (continueForPrompt && srcVersion == null) {

            srcVersion = MigrationUtil.promptForMessage
            (
                MigrationUtil.formatMessage("cmdMigrationDriverPromptInputSrcVersion", MigratorProvider.instance().getSrcVersions())
            ) ;

            if (srcVersion == null) {   // End of input: no version can follow.
                throw new EOFException();
            }

            // An unsupported entry clears srcVersion so the loop repeats after showing the
            // supported list again.
            if (! MigratorProvider.instance().isValidSrcVersion(srcVersion)) {

                continueForPrompt = true ;
                srcVersion = null ;

                MigrationUtil.promptMessage
                (
                    MigrationUtil.formatMessage("cmdMigrationDriverInvalidSrcVersionMsg", MigratorProvider.instance().getSrcVersions())
                ) ;

                continue ;
            }

            continueForPrompt = false ;
        }

        return srcVersion ;
    }

    /**
     * Interactive only. If the working directory contains "IntegrationServer", the path is cut
     * just after its first occurrence and offered as the default; e.g.
     * "/opt/IntegrationServer/bin" gives "/opt/IntegrationServer". Otherwise the prompt offers no
     * default.
     */
    private static String getDestDir
    (
         boolean isSilentMigrate,
         String userDir
    )   throws MigrationException, IOException
    {
        String destDir = null ;

        if (isSilentMigrate) {   // Silent run.
            throw new MigrationException(MigrationUtil.formatMessage("cmdMigrationDriverNoDestDirMsg"));
        } else {
            if (userDir.contains(IS_DIR)) {
                userDir = userDir.substring(0, userDir.indexOf(IS_DIR) + IS_DIR.length());
                destDir = MigrationUtil.promptForDefaultMessage
                (
                    MigrationUtil.formatMessage("cmdMigrationDriverPromptInputDestDir", userDir), userDir
                ) ;
            } else {
                destDir = MigrationUtil.promptForMessage
                (
                    MigrationUtil.formatMessage("cmdMigrationDriverPromptInputDestDir")
                ) ;
            }
        }

        return destDir ;
    }

    /**
     * Both directories must exist, and the version must be non-null and one of the provider's
     * supported source versions; any failure throws before a driver is built.
     */
    private static void validate
    (
        String srcDir,
        String destDir,
        String srcVersion
    ) throws MigrationException
    {
         File f = new File(srcDir);

         if (!f.exists()) {
             throw new MigrationException(MigrationUtil.formatMessage("cmdMigrationDriverInvalidSrcDirMsg", srcDir));
         }
         f = new File(destDir);

         if (!f.exists()) {
             throw new MigrationException(MigrationUtil.formatMessage("cmdMigrationDriverInvalidSrcDirMsg", destDir));
         }

         if (srcVersion == null) {
              throw new MigrationException(MigrationUtil.formatMessage("cmdMigrationDriverInvalidSrcVersionMsg", MigratorProvider.instance().getSrcVersions()));
         } else if (!MigratorProvider.instance().isValidSrcVersion(srcVersion)) {
             throw new MigrationException(MigrationUtil.formatMessage("cmdMigrationDriverInvalidSrcVersionMsg", MigratorProvider.instance().getSrcVersions()));
         }
    }

   /**
    * Runs the command line tool to migrate Integration Server's
    * configuration data.
    *
    * @param    args
    *               A list of command line arguments.
    */
    public static void main(String[] args) throws MigrationException, IOException {
        MigrationUtil.recordMessage("cmdMigrationDriverStartMsg");

        String srcDir = null;
        String srcVersion = null;
        String destDir = null;
        String destVersion = null;
        String isOverInstallStr = null;

        IData importedData = null ;

        processArgs(args);
        String isSilentMigrateStr = System.getProperty("watt.migrate.silent");
        // Only "true", ignoring case, turns silent mode on; an absent property or any other value
        // means interactive.
        boolean isSilentMigrate = Boolean.parseBoolean(isSilentMigrateStr);

        boolean isImportData = false ;

        String importFileName = System.getProperty("watt.migrate.import.file");

        // Naming an import file implies importing. Silent mode without one is an error because it
        // cannot gather migrator data by prompting.
        if (importFileName != null) {
            isImportData = true ;
        } else if (isSilentMigrate) {
            // User did not specify a import file name!

            throw new MigrationException
            (
                MigrationUtil.formatMessage("cmdMigrationDriverNoImportFileMsg")
            );
        } else {
             isImportData = MigrationUtil.promptForYesOrNo(MigrationUtil.formatMessage("cmdMigrationDriverPromptImportData"));
        }

        if (isImportData) {
            IMigrationImporter importer = getIMigrationImporter(importFileName, isSilentMigrate);
            importedData = importer.getDataImported() ;

            // Imported values act only as defaults; the watt.migrate.* properties read below
            // override srcVersion and isOverInstall.
            srcVersion = IDataUtil.getString(importedData.getCursor(), "srcVersion");
            destVersion = IDataUtil.getString(importedData.getCursor(), "destVersion");
            isOverInstallStr = IDataUtil.getString(importedData.getCursor(), "isOverInstall");
            }
            String userDir = System.getProperty("user.dir");

            String srcFile = System.getProperty("watt.migrate.srcFile");
            // A -srcFile archive takes precedence over -srcDir. It is unzipped into a new
            // directory under the working directory, named "extractedIS" plus the current time to
            // the second.
            if (srcFile != null && srcFile.trim().length() != 0) {
                File srcZipFile = new File(srcFile);
                FileInputStream inStream = new FileInputStream(srcZipFile);

                String extractDirSuffix = (new SimpleDateFormat("yyyyMMddHHmmss")).format(new Date());
                File extractDir = new File(userDir, "extractedIS" + extractDirSuffix);
                Files.unzip(inStream, extractDir);

                srcDir = extractDir.getAbsolutePath();
            }
            else {
                srcDir = System.getProperty("watt.migrate.srcDir");
            }

            // A property value replaces the imported version; the imported one is the fallback.
            srcVersion = System.getProperty("watt.migrate.srcVersion", srcVersion);
            destDir = System.getProperty("watt.migrate.destDir");
            if (destVersion == null) {
                // Fallback destination version when no import supplied one.
                destVersion = "8.2.0";
            }

            isOverInstallStr = System.getProperty("watt.migrate.isOverInstall", isOverInstallStr);

            if (srcDir == null) {
                if (isSilentMigrate) {   // Silent run.
                    throw new MigrationException(MigrationUtil.formatMessage("cmdMigrationDriverNoSrcDirMsg"));
            } else {
                srcDir = MigrationUtil.promptForMessage(MigrationUtil.formatMessage("cmdMigrationDriverPromptInputSrcDir"));
            }
        }
        if (srcVersion == null) {
            srcVersion = getSrcVersion(isSilentMigrate, srcDir);
        }
        // When both directories are known, over-install is decided by plain string equality of the
        // paths, overriding any flag or imported value; e.g. "/a" and "/a/" count as different.
        if(srcDir !=null && destDir !=null) {
            if (srcDir.equals(destDir)) {
                isOverInstallStr = Boolean.toString(true);

            } else {
                isOverInstallStr = Boolean.toString(false);
            }
        }
        boolean isOverInstall = Boolean.parseBoolean(isOverInstallStr);

        // Still null only if a directory is unknown and no flag or import set it. Interactive runs
        // ask; silent runs leave isOverInstall false, because parseBoolean(null) is false.
        if (isOverInstallStr == null) {
            if (isSilentMigrate) {
                MigrationUtil.formatMessage("cmdMigrationDriverNoIsOverInstallMsg");
            } else {
                isOverInstall = MigrationUtil.promptForYesOrNo(MigrationUtil.formatMessage("cmdMigrationDriverPromptIsOverInstall"));
            }
        }
        // An in-place migration forces the destination to equal the source.
        if (isOverInstall) {
            destDir = srcDir;
        } else if (destDir == null) {
             destDir = getDestDir(isSilentMigrate, userDir);
        }

        validate(srcDir, destDir, srcVersion);

        CmdLineToolMigrationDriver migrationDriver = null;

        try {
            migrationDriver = new CmdLineToolMigrationDriver(srcDir, srcVersion, destDir, destVersion, isOverInstall);
            // Must be set before continueOnError can run during gathering or migration.
            migrationDriver.isSilentMigrate = isSilentMigrate;
        } catch (MigrationException ex) {
            throw ex;
        }

        // Fetched before gathering so that the exporter below sees the same containers whose
        // clients hold the data.
        List<MigratorContainer> containers = migrationDriver.getMigratorContainers();

        // Imported data replaces interactive gathering entirely.
        if (isImportData) {
            migrationDriver.setMigrationData(importedData);
        } else {
            migrationDriver.gatherMigrationData();
        }

        migrationDriver.confirmMigrationData();

        InstallationData installationData = migrationDriver.getInstallationData();

        boolean exportData = false ;

        // Silent runs never export.
        if (!isSilentMigrate) {
            exportData =  MigrationUtil.promptForYesOrNo(MigrationUtil.formatMessage("cmdMigrationDriverPromptExportData"));
        }

        if (exportData) {
            CmdLineToolMigrationExporter exporter = new CmdLineToolMigrationExporter(containers, installationData);

            try {
                final File migrateDataFile = new File("migrate.dat");
                // Writes to migrate.dat in the working directory; an export MigrationException is
                // swallowed and the migration continues.
                export(exporter, migrateDataFile);
            } catch (MigrationException ex) {
                    // A failed export does not stop the migration.
                }
        }

        boolean continueMigration = true ;

        // Silent runs proceed without a final confirmation.
        if (!isSilentMigrate) {
            continueMigration = MigrationUtil.promptForYesOrNo
            (
                MigrationUtil.formatMessage("cmdMigrationDriverPromptContinueMigration")
            );
        }

        if (continueMigration) {
            migrationDriver.performMigration();
            migrationDriver.summarizeMigration();
        } else {
            MigrationUtil.recordMessage("cmdMigrationDriverNotContinueMigrationConfirm");
            MigrationUtil.recordMessage("cmdMigrationDriverEndMsg");
        }

        // Exits with status 0 whether the migration ran or was declined; earlier exceptions leave
        // main before reaching this line.
        System.exit(0) ;
    }
}
