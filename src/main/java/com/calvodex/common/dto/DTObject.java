/*
 * Carries the result of a data operation between layers: public fields hold a status code,
 * message, native error details, an i18n key and an added primary-key value, and accessors hold a
 * DataObject and an ActionForm. getResponseJSON turns only the status code and message into JSON,
 * and getJSON returns null.
 */
package com.calvodex.common.dto;

import com.adventnet.persistence.DataObject;
import com.calvodex.servicedesk.mvc.ActionForm;

import org.json.JSONObject;

public class DTObject
{
	public Integer statusCode= null;
	public String message =null;
	public String nativeErrorMessage =null;
	public Integer nativeErrorCode = null;
	/**
	 * Readable both directly and through the accessors at the end of the class, which work on this
	 * same field.
	 */
	public Number addedPKColumnValue = null;
	public String i18nKey =null;
	private ActionForm actionForm =null;
	
	public void setActionForm(ActionForm object)
	{
		this.actionForm=object;
	}
	
	public ActionForm getActionForm()
	{
		return actionForm;
	}
	
	private DataObject dObject = null;
	
	public void setDataObject(DataObject dObject)
	{
		this.dObject = dObject;
	}
	
	public DataObject getDataObject()
	{
		return dObject;
	}
	
	public JSONObject getJSON() throws Exception{
		return null;
	}
	
	public JSONObject getResponseJSON() throws Exception
	{
		JSONObject jsonObj = new JSONObject();
		// org.json removes a key when put with a null value, so a null statusCode or message
		// leaves that key out of the response instead of writing null.
		jsonObj.put("statusCode",this.statusCode);
		jsonObj.put("statusMessage",this.message);
    	return jsonObj;
	}

	public void setAddedPKColumnValue(Number addedPKColumnValue) {
		this.addedPKColumnValue=addedPKColumnValue;
	}
	public Number getAddedPKColumnValue() {
		return addedPKColumnValue;
	}
}
