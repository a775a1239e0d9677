package com.zallador.is.metadata.extraction;

import com.zallador.is.metadata.assets.Asset;
import com.zallador.is.metadata.assets.Attribute;
import com.zallador.is.metadata.assets.IAsset;
import com.zallador.is.metadata.lang.APException;

import java.net.URI;
import java.util.Collection;
import java.util.Map;
import java.util.Set;

/**
 * An extraction gathers what assets say about themselves: the individuals (by URI) with their
 * classifications, and the literal and reference statements about each.
 */
public interface IExtraction {

    Asset getRootAsset();

    /** Adds the asset: its individual, its name and URI, then what the asset itself adds. */
    void extract(Asset asset) throws APException;

    /**
     * These are the URIs of every individual added so far.
     */
    Set<URI> getAssets();

    String getClassification(URI assetUri);

    /**
     * Statements are keyed by predicate, and one predicate may carry several attributes.
     */
    Map<String, Collection<Attribute>> getStatements(URI individual);

    boolean isContained(URI individual);

    /**
     * replaceClassification decides whether a later call for the same subject may change its
     * classification.
     */
    void addIndividual(URI subject, String classification, boolean isContained, boolean replaceClassification);

    void addReference(URI subject, String predicate, String classification, URI ref, boolean isContained);

    /**
     * This is the asset-based form of the URI overload above, with the predicate given as a field
     * name.
     */
    void addReference(Asset subject, String fieldName, IAsset ref, boolean isContained);

    <E> void addLiteral(URI subject, String predicate, E value);

    <E> void setLiteral(URI subject, String predicate, E value);

    <E> void addLiteral(Asset asset, String predicate, E value);

    <E> void setLiteral(Asset asset, String predicate, E value);
}
