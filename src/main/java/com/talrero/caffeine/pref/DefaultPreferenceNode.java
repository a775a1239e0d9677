/*
 * Wraps a PreferenceExtension as a preference tree node bound to the shared CaffeinePreferences
 * model. The constructor takes the extension's view, name and icon once and rejects a missing
 * extension or view. When the name is empty it falls back to the view's title. createView then
 * hands back that same captured panel each time instead of building a new one.
 */
package com.talrero.caffeine.pref;

import com.talrero.caffeine.api.extension.PreferenceExtension;
import com.talrero.caffeine.i18n.CaffeineStrings;
import com.talrero.caffeine.panel.PreferencePanel;

import javax.swing.Icon;

public class DefaultPreferenceNode extends AbstractPreferenceNode {
	private PreferencePanel view = null; // Preference view panel
	private String name = null; // Preference name
	private Icon icon = null; // Preference icon
	/////////////////////////////////////////////////////////////////////////////
	//
	// Constructors
	//
	/////////////////////////////////////////////////////////////////////////////
	public DefaultPreferenceNode(
		PreferenceExtension aPreferencePlugIn
	) {
		// Binds the node to the shared CaffeinePreferences instance, which is null if create has
		// not yet run.
		super(
			CaffeinePreferences.getInstance()
		);
		// A null extension raises IllegalArgumentException; a null view from the extension raises
		// IllegalStateException.
		if ( null == aPreferencePlugIn ) {
			throw new IllegalArgumentException();
		}
		PreferencePanel preferenceView = null;
		preferenceView = aPreferencePlugIn.getView();
		if ( null == preferenceView ) {
			throw new IllegalStateException();
		}
		init(
			preferenceView,
			aPreferencePlugIn.getName(),
			aPreferencePlugIn.getIcon()
		);
	}
	private void init(
		PreferencePanel aPreferenceView,
		String aName,
		Icon anIcon
	) {
		// A name counts as missing when it is null or equal to CaffeineStrings.EMPTY_STRING, and
		// the view title is checked by the same rule.
		boolean isNoName = (
			null == aName
			|| aName.equals( CaffeineStrings.EMPTY_STRING )
		);
		boolean isNoViewTitle = (
			null == aPreferenceView.getTitle()
			|| aPreferenceView.getTitle().equals( CaffeineStrings.EMPTY_STRING )
		);
		// Rejected only when both the name and the title are missing. A name of "" with the title
		// "Fonts" gives the name "Fonts", while the name "Colors" is used whatever the title is.
		if (
			null == aPreferenceView
			|| (
				isNoName
				&& isNoViewTitle
			)
		) {
			throw new IllegalArgumentException();
		}
		else {
			view = aPreferenceView;
			name = isNoName
				? aPreferenceView.getTitle()
				: aName;
			icon = anIcon;
		}
	}
	/////////////////////////////////////////////////////////////////////////////
	//
	// CaffeineTreeNode Interface
	//
	/////////////////////////////////////////////////////////////////////////////
	public PreferencePanel createView() {
		// Returns the panel captured at construction, so repeated calls share one instance.
		return view;
	}
	public String getName() {
		return name;
	}
	public Icon getIcon() {
		return icon;
	}
	/**
	 * Returns the display name, so the node prints as its label.
	 */
	public String toString() {
		return getName();
	}
}   /* END Class:DefaultPreferenceNode */
