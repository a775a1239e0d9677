/*
 * Tests the transient store through TransientStoreFactory. setUp builds a memory factory from
 * empty properties, starts it and creates endpoint ep; tearDown closes it. Producers on an
 * endpoint persist messages by id and sequence, which are handed out through a listener callback
 * or nextMessage. They are settled by ack, nack, reject, commit or rollback, and getMsgStoreSize
 * and isEmpty show what remains. The file store test builds its own factory on a temporary folder,
 * and the simple queue tests use both the shared factory and LWQSimpleQueueFactory.
 */
package com.wm.app.store;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.wm.app.store.impl.LWQSimpleQueueFactory;

import java.util.Properties;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * The transient store (memory kind) through its factory: producers persist, messages are handed
 * out and settled; and the rules delivery rests on: ack, nack and ack time-out redelivery,
 * rollback, reject, and the simple queues. The file store (FSData) keeps what was not
 * acknowledged for the next opening.
 */
public class TransientStoreTest
{
    /**
     * Rebuilt before each test and closed after it, so no test sees another's endpoints or queues.
     */
    private ITSFactory factory;
    private IEndPoint ep;

    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    @Before
    public void setUp() throws Exception
    {
        // Empty properties give the memory store.
        factory = TransientStoreFactory.create(new Properties(), 2);
        factory.startAll();
        // The endpoint id ep appears in the error messages the error test checks.
        ep = factory.createEndpoint("ep");
    }

    @After
    public void tearDown() throws Exception
    {
        factory.close();
    }

    @Test
    public void listenerGetsPersistedMessagesAndAcks() throws Exception
    {
        final BlockingQueue<Object> got = new ArrayBlockingQueue<Object>(10);
        IProducer p = ep.createProducer("p", (byte) 2);
        p.setListener(new IMessageListener()
        {
            public boolean handleMessage(Object msg, IMessageState state, IMessageCB cb) throws TSException
            {
                // Payload and sequence are recorded together, so the asserts check both order and
                // numbering.
                got.add(msg + "#" + state.getMsgSequence());
                // Acknowledging in the callback is what removes the message from the store.
                cb.ackMessage();
                return true;
            }
        });
        // The endpoint starts after the listener is set.
        ep.startAll();
        p.persist("m1", 1, "hello");
        // The batch form takes parallel arrays of ids, sequences and payloads.
        p.persist(new String[] { "m2", "m3" }, new long[] { 2, 3 }, new Object[] { "a", "b" });
        assertEquals("hello#1", got.poll(10, TimeUnit.SECONDS));
        assertEquals("a#2", got.poll(10, TimeUnit.SECONDS));
        assertEquals("b#3", got.poll(10, TimeUnit.SECONDS));
        // Removal after ack is checked by polling up to 100 times 50 ms, 5 seconds in all.
        for (int i = 0; i < 100 && p.getMsgStoreSize() > 0; i++)
            Thread.sleep(50);
        assertEquals(0, p.getMsgStoreSize());
        assertTrue(p.isEmpty());
    }

    @Test
    public void fileStoreReopensWithUnacknowledgedMessages() throws Exception
    {
        Properties props = new Properties();
        // Setting fsdata.dbGroup to the temporary folder gives the file store, which the folder
        // rule deletes afterwards.
        props.setProperty("fsdata.dbGroup", dir.getRoot().getPath());
        ITSFactory f = TransientStoreFactory.create(props, 1);
        f.startAll();
        IEndPoint e = f.createEndpoint("ep");
        IProducer p = e.createProducer("p", (byte) 2);
        // The consumer is created so that the reopened endpoint has both its producer and
        // consumer.
        e.createConsumer("c", (byte) 2);
        e.startAll();
        p.persist(new String[] { "m1", "m2", "m3" }, new long[] { 1, 2, 3 }, new Object[] { "one", "two", "three" });
        assertEquals("one", p.nextMessage(1000));
        // Only m1 is acknowledged; m2 and m3 are still held when the factory closes.
        p.ackMessage("m1");
        f.close();
        // opened with its producer and consumer, twice: the two not acknowledged come back each time
        for (int i = 0; i < 2; i++)
        {
            // Messages read but not acknowledged stay stored, so both openings see two and three
            // again.
            f = TransientStoreFactory.create(props, 1);
            f.startAll();
            p = f.getEndpoint("ep").getProducer("p");
            assertEquals("two", p.nextMessage(1000));
            assertEquals("three", p.nextMessage(1000));
            // Nothing after three: the acknowledged m1 is not brought back.
            assertNull(p.nextMessage(100));
            f.close();
        }
    }

    @Test
    public void nackAndAckTimeoutRedeliver() throws Exception
    {
        // ack time-outs come from the store default (seconds), checked every second
        factory.setDefaultAckTimeout(1);
        // Time-outs are checked every second, so an unacknowledged message is handed out again
        // after about 1 to 2 seconds.
        factory.setTimeoutMgrInterval(1);
        IProducer p = ep.createProducer("p", (byte) 2);
        ep.startAll();
        p.persist("m1", 1, "one");
        p.persist("m2", 2, "two");
        assertEquals("one", p.nextMessage(1000));
        // A nack puts m1 back to be handed out first.
        p.nackMessage("m1");
        // a nacked message comes again, before the next one
        assertEquals("one", p.nextMessage(1000));
        // peekMsgState reads the state without handing the message out; the count is 1 after the
        // redelivery.
        assertEquals(1, p.peekMsgState("m1").getDeliveryCount());
        p.ackMessage("m1");
        // Only m2 is left once m1 is acknowledged.
        assertEquals(1, p.getMsgStoreSize());

        assertEquals("two", p.nextMessage(1000));
        // m2 is out and unacknowledged, so nothing else is ready.
        assertNull(p.nextMessage(100));
        // not acknowledged in time: handed out again
        assertEquals("two", p.nextMessage(10000));
        p.ackMessage("m2");
        assertTrue(p.isEmpty());
    }

    @Test
    public void errorsNameTheCallersValues() throws Exception
    {
        IProducer p = ep.createProducer("p", (byte) 2);
        ep.startAll();
        try
        {
            // A second start of the same endpoint throws TSException.
            ep.startAll();
            throw new AssertionError("started twice");
        }
        catch (TSException e)
        {
            assertEquals("Endpoint ep is already started.", e.getMessage());
        }
        try
        {
            // The message for an unknown id names the id, the store and the producer.
            p.ackMessage("o-999");
            throw new AssertionError("acknowledged an unknown message");
        }
        catch (TSException e)
        {
            assertEquals("message id o-999 not found in message store id DefaultMsgStore for parent container id p",
                e.getMessage());
        }
    }

    @Test
    public void rollbackPutsBackWhatCommitKeeps() throws Exception
    {
        // Created with true instead of a byte; its persists and takes are settled by commit and
        // rollback.
        IProducer p = ep.createProducer("tx", true);
        ep.startAll();
        p.persist("m1", 1, "one");
        // The uncommitted persist is undone, so the store is empty.
        p.rollback();
        assertEquals(0, p.getMsgStoreSize());
        p.persist("m1", 1, "one");
        p.commit();
        assertEquals("one", p.nextMessage(1000));
        // Rolling back the take puts the message back.
        p.rollback();
        // taking it was rolled back: the message is there again
        assertEquals("one", p.nextMessage(1000));
        // Committing the take removes the message for good.
        p.commit();
        assertTrue(p.isEmpty());
    }

    @Test
    public void rejectedMessagesGoToTheRejectStore() throws Exception
    {
        final BlockingQueue<Object> rejected = new ArrayBlockingQueue<Object>(10);
        // The reject listener gets each rejected message with its error info, and acknowledges it.
        ep.setRejectListener(new IRejectedMsgListener()
        {
            public boolean handleMessage(Object msg, IMessageState state, IMessageCB cb) throws TSException
            {
                rejected.add(state.getMsgId() + ":" + state.getErrorInfo());
                cb.ackMessage();
                return true;
            }
        });
        IProducer p = ep.createProducer("p", (byte) 2);
        ep.startAll();
        p.persist("m1", 1, "bad");
        assertEquals("bad", p.nextMessage(1000));
        // Rejecting moves m1 out of the producer's store to the reject listener with its reason.
        p.rejectMessage("m1", "no use");
        assertEquals(0, p.getMsgStoreSize());
        assertEquals("m1:no use", rejected.poll(10, TimeUnit.SECONDS));
    }

    @Test
    public void simpleQueuesAckAndNack() throws Exception
    {
        // A queue made by the factory with 2 is at-least-once, so taken items wait for ack or
        // nack.
        ISimpleQueue q = factory.createSimpleQueue("q", 2);
        assertTrue(q.isAtLeastOnce());
        ISimpleQueueConsumer c = q.createSimpleQueueConsumer();
        q.createSimpleQueueProducer().put(new Object[] { "a", "b" });
        assertEquals(2, q.size());
        assertEquals("a", c.get());
        // After the nack both items count toward the size again.
        c.nack();
        assertEquals(2, q.size());
        // Up to 5 items with a wait of 100; both a and b come back, a first.
        assertArrayEquals(new Object[] { "a", "b" }, c.getWait(5, 100));
        // One ack settles everything taken, so the queue is empty.
        c.ack();
        assertTrue(q.isEmpty());
        // An empty queue yields null once the wait is over.
        assertNull(c.getWait(50));
        // The factory returns the same queue object by name.
        assertEquals(q, factory.getSimpleQueue("q"));

        LWQSimpleQueueFactory lf = LWQSimpleQueueFactory.getInstance("lwqtest");
        // A queue whose maximum size is 2, per the failed put below.
        ISimpleQueue lq = lf.create("lq", 2, null);
        final BlockingQueue<Object> events = new ArrayBlockingQueue<Object>(10);
        ISimpleQueueConsumer lc = lq.createSimpleQueueConsumer();
        lq.createSimpleQueueProducer().put("x");
        // Registering on a queue that already holds x notifies the listener without a new put.
        lq.registerNotify(new INotifyListener()
        {
            public void handleEvent(Object source)
            {
                events.add(source);
            }
        });
        assertEquals(lq, events.poll(10, TimeUnit.SECONDS));
        try
        {
            // One item plus two more would be 3, past the maximum of 2, so the put throws.
            lq.createSimpleQueueProducer().put(new Object[] { "y", "z" });
            throw new AssertionError("put past the maximum size");
        }
        catch (TSException e)
        {
        }
        assertEquals("x", lc.get());
        lc.nack();
        assertEquals("x", lc.getWait(100));
        lc.ack();
        assertTrue(lq.isEmpty());
        // Destroying the queue and shutting down the named factory releases them for other tests.
        lf.destroy("lq");
        lf.shutdown();
    }

    @Test(timeout = 20000)
    public void aListenerRegisteredAgainAndAgainOnANonEmptySimpleQueueKeepsBeingNotified() throws Exception
    {
        LWQSimpleQueueFactory lf = LWQSimpleQueueFactory.getInstance("lwqagain");
        ISimpleQueue lq = lf.create("again", -1, null);
        lq.createSimpleQueueProducer().put("x");
        // Capacity 1 with offer: extra notifications are dropped rather than raising an exception.
        final BlockingQueue<Object> events = new ArrayBlockingQueue<Object>(1);
        INotifyListener listener = new INotifyListener()
        {
            public void handleEvent(Object source)
            {
                events.offer(source);
            }
        };
        // 100000 registrations of the same listener on a queue that is never emptied.
        for (int i = 0; i < 100000; i++)
            lq.registerNotify(listener);
        // Clearing first means the assert needs a notification that arrives after the clear.
        events.clear();
        lq.registerNotify(listener);
        assertEquals(lq, events.poll(10, TimeUnit.SECONDS));
        lf.destroy("again");
        lf.shutdown();
    }

    @Test
    public void simpleQueueReadsOnPastTheMessagesAlreadyRead() throws Exception
    {
        ISimpleQueue q = factory.createSimpleQueue("w", 2);
        ISimpleQueueProducer p = q.createSimpleQueueProducer();
        ISimpleQueueConsumer c = q.createSimpleQueueConsumer();
        p.put("a");
        assertEquals("a", c.get());
        p.put("b");
        assertEquals("b", c.get());
        p.put("c");
        // Up to 5 items with wait -1; only c is returned, as a and b were already taken.
        assertArrayEquals(new Object[] { "c" }, c.getWait(5, -1));
    }

    @Test
    public void simpleQueueOpenedAgainAddsAfterItsMessages() throws Exception
    {
        ISimpleQueue q = factory.createSimpleQueue("r", 2);
        q.createSimpleQueueProducer().put(new Object[] { "a", "b" });
        // The queue is closed and fetched again by name; the new put goes after a and b.
        q.close();
        q = factory.getSimpleQueue("r");
        q.createSimpleQueueProducer().put("c");
        ISimpleQueueConsumer c = q.createSimpleQueueConsumer();
        assertEquals("a", c.get());
        assertEquals("b", c.get());
        assertEquals("c", c.get());
    }
}
