package com.talrero.berkeley.editors;

/**
 * A marker interface for property sheet editors that have an associated
 * pop up detail dialog.
 */
public interface HasDetailDialog
{
}
