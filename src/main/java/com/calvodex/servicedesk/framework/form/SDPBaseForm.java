/*
 * Holds per-request data for the server's forms, filled through setters, and a map of additional
 * field values read and written by name. The UDF table name comes from getUDFTableName.
 */
package com.calvodex.servicedesk.framework.form;

import java.util.HashMap;
import java.util.Map;

import com.calvodex.servicedesk.mvc.ActionForm;

/**
 * The base of the server's forms: the inline images and real path of the request it was filled
 * from, the MOD_IND parameter, and the values of its additional fields by name, which are columns
 * of its UDF table.
 */
public class SDPBaseForm extends ActionForm
{
	private String[] inlineImages;
	private String realPath;
	private String modInd;
	/**
	 * Starts empty, so getUDFValue and setUDFValue work before any setUdfMap. A map given to
	 * setUdfMap is used as it is, not copied, so later changes show on both sides.
	 */
	private Map<Object, Object> udfMap = new HashMap<>();

	public void setInlineImages(String[] inlineImages)
	{
		this.inlineImages = inlineImages;
	}

	public void setRealPath(String realPath)
	{
		this.realPath = realPath;
	}

	public void setMOD_IND(String modInd)
	{
		this.modInd = modInd;
	}

	/** The table of the form's additional fields: none here; a form that has them names it. */
	public String getUDFTableName()
	{
		return null;
	}

	public void setUdfMap(Map<Object, Object> udfMap)
	{
		this.udfMap = udfMap;
	}

	/** The value of an additional field, by its name. */
	public Object getUDFValue(Object udfName)
	{
		// Gives null both where the field has no entry and where null was set.
		return udfMap.get(udfName);
	}

	public void setUDFValue(Object udfName, Object value)
	{
		udfMap.put(udfName, value);
	}
}
