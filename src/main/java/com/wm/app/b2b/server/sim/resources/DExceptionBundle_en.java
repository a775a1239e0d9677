/*
 * English locale variant; it adds nothing, so lookups fall back to the parent's contents table.
 */
package com.wm.app.b2b.server.sim.resources;

public class DExceptionBundle_en extends DExceptionBundle {
}
