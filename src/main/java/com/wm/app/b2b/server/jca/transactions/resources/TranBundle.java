package com.wm.app.b2b.server.jca.transactions.resources;

import java.util.ListResourceBundle;

/**
 * Texts of the transaction manager: the labels of an Xid's parts and the words for a
 * transaction's status ("status." and the javax.transaction.Status code; 15 for a second local
 * transaction resource).
 */
public class TranBundle extends ListResourceBundle
{
	public static final String FORMATID = "formatId";
	public static final String GLOBALID = "globalId";
	public static final String BRANCHQUAL = "branchQualifier";
	public static final String STATUS = "status.";

	/**
	 * Keys are "status." plus a javax.transaction.Status code, for example "status.6" for
	 * STATUS_NO_TRANSACTION. Code 15 is not a Status code; it is used for a second local resource.
	 */
	static final Object[][] contents =
	{
		{FORMATID, "FormatId"},
		{GLOBALID, "GlobalId"},
		{BRANCHQUAL, "BranchQualifier"},
		{STATUS + "0", "The transaction is active"},
		{STATUS + "1", "The transaction has been marked for rollback"},
		{STATUS + "2", "The transaction has been prepared"},
		{STATUS + "3", "The transaction has been committed"},
		{STATUS + "4", "The transaction has been rolled back"},
		{STATUS + "5", "The transaction has completed; its status is unknown"},
		{STATUS + "6", "There is no transaction"},
		{STATUS + "7", "The transaction is being prepared"},
		{STATUS + "8", "The transaction is being committed"},
		{STATUS + "9", "The transaction is being rolled back"},
		{STATUS + "15", "Only one local transaction resource can take part in a transaction"},
	};

	protected Object[][] getContents()
	{
		return contents;
	}
}
