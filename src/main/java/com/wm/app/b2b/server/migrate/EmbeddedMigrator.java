/*
 * Copies an Integration Server's embedded database folder from a source installation to a target
 * one, in one of two modes. The command-line path, migrate(IData, boolean), uses the directories
 * and reader given to the three-argument constructor and asks yes/no questions before copying or
 * replacing anything. The pipeline path, migrate(IData), takes the directories from the
 * installation data and copies unless this is an over-install. It then points Derby at the
 * target's db folder and runs the CDC step, recording messages and events along the way.
 */
package com.wm.app.b2b.server.migrate;

import com.wm.app.b2b.server.jdbc.EmbeddedDBCreator;
import com.wm.app.b2b.server.migrate.util.DirectoryProvider;
import com.wm.data.IData;
import com.wm.data.IDataUtil;
import com.wm.util.FileUtil;
import com.wm.util.Values;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.SimpleDateFormat;
import java.util.Date;

/*
* Embedded Database Migrator
*/
public class EmbeddedMigrator extends MigrationBase
{
  
  private static final String COMPONENT_NAME = "Embedded Database";
  
  /**
   * These are installation roots, not database folders; DirectoryProvider derives the embedded
   * folder from each. Only the command-line constructor sets them.
   */
  private File _srcDir;
  private File _targetDir;  
  private BufferedReader _reader = null;
  
  public static final String SRC_DIR_PARAM = "srcDir";
  public static final String TARGET_DIR_PARAM = "targetDir";
  public static final String MIGRATE_DATABASE_PARAM = "migrateEmbeddedDb";
  /**
   * This becomes true only after FileUtil.copyTo returns without throwing, and it is never reset
   * afterwards.
   */
  private boolean  copiedFromSrc = false;

  // Constructor used in command line mode
  public EmbeddedMigrator(String srcDir, String targetDir, 
                          BufferedReader reader)
  {
    _srcDir = new File(srcDir);
    _targetDir = new File(targetDir);
    _reader = reader;
  }
  
  /*
   * Constructor used by interactive mode
   */  
  public EmbeddedMigrator() {}
  
  public String getComponentName()
  {
    return COMPONENT_NAME;
  }
  
  /*
   * Not needed for Embedded Database
   */
  @Override
  public String getJDBCAlias()
  {
    return null;
  }   
  
  /*
  * Helper to prompt for yes or no answer
  */
  public static boolean promptForYesOrNo(String message, 
                                         BufferedReader input) throws IOException
  {
    boolean retVal = false;
   
    System.out.print( "\n" + message );
    System.out.print("[Y]Yes or [N]No..............................: ");

    String response = null;
    // The loop runs until a line equals Y or N ignoring case, so "y" gives true and "no" is thrown
    // away; a rejected line is read again without printing the prompt again.
    while(response == null)
    {
      // A null from readLine means end of input, so no answer can follow.
      response = input.readLine();
      if (response == null)
      {
        throw new IOException("End of input before a Y or N answer");
      }
      if ("Y".equalsIgnoreCase(response) )
      {
         retVal = true;
      }
      else if ("N".equalsIgnoreCase(response) )
      {
         retVal = false;
      }
      else
      {
        response = null;
      }
    }
    return retVal;
  }
  
  public void migrate(IData data, boolean old) throws Exception
  {
    File srcEmbeddedDir =
      DirectoryProvider.getDBEmbeddedDir(_srcDir);
  
    File targetEmbeddedDir =
      DirectoryProvider.getDBEmbeddedDir(_targetDir);
      
    // When the source has no embedded database, nothing is asked or copied.
    if ( srcEmbeddedDir.exists() )
    {
      boolean copySrc = promptForYesOrNo("Would you like to migrate embedded database from source to target?", _reader);
      
      if ( copySrc )
      {
        if (targetEmbeddedDir.exists())
        {
          boolean replaceTarget = promptForYesOrNo("Embedded database exists in the target, Would you like to replace it with source?",
                                                   _reader);
          if ( !replaceTarget )
          {
             return;
          } 
          else
          {
             // Move the target aside
             String oldSuffix = (new SimpleDateFormat("yyyyMMddHHmmss")).format(new Date());
             // The existing target is renamed by appending a 14-digit yyyyMMddHHmmss timestamp
             // with no separator, which frees the original path for the copy.
             targetEmbeddedDir.renameTo(new File(targetEmbeddedDir.getPath() + oldSuffix));
          }
        }
        // This is reached when no target existed or the user agreed to replace it; an IOException
        // here propagates and copiedFromSrc stays false.
        FileUtil.copyTo(srcEmbeddedDir, targetEmbeddedDir);
        copiedFromSrc = true;
      }
    }
  }
  
  /**
   * An existing directory is moved aside under the same timestamp naming as the command-line path;
   * a missing directory is left alone.
   */
  public static void backupEmbeddedDatabase(File embeddedDir)
  {
    if (embeddedDir.exists())
     {
        String oldSuffix = (new SimpleDateFormat("yyyyMMddHHmmss")).format(new Date());
        embeddedDir.renameTo(new File(embeddedDir.getPath() + oldSuffix));
     }
  }
  
  public void migrate(IData data) throws MigrationException
  {
    // The pipeline flag gates the whole method: when it is false, only a message is recorded and
    // no files are touched.
    boolean migrateEmbeddedDb = IDataUtil.getBoolean(data.getCursor(), MIGRATE_DATABASE_PARAM);
    
    if (!migrateEmbeddedDb)
    {
       MigrationUtil.recordMessage("embMigrationNoMigrationPerformed");      
       return;
    }
    InstallationData installationData = MigrationApp.getUserFeedbackProvider().getInstallationData();
    
    String srcDir = installationData.getSrcDir();
    String targetDir = installationData.getDestDir();
    
    File srcEmbeddedDir =
      DirectoryProvider.getDBEmbeddedDir(new File(srcDir));
  
    
    File targetEmbeddedDir =
     DirectoryProvider.getDBEmbeddedDir(new File(targetDir));
    
     MigrationUtil.recordMessage("embMigrationStartingMigration",
                                  srcEmbeddedDir.getAbsolutePath());
          
    String migratorName = migratorBean.getName();
    if (srcEmbeddedDir.exists())
    {
      // An over-install keeps the target database, so the backup and copy are skipped, but the
      // Derby step below still runs.
      boolean copySrc = !installationData.isOverInstall();
      if ( copySrc )
      {
        backupEmbeddedDatabase(targetEmbeddedDir);

        try
        {
           FileUtil.copyTo(srcEmbeddedDir, targetEmbeddedDir);
           copiedFromSrc = true;
        } catch (IOException ex)
        {
           // A failed copy is recorded as a failed migration event and then rethrown wrapped, so
           // the event log keeps the cause.
           MigrationEvent event = new MigrationEvent(migratorName, "embedded database", MigrationUtil.formatMessage("embMigrationErrDuringEmbMigration"), 
                                    false, ex.getLocalizedMessage(), ex);
           MigrationApp.addMigrationEvent(event);
           throw new MigrationException(ex);
        }
       }

        File destISDir = new File(targetDir);
	String dbRoot = destISDir.getAbsolutePath() + File.separatorChar + "db";
	// Derby reads this property as its home directory; it is set to the target's db folder before
	// the CDC call.
	System.setProperty("derby.system.home", dbRoot);
	try
        {
           EmbeddedDBCreator.handleIntegrationWithCDC();
	} catch (Exception ex)
        {
            MigrationEvent event = new MigrationEvent(migratorName, "embedded database", MigrationUtil.formatMessage("embMigrationErrDuringEmbMigration"), 
              false, ex.getLocalizedMessage(), ex);

            MigrationApp.addMigrationEvent(event);
            throw new MigrationException(ex);
        }
      MigrationUtil.recordMessage("embMigrationSuccessfulMigration");
      
      MigrationEvent event = new MigrationEvent(migratorName, "embedded database", MigrationUtil.formatMessage("embMigrationSuccessfulMigration")); 
      MigrationApp.addMigrationEvent(event); 
    } else
    {
      // A missing source database is not treated as an error: two messages are recorded and no
      // event is added.
      MigrationUtil.recordMessage("embMigrationEmbeddedDatabaseDoesNotExist",
         srcEmbeddedDir.getAbsolutePath());
      MigrationUtil.recordMessage("embMigrationNoMigrationPerformed");
    }
  }  
  
  public boolean isCopiedFromSrc()
  {
    return this.copiedFromSrc;
  }  

  // TEST  
  public static void main(String[] args ) throws Exception
  {
    String srcISDir = "c:\\temp\\src";
    String targetISDir = "c:\\temp\\target";
    
    BufferedReader input = new BufferedReader(new InputStreamReader(System.in));
    EmbeddedMigrator migrator = new EmbeddedMigrator(srcISDir, targetISDir, input);
    
    migrator.migrate(new Values());
    
  }
// END TEST 
}
