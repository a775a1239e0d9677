/*
 * Holds one migrator's definition: a name, the class names of the migrator and of its command-line
 * and UI clients, a description and an optional flag. It converts to and from an IData record.
 * setIData fills fields from known keys, and getIData writes those five values back. Equality and
 * hashing use the five string fields, not the flag.
 */
package com.wm.app.b2b.server.migrate;

import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataCursor;
import com.wm.util.coder.IDataCodable;
import com.wm.util.coder.IDataXMLCoder;

import java.io.File;
import java.io.Serializable;
import java.util.Objects;

public class MigratorBean implements IDataCodable, Serializable {

  private static final long serialVersionUID = 1L;
  
  private String name;
  private String uiClass;
  private String migratorClass;
  private String cmdClass;
  private String descr;
  private boolean isOptional;

  /**
   * Leaves descr null and isOptional false; the five-argument form differs only in setting the
   * flag.
   */
  public MigratorBean(String name, String migratorClass, String cmdClass,
      String uiClass) {
    this.name = name;
    this.migratorClass = migratorClass;
    this.uiClass = uiClass;
    this.cmdClass = cmdClass;
  }
  
  public MigratorBean(String name, String migratorClass, String cmdClass,
      String uiClass, boolean isOptional) {
    this.name = name;
    this.migratorClass = migratorClass;
    this.uiClass = uiClass;
    this.cmdClass = cmdClass;
    this.isOptional = isOptional;
  }


  /**
   * The name is passed separately because setIData reads no name key; any field whose key is
   * absent from data stays null, or false for the flag.
   */
  public MigratorBean(String name, IData data) {
    setName(name);
    setIData(data);
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getUIClass() {
    return uiClass;
  }

  public void setUIClass(String panelClass) {
    this.uiClass = panelClass;
  }

  public String getMigratorClass() {
    return migratorClass;
  }

  public void setMigratorClass(String serverClass) {
    this.migratorClass = serverClass;
  }

  public String getCmdClass() {
    return cmdClass;
  }

  public void setCmdClass(String cmdClass) {
    this.cmdClass = cmdClass;
  }

  public String getDescr() {
    return descr;
  }

  public void setDescr(String descr) {
    this.descr = descr;
  }

  @Override
  public int hashCode() {

    // Concatenates the same five fields that equals compares, so equal beans hash alike; a null
    // field contributes the text "null", so a bean named "m1" with every other field null hashes
    // the string "m1nullnullnullnull".
    return (name + this.cmdClass + this.migratorClass + this.uiClass + this.descr)
        .hashCode();
  }

  @Override
  public boolean equals(Object obj) {
    if (obj instanceof MigratorBean) {
      MigratorBean bean = (MigratorBean) obj;
      // isOptional is not compared, so two beans that differ only in that flag are equal.
      return Objects.equals(this.name, bean.name) &&
             Objects.equals(this.cmdClass, bean.cmdClass) &&
             Objects.equals(this.uiClass, bean.uiClass) &&
             Objects.equals(this.migratorClass, bean.migratorClass) &&
             Objects.equals(this.descr, bean.descr);
    }
    return false;
  }
  
  public boolean isOptional() {
    return isOptional;
  }

  public void setOptional(boolean isOptional) {
    this.isOptional = isOptional;
  }

  

  public void printString() {
    System.out.println("MigratorBean ");
    System.out.println("Name: " + this.name);
    System.out.println("CmdClass: " + this.cmdClass);
    System.out.println("UIClass: " + this.uiClass);
    System.out.println("MigratorClass: " + this.migratorClass);
    System.out.println("Description: " + this.descr);
    System.out.println("IsOptional: " + this.isOptional);
  }


  public void setIData(IData data) {
    IDataCursor cursor = data.getCursor();

    while (cursor.next()) {

      String key = cursor.getKey();
      // Every value is read through toString; a null value in the IData stays null.
      String value = Objects.toString(cursor.getValue(), null);

      // Keys that match none of these branches are ignored.
      if ("migratorClass".equals(key)) {
        setMigratorClass(value);
      } else if ("commandClass".equals(key)) {
        this.setCmdClass(value);
      } else if ("uiClass".equals(key)) {
        this.setUIClass(value);
      } else if ("description".equals(key)) {
        this.setDescr(value);
      } else if ("isOptional".contains(key)) {
        // Boolean.valueOf yields true only for "true" in any letter case, so a null or any other
        // text clears the flag.
        setOptional(Boolean.valueOf(value));
      }
    }
    // Released once every entry has been read.
    cursor.destroy();
  }

  public IData getIData() {
    IData data = IDataFactory.create();
    IDataCursor cursor = data.getCursor();
    cursor.setKey(this.name);
    cursor.insertAfter("migratorClass", this.migratorClass);
    cursor.insertAfter("commandClass", this.cmdClass);
    cursor.insertAfter("uiClass", this.uiClass);
    cursor.insertAfter("description", this.descr);
    // The boolean is stored boxed; setIData turns it back through toString and Boolean.valueOf, so
    // the flag survives a round trip.
    cursor.insertAfter("isOptional", this.isOptional);
    cursor.destroy();

    return data;
  }

  /**
   * Writes a sample bean's IData as XML to a fixed path, with OIDs turned off in the coder.
   */
  public static void main(String[] args) throws Exception {
    MigratorBean nsBean = new MigratorBean("migrator1", "migratorClass1",
        "cmdClass1", "uiClass1");

    IData data = nsBean.getIData();

    // write to the file
    IDataXMLCoder coder = new IDataXMLCoder();
    coder.setUseOIDs(false);
    File f = new File("c:\\temp\\test.dat");
    coder.writeToFile(f, data);
  }

}
