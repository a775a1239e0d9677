/*
 * Collects extracted metadata as individuals keyed by URI, each with one classification string, a
 * contained flag and a map from predicate to a list of attributes, and then prints that collection
 * as text. Callers register individuals with addIndividual or addReference and attach values with
 * addLiteral, setLiteral or addReference, and each of these attachers funnels into addData. The
 * dump methods read back the same maps and sets. Every collection is a TreeMap or TreeSet, so
 * output follows URI order and then predicate order.
 */
package com.zallador.is.metadata.extraction;

import com.zallador.is.metadata.assets.Asset;
import com.zallador.is.metadata.assets.Attribute;
import com.zallador.is.metadata.assets.ReferenceAttribute;
import com.zallador.is.metadata.assets.StatementAttribute;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public abstract class AbstractExtraction implements IExtraction {
	private Map<URI, String> _classifications;
	/**
	 * Per subject, the attribute lists for each predicate, kept in the order they were added; a
	 * subject gets an entry on its first attribute even if it was never registered as an
	 * individual.
	 */
	private Map<URI, Map<String, Collection<Attribute>>> _statements;
	private Asset _rootAsset;
	/**
	 * Only URIs in this set are listed by dump, so a subject that only carries statements is never
	 * printed.
	 */
	private Set<URI> _individuals;
	/**
	 * Entries are only ever added, so once an individual is marked contained it stays contained.
	 */
	private Set<URI> _contained;

	public AbstractExtraction() {
		this(null);
	}

	public AbstractExtraction(Asset rootAsset) {
		this._rootAsset = rootAsset;
		this._statements = new TreeMap();
		this._individuals = new TreeSet();
		this._contained = new TreeSet();
		this._classifications = new TreeMap();
	}

	public Asset getRootAsset() {
		return this._rootAsset;
	}

	public Set<URI> getAssets() {
		return this._individuals;
	}

	public String getClassification(URI assetUri) {
		return this._classifications.get(assetUri);
	}

	public Map<String, Collection<Attribute>> getStatements(URI individual) {
		// Returns the stored map itself, which addData depends on to append into it; null when the
		// subject has no statements yet.
		return (Map) this._statements.get(individual);
	}

	public Map<URI, Map<String, Collection<Attribute>>> getStatements() {
		return this._statements;
	}

	public void addIndividual(URI subject, String classification,
			boolean isContained, boolean replaceClassification) {
		this._individuals.add(subject);

		// The first classification wins unless replacing is requested: adding u as "A" and then as
		// "B" with replaceClassification false keeps "A", while true gives "B".
		String currClassification = this._classifications.get(subject);
		if ((replaceClassification) || (currClassification == null)) {
			this._classifications.put(subject, classification);
		}
		if (isContained)
			this._contained.add(subject);
	}

	public boolean isContained(URI ind) {
		return this._contained.contains(ind);
	}

	public void addReference(URI subject, String predicate,
			String classification, URI ref, boolean isContained) {
		// The target is registered without overwriting an existing classification; the subject
		// itself is not registered here.
		addIndividual(ref, classification, isContained, false);

		ReferenceAttribute attr = new ReferenceAttribute(predicate, ref,
				isContained);
		addData(subject, predicate, attr, false);
	}

	public <E> void addLiteral(URI subject, String predicate, E value) {
		StatementAttribute attr = new StatementAttribute(predicate, value);
		addData(subject, predicate, attr, false);
	}

	/**
	 * Unlike addLiteral, this drops every earlier attribute under the predicate, references
	 * included: after addReference(s, "p", ...) and then setLiteral(s, "p", 5), the list holds
	 * only the literal.
	 */
	public <E> void setLiteral(URI subject, String predicate, E value) {
		StatementAttribute attr = new StatementAttribute(predicate, value);
		addData(subject, predicate, attr, true);
	}

	protected void addData(URI subject, String predicate, Attribute attr,
			boolean clearExisting) {
		Map stmts = getStatements(subject);
		if (stmts == null) {
			stmts = new TreeMap();
			this._statements.put(subject, stmts);
		}

		Collection values = (Collection) stmts.get(predicate);
		if (values == null) {
			values = new ArrayList();
			stmts.put(predicate, values);
		} else if (clearExisting) {
			// Clearing keeps the same list instance, so the map entry stays valid.
			values.clear();
		}
		values.add(attr);
	}

	protected String clean(String text) {
		int pos = text.indexOf('#');
		if (pos >= 0) {
			return text.substring(pos + 1);
		}
		// Only reached when there is no '#'; each fixed braced namespace is shortened to a short
		// prefix, first occurrence only.
		text = text.replaceFirst(
				"\\{http://namespaces.zallador.com/webMethods/metadata\\}",
				"{ns.wM}");
		text = text.replaceFirst(
				"\\{http://namespaces.CentraSite.com/Schema\\}", "{ns.CS}");
		return text;
	}

	public void dump() {
		dump(System.out);
	}

	public void dump(PrintStream ps) {
		URI root = getRootAsset().getPhysicalURI();
		ps.println("-------------------------------------------------------");
		ps.println("root: " + root);

		Set<URI> conts = getAssets();
		for (URI ind : conts) {
			boolean isCont = isContained(ind);
			String classification = getClassification(ind);
			String cln = clean(classification);

			ps.println("    " + ind + " {" + (
					isCont ? "contained" : "not contained") + "} (" + cln + ")");
			Map<String, Collection<Attribute>> stmts = getStatements(ind);
			if (stmts != null) {
				Set<Map.Entry<String, Collection<Attribute>>> stmtsEntrySet = stmts.entrySet();
				for (Map.Entry<String, Collection<Attribute>> entry : stmtsEntrySet) {
					String pred = entry.getKey();
					String clnPred = clean(pred);
					Collection<Attribute> attrs = entry.getValue();
					for (Attribute attr : attrs) {
						// Pads the cleaned predicate to 32 left-aligned characters so the
						// attribute values line up.
						ps.printf("        %-32s %s\n", new Object[] { clnPred, attr });
					}
				}
			}
			ps.println();
		}
	}

	public void dumpToFile(File file) {
		try {
			// Only opening the file can raise the caught exception; PrintStream keeps later write
			// errors internally instead of throwing them.
			PrintStream ps = new PrintStream(new FileOutputStream(file));
			dump(ps);
			ps.flush();
			ps.close();
		} catch (IOException ioe) {
			ioe.printStackTrace(System.out);
		}
	}
}
