package com.wm.app.b2b.server.migrate;

public class MigratorContainer
{
  /**
   * The migrator bean that defines this migrator
   */
  private MigratorBean migratorBean;

  /**
   * The migrator
   */
  private IMigrator migrator;

  /**
   * The UI client for the migrator
   */
  private IMigratorClient uiClient;

  /**
   * The command line client for the migrator
   */
  private IMigratorClient cmdLineClient;

  /** flag if the object correctly init or not */
  private boolean isInitialized = false;

  /**
   * Create a migrator container; this associates a migrator bean with its
   * corresponding migrator implementation and UI classes (if any).
   * 
   * @param bean
   *          the migrator bean
   * 
   * @throws MigrationException
   */
  public MigratorContainer(MigratorBean bean)
      throws MigrationException
  {
    super();

    try
    {
      this.migratorBean = bean;

      Class clazz;

      clazz = Class.forName(bean.getMigratorClass());
      migrator = (IMigrator) clazz.newInstance();
      migrator.setMigratorBean(this.migratorBean);

      String cmdClass = bean.getCmdClass();
      // Blank or null client class names are skipped, leaving that client null.
      if (cmdClass != null && cmdClass.trim().length() > 0)
      {
        clazz = Class.forName(cmdClass);
        cmdLineClient = (IMigratorClient) clazz.newInstance();
        cmdLineClient.setMigratorBean(this.migratorBean);
      }

      String uiClass = bean.getUIClass();
      if (uiClass != null && uiClass.trim().length() > 0)
      {
        clazz = Class.forName(bean.getUIClass());
        uiClient = (IMigratorClient) clazz.newInstance();
        uiClient.setMigratorBean(this.migratorBean);
      }
      // Only set when every named class loaded and was created.
      this.isInitialized = true;
    }
    catch (ClassNotFoundException ex)
    {
      // if optional migrator, then no need to init, no need to throw any
      // exception
      if (!bean.isOptional())
        throw new MigrationException(ex);
    }
    catch (InstantiationException ex)
    {
      throw new MigrationException(ex);
    }
    catch (IllegalAccessException ex)
    {
      throw new MigrationException(ex);
    }
  }

  /**
   * @return the migratorBean
   */
  public MigratorBean getMigratorBean()
  {
    return this.migratorBean;
  }

  /*
   * @see java.lang.Object#hashCode()
   */
  @Override
  public int hashCode()
  {
    return migratorBean.hashCode();
  }

  /*
   * @see java.lang.Object#equals(java.lang.Object)
   */
  @Override
  public boolean equals(Object obj)
  {
    // Equality also accepts a bare MigratorBean, but MigratorBean.equals never returns true for a
    // container, so the relation is not symmetric.
    if (obj instanceof MigratorContainer)
    {
      MigratorContainer container = (MigratorContainer) obj;
      return (container.migratorBean.equals(this.migratorBean));
    }
    else if (obj instanceof MigratorBean)
    {
      MigratorBean bean = (MigratorBean) obj;
      return bean.equals(this.migratorBean);
    }
    return false;

  }

  public IMigrator getMigrator()
  {
    return this.migrator;
  }

  /**
   * @return the uiClient
   */
  public IMigratorClient getUiClient()
  {
    return uiClient;
  }

  /**
   * @return the cmdLineClient
   */
  public IMigratorClient getCmdLineClient()
  {
    return cmdLineClient;
  }

  /**
   * @return true if initialized successfully
   */
  public boolean isInitialized()
  {
    return isInitialized;
  }

}
