package com.wm.app.b2b.server.migrate;

import java.util.ArrayList;
import java.util.List;

/**
 * Class to store state shared across the migration: the user feedback provider,
 * the recorded migration events and the exit flag.
 */
public class MigrationApp {
  private static UserFeedbackProvider userFeedbackProvider;

  /**
   * Events accumulate in the order added; the returned list is the live list, not a copy.
   */
  private static List<MigrationEvent> migrationEvents = new ArrayList<MigrationEvent>();

  private static boolean shouldExit = false;

  public static void addMigrationEvent(MigrationEvent event) {
    migrationEvents.add(event);
  }

  public static List<MigrationEvent> getMigrationEvents() {
    return migrationEvents;
  }

  public static UserFeedbackProvider getUserFeedbackProvider() {
    return userFeedbackProvider;
  }

  /**
   * The provider can be set only once; a second call throws UnsupportedOperationException. Use
   * resetUserFeedbackProvider to replace it.
   */
  public static void setUserFeedbackProvider(UserFeedbackProvider provider) {
    if (userFeedbackProvider != null) {
      throw new UnsupportedOperationException();
    }
    userFeedbackProvider = provider;
  }

  /**
   * Replaces the UserFeedbackProvider instance registered with this class. Unlike
   * setUserFeedbackProvider, this method does not throw when a provider is already set.
   */
  public static void resetUserFeedbackProvider(UserFeedbackProvider provider) {
    userFeedbackProvider = provider;
  }

  public static boolean shouldExit() {
    return shouldExit;
  }

  public static void setShouldExit(boolean exit) {
    shouldExit = exit;
  }
  

}
