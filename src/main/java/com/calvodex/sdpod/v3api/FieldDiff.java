/*
 * Immutable holder of one changed field; both values are stored as passed, with no comparison.
 */
package com.calvodex.sdpod.v3api;

/**
 * A field whose value an update changes: its old and new value.
 */
public class FieldDiff
{
	public final String fieldName;
	public final Object oldValue;
	public final Object newValue;

	public FieldDiff(String fieldName, Object oldValue, Object newValue)
	{
		this.fieldName = fieldName;
		this.oldValue = oldValue;
		this.newValue = newValue;
	}
}
