/*
 * Validates custom function definitions on add and update, after the base entity validation
 * passes. It checks that module and function type agree, rejects callback exposure on non-callback
 * functions, and checks the script signature against the parameter details and return type. It
 * also requires new functions to be the latest version and runs the script validator, except for
 * enable/disable requests, where the zia module is refused instead. Zia action functions must also
 * give every non-context parameter a prompt message.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.utils.customfunction.CustomFunctionUtil;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

public class CustomFunctionValidator extends DefaultEntityValidator {
	 
	public CustomFunctionValidator(Entity entity){
		super(entity);
	}

	@Override
	public boolean validate(Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest) throws Exception{
		// A false result from the shared entity checks is returned as is, so none of the
		// function-specific rules run on a bean that already failed.
		if(!super.validate(diff, currentBean, apiRequest)) {
			return false;
		}
		EntityOperation operation = apiRequest.operation;
		
		  
		  // Other operations skip every rule below and return true.
		  if(operation.equals(EntityOperation.ADD) || operation.equals(EntityOperation.UPDATE)){
			  
			  String script    = currentBean.optString("function_content");
			  String paramDetailsInput = currentBean.optString("param_details");
			  // param_details is parsed here, before any rule, so each add or update parses it
			  // even when the later signature checks are skipped.
			  JSONObject paramDetails = new JSONObject(paramDetailsInput);
			  String returnType = currentBean.optString("return_type");
			  String module    = currentBean.getEntityBeanObject("module") != null ? currentBean.getEntityBeanObject("module").getString("name") : null;
			  String function_type    = currentBean.optString("function_type");
			  Long   functionid   = currentBean.optLong("id");
			  String api_name = currentBean.optString("api_name");
		   	  Boolean is_latest_version = currentBean.optBoolean("is_latest_version");
		   	  // Custom action and conditional functions are tied to a module, so a missing or
		   	  // blank module name is reported against both module and function_type.
		   	  if((module == null || "".equals(module)) && ("customaction".equals(function_type) || "conditional".equals(function_type))){
		   		  ArrayList fieldList = new ArrayList();
		   		  fieldList.add("module");
		   		  fieldList.add("function_type");
				  throw new SDPAPIException(4001, fieldList);
		   	  }
		   	  // Global, callback and schedule functions must not carry a module. Global and
		   	  // callback functions cannot be saved inactive, but schedule functions can.
		   	  if("global".equals(function_type) || "callback".equals(function_type) || "schedule".equals(function_type)){
		   		  if(module != null && !"".equals(module)){
		   		  	throw new SDPAPIException("dre.type.module.mismatched", 4001);
		   		  }
		   		  if(!"schedule".equals(function_type) && currentBean.has("is_active") && !currentBean.getBoolean("is_active")){
		   		  	throw new SDPAPIException("dre.disable.failure", 4001);
		   		  }
		   	  }			  
                          
                          //validate is_callback_exposed key while creating,updating custom function.
                          if(!"callback".equals(function_type)) {
                              if(currentBean.optBoolean("is_callback_exposed")){
                                  throw new SDPAPIException(4001, "is_callback_exposed");
                              }    
                          }
			  
			  // Signature checks run on every add, but on update only when the script, parameters
			  // or return type changed. An update that touches only other fields keeps its stored
			  // signature unchecked.
			  if(operation.equals(EntityOperation.ADD) || diff.containsKey("function_content") || diff.containsKey("param_details") || diff.containsKey("return_type")){
				  CustomFunctionUtil.validateParamDetails(paramDetails);
				  String mismatchError = CustomFunctionUtil.isFunctionNameParameterMismatch(script, api_name, paramDetails, returnType);
				  if(mismatchError != null){
				  	throw new SDPAPIException(mismatchError, 4001);
				  }
				  String validatationError = CustomFunctionUtil.validateParamReturntype(function_type, module, paramDetails, returnType);
				  if(validatationError != null){
				  	throw new SDPAPIException(validatationError, 4001);
				  }
			  }
					  
			   if(operation.equals(EntityOperation.ADD) && !is_latest_version){
				   throw new SDPAPIException("dre.api.version.error", 4001);
			   }
			   
			  // The transient flag marks enable/disable requests. These skip full script
			  // validation, but zia-module functions cannot be toggled at all.
			  Boolean isEnableDisableOperation = (Boolean)apiRequest.getTransientValue("isEnableDisableOperation");
			  if(isEnableDisableOperation != null && isEnableDisableOperation){
			  	if("zia".equals(module)){
			  		throw new SDPAPIException("dre.enable.disable.notsupported", 4001);
			  	}
			  } else {
			  	  JSONObject validationResult = CustomFunctionUtil.validateDREScript(script);
				  if(!"success".equals(validationResult.getString("result"))){
					  throw new SDPAPIException(validationResult.getString("errorMessage"), 4001);
				  }
			  }

				// For zia actions, every parameter other than context needs a non-blank
				// dataMessage. When context is the only parameter, the loop is skipped. Example:
				// {context, query} with query lacking dataMessage fails.
				if(function_type.equals("ziaaction") && (operation.equals(EntityOperation.ADD) || diff.containsKey("param_details"))){
					boolean isPromptMessageNotSet = false;
					if(paramDetails.length() != 1 || !paramDetails.has("context")) {
						for (String param : paramDetails.keySet()) {
							if (!param.equals("context")){
								JSONObject parameter = paramDetails.getJSONObject(param);
								if(!(parameter.has("dataMessage") && !parameter.getString("dataMessage").trim().isEmpty())){
									isPromptMessageNotSet = true;
									break;
								}
							}
						}
					}
					if(isPromptMessageNotSet){
						// The error text is resolved in the requesting user's resource bundle,
						// with the prompt-message label inserted into the generic empty-field
						// message.
						SDResourceBundle bnd = new SDResourceBundle(apiRequest.userId);
						throw new SDPAPIException(bnd.getString("common.empty.msg",
								new String[]{bnd.getString("zia.bot.cf.prompt.message")}), 4001);
					}
				}
		  }
		return true ;
	}

}
