package com.wm.app.b2b.server.deployer.processors;

import com.talrero.deployer.common.acdl.AcdlReportMessage;
import com.wm.app.b2b.server.deployer.DeployerDataGenerator;
import com.wm.app.b2b.server.deployer.DeployerException;
import com.wm.app.b2b.server.deployer.config.ComponentConfig;
import com.wm.app.b2b.server.deployer.config.CompositeConfig;
import com.wm.app.b2b.server.deployer.config.DisplayNameConstants;
import com.wm.app.b2b.server.deployer.config.PropertyConfig;
import com.wm.app.b2b.server.deployer.repository.DeploymentRepositoryProvider;
import com.wm.app.b2b.server.deployer.repository.DeploymentRepositoryWriter;
import com.wm.app.b2b.server.deployer.repository.FileHandler;
import com.wm.util.Streams;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * The responsibility of this class is to process the different assets (which are
 * referred as components) as per their dependency. For example, the user
 * groups will exist before the user is created.
 * This processor invokes each of the deployer implementations depending on the
 * type. The concrete deployer implementation does the job of extracting (as part
 * of promote), deploying and creating partial contribution
 */
public class DeployerProcessor {

   // list of Deployers defines on the server for processing the extraction, deployment and partial
   // contribution.
   private List<IDeployer> deployers;

   /**
    * Name of the bundle to which the extracted assets need to be deployed to
    */
   private String bundleName = "isconfiguration";

   /**
    * Creates an instance of all deployer implementation. The order of 
    * initializing the deployers depends on the asset. For example, users groups
    * will be created prior to user is created.
    */
   private void initListOfDeployers() {
      // The list order is the processing order for extract, deploy and partial contribution alike,
      // so a deployer whose assets depend on another's must be added after it. Groups come before
      // users because a user refers to groups that must already exist.
      deployers = new ArrayList<IDeployer>();

      // Assets'/CSQs order is important for partial contribution too 
      deployers.add(new ExtendedSettingsDeployerImpl());
      deployers.add(new GroupsDeployerImpl());
      deployers.add(new ACLsDeployerImpl());
      deployers.add(new UsersDeployerImpl());
      deployers.add(new ScheduledTaskDeployerImpl());
      deployers.add(new PortDeployerImpl());
      deployers.add(new JNDIAliasDeployerImpl());
      deployers.add(new JMSAliasDeployerImpl());
      deployers.add(new DesignTimeAssetsDeployerImpl());
   }

   /**
    * Constructor to initialize the deployers at the start of the processor
    */
   public DeployerProcessor() {
      // The deployers are built once per processor, so each extract, deploy or partial
      // contribution call on this instance reuses the same deployer objects.
      initListOfDeployers();
   }

   /**
    * This method is meant for extracting the runtime assets from the server and
    * writing them, together with the generated configuration ACDL, to the
    * deployment repository. The "BuildVersion" property gives the version under
    * which the bundle is written.
    * @param serverRootDir
    * @param workDir
    * @param properties
    * @return
    * @throws DeployerException
    */
   public List<AcdlReportMessage> extract(String serverRootDir, String workDir,
                                          Map<String, String> properties)
      throws DeployerException {
      // Messages collect per-deployer failures, so one failing deployer does not stop the others;
      // only errors from the repository writer or the descriptor generation propagate.
      List<AcdlReportMessage> messages = new ArrayList<AcdlReportMessage>();

      FileHandler fileHandler = new FileHandler(serverRootDir, workDir);

      List<ComponentConfig> components = new ArrayList<ComponentConfig>();
      for (IDeployer deployer : deployers) {
         try {
            // Deployers that report they cannot extract are skipped entirely.
            // DesignTimeAssetsDeployerImpl always answers false here.
            if (deployer.canExtractAssets(fileHandler)) {
               components.addAll(deployer.extract(fileHandler, messages));
            }
         } catch (DeployerException ex) {
            // The asset implementation type is passed both as the asset name and as its type,
            // because a deployer-level failure is not tied to a single asset.
            messages.add(new AcdlReportMessage(AcdlReportMessage.MessageType.ERROR, ex.getMessage(),
                                               deployer.getAssetImplementationType(),
                                               deployer.getAssetImplementationType(), ex));
         }
      }
      // create the configuration acdl
      String deployVersion = properties.get("BuildVersion");

      // If "BuildVersion" is absent from the properties, deployVersion is null and is passed to
      // the writer as null.
      DeploymentRepositoryWriter writer = DeploymentRepositoryProvider.getDeploymentRepositoryWriter();
      // pass the list of collected components
      ByteArrayOutputStream descriptorStream =
         DeployerDataGenerator.createConfigurationACDLAsStream("isconfiguration", components,
                                                               properties);
      // The generated descriptor is parsed back into a CompositeConfig so the three deploy-time
      // properties can be added. This costs one extra serialize and parse round trip of the whole
      // ACDL.
      descriptorStream = addCompositeProperties(descriptorStream);
      InputStream zipStream = fileHandler.getZipStream();
      writer.write(zipStream, new ByteArrayInputStream(descriptorStream.toByteArray()),
                   deployVersion, bundleName);

      // Cleanup is skipped when the writer or the descriptor step throws, so the work files stay
      // behind in that case.
      fileHandler.clean();
      return messages;
   }

   /**
    * Adds three composite-level properties, each with the value "none": suspendTasksDuringDeploy,
    * activateTasksAfterDeploy and enablePortsAfterDeploy. Their display names come from
    * DisplayNameConstants.
    */
   private ByteArrayOutputStream addCompositeProperties(ByteArrayOutputStream descriptorStream) throws DeployerException {
      CompositeConfig compositeCfg =
         new CompositeConfig(new ByteArrayInputStream(descriptorStream.toByteArray()));
      PropertyConfig propertyConfig =
         new PropertyConfig("suspendTasksDuringDeploy", "none", DisplayNameConstants.getDisplayName("suspendTasksDuringDeploy"));
      compositeCfg.addProperty(propertyConfig);
      propertyConfig =
            new PropertyConfig("activateTasksAfterDeploy", "none", DisplayNameConstants.getDisplayName("activateTasksAfterDeploy"));
      compositeCfg.addProperty(propertyConfig);
      propertyConfig =
            new PropertyConfig("enablePortsAfterDeploy", "none", DisplayNameConstants.getDisplayName("enablePortsAfterDeploy"));
      compositeCfg.addProperty(propertyConfig);
      
      return compositeCfg.getXMLAsStream();
   }

   /**
    * This method is meant for deploying the assets after unzipping it at a temp
    * location. Errors raised by the individual deployers are collected in the
    * returned messages.
    * @param workDir
    * @param srcZipFileStream
    * @param compositeConfig
    * @return
    * @throws DeployerException
    */
   public List<AcdlReportMessage> deploy(String workDir, InputStream srcZipFileStream,
                                         CompositeConfig compositeConfig) throws DeployerException {
      List<AcdlReportMessage> messages = new ArrayList<AcdlReportMessage>();

      // The work directory is used as both root and work directory, because the zip is unpacked
      // there before the deployers read it.
      FileHandler fileHandler = new FileHandler(workDir, workDir);
      fileHandler.unzip(srcZipFileStream);

      for (IDeployer deployer : deployers) {
         try {
            // Each deployer receives the whole composite and picks out its own components.
            deployer.deploy(compositeConfig, fileHandler, messages);
         } catch (DeployerException ex) {
            messages.add(new AcdlReportMessage(AcdlReportMessage.MessageType.ERROR, ex.getMessage(),
                                               deployer.getAssetImplementationType(),
                                               deployer.getAssetImplementationType(), ex));
         }
      }
      // As in extract, this is reached only if unzip succeeds.
      fileHandler.clean();
      return messages;
   }

   /**
    * This method is meant for creating the partial contribution. The ACDL
    * corresponding to the assets which need to be extracted is created along
    * with a zip archive containing the artifacts of the extracted assets.
    * @param srcWorkDir
    * @param targetWorkDir
    * @param assetNames
    * @param srcZipFileStream
    * @param compositeCfg
    * @param outDir
    * @return List of messages
    * @throws DeployerException
    */
   public List<AcdlReportMessage> createPartialContribution(String srcWorkDir,
         String targetWorkDir, List<String> assetNames, InputStream srcZipFileStream,
         CompositeConfig compositeCfg, File outDir) throws DeployerException {
      List<AcdlReportMessage> messages = new ArrayList<AcdlReportMessage>();
      FileHandler fileHandler = new FileHandler(srcWorkDir, targetWorkDir);
      fileHandler.unzip(srcZipFileStream);
      
      // The output composite starts with the input's name, properties and implementation but no
      // components. Each deployer adds only the components that match assetNames.
      CompositeConfig outCompositeCfg = new CompositeConfig(compositeCfg.getName()); 
      outCompositeCfg.addProperties(compositeCfg.getProperties());

      // Copy the implementation type.
      outCompositeCfg.setImplementation(compositeCfg.getImplementation());
      
      for (IDeployer deployer : deployers) {
         try {
            deployer.createPartialContribution(assetNames, compositeCfg,
                  outCompositeCfg, fileHandler, messages);
         } catch (DeployerException ex) {
            messages.add(new AcdlReportMessage(AcdlReportMessage.MessageType.ERROR, ex.getMessage(),
                  deployer.getAssetImplementationType(), 
                  deployer.getAssetImplementationType(), ex));
         }
      }

      // The zip must be written before clean(true) removes the work files it is built from.
      writePartialContribZIP(outCompositeCfg, outDir, fileHandler);
      writePartialContribACDL(outCompositeCfg, outDir);
      // clean(true) is used here rather than the no-argument clean() used by extract and deploy.
      fileHandler.clean(true);
      return messages;
   }

   /**
    * This internally writes a zip data for each extracted components (which 
    * has been updated as part of partial contribution) into the desired output
    * directory.
    * @param compositeCfg
    * @param outDir
    * @param fileHandler
    * @throws DeployerException
    */
   private void writePartialContribZIP(CompositeConfig compositeCfg,
         File outDir, FileHandler fileHandler) throws DeployerException {
      // The output directory is created on demand, and the result of mkdirs is not checked.
      if (!outDir.exists()) {
         outDir.mkdirs();
      }
      // The file is named after the composite; for example, a composite "Orders" gives Orders.zip
      // and, from the ACDL step, Orders.acdl.
      String zipFileName = compositeCfg.getName() + ".zip";
      File zipOutFile = new File(outDir, zipFileName);
      fileHandler.createZip(zipOutFile);
   }
   
   /**
    * This internally writes the ACDL for each extracted components (which has
    * been updated as part of partial contribution) into the desired output
    * directory.
    * @param compositeCfg
    * @param outDir
    * @throws DeployerException
    */
   private void writePartialContribACDL(CompositeConfig compositeCfg, File outDir) 
            throws DeployerException {
      try {
         String acdlFileName = compositeCfg.getName() + ".acdl";
         File acdlOutFile = new File(outDir, acdlFileName);
         // The stream is closed only on the success path; if pipe throws, the IOException is
         // wrapped in a DeployerException.
         FileOutputStream acdlOS = new FileOutputStream(acdlOutFile);
         
         // Write the last updated config in the output acdl file.
         ByteArrayOutputStream baos = compositeCfg.getXMLAsStream();
         ByteArrayInputStream bais = new ByteArrayInputStream(baos.toByteArray());
         Streams.pipe(bais, acdlOS);
         acdlOS.flush();
         acdlOS.close();
      } catch (IOException ioe) {
         throw new DeployerException(ioe);
      }
   }
}
