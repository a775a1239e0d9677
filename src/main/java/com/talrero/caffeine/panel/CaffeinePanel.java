/*
 * Panel contract: set and get any data object, with the modifiable, action-handler and
 * layout-participant roles.
 */
package com.talrero.caffeine.panel;

import com.talrero.caffeine.LayoutParticipant;
import com.talrero.caffeine.action.ActionCoordinator;
import com.talrero.caffeine.utils.Modifiable;

public interface CaffeinePanel extends Modifiable, ActionCoordinator.ActionHandler, LayoutParticipant {

	void setData(Object data);

	Object getData();
}
