package com.wm.app.b2b.server.jca.transactions;

/**
 * Debugging hooks that print or stop the server at named labels,
 * controlled by system properties.
 */
public class Instrumentation 
{
	public static void label(String label) 
	{
		String x = System.getProperty("watt.instrumentation.exit.label", "");
		if (x.equals(label)) 
		{
			System.out.println("Instrumentation kill server at label: "+label);
			Thread.dumpStack();
			// Exits with status 0 after printing the stack.
			System.exit(0);
		}
		// Any value other than "no" prints the label. "stack" also dumps the stack.
		String l = System.getProperty("watt.instrumentation.print.label", "no");
		if (!"no".equals(l)) 
		{
			System.out.println("Instrumentation print label: "+label);
		}
		if ("stack".equals(l)) 
		{
			Thread.dumpStack();
		}
	}
}
