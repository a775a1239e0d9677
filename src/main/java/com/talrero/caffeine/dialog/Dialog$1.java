/*
 * Declares an empty package-private class that has no fields, methods or behavior.
 */
package com.talrero.caffeine.dialog;

class Dialog$1 {

}
