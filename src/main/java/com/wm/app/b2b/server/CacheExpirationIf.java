package com.wm.app.b2b.server;

/**
 * Receives the cache name and the key of an expired entry.
 */
public interface CacheExpirationIf {

  /**
   * Allow developers to do additional task on cache expiration
   */
  void handleCacheExpiration(String cacheName, String key);

}
