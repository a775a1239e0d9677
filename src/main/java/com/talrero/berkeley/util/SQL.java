package com.talrero.berkeley.util;

/**
 *  This class includes helper functions for creating SQL statements
 *  in Java applications.  Use the {@link java.sql.PreparedStatement}
 *  class if it supports the intended operation.
 */
public class SQL
{
  /**
   *   Supply a set of parts and you get back a completed select statement!
   */
  public static String buildSelect (
          String[] selectList,
          String[] fromList,
          String[][] quotedWhereTuples, 
          String[][] unQuotedWhereTuples)
  {
    // selectList and fromList must be non-null. Each WHERE tuple is {column, value}, and all
    // conditions are joined with AND. For example, select {a,b}, from {t}, quoted {{name,x}} and
    // unquoted {{id,3}} give: SELECT a, b FROM t WHERE name = 'x' AND id = 3
    StringBuffer result = new StringBuffer("SELECT ");
    // select list
    for (int i = 0; i < selectList.length; i++) {
      if (i > 0)
        result.append(", ");
      result.append(selectList[i]);
    }
 
    // from list
    result.append(" FROM ");
    for (int i = 0; i < fromList.length; i++) {
      if (i > 0)
        result.append(", ");
      result.append(fromList[i]);
    }
  
    // quoted where clauses
    boolean setWhere = false;
    if (quotedWhereTuples != null) {
      setWhere = true;
      result.append(" WHERE ");
      for (int i = 0; i < quotedWhereTuples.length; i++) {
        if (i > 0)
          result.append (" AND ");
        result.append(quotedWhereTuples[i][0]);
        result.append(" = '");
        // double embedded quotes so the value stays inside the literal
        String quotedValue = quotedWhereTuples[i][1];
        // Doubling the quotes keeps the value inside the literal, so O'Brien is written as
        // 'O''Brien'.
        result.append(quotedValue == null ? null : quotedValue.replace("'", "''"));
        result.append("'");
      }
    }

    // unquoted where clauses
    if (unQuotedWhereTuples != null) {
      // Reuses the WHERE already written by the quoted block, so the two groups are joined with
      // AND.
      if (setWhere) {
        result.append(" AND ");
      } else {
        result.append(" WHERE ");
      }
      for (int i = 0; i < unQuotedWhereTuples.length; i++) {
        if (i > 0)
          result.append (" AND ");
        result.append(unQuotedWhereTuples[i][0]);
        result.append(" = ");
        // Written as given, with no quoting or escaping. The value must already be valid SQL, such
        // as a number or a column name.
        result.append(unQuotedWhereTuples[i][1]);
      }
    }

    return result.toString();
  }

  /**
   *   Another convenience function to build a select clause with ALL
   *    poss columns.
   */
  public static String buildSelectAll(
          String[] fromList,
          String[][] quotedWhereTuples, 
          String[][] unQuotedWhereTuples)
  {
    String[] ALL_COLUMNS = new String[]{"*"};
    return buildSelect(ALL_COLUMNS, fromList, quotedWhereTuples, unQuotedWhereTuples);
  }
}
