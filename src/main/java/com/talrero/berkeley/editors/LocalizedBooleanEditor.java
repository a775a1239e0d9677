/*
 * Edits a Boolean through a two-entry list of display strings, where the first entry stands for
 * true and the second for false. Setup hands the list to the parent as the combo choices and keeps
 * it here, initial and rendered values are mapped from Boolean to string, and the edited string is
 * mapped back to Boolean on read.
 */
package com.talrero.berkeley.editors;

import com.talrero.caffeine.i18n.CaffeineStrings;

import java.util.Arrays;
import java.util.List;

public class LocalizedBooleanEditor extends ListEditor {

	private List localizedList;

	public void setupEditorContext(Object bean, Object[] args, ErrorReporter errorReporter) {
		super.setupEditorContext(bean, args, errorReporter);

		if (args != null && args.length > 0 && args[0] != null) {
			if (args[0] instanceof List)
				localizedList = (List) args[0];
			else if (args[0] != null && args[0].getClass().isArray())
				localizedList = Arrays.asList((Object[]) args[0]);

			// Any size other than two raises IllegalArgumentException, after the parent has
			// already stored the list.
			if(localizedList.size() != 2){
				throw new IllegalArgumentException();
			}
		}
	}

	public Object getEditorValue() {
		String stringValue = (String) super.getEditorValue();
		return getBooleanFrom(stringValue);
	}

	private Boolean getBooleanFrom(String stringValue) {
		// Only a match with the first entry gives TRUE, and every other value gives FALSE: with
		// ["Yes", "No"], "Yes" gives TRUE and "No" gives FALSE.
		if(CaffeineStrings.equals((String) localizedList.get(0),stringValue))return Boolean.TRUE;
		return Boolean.FALSE;
	}

	public void setInitialValue(Object value) {
		super.setInitialValue(value == null ? null : getLocalizedStringFrom((Boolean) value));
	}

	private String getLocalizedStringFrom(Boolean aBoolean) {
		// Auto-unboxing needs a non-null Boolean, which is why both callers handle null before
		// calling this.
		if(aBoolean)return (String) localizedList.get(0);
		else return (String) localizedList.get(1);
	}

	protected Object normalizeValue(Object value) {
		Object normalizedValue = super.normalizeValue(value);
		// The base class turns null into "", which would fail the Boolean cast, so null cell values
		// keep the base normalized value.
		if (value == null) return normalizedValue;
		return getLocalizedStringFrom((Boolean) normalizedValue);
	}
}
