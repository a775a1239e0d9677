/*
 * Builds the server's built-in configuration defaults as a sorted name-to-value map and can write
 * them out as a new server.cnf. getDefaults copies each complete row of the static table into a
 * map. It then changes the encoding and compiler settings when the JVM reports OS/390. Last, it
 * fills in the SAML resolver URL from an installation port-parameters file found relative to the
 * server root. saveDefault runs the whole path: it opens Resources for a directory, takes the map
 * from getDefaults and stores it into the config file. The class keeps no mutable state, all
 * members are static, and each getDefaults call rebuilds the map from the table.
 */
package com.wm.app.b2b.server;

import com.wm.app.b2b.server.packageLoader.PackageLoaderFactory;
import com.wm.app.b2b.server.wss.WSConstants;
import com.wm.util.SortedPropertiesWriter;
import com.wm.util.Trace;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * All members are static, so callers use the class without creating an instance.
 */
public class ServerConfiguration {

	/**
	 * Name of the file that saveDefault writes; Resources.getConfigFile turns it into the File
	 * that gets overwritten.
	 */
	private static final String SERVER_CONFIG_FILENAME = "server.cnf";
	/**
	 * Each row is a name and default value pair, and getDefaults reads the rows in declaration
	 * order. watt.server.ns.synchronized and watt.server.publish.validateOnIS each appear twice
	 * with the same value; the later row replaces the earlier one in the map. An empty string is a
	 * real default and still creates its key. Some rows take their names or values from
	 * WSConstants, PackageLoaderFactory and Trace constants, which are read when this class
	 * initializes. Computed rows are evaluated once, so tspace.max holds 50 * 1024 * 1024 =
	 * 52428800 and invoke.maxRetryPeriod holds 15000.
	 */
	private static final String[][] DEFAULTS = { { "watt.server.key", "" }, { "watt.server.port", "5555" }, { "watt.server.licenses", "1"},
			{ "watt.server.ns.dependencyManager", "true" }, { "watt.server.ns.synchronized", "false" }, { "watt.server.stats.pollTime", "60" },
			{ "watt.server.stats.avgTime", "10" }, { "watt.server.stats.logfile", "logs/stats.log" }, { "watt.server.smtpServer", "" },
			{ "watt.server.smtpServerPort", "" }, { "watt.server.smtpTransportSecurity", "" }, { "watt.server.smtpTrustStoreAlias", "" },
			{ "watt.server.errorMail", "" }, { "watt.server.serviceMail", "" }, { "watt.server.txMail", "" }, { "watt.server.tx.heuristicFailRetry", "true" },
			{ "watt.server.tx.sweepTime", "60" }, { "watt.server.tx.cluster.lockTimeoutMillis", "100" }, { "watt.server.tx.cluster.lockBreakSecs", "120" },
			{ "watt.server.clientTimeout", "10" }, { "watt.server.cache.isPersistent", "true" }, { "watt.server.cache.flushMins", "10" }, { "watt.server.cache.gcMins", "60" },
			{ "watt.server.defaultContentHandler", "true" }, { "watt.server.requestCerts", "false" }, { "watt.security.ssl.keyStoreAlias", "" },
			{ "watt.security.ssl.keyAlias", "" }, { "watt.security.sign.keyStoreAlias", "" }, { "watt.security.sign.keyAlias", "" },
			{ "watt.security.decrypt.keyStoreAlias", "" }, { "watt.security.decrypt.keyAlias", "" }, { "watt.security.trustStoreAlias", "" },
			{ "watt.security.keyStore.supportedTypes", "JKS, PKCS12" }, { "watt.security.trustStore.supportedTypes", "JKS" }, { "watt.security.CAFingerprints", "" },
			{ "watt.security.fips.mode", "false" }, { "watt.security.fips.provider", "Entrust" }, { "watt.security.cert.wmChainVerifier.trustByDefault", "true" },
			{ "watt.security.cert.wmChainVerifier.enforceExtensionsChecks", "false" }, { "watt.security.pki.jnditimeout", "20000" },
			{ "watt.security.allowInternalPasswords", "false" }, { "watt.security.ope.AllowInternalPasswordAccess", "false" }, { "watt.net.proxySkipList", "localhost" },
			{ "watt.net.ftpConnTimeout", "900000" }, { "watt.net.ftpDataConnTimeout", "60000" }, { "watt.net.ftpUseCertMap", "false" }, { "watt.net.ftpPassivePort.min", "" },
			{ "watt.net.ftpPassivePort.max", "" }, { "watt.server.ftpConnect.message", "true" }, { "watt.server.ftpLogin.message", "true" },
			{ "watt.server.userFtpRootDir", "userFtpRoot" }, { "watt.server.login.userFtpDir", "false" }, { "watt.net.retries", "0" }, { "watt.net.timeout", "0" },
			{ "watt.net.useCookies", "true" }, { "watt.net.useURLFactory", "false" }, { "watt.net.maxRedirects", "5" }, { "watt.net.userAgent", "Mozilla/4.0 [en] (WinNT; I)" },
			{ "watt.net.overrideSystemProxyselector", "false" }, { "watt.proxy.cache", "cache" }, { "watt.proxy.cacheRules", "config/proxy.cnf" }, { "watt.tx.disabled", "false" },
			{ "watt.tx.sweepTime", "60" }, { "watt.tx.defaultTTLMins", "30" }, { "watt.tx.retryBackoffTime", "60" }, { "watt.tx.jobThreads", "5" },
			{ "watt.debug.level", "Info" }, { "watt.debug.layout", "legacy" }, { "watt.server.serverlogQueueSize", "8192" }, { "watt.server.email.maxThreads", "10" },
			{ "watt.server.email.waitForServiceCompletion", "false" }, { "watt.debug.logfile", "logs/server.log" },
			{ "watt.server.illegalNSChars", "?'- #&@^!%*:$./\\`;,~+=)(|}{][><\"" }, { "watt.core.validation.maxErrors", "1" },
			{ "watt.core.validation.ignoreContent", "false" }, { "watt.core.validation.validationEnabled", "true" },
			{ "watt.core.datatype.patternMatcherPool.minSize", "10" }, { "watt.core.datatype.patternMatcherPool.maxSize", "50" },
			{ "watt.core.datatype.patternMatcherPool.delayFill", "false" }, { "watt.server.enablePasswordChange", "true" }, { "watt.server.password.minLength", "8" },
			{ "watt.server.password.minUpperChars", "2" }, { "watt.server.password.minLowerChars", "2" }, { "watt.server.password.minDigits", "1" },
			{ "watt.server.password.minSpecialChars", "1" }, { "watt.server.threadPool", "75" }, { "watt.server.threadPoolMin", "10" },
			{ "watt.server.compile", "javac -classpath {0} -d {1} {2}" }, { "watt.server.compile.unicode", "javac -encoding Unicode -classpath {0} -d {1} {2}" },
			{ "watt.server.compile.readFromStdErr", "true" }, { "watt.core.schema.validateIncomingXSD", "true" },
			{ "watt.core.schema.validateIncomingXSDUsingXerces", "true" }, { "watt.server.email.charset", "utf-8" }, { "watt.server.SOAP.directive", "soap" },
			{ "watt.server.SOAP.validateSOAPMessage", "true" }, { "watt.server.SOAP.useMultiReference", "true" }, { "watt.server.dateStampFmt", Trace.DEFAULT_DATE_FORMAT },
			{ "watt.server.log.queued", "true" }, { "watt.core.template.enableFilterHtml", "true" }, { "watt.server.control.maxPersist", "500000" },
			{ "watt.server.control.maxPublishOnSuccess", "50000" }, { "watt.server.diagnostic.logperiod", new Integer(6).toString() },
			{ "watt.server.broker.producer.multiclient", "1" }, { "watt.server.broker.replyConsumer.fetchSize", "5" },
			{ "watt.server.broker.replyConsumer.multiclient", "1" }, { "watt.server.broker.replyConsumer.sweeperInterval", "30000" },
			{ "watt.server.brokerTransport.dur", "60" }, { "watt.server.brokerTransport.max", "60" }, { "watt.server.brokerTransport.ret", "3" },
			{ "watt.server.idr.reaperInterval", "10" }, { "watt.config.systemProperties", "mail.imap.partialfetch=true" },
			{ "watt.server.invoke.maxRetryPeriod", String.valueOf(15000) }, { "watt.server.tspace.location", "" },
			{ "watt.server.tspace.max", String.valueOf(50 * 1024 * 1024) }, { "watt.server.jca.transaction.writeRecoveryRecord", "true" },
			{ "watt.server.ldap.doNotBind", "false" }, { "watt.server.ldap.extendedMessages", "false" }, { "watt.server.ldap.extendedProps", "" },
			{ "watt.art.tmgr.timeout", "-1" }, { "watt.broker.sync.enableBrokerSync", "true" }, { "watt.broker.sync.forceDispatcherInit", "false" },
			{ "watt.brokerCoder.verbose", "false" }, { "watt.core.brokerCoder.wireFormat", "3" }, { "watt.core.brokerTypeCoder.verbose", "false" },
			{ "watt.core.generatedTypeName.localName.prefix", "__" }, { "watt.core.generatedTypeName.namespaceName.authority", "localhost" },
			{ "watt.core.schema.generateSubstitutionGroups", "false" }, { "watt.core.schema.generateAllTypeDocuments", "false" },
			{ "watt.core.schema.createSchema.omitXSDAny", "true" }, { "watt.core.template.compatibleScope", "false" }, { "watt.core.validation.multipleRoot", "true" },
			{ "watt.core.xmlreader", "" }, { "watt.core.xsd.useGeneratedURIForCreateXSD", "false" }, { "watt.core.xsd.useGeneratedURIForNonRPC", "true" },
			{ "watt.debug2.checkfullrate", "8" }, { "watt.debug2.commentLine", "#" }, { "watt.debug2.formatLine", "$" }, { "watt.debug2.level", "2" },
			{ "watt.debug2.logstringfile", "lib\\logstr.txt" }, { "watt.debug2.maxlogsize", "5000000" }, { "watt.debug.locale", "" }, { "watt.debug2.outputLine", "%" },
			{ "watt.instrumentation.exit.label", "" }, { "watt.instrumentation.print.label", "no" }, { "watt.net.broadcast", "" },
			{ "watt.net.defaultBufferSize", "8096" }, { "watt.net.email.validateHost", "false" }, { "watt.net.encodeToUpperCase", "true" },
			{ "watt.net.ftp.noExtensionKey", "ftp_no_extension" }, { "watt.net.ftpClientDataConnTimeout", "30000" }, { "watt.net.ftpPassiveLocalAddr", "" },
			{ "watt.net.ftpUseDefaultContentHdlr", "true" }, { "watt.net.httpChunkSize", "8192" }, { "watt.net.httpUser", "" }, { "watt.net.httpPass", "" },
			{ "watt.net.localhost", "" }, { "watt.net.maxClientKeepaliveConns", "5" }, { "watt.net.clientKeepaliveTimeout", "180" },
			{ "watt.net.socketpool.sweeperInterval", "60" }, { "watt.net.server", "" }, { "watt.net.socketProvider", "com.wm.ext.iaik.IaikSecureSocket" },
			{ "watt.net.ssl.client.cipherSuiteList", "default" }, { "watt.net.ssl.client.handshake.maxVersion", "tls" },
			{ "watt.net.ssl.client.handshake.minVersion", "tls" }, { "watt.net.ssl.client.hostnameverification", "false" },
			{ "watt.net.ssl.client.strongcipheronly", "false" }, { "watt.net.ssl.server.cipherSuiteList", "default" },
			{ "watt.net.ssl.server.clientHandshakeTimeout", "20000" }, { "watt.net.ssl.server.strongcipheronly", "false" },
			{ "watt.net.webapp.cookies.useRelevantPath", "true" }, { "watt.password.encrypt", "1" },
			{ "watt.pkg.art.resourcebundlemanager.verbose", "false" }, { "watt.security.certProvider", "com.wm.ext.iaik.IAIKCert" },
			{ "watt.security.hw.ncipher.standardPort", "" }, { "watt.security.pki.performSync", "false" }, { "watt.security.ssl.cacheClientSessions", "false" },
			{ "watt.security.ssl.client.ignoreEmptyAuthoritiesList", "false" }, { "watt.security.ssl.ignoreExpiredChains", "false" },
			{ "watt.security.ssl.keypurposeverification", "false" }, { "watt.server.allowDirective", "" }, { "watt.server.BrokerDocSync.LockRetries", "5" },
			{ "watt.server.cache.prefetchUser", "Administrator" }, { "watt.server.cgi.cache", "false" }, { "watt.server.cgi.unicode", "false" },
			{ "watt.server.checkAclsInternally", "false" }, { "watt.server.cluster.aware", "false" }, { "watt.server.cluster.purgeSessions", "5" },
			{ "watt.server.cluster.SessTimeout", "60" }, { "watt.server.cluster.aliasList", "" }, { "watt.server.compile.exitOnError", "false" },
			{ "watt.server.content.type.mappings", "text/* text/xml" }, { "watt.server.control.controlledDeliverToTriggers.delayIncrementInterval", "2000" },
			{ "watt.server.control.controlledDeliverToTriggers.delays", "500,2000,3000,3500,4000,4500,5000" }, { "watt.server.control.freeMemoryThreshold", "5" },
			{ "watt.server.control.memorySensorInterval", "30000" }, { "watt.server.control.serverThreadThreshold", "15" },
			{ "watt.server.control.threadSensorInterval", "2000" }, { "watt.server.control.triggerInputControl.delayIncrementInterval", "10000" },
			{ "watt.server.control.triggerInputControl.delays", "500,1000,1500,5000" }, { "watt.server.cron.jobWait", "30000" },
			{ "watt.server.cronCatchup", "false" }, { "watt.server.cronMaxThreads", "5" }, { "watt.server.cronMinThreads", "2" },
			{ "watt.server.data.revertToBasic", "false" }, { "watt.server.db.blocktimeout", "-1" }, { "watt.server.db.connectionCache", "session" },
			{ "watt.server.db.maintainminimum", "false" }, { "watt.server.db.provider", "" }, { "watt.server.db.testSQL", "" }, { "watt.server.debugFIPS", "false" },
			{ "watt.server.defaultCountry", "US" }, { "watt.server.defaultLanguage", "en" }, { "watt.server.defaultPackage", "Default" },
			{ "watt.server.dispatcher.comms.brokerPing", "1800000" }, { "watt.server.dispatcher.comms.brokerPollingInterval", "10000" },
			{ "watt.server.dispatcher.comms.connectionShareLimit", "5" }, { "watt.server.dispatcher.exactlyOnce", "on" }, { "watt.server.dispatcher.join.reaperDelay", "1800000" },
			{ "watt.server.displayDirectories", "true" }, { "watt.server.email.processReplyEmails", "false" }, { "watt.server.email.processReturnedEmails", "false" },
			{ "watt.server.emailPortQueue", "" }, { "watt.server.event.audit.async", "true" }, { "watt.server.event.exception.async", "true" },
			{ "watt.server.event.gd.async", "true" }, { "watt.server.event.replication.async", "true" }, { "watt.server.event.session.async", "true" },
			{ "watt.server.event.stat.async", "true" }, { "watt.server.event.tx.async", "true" }, { "watt.server.event.jmsDeliveryError.async", "true" },
			{ "watt.server.event.jmsRetrievalError.async", "true" }, { "watt.server.eventAgentAcl", "Default" }, { "watt.server.eventAgentPort", "5055" },
			{ "watt.server.eventAgentPortEnabled", "false" }, { "watt.server.eventHandlerUser", "Administrator" }, { "watt.server.eventMgr.maxThreads", "5" },
			{ "watt.server.eventMgr.minThreads", "2" }, { "watt.server.extendedSettingsList", "" }, { "watt.server.facList", "" }, { "watt.server.ftp.listingFileAge", "60" },
			{ "watt.server.ftpPort", "" }, { "watt.server.ftpPortList", "" }, { "watt.server.hideRuntimeEnvironment", "" }, { "watt.server.hostMap", "" },
			{ "watt.server.http.listRequestVars", "asNeeded" }, { "watt.server.http.securityRealm", "Integration Server" }, { "watt.server.http.returnException", "true" },
			{ "watt.server.http.useAcceptHeader", "true" }, { "watt.server.http.xmlFormat", "node" }, { "watt.server.httplog", "false" },
			{ "watt.server.I18NLogging", "true" }, { "watt.server.indoubtresolver.triggerColumnSize", "36" }, { "watt.server.indoubtresolver.uuidColumnSize", "96" },
			{ "watt.server.invokeDirective", "invoke" }, { "watt.server.java.unicode", "false" }, { "watt.server.jca.transaction.rollbackOnWriteFailure", "true" },
			{ "watt.server.jdbc.derby.commitTolerance", "150" }, { "watt.server.jdbc.defaultDriver", "" }, { "watt.server.jdbc.driverList", "" },
			{ "watt.server.jdbc.loginTimeout", "60" }, { "watt.server.jdbc.moreResults", "false" }, { "watt.server.jdbc.statementCache", "false" },
			{ "watt.server.jdbcLogFile", "logs/jdbc.log" }, { "watt.server.jdbcLogging", "off" }, { "watt.server.jms.connection.retryPeriod", "20" },
			{ "watt.server.jms.connection.monitorPeriod", "45" }, { "watt.server.jms.connection.pingPeriod", "300" }, { "watt.server.jms.connection.pingDestination", "" },
			{ "watt.server.jms.connection.update.blockingTime", "1000" }, { "watt.server.jms.connection.update.restartDelay", "500" },
			{ "watt.server.jms.csq.batchProcessingSize", "25" }, { "watt.server.jms.trigger.maxDeliveryCount", "100" }, { "watt.server.jms.trigger.reuseSession", "false" },
			{ "watt.server.jms.trigger.raiseEventOnException", "true" }, { "watt.server.jms.trigger.raiseEventOnRetryFailure", "true" },
			{ "watt.server.jms.trigger.stopRequestTimeout", "3" }, { "watt.server.jms.trigger.monitoringInterval", "60" },
			{ "watt.server.jms.trigger.pooledConsumer.timeout", "20000" }, { "watt.server.jms.trigger.maxPrefetchSize", "10" },
			{ "watt.server.jms.wmjms.lms.readTimeout", "30000" }, { "watt.server.soapjms.defaultMessageType", "BytesMessage" }, { "watt.server.jndi.provider", "" },
			{ "watt.server.ldap", "//localhost:6666" }, { "watt.server.ldap.retryCount", "0" }, { "watt.server.ldap.retryWait", "0" },
			{ "watt.server.ldap.DNescapeChars", "\\/" }, { "watt.server.ldap.DNescapePairs", "" }, { "watt.server.ldap.DNescapeURL", "false" },
			{ "watt.server.ldap.DNstripQuotes", "true" }, { "watt.server.loginFailureLimit", "5" }, { "watt.server.metadata.registry.timeout", "10" },
			{ "watt.server.mbean.auditPerCall", "false" }, { "watt.server.mon.auth", "false" }, { "watt.server.new.http.session.context", "false" },
			{ "watt.server.ns.backupNodes", "false" }, { "watt.server.ns.generateServiceManifest", "false" }, { "watt.server.ns.hideWmRoot", "true" },
			{ "watt.server.ns.lockingMode", "full" }, { "watt.server.ns.synchronized", "false" }, { "watt.server.ns.useServiceManifest", "false" },
			{ "watt.server.partner", "" }, { "watt.server.portList", "" }, { "watt.server.portQueue", "65534" }, { "watt.server.pubDateTimeFormat.javaSlidingWindow", "false" },
			{ "watt.server.publish.local.rejectOOS", "false" }, { "watt.server.publish.useCSQ", "always" }, { "watt.server.publish.usePipelineBrokerEvent", "false" },
			{ "watt.server.publish.validateOnIS", "perDoc" }, { "watt.server.recordToDocument.bufferSize", "4096" }, { "watt.server.deprecatedExceptionLogging", "false" },
			{ "watt.server.RESTDirective", "rest" }, { "watt.server.requireV3Manifests", "true" }, { "watt.server.revInvoke.proxyMapUserCerts", "false" },
			{ "watt.server.serverLogFmt", "{4}  [{6}{7}.{1}.{0,number,0000}] {3}" }, { "watt.server.SOAP.completeLoad", "true" }, { "watt.server.SOAP.encodeXSIType", "true" },
			{ "watt.server.SOAP.streamHandlers", "" }, { "watt.server.SOAP.defaultProtocol", "SOAP 1.1 Protocol" }, { "watt.server.SOAP.MTOMThreshold", "0" },
			{ WSConstants.MTOM_STREAMING_ENABLE_KEY, WSConstants.MTOM_STREAMING_ENABLE_DEFAULT_VALUE },
			{ WSConstants.MTOM_STREAMING_CACHEDFILES_LOCATION_KEY, WSConstants.MTOM_STREAMING_CACHEDFILES_LOCATION_DEFAULT_VALUE },
			{ WSConstants.MTOM_STREAMING_THRESHOLD_KEY, WSConstants.MTOM_STREAMING_THRESHOLD_DEFAULT_VALUE },
			{ "watt.server.SOAP.request.timeout", "-1" }, { "watt.server.soapjms.request.timeout", "10" }, { "watt.server.SOAP.addEmptyHeader", "true" },
			{ "watt.server.SoapRPC.checkHeaders", "true" }, { "watt.server.SoapRPC.debug", "false" }, { "watt.server.SoapRPC.trace", "false" },
			{ "watt.server.SoapRPC.verbose", "false" }, { "watt.server.storage.lock.maxWait", "240000" }, { "watt.server.storage.lock.maxDuration", "180000" },
			{ "watt.server.storage.lock.sweepInterval", "5" }, { "watt.server.storage.skipStoreExistCheck", "true" }, { "watt.server.strictAccessExceptionLogging", "false" },

			{ "watt.server.transaction.recovery.abandonTimeout", "5" }, { "watt.server.transaction.recovery.sleepInterval", "30" },
			{ "watt.server.trigger.keepAsBrokerEvent", "false" }, { "watt.server.trigger.interruptRetryOnShutdown", String.valueOf(false) },
			{ "watt.server.trigger.suspendOnAuditErrorWhen", "ErrorPipelineEnabled" }, { "watt.server.trigger.local.checkTTL", "false" },
			{ "watt.server.trigger.managementUI.excludeList", "" }, { "watt.server.trigger.monitoringInterval", "60" },
			{ "watt.server.trigger.preprocess.suspendAndRetryOnError", "false" }, { "watt.server.trigger.removeSubscriptionOnReloadOrReinstall", "true" },
			{ "watt.server.trigger.reuseSession", "false" }, { "watt.server.tx.cluster.jobPendingWait", "60" }, { "watt.server.typeSynchronizer.verbose", "false" },
			{ "watt.server.updates", "None" }, { "watt.server.ws.71xHandlerChainBehavior", "false" },
			{ "watt.server.ws.defaultNamespace", "http://www.webMethods.com/noNamespace/" }, { "watt.server.ws.defaultPrefix", "webM" },
			{ "watt.server.ws.security.timestampPrecisionInMilliseconds", String.valueOf(true) }, { "watt.server.ws.security.timestampTimeToLive", String.valueOf(300) },
			{ "watt.server.ws.security.timestampMaximumSkew", String.valueOf(300) }, { "watt.server.WSDL.debug", "false" },
			{ "watt.server.wsdl.validateWSDLSchemaUsingXerces", "true" }, { "watt.server.SOAP.generateNilTags", "true" },
			{ "watt.server.xml.enforceEntityRef", "true" }, { "watt.ssl.iaik.debug", "false" }, { "watt.tx.heuristicFailRetry", "false" },
			{ "watt.tx.vm.id", "0" }, { "watt.updateManager.versionInfo", "" }, { "watt.xmlrpc.compressSize", "2147483647" }, { "watt.xmlrpc.version", "7" },
			{ "watt.xslt.debug.facList", "" }, { "watt.xslt.debug.level", "2" }, { "watt.xslt.debug.logfile", "packages/WmXSLT/logs/xslt.log" },
			{ "watt.xslt.jaxp.properties", "packages/WmXSLT/config/transformation.properties" }, { "watt.server.publish.validateOnIS", "perDoc" },
			{ "watt.server.scheduler.deleteCompletedTasks", "true" }, { "watt.server.scheduler.ignoreReferenceValidationErrors", "false" },
			{ "watt.server.scheduler.maxWait", "60" }, { "watt.server.scheduler.threadThrottle", "75" }, { "watt.server.scheduler.logical.hostname", "" },
			{ "watt.server.event.security.async", "true" }, { "watt.server.optimize.monitoring", "false" }, { "watt.server.optimize.broker.URL", "" },
			{ "watt.server.optimize.broker.name", "" }, { "watt.server.log.refreshInterval", "90" }, { "watt.server.log.maxEntries", "35" },
			{ "watt.server.sync.timeout", "60" }, { "watt.server.publish.drainCSQInOrder", "true" }, { "watt.server.threadKill.enabled", "true" },
			{ "watt.server.threadKill.timeout.enabled", "true" }, { "watt.server.pipeline.processor", "true" }, { "watt.server.service.lazyEval", "true" },
			{ "watt.server.http.reauth.user-agent.list", "Firefox;MSIE" }, { "watt.server.suppresscwarn", "true" },
			{ "watt.server.audit.displayLogs.convertTime", "true" }, { "watt.server.jms.guaranteedMultisend.alwaysUseTxLogging", "false" },
			{ "watt.server.rg.internalregistration.timeout", "0" }, { "watt.net.ftp.ignoreErrors", "false" }, { "watt.server.rg.gateway.pinginterval", "60" },
			{ "watt.server.soap.validateResponse", "true" }, { "watt.server.classloader.pkgpriority", "" },
			{ "watt.server.coder.bincoder.trycontextloaderfirst", "false" },
			{ "watt.server.math.floatOperation.mode", "default" },
			{ "watt.server.session.stateful.max", "" },
			{ "watt.server.session.stateful.warning", "25" }, { "watt.server.session.stateful.enableLimit", "true" },
			{ "watt.server.http.header.useHttpOnly", "true" },
			{ "watt.server.dispatcher.messageStore.redeliverOriginalMessage", "false" },
			{ "watt.server.jms.trigger.pollingSession.timeout", "30" },
			{ "watt.server.jms.trigger.reuseJmsTxSession", "true" },
			{ "watt.ssl.iaik.serverAllowUnboundRenegotiate", "false" },
			{ "watt.ssl.iaik.clientAllowUnboundRenegotiate", "false" },
			{ "watt.server.xml.xmlNodeToDocument.keepDuplicates", "true" },
			{ "watt.server.soap.convertPlainTextHTTPResponseIntoSOAPFault", "true" },
			{ PackageLoaderFactory.KEY_PACKAGE_PARALLEL_THREADS, PackageLoaderFactory.DEFAULT_VALUE_PARALLEL_PACKAGE_THREADS },

	};

	/*********************
	 * Static Methods
	 *********************/
	public static Map<String, String> getDefaults(Resources resources) {
		// A TreeMap keeps the names in natural String order, so callers and saveDefault receive
		// them sorted. Putting a name that is already present replaces its value instead of adding
		// a second entry.
		Map<String, String> defVals = new TreeMap<String, String>();

		// Rows are taken in declaration order, so for a repeated name the value of its last row
		// ends up in the map.
		for (String[] nv : DEFAULTS) {
			// Only the first two elements of a row are read; any extra element would be ignored.
			String name = nv[0], value = nv[1];
			// A row with a null name or null value is skipped, so the map never holds nulls. The
			// literal rows cannot be null, so this check only matters for rows built from other
			// classes' constants.
			if (name != null && value != null) {
				defVals.put(name, value);
			}
		}

		// This block runs after the table loop on purpose: its puts replace values already copied
		// from the table. The table's watt.server.compile command is overwritten, and three
		// encoding keys that the table lacks are added. On any other os.name the table values
		// stand unchanged.
		if (System.getProperty("os.name").equals("OS/390")) {
			// The log encoding follows whatever the JVM reports as its file.encoding system
			// property at the time of the call.
			String fileEncoding = System.getProperty("file.encoding");
			// 8859_1 is Java's historical alias for the ISO-8859-1 charset. It is used below for
			// file and network encoding.
			String defEncoding = "8859_1";
			defVals.put("watt.server.fileEncoding", defEncoding);
			defVals.put("watt.server.netEncoding", defEncoding);
			defVals.put("watt.server.logEncoding", fileEncoding);
			// Keeps the table command's javac argument layout, with placeholder 0 after
			// -classpath, placeholder 1 after -d and placeholder 2 as the sources. It inserts
			// -encoding 8859_1 in front, giving javac -encoding 8859_1 -classpath {0} -d {1} {2}.
			defVals.put("watt.server.compile", ("javac -encoding " + defEncoding + " -classpath {0} -d {1} {2}"));
		}

		// Neither the table nor the OS/390 block sets watt.server.auth.samlResolver, so this
		// lookup finds null and the value is computed below. The trim check treats a
		// whitespace-only value the same as a missing one.
		String samlResolver = defVals.get("watt.server.auth.samlResolver");
		if (samlResolver == null || samlResolver.trim().length() == 0) {
			// This reads portparams.xml from disk on every getDefaults call. Any failure there is
			// absorbed inside the helper and produces its fallback URL, so getDefaults does not
			// throw because of that file.
			defVals.put("watt.server.auth.samlResolver", getMwSSamlResolverURL(resources));
		}
		// Each call returns a fresh TreeMap, so a caller may change it without affecting the table
		// or later calls.
		return defVals;
	}

	/**
	 * Replaces the config file under dirName with nothing but the defaults, discarding any
	 * settings it held rather than merging with them. Every Exception is printed to standard
	 * output and then dropped, so the caller gets no signal whether the file was written.
	 */
	public static void saveDefault(String dirName) {
		// load defaults
		Properties props = new Properties();

		try {
			// The Resources instance supplies both the root directory used for the SAML lookup
			// inside getDefaults and the location of the config file.
			Resources res = new Resources(dirName, true);
			// Properties accepts the String map as is; putAll copies every entry. Because
			// getDefaults never stores nulls, the Hashtable-based Properties cannot reject a null
			// here.
			props.putAll(getDefaults(res));

			File cfg = res.getConfigFile(SERVER_CONFIG_FILENAME);
			// Opening a FileOutputStream on an existing file truncates it, and a new file is
			// created if none exists. If the parent directory is missing, this throws and control
			// goes to the catch.
			FileOutputStream fos = new FileOutputStream(cfg);
			SortedPropertiesWriter spw = new SortedPropertiesWriter(props);
			spw.store(fos, "webMethods Integration Server Configuration");
			fos.close();
		} catch (Exception e) {
			// Any Exception from building Resources, computing defaults, opening the file or
			// storing ends up here, so saveDefault returns normally after printing the trace.
			e.printStackTrace(System.out);
		}
	}

	/**
	 * Builds the SAML service URL from the MwSHost and MwSPort entries of an installation
	 * port-parameters file. Any missing, blank or unreadable part falls back to localhost and
	 * 8585. It never throws an Exception; every failure path produces a usable URL string.
	 */
	private static String getMwSSamlResolverURL(Resources resources) {
		// Host and port start as null and are always assigned either inside the try or in the
		// catch before the URL is built.
		String portParamsFile, mwshost = null, mwsport = null;
		try {
			// The path climbs one level from the absolute server root and descends into
			// install/portparams. For a root named IS inside directory D, the file read is
			// D/install/portparams/portparams.xml.
			portParamsFile = resources.getRootDir().getAbsolutePath() + File.separator + ".." + File.separator + "install" + File.separator + "portparams" + File.separator +
					"portparams.xml";
			Properties props = new Properties();
			// A missing or unreadable file throws here, so the catch supplies both fallback
			// values.
			FileInputStream fis = new FileInputStream(portParamsFile);
			// loadFromXML expects the java.util.Properties XML document format. A plain key=value
			// file or malformed XML throws and takes the fallback path as well.
			props.loadFromXML(fis);
			mwshost = props.getProperty("MwSHost");
			// A null or whitespace-only host counts as unset. A non-blank value is used exactly as
			// read, including any surrounding spaces, because only the test trims it.
			if (mwshost == null || mwshost.trim().equals("")) {
				mwshost = "localhost";
			}

			// The port is kept as text and never parsed or range-checked. Any non-blank string,
			// numeric or not, goes into the URL unchanged.
			mwsport = props.getProperty("MwSPort");
			if (mwsport == null || mwsport.trim().equals("")) {
				mwsport = "8585";
			}
		} catch (Exception e) {
			// Exceptions can only arise before the host is read, while opening or parsing the
			// file. Resetting both parts here means the URL never mixes a value from the file with
			// a fallback value from this block.
			mwshost = "localhost";
			mwsport = "8585";
		}

		return new StringBuilder("http://").append(mwshost).append(":").append(mwsport).append("/services/SAML").toString();
	}
}
