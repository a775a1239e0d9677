/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.talrero.caffeine.tree;

class DirectoryNode$1 {}
