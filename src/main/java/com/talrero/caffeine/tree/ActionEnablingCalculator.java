/*
 * Declares boolean queries, one per tree editing action: contract, full expand, insert, show
 * editor, select all, moving in four directions, delete, cut, copy and paste. An implementer
 * answers each query to say whether that action is currently enabled.
 */
package com.talrero.caffeine.tree;

public interface ActionEnablingCalculator
{

	public abstract boolean calculateIsContractActionEnabled();

	public abstract boolean calculateIsFullyExpandSelectedNodeEnabled();

	public abstract boolean calculateIsInsertNewNodeEnabled();

	public abstract boolean calculateIsShowNodeEditorForEnabled();

	public abstract boolean calculateIsSelectAllForEditingEnabled();

	public abstract boolean calculateIsMoveDownEnabled();

	public abstract boolean calculateIsMoveUpEnabled();

	public abstract boolean calculateIsMoveRightEnabled();

	public abstract boolean calculateIsMoveLeftEnabled();

	public abstract boolean calculateIsDeleteEnabled();

	public abstract boolean calculateIsCutEnabled();

	public abstract boolean calculateIsCopyEnabled();

	public abstract boolean calculatePasteIsEnabled();

}
