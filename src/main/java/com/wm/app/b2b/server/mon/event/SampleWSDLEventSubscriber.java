/*
 * Sample subscriber that casts each event to ISWsdlEvent and prints its audit context, followed by
 * its WSDL service, interface, schema and invocation details.
 */
package com.wm.app.b2b.server.mon.event;

/** An example of a user written subscriber that registers to the WSDL
	events
*/
public class SampleWSDLEventSubscriber implements ISEventSubscriber
{

	public void processEvent(ISEvent ise)
	{
		
		try
		{
			// Another event type makes this cast throw; the catch prints the stack trace and
			// nothing else happens, since this subscriber keeps no count.
			ISWsdlEvent evt = (ISWsdlEvent)ise;
		
			// The lines up to the context ID print the same audit fields as the service-error
			// sample; the later lines print the WSDL-specific values.
			System.out.println("Source of WSDL event: "+evt.getSource());
			System.out.println("Time of occurence of event: "+evt.getWhen());
			System.out.println("Time of occurence of audit event: "+evt.getTimestamp());
			System.out.println("Event type: "+evt.getEventType());
			System.out.println("Server ID: "+evt.getServerID());
			System.out.println("Schema type: "+evt.getAuditSchema());
			System.out.println("Schema version: "+evt.getSchemaVersion());
			System.out.println("Root Context ID: "+evt.getRootContextID());
			System.out.println("Parent Context ID: "+evt.getParentContextID());
			System.out.println("Context ID: "+evt.getContextID());
			System.out.println("WSDL Service Name "+evt.getServiceName());
			System.out.println("WSDL Interface Def "+evt.getInterfaceDefinition());
			System.out.println("WSDL Interface Def URL "+evt.getInterfaceDefinitionUrl());
			System.out.println("WSDL Interface Schm "+evt.getInterfaceSchema());
			System.out.println("WSDL Interface Schm URL "+evt.getInterfaceSchemaUrl());
			System.out.println("WSDL Invocation Protocol "+evt.getInvocationProtocol());
			System.out.println("WSDL Invocation URL "+evt.getInvocationUrl());
			

		}
		catch (Exception e) { e.printStackTrace(); }
	}
	
}
