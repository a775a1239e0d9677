package com.wm.app.b2b.server.invoke;

import java.util.Comparator;

/**
 * Orders completion listeners by their priority ids; listeners of one priority are told apart by
 * identity, so each is kept once.
 */
public class MyComparator implements Comparator
{
    public int compare(Object o1, Object o2)
    {
        IServiceCompletionListener l1 = (IServiceCompletionListener) o1;
        IServiceCompletionListener l2 = (IServiceCompletionListener) o2;
        if (l1 == l2)
            return 0;
        int p1 = l1.getPriorityID();
        int p2 = l2.getPriorityID();
        if (p1 != p2)
            return p1 < p2 ? -1 : 1;
        // Equal priorities fall back to identity hash codes, so their order is arbitrary but stays
        // the same for as long as both objects live.
        int h1 = System.identityHashCode(l1);
        int h2 = System.identityHashCode(l2);
        return h1 < h2 ? -1 : (h1 == h2 ? 0 : 1);
    }
}
