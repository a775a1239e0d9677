package com.wm.resources;

import java.util.ListResourceBundle;

/**
 * Message table of the core facilities (FacilityInfo.CORE_BUNDLE), keyed "facility.number". Facility
 * 63 is the guaranteed-delivery (transaction job) manager and its job store.
 */
public class B2BCoreMsgBundle extends ListResourceBundle
{
    static final Object[][] contents = {
        {"63.10", "[Tx] Job manager already started; reference added"},
        {"63.11", "[Tx] Job manager started"},
        {"63.12", "[Tx] Job manager reference released"},
        {"63.13", "[Tx] Job manager stopped"},
        {"63.14", "[Tx] Job manager disabled: {0}"},
        {"63.15", "[Tx] Duplicate transaction id {0}"},
        {"63.16", "[Tx] Job {0} is not in the job store"},
        {"63.17", "[Tx] Job {0} is done; returning its stored result"},
        {"63.18", "[Tx] Job {0} failed heuristically"},
        {"63.19", "[Tx] Job {0} is already running"},
        {"63.20", "[Tx] Job {0} ended with an error"},
        {"63.21", "[Tx] Job {0} done"},
        {"63.22", "[Tx] Pending job {0} expired"},
        {"63.23", "[Tx] Job {0} expired"},
        {"63.24", "[Tx] Job {0} was running at restart and will run again"},
        {"63.25", "[Tx] Job {0} was running at restart and has failed"},
        {"63.72", "[Tx] Broke the lock of job {0} held by {1}"},
        {"63.73", "[Tx] No database connection pool for the job store (functional alias ISInternal)"},
        {"63.103", "[Tx] Bad value of {0}; using {1}"},
        {"63.9998", "[Tx] {0}"},
        {"63.9999", "{0}"},
    };

    protected Object[][] getContents()
    {
        return contents;
    }
}
