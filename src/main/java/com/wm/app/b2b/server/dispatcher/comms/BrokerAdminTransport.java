/*
 * Gives the dispatcher a broker transport backed by an admin client instead of a plain client. The
 * constructor and reconnect both hand the parent the value 3. The parent calls createInstance,
 * which obtains a new or reconnected admin client and then tries to create the client group named
 * by btf.
 */
package com.wm.app.b2b.server.dispatcher.comms;

import COM.activesw.api.client.BrokerAdminClient;
import COM.activesw.api.client.BrokerClient;
import COM.activesw.api.client.BrokerClientGroupExistsException;
import COM.activesw.api.client.BrokerConnectionDescriptor;
import COM.activesw.api.client.BrokerException;

import com.wm.app.b2b.server.dispatcher.exceptions.TransportException;
import com.wm.data.IData;

/**
 * BrokerAdminTransport extends from ControlledBrokerTransport.
 */
public class BrokerAdminTransport extends ControlledBrokerTransport {

    /**
     * Construct a BrokerAdminTransport
     *
     */
    public BrokerAdminTransport(BrokerTransportFactory btf, IData props, String channelID) throws TransportException {
    	
    	super(btf, props, 3, channelID);
    }

    /**
     * Reconnect
     */
    public void reconnect(BrokerTransportFactory tf, String props) throws TransportException {
        // The props argument is ignored. Reconnecting reuses the _connectionProperties already
        // held by the transport.
        createBrokerClient(tf, _connectionProperties, 3 );
    }

    /**
     * @see ControlledBrokerTransport#createInstance(String,String,String,String,String,BrokerConnectionDescriptor)
     */
    @Override
    protected BrokerClient createInstance( String brokerHost, String brokerName, String clientId,
                                           String clientGroup, String appName, BrokerConnectionDescriptor bconnDescriptor) 
    throws BrokerException {
    	BrokerAdminClient bac = null;
    	try {
			// The admin client is created before the group because createClientGroup is called on
			// it.
			bac = BrokerAdminClient.newOrReconnectAdmin( brokerHost, brokerName, clientId,
														 clientGroup, appName, bconnDescriptor );

				// An existing group raises BrokerClientGroupExistsException, and the empty catch
				// below swallows it. Repeated connects therefore succeed.
				bac.createClientGroup(btf.getClientGroup(), 2, 3);

		} catch (BrokerClientGroupExistsException bcgee) {//do nothing, group already exists
		}

    	// If the group-exists exception were raised by newOrReconnectAdmin itself, bac would still
    	// be null here and null is returned.
    	return bac;
    }

}
