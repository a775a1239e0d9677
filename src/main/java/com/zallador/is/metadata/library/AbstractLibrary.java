/*
 * Prints one extraction to standard error: first the root asset, then each asset indented by four
 * spaces, each listed with its classification and its predicate/attribute pairs.
 */
package com.zallador.is.metadata.library;

import com.zallador.is.metadata.assets.Attribute;
import com.zallador.is.metadata.extraction.IExtraction;

import java.net.URI;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

public abstract class AbstractLibrary
{
  public void dumpIndividual(IExtraction extraction, URI ind, String indent)
  {
    System.err.println(indent + ind);

    String classification = extraction.getClassification(ind);
    if (classification != null) {
      System.err.println(indent + "    classification:");
      // When there is no '#', indexOf gives -1 and the +1 makes it 0, so the whole string is kept;
      // "a#b" gives "b".
      String conDisp = classification.substring(classification.indexOf('#') + 1);
      System.err.println(indent + "        " + conDisp);
    }
    Map<String,Collection<Attribute>> stmts = extraction.getStatements(ind);
    if (stmts != null) {
      System.err.println(indent + "    statements:");
      for (Map.Entry stmtsEntry : stmts.entrySet()) {
        String pred = (String)stmtsEntry.getKey();
        String predDisp = pred.substring(pred.indexOf('#') + 1);
        Collection<Attribute> attrs = (Collection<Attribute>)stmtsEntry.getValue();
        for (Attribute attr : attrs) {
          // The indent is part of the format string, so a '%' in it would be read as a format
          // directive.
          System.err.printf(indent + "        %-30s  %s\n", new Object[] { predDisp, attr });
        }
      }
    }

    System.err.println();
  }

  public void dump(IExtraction extraction) {
    URI root = extraction.getRootAsset().getPhysicalURI();
    dumpIndividual(extraction, root, "");

    // The root is printed on its own above, without indent, before this loop.
    Set<URI> contained = extraction.getAssets();
    for (URI cont : contained) {
      dumpIndividual(extraction, cont, "    ");
    }

    System.err.println();
  }
}
