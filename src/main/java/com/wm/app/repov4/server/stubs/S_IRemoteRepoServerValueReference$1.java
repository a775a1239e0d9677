/*
 * Declares a package-private class with no fields, methods or constructors.
 */
package com.wm.app.repov4.server.stubs;

class S_IRemoteRepoServerValueReference$1 {

}
