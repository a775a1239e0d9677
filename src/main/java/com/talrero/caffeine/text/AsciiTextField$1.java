/*
 * Declares an empty package-private class with no members or behavior.
 */
package com.talrero.caffeine.text;

class AsciiTextField$1
{
}
