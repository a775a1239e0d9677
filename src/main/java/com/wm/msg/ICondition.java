package com.wm.msg;

import com.wm.lang.ns.NSName;

import java.util.List;
import java.util.Locale;

/**
 * A trigger condition: the documents it waits for (message type and filter pairs) and the service
 * that runs when it is met.
 */
public interface ICondition
{
    /**
     * The values of getType: SimpleCondition returns SIMPLE, JoinCondition returns JOIN.
     */
    String SIMPLE = "simple";
    String JOIN = "join";

    String getName();

    /** "simple" or "join". */
    String getType();

    NSName getServiceName();

    List getMessageTypeFilterPairs();

    boolean isSatisfied(IMessage msg);

    boolean isSatisfied(IMessage msg, Locale locale);
}
