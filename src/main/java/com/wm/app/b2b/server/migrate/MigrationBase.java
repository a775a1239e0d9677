package com.wm.app.b2b.server.migrate;

/**
 * Common base for migrators, giving each access to the migrator bean that describes it.
 */
public abstract class MigrationBase implements IMigrator {

  /**
   * Instance of the migrator bean representing this migrator. 
   */
  protected MigratorBean migratorBean;
  
  /**
   * Returns the JDBC alias needed for the migration to be successful. By
   * default, JDBC alias are not needed; therefore, return null. Subclasses with
   * JDBC alias requirement override this method to return the appropriate JDBC
   * alias.
   * 
   * @return the JDBC alias needed for the migration.
   */
  public String getJDBCAlias() {
    return null;
  }
    

  public MigratorBean getMigratorBean() {
    return migratorBean;
  }

  /**
   * Must be set before migrate runs, because subclasses read the bean's name when recording
   * events.
   */
  public void setMigratorBean(MigratorBean migratorBean) {
    this.migratorBean = migratorBean;
  }

    
}
