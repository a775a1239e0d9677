/*
 * Exercises JMS connection aliases against the ActiveMQ provider in this JVM. The JNDI alias
 * msgtest_plain is created once for the class and used to send and receive through ProducerFacade
 * and ConsumerFacade. Error tests expect an unknown alias or destination to surface as a
 * JMSSubsystemException that names it. Other tests add a native alias that manages destinations,
 * check that creating a message does not leave an extra session open on the connection, and drive
 * DirectProducerJNDIImpl.sendAndWait against a responder on the directRequests topic, once with a
 * named reply topic and once with none.
 */
package com.wm.app.b2b.server.jms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.wm.app.b2b.server.MsgServer;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.jms.consumer.ConsumerFacade;
import com.wm.app.b2b.server.jms.consumer.OnDemandConsumer;
import com.wm.app.b2b.server.jms.message.IDataMessage;
import com.wm.app.b2b.server.jms.producer.DirectProducerJNDIImpl;
import com.wm.app.b2b.server.jms.producer.ProducerFacade;
import com.wm.app.b2b.server.jms.resources.JMSBundle;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.jms.Connection;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.MessageProducer;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.activemq.ActiveMQConnection;
import org.apache.activemq.ActiveMQConnectionFactory;
import org.apache.activemq.broker.BrokerRegistry;
import org.apache.activemq.broker.region.RegionBroker;
import org.apache.activemq.command.ActiveMQMessage;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * JMS connection aliases: a JNDI alias on the embedded provider is enabled and connected, a
 * message sent through ProducerFacade is received through ConsumerFacade; a wrong alias or
 * destination name gets the subsystem's own error; a native alias administers destinations.
 */
public class JMSAliasTest {

    @BeforeClass
    public static void start() throws Exception {
        // Created once. Every test except the native one uses this alias, and the first test
        // checks that it is connected and saved to jms.cnf.
        MsgServer.jmsAlias("msgtest_plain", 0);
    }

    /**
     * Wraps a string as a body IData under the key string, the same key the receiving tests read
     * back from body.
     */
    private static IData body(String s) {
        return IDataFactory.create(new Object[][] {{"string", s}});
    }

    @Test
    public void enabledAliasSendsAndReceives() throws Exception {
        RuntimeConfiguration rc = JMSSubsystem.getInstance().getRuntimeConfiguration();
        assertTrue(rc.getConnectionAlias("msgtest_plain").isConnected());
        // Reads the saved configuration file as UTF-8 text and only checks that the alias name
        // appears in it.
        String kept = new String(Files.readAllBytes(new File(Server.getConfDir(), ConfigurationIO.FILE_NAME).toPath()), "UTF-8");
        assertTrue("the alias is kept in jms.cnf", kept.contains("msgtest_plain"));
        // send returns the header of the sent message; a JMSMessageID in it shows that the message
        // went out.
        IData header = ProducerFacade.send("msgtest_plain", "orders", 0, null, null, body("hello"), false);
        assertNotNull(IDataUtil.getString(header.getCursor(), "JMSMessageID"));
        // The consumer is made after the send. The orders queue holds the message until it is
        // read, and receive waits up to 5 s for it.
        OnDemandConsumer c = ConsumerFacade.createMessageConsumer("msgtest_plain", 1, "orders", 0);
        IData received = c.receive(5000);
        assertNotNull("the message arrives", received);
        IData b = IDataUtil.getIData(received.getCursor(), "body");
        assertEquals("hello", IDataUtil.getString(b.getCursor(), "string"));
    }

    @Test
    public void wrongAliasGetsTheSubsystemError() throws Exception {
        try {
            ProducerFacade.send("msgtest_noSuchAlias", "orders", 0, null, null, body("x"), false);
            fail("sent through an unknown alias");
        } catch (JMSSubsystemException e) {
            // The expected text is built from the same bundle key and alias name, so the test does
            // not depend on the wording of the message.
            String expected = new JMSSubsystemException(JMSBundle.NO_ALIAS_FOUND, "msgtest_noSuchAlias").getMessage();
            assertEquals(expected, e.getMessage());
            assertTrue(e.getMessage(), e.getMessage().contains("msgtest_noSuchAlias"));
        }
    }

    @Test
    public void wrongDestinationGetsTheSubsystemError() throws Exception {
        try {
            // The alias exists, but JNDI knows no such destination; the error must name both the
            // alias and the destination.
            ProducerFacade.send("msgtest_plain", "msgtestNoSuchQueue", 0, null, null, body("x"), false);
            fail("sent to a destination JNDI does not know");
        } catch (JMSSubsystemException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("msgtest_plain"));
            assertTrue(e.getMessage(), e.getMessage().contains("msgtestNoSuchQueue"));
        }
    }

    @Test
    public void nativeAliasAdministersDestinations() throws Exception {
        // startJMS returns the runtime configuration, used here to add a second alias next to
        // msgtest_plain.
        RuntimeConfiguration rc = MsgServer.startJMS();
        // The alias is created with enabled false and then enabled in a separate step.
        // manageDestinations is true here, and the last assertion expects the JNDI alias to report
        // that it cannot create destinations.
        IData al = IDataFactory.create(new Object[][] {
            {"aliasName", "msgtest_native"}, {"transactionType", "0"}, {"clientID", "msgtest_native_client"},
            {"nwm_brokerHost", MsgServer.PROVIDER_URL}, {"nwm_brokerName", "local"}, {"nwm_clientGroup", "IS-JMS"},
            {"manageDestinations", "true"}, {"enabled", "false"}});
        rc.createConnectionAlias(1, al);
        rc.enableConnectionAlias("msgtest_native");
        assertTrue(ConsumerFacade.canCreateDestinations("msgtest_native"));
        ConsumerFacade.createQueue("msgtest_native", "msgtest_native_client", "msgtestMadeQueue", false, false, false, false);
        String[][] d = ConsumerFacade.listDestinations("msgtest_native");
        // listDestinations returns rows of names, and the new queue is looked for in the first
        // row.
        assertTrue(Arrays.asList(d[0]).toString(), Arrays.asList(d[0]).contains("msgtestMadeQueue"));
        assertFalse("a JNDI alias leaves destinations to the provider's administration",
                    ConsumerFacade.canCreateDestinations("msgtest_plain"));
    }

    @Test
    public void aCreatedMessageLeavesNoSessionOpenAndIsStillSent() throws Exception {
        TextMessage m = ProducerFacade.createTextMessage("msgtest_plain");
        // getSessions is not public on ActiveMQConnection, so reflection is used to count the
        // sessions open on the connection.
        Method sessions = ActiveMQConnection.class.getDeclaredMethod("getSessions");
        sessions.setAccessible(true);
        // The count is taken after one message has been created. A second createTextMessage must
        // leave it unchanged, so creating a message keeps no session open.
        int open = ((List) sessions.invoke(((ActiveMQMessage) m).getConnection())).size();
        ProducerFacade.createTextMessage("msgtest_plain");
        assertEquals(open, ((List) sessions.invoke(((ActiveMQMessage) m).getConnection())).size());
        m.setText("made first");
        // The message made before the second create can still be used: its text is set afterwards,
        // it is sent under the key message, and it is read back as the body string.
        ProducerFacade.send("msgtest_plain", "work", 0, null, null, IDataFactory.create(new Object[][] {{"message", m}}), false);
        IData received = ConsumerFacade.createMessageConsumer("msgtest_plain", 1, "work", 0).receive(5000);
        assertEquals("made first", IDataUtil.getString(IDataUtil.getIData(received.getCursor(), "body").getCursor(), "string"));
    }

    /** A responder on the topic directRequests that answers inside the dispatch of the request. */
    private static Connection directResponder() throws Exception {
        // The URL options turn off asynchronous dispatch, so onMessage runs inside the delivery of
        // the request.
        Connection rc = new ActiveMQConnectionFactory("vm://localhost?async=false&jms.alwaysSessionAsync=false").createConnection();
        final Session rs = rc.createSession(false, Session.AUTO_ACKNOWLEDGE);
        // The producer has no destination of its own, so each reply goes to whatever JMSReplyTo
        // the request carries.
        final MessageProducer answer = rs.createProducer(null);
        rs.createConsumer(rs.createTopic("directRequests")).setMessageListener(new MessageListener() {
            public void onMessage(Message request) {
                try {
                    Message reply = rs.createTextMessage("answered");
                    // The request's message id becomes the reply's correlation id, which the
                    // requesting tests compare.
                    reply.setJMSCorrelationID(request.getJMSMessageID());
                    answer.send(request.getJMSReplyTo(), reply);
                } catch (Exception e) {
                    // onMessage cannot throw checked exceptions, so any failure is wrapped in a
                    // RuntimeException.
                    throw new RuntimeException(e);
                }
            }
        });
        rc.start();
        return rc;
    }

    private static DirectProducerJNDIImpl directProducer() throws Exception {
        // Environment for ActiveMQ's JNDI initial context. topic.directRequests binds the JNDI
        // name directRequests to a topic of the same name, and the producer looks it up together
        // with the ConnectionFactory entry.
        Properties jndi = new Properties();
        jndi.setProperty("java.naming.factory.initial", "org.apache.activemq.jndi.ActiveMQInitialContextFactory");
        jndi.setProperty("java.naming.provider.url", MsgServer.PROVIDER_URL);
        jndi.setProperty("topic.directRequests", "directRequests");
        return new DirectProducerJNDIImpl("directRequests", jndi, "ConnectionFactory");
    }

    @Test
    public void directRequestWithATopicReplyToGetsTheReplyOfAResponderThatAnswersAtOnce() throws Exception {
        Connection rc = directResponder();
        DirectProducerJNDIImpl producer = directProducer();
        try {
            // Five requests in a row go through one producer. Each reply must carry, as its
            // correlation id, the message id that its request got on send.
            for (int i = 0; i < 5; i++) {
                IDataMessage request = new IDataMessage();
                request.setBody(body("question " + i));
                // Names the reply destination directReplies, passes 1, and waits 3 s; a null reply
                // means none came in time.
                Message reply = producer.sendAndWait("directReplies", 1, request, 3000);
                assertNotNull("reply " + i + " arrives", reply);
                assertEquals(request.getJMSMessageID(), reply.getJMSCorrelationID());
            }
        } finally {
            // The producer and the responder connection are closed even when an assertion fails,
            // so no responder stays on the topic for later tests.
            producer.close();
            rc.close();
        }
    }

    @Test
    public void directRequestsWithoutAReplyToNameLeaveNoTemporaryQueueBehindOnTheOpenConnection() throws Exception {
        Connection rc = directResponder();
        // The broker's map of temporary queues is read once here, and its size is compared before
        // and after the requests.
        Map queues = ((RegionBroker) BrokerRegistry.getInstance().lookup("localhost").getRegionBroker())
            .getTempQueueRegion().getDestinationMap();
        int before = queues.size();
        DirectProducerJNDIImpl producer = directProducer();
        try {
            for (int i = 0; i < 3; i++) {
                IDataMessage request = new IDataMessage();
                request.setBody(body("question " + i));
                // No reply-to name is given and 0 is passed. After three replies, the size check
                // expects no temporary queue left behind while the producer is still open.
                assertNotNull("reply " + i + " arrives", producer.sendAndWait(null, 0, request, 3000));
            }
            assertEquals(before, queues.size());
        } finally {
            producer.close();
            rc.close();
        }
    }
}
