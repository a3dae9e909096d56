/*
 * Base form bean that copies request parameters onto its own bean properties through Commons
 * BeanUtils, matching each parameter name to a property setter. The empty reset hook lets
 * subclasses clear fields before population.
 */
package com.calvodex.servicedesk.mvc;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.beanutils.BeanUtils;

public class ActionForm 
{
	/**
	 * No-op by default, so a subclass that does not override it keeps whatever property values it
	 * already holds.
	 */
	public void reset(ActionMapping mapping, HttpServletRequest request)
	{
    }
	
	/**
	 * Populates values from request parameters into form class
	 * @param request	HttpServletRequest object
	 * @param response	HttpServletResponse oject
	 * @throws Exception
	 */
	public void populateFormValues(HttpServletRequest request, HttpServletResponse response) throws Exception
    {
		Map<String, ? extends Object> parameterMap = request.getParameterMap();
		try
		{
			BeanUtils.populate(this, parameterMap);
		}
		catch(Exception e)
		{
			// Any population failure, such as a value that cannot be converted to a property's
			// type, is rethrown as one generic Exception with the original kept as its cause.
			throw new Exception("BeanUtils.populate", e);
		}
	}
	
}
