/* Stand-in for the auditing component of the maker's shared-services library: a small working version. */
package com.talrero.sc.auditing.impl;

import com.talrero.sc.auditing.api.config.IWmAuditingConfig;
import com.talrero.sc.auditing.api.config.IWmAuditingConfigurator;
import com.talrero.sc.auditing.api.config.IWmDestinationConfig;
import com.talrero.sc.auditing.api.config.IWmLoggerConfig;
import com.talrero.sc.auditing.api.config.IWmQueueConfig;
import com.talrero.sc.auditing.api.config.IWmRolloverConfig;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Reads and writes the auditing configuration file (auditingConfig: server-id, logDestinations,
 * queues, loggers). Relative file names are taken in the auditing configuration directory:
 * the server's config/auditing (under watt.app.dir when set, else under the working directory).
 */
class ConfigXml implements IWmAuditingConfigurator
{
    private final AuditEngine engine;

    ConfigXml(AuditEngine engine)
    {
        this.engine = engine;
    }

    static File configDir()
    {
        String root = System.getProperty("watt.app.dir");
        File cfg = root != null ? new File(root, "config") : new File(".", "config");
        return new File(cfg, "auditing");
    }

    static File resolve(String fileName)
    {
        File f = new File(fileName);
        return f.isAbsolute() ? f : new File(configDir(), fileName);
    }

    public IWmAuditingConfig readAuditingConfig(String fileName)
    {
        ConfigPieces.Auditing cfg = new ConfigPieces.Auditing();
        File file = resolve(fileName);
        if (!file.exists() || file.length() == 0)
            return cfg;
        try
        {
            Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(file);
            Element root = doc.getDocumentElement();
            cfg.serverId = text(root, "server-id");
            for (Element e : children(child(root, "logDestinations"), "logDestination"))
            {
                ConfigPieces.Destination d = new ConfigPieces.Destination();
                d.name = text(e, "name");
                d.uri = text(e, "uri");
                d.tz = text(e, "tstimezone");
                java.util.List<Element> rolls = children(e, "rollover");
                IWmRolloverConfig[] r = new IWmRolloverConfig[rolls.size()];
                for (int i = 0; i < r.length; i++)
                {
                    ConfigPieces.Rollover ro = new ConfigPieces.Rollover();
                    String freq = rolls.get(i).getAttribute("frequency");
                    if (freq.length() > 0)
                        ro.freq = IWmRolloverConfig.RolloverFreq.valueOf(freq.toUpperCase());
                    String th = rolls.get(i).getAttribute("threshold");
                    if (th.length() > 0)
                        ro.threshold = Long.parseLong(th);
                    r[i] = ro;
                }
                d.rollover = r;
                cfg.addDestination(d);
            }
            Element queues = child(root, "queues");
            String dms = text(queues, "default-max-size");
            if (dms != null)
                cfg.defaultMaxSize = Integer.parseInt(dms);
            String rt = text(queues, "read-timeout-millisecs");
            if (rt != null)
                cfg.readTimeout = Long.parseLong(rt);
            for (Element e : children(queues, "queue"))
            {
                ConfigPieces.Queue q = new ConfigPieces.Queue();
                q.name = text(e, "name");
                q.type = "guaranteed".equalsIgnoreCase(text(e, "type"))
                        ? IWmQueueConfig.QueueType.GUARANTEED : IWmQueueConfig.QueueType.VOLATILE;
                q.destination = text(e, "destination");
                q.maxSize = num(text(e, "max-size"));
                q.retries = num(text(e, "num-retries"));
                q.backoff = num(text(e, "backoff-millisecs"));
                cfg.addQueue(q);
            }
            for (Element e : children(child(root, "loggers"), "logger"))
            {
                ConfigPieces.Logger l = new ConfigPieces.Logger();
                l.name = text(e, "name");
                l.queue = text(e, "queue");
                l.destination = text(e, "destination");
                l.validate = "true".equalsIgnoreCase(text(e, "validate"));
                cfg.addLogger(l);
            }
        }
        catch (Exception e)
        {
            throw new IllegalStateException("Cannot read auditing configuration " + file + ": " + e, e);
        }
        return cfg;
    }

    public void writeAuditingConfig(IWmAuditingConfig cfg, String fileName)
    {
        File file = resolve(fileName);
        try
        {
            file.getParentFile().mkdirs();
            PrintWriter pw = new PrintWriter(new OutputStreamWriter(new FileOutputStream(file), "UTF-8"));
            pw.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
            pw.println("<auditingConfig>");
            if (cfg.getServerId() != null)
                pw.println("  <server-id>" + esc(cfg.getServerId()) + "</server-id>");
            pw.println("  <logDestinations>");
            for (IWmDestinationConfig d : cfg.getDestinations())
            {
                pw.println("    <logDestination>");
                pw.println("      <name>" + esc(d.getName()) + "</name>");
                pw.println("      <uri>" + esc(d.getUri()) + "</uri>");
                if (d.getTSTimeZone() != null)
                    pw.println("      <tstimezone>" + esc(d.getTSTimeZone()) + "</tstimezone>");
                for (IWmRolloverConfig r : d.getRolloverConfig())
                    pw.println("      <rollover frequency=\"" + r.getFrequency().name().toLowerCase()
                               + "\" threshold=\"" + r.getThreshold() + "\"/>");
                pw.println("    </logDestination>");
            }
            pw.println("  </logDestinations>");
            pw.println("  <queues>");
            pw.println("    <default-max-size>" + cfg.getDefaultMaxSize() + "</default-max-size>");
            pw.println("    <read-timeout-millisecs>" + cfg.getReadTimeout() + "</read-timeout-millisecs>");
            for (IWmQueueConfig q : cfg.getQueues())
            {
                pw.println("    <queue>");
                pw.println("      <name>" + esc(q.getName()) + "</name>");
                pw.println("      <type>" + (q.isGuaranteed() ? "guaranteed" : "volatile") + "</type>");
                if (q.getDestination() != null)
                    pw.println("      <destination>" + esc(q.getDestination()) + "</destination>");
                if (q.getMaxSize() != 0)
                    pw.println("      <max-size>" + q.getMaxSize() + "</max-size>");
                pw.println("      <num-retries>" + q.getRetries() + "</num-retries>");
                pw.println("      <backoff-millisecs>" + q.getBackoff() + "</backoff-millisecs>");
                pw.println("    </queue>");
            }
            pw.println("  </queues>");
            pw.println("  <loggers>");
            for (IWmLoggerConfig l : cfg.getLoggers())
            {
                pw.println("    <logger>");
                pw.println("      <name>" + esc(l.getName()) + "</name>");
                if (l.getQueue() != null)
                    pw.println("      <queue>" + esc(l.getQueue()) + "</queue>");
                if (!l.isAsynchronous())
                    pw.println("      <destination>" + esc(l.getDestination()) + "</destination>");
                pw.println("      <validate>" + l.getValidate() + "</validate>");
                pw.println("    </logger>");
            }
            pw.println("  </loggers>");
            pw.println("</auditingConfig>");
            pw.close();
        }
        catch (IOException e)
        {
            throw new IllegalStateException("Cannot write auditing configuration " + file + ": " + e, e);
        }
    }

    public IWmAuditingConfig addAndSaveNewConfig(String fileName, IWmLoggerConfig logger, IWmQueueConfig queue,
                                                 IWmDestinationConfig dest)
    {
        IWmAuditingConfig cfg = engine.runningConfig();
        if (dest != null)
            cfg.addDestination(dest);
        if (queue != null)
            cfg.addQueue(queue);
        if (logger != null)
            cfg.addLogger(logger);
        writeAuditingConfig(cfg, fileName);
        return cfg;
    }

    public IWmLoggerConfig createLoggerConfig()
    {
        return new ConfigPieces.Logger();
    }

    public IWmQueueConfig createQueueConfig()
    {
        return new ConfigPieces.Queue();
    }

    public IWmDestinationConfig createDestinationConfig()
    {
        return new ConfigPieces.Destination();
    }

    public IWmRolloverConfig createRolloverConfig()
    {
        return new ConfigPieces.Rollover();
    }

    private static int num(String s)
    {
        return s == null || s.length() == 0 ? 0 : Integer.parseInt(s);
    }

    private static Element child(Element parent, String name)
    {
        if (parent == null)
            return null;
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling())
            if (n instanceof Element && n.getNodeName().equals(name))
                return (Element) n;
        return null;
    }

    private static java.util.List<Element> children(Element parent, String name)
    {
        java.util.List<Element> list = new java.util.ArrayList<Element>();
        if (parent != null)
        {
            NodeList nl = parent.getChildNodes();
            for (int i = 0; i < nl.getLength(); i++)
                if (nl.item(i) instanceof Element && nl.item(i).getNodeName().equals(name))
                    list.add((Element) nl.item(i));
        }
        return list;
    }

    private static String text(Element parent, String name)
    {
        Element e = child(parent, name);
        if (e == null)
            return null;
        String t = e.getTextContent().trim();
        return t.length() == 0 ? null : t;
    }

    private static String esc(String s)
    {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
    }
}
