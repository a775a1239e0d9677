/*
 * Changes made through a TxnData's shared cursors stay in its view until commit writes them to the
 * backing IData, and abort rolls the view back. keys() flattens a tree to "key=value" text so that
 * the view and the base can be compared. A transaction started on a cursor while another is open
 * on the same thread is nested inside it, and DataQueue keeps a queue whose dequeued item can be
 * aborted.
 */
package com.wm.util.data;

import static org.junit.Assert.assertEquals;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataSharedCursor;
import com.wm.driver.queue.data.DataQueue;
import com.wm.io.queue.IQueueObject;
import com.wm.txn.ITransaction;

import org.junit.Test;

/**
 * Transactions of TxnData over a backing IData, and the queue kept in one.
 */
public class TxnDataTest
{
    /**
     * Nested IData is written in place, so a "dir" holding x=y reads "dir=x=y".
     */
    private static String keys(IData d)
    {
        StringBuffer sb = new StringBuffer();
        IDataCursor c = d.getCursor();
        while (c.next())
            sb.append(c.getKey()).append('=').append(c.getValue() instanceof IData ? keys((IData) c.getValue()) : c.getValue()).append(' ');
        c.destroy();
        return sb.toString().trim();
    }

    @Test
    public void commitWritesTheBaseAndAbortLeavesItAsItWas() throws Exception
    {
        MemData base = new MemData();
        TxnData td = TxnData.create(base);
        IDataSharedCursor c = td.getData().getSharedCursor();
        ITransaction t = c.startTXN();
        c.insertAfter("a", "1");
        IData sub = c.insertDataAfter("dir");
        IDataSharedCursor sc = sub.getSharedCursor();
        // Joining brings the nested cursor's changes into the same transaction, so that commit
        // also writes them.
        t.joinTXN(sc);
        sc.insertAfter("x", "y");
        ((ITxnDataCursor) sc).insertAfterVolatile("mem", "only");
        // Nothing reaches the base before the commit.
        assertEquals("", keys(base));
        t.commitTXN();
        assertEquals("a=1 dir=x=y", keys(base));

        t = c.startTXN();
        c.first("a");
        c.setValue("2");
        // Inserted before the cursor's position at "a", so "b" comes first.
        c.insertBefore("b", "3");
        assertEquals("b=3 a=2 dir=x=y mem=only", keys(td.getData()));
        t.abortTXN();
        // The abort rolls back the view but leaves the volatile "mem" in place.
        assertEquals("a=1 dir=x=y mem=only", keys(td.getData()));
        assertEquals("a=1 dir=x=y", keys(base));
        // A new TxnData over the same base sees only committed data.
        assertEquals("a=1 dir=x=y", keys(TxnData.create(base).getData()));
    }

    @Test
    public void aTransactionBegunOnTheLockHoldersThreadRunsInsideIt() throws Exception
    {
        MemData base = new MemData();
        TxnData td = TxnData.create(base);
        IDataSharedCursor c1 = td.getData().getSharedCursor();
        ITransaction t = c1.startTXN();
        c1.insertAfter("a", "1");
        IDataSharedCursor c2 = td.getData().getSharedCursor();
        ITransaction inner = c2.startTXN();
        c2.insertAfter("b", "2");
        // The inner abort drops only "b", and the outer transaction's "a" stays.
        inner.abortTXN();
        assertEquals("a=1", keys(td.getData()));
        inner = c2.startTXN();
        c2.first("a");
        c2.insertAfter("c", "3");
        inner.commitTXN();
        // the inner commit reaches the base with the outer one
        assertEquals("", keys(base));
        t.commitTXN();
        assertEquals("a=1 c=3", keys(base));
    }

    @Test
    public void queueKeepsItsOrderAndOffersAnAbortedItemAgain() throws Exception
    {
        DataQueue q = new DataQueue(TxnData.create().getData());
        q.enqueue("first");
        q.enqueue("second");
        q.enqueue("third");
        // The item is handed out but not yet committed, so abort puts it back at the head of the
        // queue.
        IQueueObject o = q.dequeue(-1);
        assertEquals("first", o.getData());
        o.abort();
        assertEquals("first", q.dequeueCommit(-1));
        assertEquals("second", q.dequeueCommit(-1));
        assertEquals("third", q.dequeueCommit(-1));
        // An empty queue yields null.
        assertEquals(null, q.dequeueCommit(-1));
    }
}
