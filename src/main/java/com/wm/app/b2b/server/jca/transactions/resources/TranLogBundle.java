/*
 * Message texts of the transaction manager and its recovery, keyed "121." plus a message number;
 * the RecoveryManager's log calls pass facility 121 with numbers 60 to 64, each matching an entry
 * here whose {0} is the transaction id. For example, logError(63, 121, xid, xrid, error) lines up
 * with "121.63", where {0} is the transaction, {1} the resource and {2} the error text.
 */
package com.wm.app.b2b.server.jca.transactions.resources;

import java.util.ListResourceBundle;

/**
 * Log messages of the transaction manager and its recovery (facility 121).
 */
public class TranLogBundle extends ListResourceBundle
{
	/**
	 * Each row pairs a key with its text. The braces mark positional arguments numbered from zero,
	 * and a text may use them in any order: 121.3 and 121.5 put the error {0} after the
	 * transaction {1}.
	 */
	static final Object[][] contents =
	{
		{"121.1", "Transaction {0} started"},
		{"121.2", "Resource {1} enlisted in transaction {0}"},
		{"121.3", "Failed to enlist resource in transaction {1}: {0}"},
		{"121.4", "Resource delisted from transaction {0} with flag {1}"},
		{"121.5", "Failed to delist resource from transaction {1}: {0}"},
		{"121.6", "Transaction {0} timed out and is marked for rollback"},
		{"121.7", "Synchronization of transaction {1} failed: {0}"},
		{"121.8", "Committing branch {1} ({2}) of transaction {0}"},
		{"121.9", "Committed branch {1} ({2}) of transaction {0}"},
		{"121.10", "Failed to commit resource {2} of transaction {1}: {0}"},
		{"121.11", "Preparing resource {1} of transaction {0}"},
		{"121.12", "Resource {1} of transaction {0} voted {2}"},
		{"121.13", "Failed to prepare resource {2} of transaction {1}: {0} (vote {3})"},
		{"121.15", "Rolling back resource {1} of transaction {0}"},
		{"121.16", "Rolled back resource {1} of transaction {0}"},
		{"121.17", "Failed to roll back resource {2} of transaction {1}: {0}"},
		{"121.18", "Ending branch {1} of transaction {0}"},
		{"121.19", "Ended branch {1} of transaction {0}"},
		{"121.20", "Failed to end branch {2} of transaction {1}: {0}"},
		{"121.34", "Transaction {0} has a second local transaction resource {1}"},
		{"121.52", "Failed to write the recovery record of transaction {0}: {1}"},
		{"121.53", "Rolling back transaction {0}"},
		{"121.54", "Preparing transaction {0}"},
		{"121.60", "Recovering transaction {0} (status {1})"},
		{"121.61", "Recovered transaction {0}"},
		{"121.62", "Cannot resolve resource {1} of transaction {0}: {2}"},
		{"121.63", "Recovery of resource {1} of transaction {0} failed: {2}"},
		{"121.64", "Gave up recovering transaction {0}"},
		{"121.110", "Transaction {0} is rolled back because its recovery record could not be written: {1}"},
		{"121.114", "The transaction recovery store is not available: {0}"},
	};

	/**
	 * Hands the static array itself to ListResourceBundle rather than a copy, so every bundle
	 * instance reads the same rows.
	 */
	protected Object[][] getContents()
	{
		return contents;
	}
}
