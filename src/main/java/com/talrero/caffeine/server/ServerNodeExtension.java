/*
 * Contract that a server plug-in fulfils. It builds ServerProxy facades and tree nodes for one
 * server type and holds a shared proxy. It also supplies the connection panel, wizard, preference
 * models and preference tree nodes that the registrar and the extension point look up by server
 * type.
 */
package com.talrero.caffeine.server;

import com.talrero.caffeine.api.extension.Extension;
import com.talrero.caffeine.obsolete.ConnectPanelExtension;
import com.talrero.caffeine.pref.PreferenceTreeNode;
import com.talrero.caffeine.wizard.CaffeineWizardDialog;

import java.util.Vector;

import javax.swing.JFrame;

public interface ServerNodeExtension extends Extension {

	ServerProxy createServFacade();
	ServerProxy getServFacadeSingleton();
	void setServFacadeSingleton( ServerProxy aServerProxy );
	ServerProxyNode createServerNode( ServerProxy aServerProxy );
	ConnectPanelExtension getConnectionPanel();
	String getServerType();
	Vector getPreferenceModels();
	CaffeineWizardDialog getWizard( JFrame frame, ServerProxy aServerProxy );
	PreferenceTreeNode[] createPreferenceNodes();
}	/* END Interface:ServerNodeExtension */
