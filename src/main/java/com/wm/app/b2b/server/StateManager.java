package com.wm.app.b2b.server;

import com.wm.util.JournalLogger;

import java.util.Enumeration;

/**
 * A static front for a single SessionManager. Every method except init delegates to it.
 */
public class StateManager
{
  //
  // static class variables
  //
  
  // manager for session contexts (state collection)
  private static SessionManager sessionmgr = null;

  //
  // static methods
  //

  // initialize the state manager
  public static void init()
  {
    try
    {
      // If creation fails, the error is logged and sessionmgr stays null. Every later delegate
      // call then throws NullPointerException.
      sessionmgr = SessionManager.create();
    }
    catch (Exception e)
    {
      JournalLogger.logCritical(9998, 25, e.getMessage());
      AuditLogManager.errorLog(e);
    }
    // This info entry is logged even when creation failed.
    JournalLogger.logInfo(8, 25);
  }

  // terminate the state manager
  public static void terminate()
  {
    sessionmgr.shutdown();
  }

  // get the global session timeout
  public static long getTimeout()
  {
    return sessionmgr.getTimeout();
  }

  // set the global session timeout
  public static void setTimeout(long tm)
  {
    sessionmgr.setTimeout(tm);
  }

  // set quiesce mode
  public static void setQuiesced(boolean b)
  {
    sessionmgr.setQuiesced(b);
  }

  // get quiesce mode
  public static boolean isQuiesced()
  {
    return sessionmgr.isQuiesced();
  }

  // get current number of session (state) contexts
  public static int getNumContexts()
  {
    return sessionmgr.getNumContexts();
  }

  //
  //  Delegation from server to SessionManager
  //

  // get a session
  public static Session getSession(String sid)
  {
    return sessionmgr.getSession(sid);
  }

  // get enumeration of session ID's
  public static Enumeration getSessionIDs()
  {
    return sessionmgr.getSessionIDs();
  }

  // determine if we are idle
  public static boolean isIdle()
  {
    return sessionmgr.isIdle();
  }

  // determine if a session is current/unexpired
  public static boolean isCurrent(String ssnid)
  {
    return sessionmgr.isCurrent(ssnid);
  }

  // create empty session context
  public static Session createContext(String name)
  {
    return sessionmgr.createContext(name);
  }

  // create empty session context
  public static Session createContext(String name, User sessionUser)
  {
    return sessionmgr.createContext(name, sessionUser);
  }

  // create empty session context with timeout
  public static Session createContext(long timeout, String name)
  {
    return sessionmgr.createContext(timeout, name);
  }

  // create empty session context with timeout and user
  public static Session createContext(long timeout, String name, User sessionUser)
  {
    return sessionmgr.createContext(timeout, name, sessionUser);
  }

  // save session state
  public static void saveContext(Session sess)
  {
    sessionmgr.saveSession(sess);
  }

  // save session state
  public static void saveContext(String ssnid)
  {
    sessionmgr.saveSession(ssnid);
  }

  // delete session context
  public static void deleteContext(String ssnid)
  {
    sessionmgr.deleteContext(ssnid);
  }

  // kill session (delete context and session)
  public static void killContext(String ssnid)
  {
    sessionmgr.killContext(ssnid);
  }

  //
  // session logging
  //

  // log session creation (event type 1)
  public static void oldStartSessionLogger(String ssnid,
                                           String userid,
                                           String sessionName)
  {
    // A start event has no call count or age yet, so both are logged as 0.
    AuditLogManager.sessionLog(1, ssnid, userid, sessionName,
                               0, 0);
  }

  // log session termination/destruction (event type 2)
  public static void oldEndSessionLogger(String ssnid, String rpcs, String age)
  {
    int rpcsi = 0;
    long agei =0;
    try
    {
      // Unparsable numbers are logged as 0. If rpcs parses but age does not, the parsed count is
      // kept and the age stays 0.
      rpcsi = Integer.parseInt(rpcs);
      agei = Long.parseLong(age);
    }
    catch (NumberFormatException ex)
    {
    }

    // End events carry no user or session name, so single blanks are logged in their place.
    AuditLogManager.sessionLog(2, ssnid, " ", " ",
                               rpcsi, agei);
  }

  // log session timeout (event type 64)
  public static void oldExpireSessionLogger(String ssnid,
                                            String rpcs, String age)
  {
    int rpcsi = 0;
    long agei = 0;
    try
    {
      // Same parsing rule as in oldEndSessionLogger: unparsable values become 0, and a count
      // parsed before the failure is kept.
      rpcsi = Integer.parseInt(rpcs);
      agei = Long.parseLong(age);
    }
    catch (NumberFormatException ex)
    {
    }

    AuditLogManager.sessionLog(64, ssnid, " ", " ",
                               rpcsi, agei);
  }
}
