/*
 * Message numbers fall into groups: 0 to 2 generic, 50 and 51 for package init and shutdown, 150
 * onward for adapter and service messages.
 */
package com.zallador.is.metadata.util;

/**
 * Numbers of the log messages in APMessageBundle (facility 138).
 */
public interface APMessageKeys {
  int MSG_SEPARATOR        = 0;
  int MSG_ERROR            = 1;
  int MSG_TEXT             = 2;
  int MSG_PKG_INIT         = 50;
  int MSG_PKG_SHUTDOWN     = 51;
  int MSG_ADAPTER_CONN_ERR = 150;
  int MSG_BASE_SERVICE     = 151;
  int MSG_NS_SERVICE       = 152;
  int MSG_UNKNOWN_NODE     = 153;
}
