/*
 * Package-local unchecked exception that, within this package, shadows
 * java.lang.UnsupportedOperationException.
 */
package com.wm.app.b2b.server.sim;

class UnsupportedOperationException extends RuntimeException {};
