/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.wm.app.b2b.server.ostore;

class FileCache$1
{
}
