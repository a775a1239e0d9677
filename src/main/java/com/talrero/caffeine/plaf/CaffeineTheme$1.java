/*
 * Empty package-private class that declares no fields, methods or behavior.
 */
package com.talrero.caffeine.plaf;

class CaffeineTheme$1 {

}
