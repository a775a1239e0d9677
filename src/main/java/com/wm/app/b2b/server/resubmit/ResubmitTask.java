/*
 * Rebuilds an invocation context on the current thread from a ResubmitData and reruns its service.
 * In order, it sets the user, a new session with a generated id, the saved system data and the
 * audit context stacks, and then calls InvokeManager. The user is looked up through LDAP when that
 * manager exists, and otherwise a new User is created from the stored name.
 */
package com.wm.app.b2b.server.resubmit;

import com.wm.app.b2b.server.EnvelopeData;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Session;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.invoke.InvokeManager;
import com.wm.app.b2b.server.ldap.LDAPUserManagerV2;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.util.text.UUID;

public class ResubmitTask implements Runnable
{
	ResubmitData _resubmit_data;
	boolean _process_completed;

	public ResubmitTask()
	{
    	_process_completed = false;
	}

	/**
	 * This constructor leaves _process_completed at its default false.
	 */
	public ResubmitTask(ResubmitData data)
	{
		_resubmit_data = data;
	}

	public void run()
	{
		processResubmission();
	}

	private void processResubmission()
	{
		_process_completed = false;

		InvokeState state = InvokeState.getCurrentState();
		User resubmitUser = null;
		
		if(LDAPUserManagerV2.getInstance() != null)
			resubmitUser = LDAPUserManagerV2.getInstance().getUser(_resubmit_data._user);

		// This also covers an LDAP lookup that finds no such user.
		if(resubmitUser == null)
			resubmitUser = new User(_resubmit_data._user);
		state.setUser(resubmitUser);
		String ssnid = UUID.generate();
		Session session = new Session(ssnid, 0L , _resubmit_data._service_name );
		state.setSession(session);

		if (_resubmit_data._system_data != null)	
		{
			AuditSystemData audit_system_data = new AuditSystemData(state);
			audit_system_data.updateSystemData(_resubmit_data._system_data);
		}

		EnvelopeData env_data = state.initializeEnvelopeData();

                if (env_data != null)
		{
			env_data.setAuditContextStack(_resubmit_data._auditContexts);
			env_data.setAuditedContextStack(_resubmit_data._auditedContexts);
		}

		InvokeManager invoke_manager = InvokeManager.getDefault();
		if (invoke_manager != null)
		{
			try
			{
				// NSName.create parses the stored service name; the pipeline passed is the one
				// saved with the data.
				invoke_manager.invoke ( NSName.create ( _resubmit_data._service_name ), _resubmit_data._pipeline, false);
			}
			catch(Exception ex)
			{
	                	// An exception from the service is caught here and not rethrown, so run
	                	// never fails; the flag ends true whether the call succeeded, failed or no
	                	// manager existed.
	                	_process_completed = true;                         
			}     
		}

		_process_completed = true;
	}

	// Extract envelope from pipeline
	IData getEnvelope(IData pipeline)
	{
		// Returns the nested "envelope" IData, or null when either the pipeline or that key is
		// missing.
		if (pipeline == null) return null;

		IDataCursor cur = pipeline.getCursor();
		return IDataUtil.getIData(cur,"envelope");
	}
}
