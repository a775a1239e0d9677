/*
 * Plain mutable holder for per-block flags, a line number and script text; all start false, zero
 * or empty.
 */
package com.wm.app.b2b.server.sim;

 public class BlockState
 {

  boolean  ingroup = false;
  boolean  flush = false;
  boolean  skip = false;
  boolean  defaultElse = false;
  int  lineNo = 0;
  String  script = "";

 }
