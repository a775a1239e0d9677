// Stand-in for the maker's shared caching library (cache kinds). Both kinds live in this JVM here:
// a "distributed" cache is shared by every user of the same application and cache name.
package com.talrero.sc.caching;

public enum WmCacheType
{
    Local, Distributed
}
