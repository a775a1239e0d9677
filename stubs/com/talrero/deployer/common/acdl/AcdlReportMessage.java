/*
 * Stand-in for the maker's ACDL library (deployer common): one line of the report an export,
 * deploy or partial composite run hands back (kind, text, the asset and its type, the cause).
 */
package com.talrero.deployer.common.acdl;

import java.io.PrintWriter;
import java.io.StringWriter;

public class AcdlReportMessage {

	public enum MessageType {
		SUCCESS, MESSAGE, WARNING, ERROR
	}

	private final MessageType type;
	private final String message;
	private final String assetName;
	private final String assetType;
	private final Throwable cause;

	public AcdlReportMessage(MessageType type, String message, String assetName, String assetType) {
		this(type, message, assetName, assetType, null);
	}

	public AcdlReportMessage(MessageType type, String message, String assetName, String assetType, Throwable cause) {
		this.type = type;
		this.message = message;
		this.assetName = assetName;
		this.assetType = assetType;
		this.cause = cause;
	}

	public MessageType getType() {
		return type;
	}

	public String getMessage() {
		return message;
	}

	public String getAssetName() {
		return assetName;
	}

	public String getAssetType() {
		return assetType;
	}

	public Throwable getCause() {
		return cause;
	}

	public String getStackTrace() {
		if (cause == null) {
			return null;
		}
		StringWriter sw = new StringWriter();
		cause.printStackTrace(new PrintWriter(sw));
		return sw.toString();
	}

	public String toString() {
		StringBuilder sb = new StringBuilder();
		sb.append(type).append(" [").append(assetType).append(':').append(assetName).append("] ").append(message);
		if (cause != null) {
			sb.append(" (").append(cause).append(')');
		}
		return sb.toString();
	}
}
