/*
 * Copies values between request parameters, form beans and persistence DataObjects by building
 * accessor names from mapping tables and invoking them by reflection. Request data reaches a form
 * through loadEntityhtmlTOJForm, DataObject rows reach a form through updateDOTOForm and
 * loadRowToFormValues, and form values reach a DataObject through loadFormToDO or updateFormToDO
 * and loadFormValuesToRow. These collect one Row per table in a Hashtable keyed by table name
 * before adding or updating them. Mapping keys use the form "table:column", and values are
 * accessor suffixes that get a "get" or "set" prefix. The shared messageUtil, used by every error
 * path, is assigned only inside getInstance.
 */
package com.calvodex.servicedesk.framework.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.ServiceDeskException;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.servicedesk.framework.form.SDPBaseForm;
import com.calvodex.servicedesk.mvc.ActionForm;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Formutil is Helper Util , used to update, populate Form data based on ActionForm
 * This is common Util , can be used in any of forms, and extendable
 * This Util holds common Methods get , set form Methods
 *
 */
public class SDFormUtil {
	private static Logger logger = Logger.getLogger(SDFormUtil.class.getName());
	/**
	 * Lazily created singleton; it stays null until the first getInstance call.
	 */
	private static SDFormUtil sdFormUtil = null;
	/**
	 * Set only when getInstance creates the singleton; the catch blocks and the UDF picklist check
	 * call it to build status messages and exceptions.
	 */
	private static MessageUtil messageUtil = null;
	
	/**
	 * Synchronized so that concurrent first calls create one instance and assign messageUtil once.
	 */
	public synchronized static SDFormUtil getInstance() {
		if(sdFormUtil==null) {
			sdFormUtil = new SDFormUtil();
			messageUtil = MessageUtil.getInstance();
		}
                
		return sdFormUtil;
	}
	
	/**
	 * Prefixes "get" to the given suffix, then finds and invokes a no-argument method; for example
	 * "Subject" calls getSubject(). Lookup and invocation exceptions propagate unchanged to the
	 * caller.
	 */
	public Object getFormMethodReturnValue(String getMethod,ActionForm form) throws Exception{
		   Class params[] =new Class[0];
		   Object paramsObj[] = new Object[0];
		 
		   String formMethodStr = "get"+getMethod;
		   Method formMethod = getFormMethod(form.getClass(), formMethodStr,params);
		   Object formValue = formMethod.invoke(form, paramsObj);
		   return formValue; 
	}
	
	
	/*
	 * While requirement of custom Method acessor in put as Array list  
	 */
	public Object getMethodReturnValue(String methodName, Object classObject, List parameters) throws Exception{
		   int paramsLength = parameters.size();
		   Class params[] =new Class[paramsLength];
		   Object paramsObj[] = new Object[paramsLength];
		   for(int i=0;i<paramsLength;i++) {
			   params[i] = new Object().getClass();//every parameter is looked up as Object
			   paramsObj[i]=parameters.get(i);
		   }
		  
		   // Unlike getFormMethodReturnValue, no prefix is added. Because every parameter type is
		   // Object, only methods declared with that many Object parameters match; a method
		   // declared with a String parameter is not found.
		   Method formMethod = getFormMethod(classObject.getClass(), methodName,params);
		   return formMethod.invoke(classObject, paramsObj); 
	}
	
	
	public Method getFormMethod(Class formClass,String formMethodStr,Class params[]) throws Exception{
		// getDeclaredMethod matches only methods declared directly on this class with exactly
		// these parameter types, so on a miss the same name and types are retried on the
		// superclass.
		try {
			return formClass.getDeclaredMethod(formMethodStr,params);
		   }catch(NoSuchMethodException e) {
			   if(!formClass.getSuperclass().toString().equals("com.calvodex.servicedesk.mvc.ActionForm")) {
				   return getFormMethod(formClass.getSuperclass(),formMethodStr,params);
			   }
			   throw e;
		   }
		   
	}
	
	// This Method is used to map the values of form fields based on mapper with HTMLTOJFORM form bean
	public void loadEntityhtmlTOJForm(ActionForm form,SDRequestWrapper request,Map htmlTOJForm) throws Exception {
	   try {
		   // Parameter names are collected once so that mapped keys missing from the request are
		   // skipped; their setters are never called and the form keeps its current values.
		   ArrayList parameterList =  Collections.list(request.getParameterNames());
		   Class params[] =new Class[1];
		   params[0] = new Object().getClass();
		   Object[] paramsObj = new Object[1];  
		   
		   Iterator iter = htmlTOJForm.keySet().iterator();
		   while(iter.hasNext()) {
			   String htmlParameter = (String) iter.next();
			   if(!parameterList.contains(htmlParameter)) {
				   continue;
			   }
			   // single-argument setter unless the UDF branch below widens it
			   params = new Class[]{new Object().getClass()};
			   paramsObj = new Object[1];
			   
			   // The map key is the HTML parameter name and the value is the setter suffix; for
			   // example an entry "subject" to "Subject" calls setSubject.
			   String formMethodStr = "set"+(String) htmlTOJForm.get(htmlParameter);
			   paramsObj[0] = request.getParameterValues(htmlParameter);
			   if (paramsObj[0]!=null && "null".equals(paramsObj[0].toString())) {
				   paramsObj[0]=null;
			   }
			   String[] parametervalue= (String[]) paramsObj[0];
			   // A single submitted value is unwrapped to a plain String, and the literal text
			   // "null" becomes a Java null. For example ["High"] becomes "High", while ["a","b"]
			   // is passed on as the whole array.
			   if(parametervalue != null && parametervalue.length == 1){
				   if (parametervalue[0]!=null && !"null".equals(parametervalue[0])) {
					   paramsObj[0]=parametervalue[0];  
				   }else{
					   paramsObj[0]=null;
				   }
			   } 
			  
			   // Setters whose name contains "UDFValue" take two Object arguments, the HTML
			   // parameter name and the value, so one setter serves every user-defined field.
			   if(formMethodStr.contains("UDFValue")){
				   
					Object temp=paramsObj[0];
					paramsObj=null;
					paramsObj=new Object[2];
					paramsObj[0]=htmlParameter;
					paramsObj[1]=temp;
					
					params=null;
					params=new Class[2];
					params[0] = new Object().getClass();
					params[1] = new Object().getClass();
					
				}
			   
			   Method formMethod = getFormMethod(form.getClass(), formMethodStr, params);
			   formMethod.invoke(form, paramsObj);
		   }
		  // After the mapped fields, SDPBaseForm instances also receive inline images, the real
		  // path of the web root and MOD_IND straight from the request, whether or not the mapping
		  // names them.
		  if(form instanceof SDPBaseForm){ 
			  SDPBaseForm formObj=(SDPBaseForm)form;
			  formObj.setInlineImages(request.getParameterValues("INLINEIMAGES"));
			  formObj.setRealPath(request.getRealPath("/"));
			  formObj.setMOD_IND(request.getParameter("MOD_IND"));
		  }
           return; 
	   }catch(InvocationTargetException ite){
		   // The setter itself threw, so its cause's message is turned into the status message.
		   // The message is split on ":" with the first part as the message key and the rest as
		   // parameters; for example "key.name:a:b" gives key "key.name" and parameters [a, b].
		   logger.log(Level.SEVERE, "Error Occuered While Loading request Attributes to Form"); 
                   ServiceDeskException sde = new ServiceDeskException("Error Occuered While Loading request Attributes to Form", ite.getCause()); 
                   String causeMsg = ite.getCause().getMessage();
                   // A cause without a message falls back to the generic loading-input key with no
                   // parameters.
                   String expCauseArr[] = (causeMsg != null ? causeMsg : "sdp.common.error.database.loadinginput").split(":");
                   List paramObj = new LinkedList();
                   for(int i=1;i<expCauseArr.length;i++){
                       paramObj.add(expCauseArr[i]);
                   }
                   sde.setStatusMessageForm(messageUtil.constructMSGForm("error",expCauseArr[0],null,paramObj));
                   throw sde;              
	   }
	   catch(Exception e) {
		   // Any other failure, such as a missing setter or a failed cast, is reported with the
		   // generic key, and the original exception is only logged.
		   logger.log(Level.SEVERE, "Error Occuered While Loading request Attributes to Form", e); 
                   ServiceDeskException sde = new ServiceDeskException("Error Occuered While Loading request Attributes to Form"); 
                   sde.setStatusMessageForm(messageUtil.constructMSGForm("error","sdp.common.error.database.loadinginput"));
                   throw sde;              
	   }
	}
	// This Method is used to update DB values on Form fields bases on mapper with DBTOJFORM bean
	public void updateDOTOForm(DataObject dob, ActionForm form,Hashtable dbTOJForm) throws Exception{
		 try{
			 // Every row of the DataObject is first cached by table name, so each mapped column
			 // reads from the cache instead of querying the DataObject again.
			 Hashtable tableRows = new Hashtable();
			 loadDOTOHash(dob,tableRows);
                         Map udfValMap = new HashMap();
                         //UDF changes
                         Method getTable = form instanceof SDPBaseForm?form.getClass().getMethod("getUDFTableName"):null;
                         Map udfMap = getTable!=null?ServiceDeskUtil.getInstance().getUserDefinedFieldsAsRevMap((String)getTable.invoke(form)):null;
			 for(Enumeration dbColumns = dbTOJForm.keys();dbColumns.hasMoreElements();){
				   String dbColumn = (String) dbColumns.nextElement();
				   // These two reserved keys hold the UVH primary key and foreign key metadata,
				   // not column-to-form mappings.
				   if("uvhPKColumn".equals(dbColumn)||"uvhFKList".equals(dbColumn)){
					   continue;
				   }
                                   //UDF changes
                                   if(dbColumn.contains("UDF_") && udfMap !=null && !udfMap.isEmpty()){
                                       String[] tableCol = dbColumn.split(":");
                                       Map valueMap = (HashMap)udfMap.get(tableCol[1]);
                                       Row row;
                                        if(tableRows.containsKey(tableCol[0])){
                                            row = (Row)tableRows.get(tableCol[0]);
                                            udfValMap.put(valueMap.get("udf_name"),row.get(tableCol[1]));
                                        }
                                   }else{
                                    loadRowToFormValues(dbColumn,dbTOJForm,tableRows,form);
                                   }
			   }
                           // udfValMap can only be filled when udfMap exists, which requires an
                           // SDPBaseForm, so the cast holds whenever this branch runs.
                           if(!udfValMap.isEmpty()){
                                ((SDPBaseForm)form).setUdfMap(udfValMap);    
                            }
			   return;
			   }catch(Exception e) {
				   logger.log(Level.SEVERE, "Error Occuered While Loading DB Attributes to Form", e); 
                                   ServiceDeskException sde = new ServiceDeskException("Error Occuered While Loading DB Attributes to Form"); 
                                   sde.setStatusMessageForm(messageUtil.constructMSGForm("error","sdp.common.error.database.loadingdata"));
                                   throw sde;              
			   }
	}
	
	// This Method is used to add in case of entity Update values for existing DO from Form fields bases on mapper with DBTOJFORM bean
	public DataObject updateFormToDO(DataObject updateEntityDO,ActionForm form, Hashtable dbTOJForm) throws Exception{
		 // Defaults addRow to false, so tables the DataObject does not already contain are not
		 // written back.
		 return updateFormToDO(updateEntityDO, form, dbTOJForm,false);
	}
	
	public DataObject updateFormToDO(DataObject updateEntityDO,ActionForm form, Hashtable dbTOJForm, boolean addRow) throws Exception{
		 try{
			 
			 Hashtable tableRows = new Hashtable();
			 // Starting from the existing rows lets form values overwrite columns in place.
			 // loadFormValuesToRow creates a fresh Row only for tables missing from the
			 // DataObject.
			 loadDOTOHash(updateEntityDO,tableRows);
			 for(Enumeration dbColumns = dbTOJForm.keys();dbColumns.hasMoreElements();){
				   String dbColumn = (String) dbColumns.nextElement();
				   if("uvhPKColumn".equals(dbColumn)||"uvhFKList".equals(dbColumn)){
					 
					   continue;
				   }	
				   loadFormValuesToRow(dbColumn,dbTOJForm,tableRows,form);
			   }
			 
			 for(Enumeration tableNameKeys = tableRows.keys();tableNameKeys.hasMoreElements();){ 
				   String tableName =  (String) tableNameKeys.nextElement();
				   // Tables already in the DataObject are updated. New tables are added only when
				   // addRow is true; otherwise their rows are discarded.
				   if(updateEntityDO.containsTable(tableName)){
					   updateEntityDO.updateRow((Row)tableRows.get(tableName));
				   }else if(addRow){
					   updateEntityDO.addRow((Row)tableRows.get(tableName));
				   }
				  
			   }
			 return  updateEntityDO;
		   }catch(Exception e) {
			   logger.log(Level.SEVERE, "Error Occuered While Updating Form Attributes to DO", e); 
                           ServiceDeskException sde = new ServiceDeskException("Error Occuered While Updating Form Attributes to DO");
                           sde.setStatusMessageForm(messageUtil.constructMSGForm("error","sdp.common.error.database.updatinginput"));
                           throw sde;
		   }
	}
	
	private void loadDOTOHash(DataObject updateEntityDO,Hashtable tableRows) throws Exception{
		 //get list row
		 List tableList = updateEntityDO.getTableNames();
		 // Stores the single Row that getRow returns for each table name, so later steps work with
		 // one row per table.
		 for(int i=0;i<tableList.size();i++){
			 Object tableName = tableList.get(i);
			 tableRows.put(tableName, updateEntityDO.getRow(tableName.toString()));
		 }
	}
	
	// This Method is used to add create DO from Form fields bases on mapper with DBTOJFORM bean
	public DataObject loadFormToDO(ActionForm form, Hashtable dbTOJForm) throws Exception{
		 // Passing null makes the overload construct a new DataObject.
		 return loadFormToDO(form, dbTOJForm,null);
	}
	
	public DataObject loadFormToDO(ActionForm form, Hashtable dbTOJForm,DataObject newEntityDO) throws Exception{
		 try{
			 // The UVH primary-key column is excluded from the copy below. Its value is read from
			 // its row and spread to the foreign-key columns instead. This lookup requires the
			 // "uvhPKColumn" entry; without it the equals call fails and the failure is reported
			 // as a loading error.
			 String UVHPkColumn = (String) dbTOJForm.get("uvhPKColumn");
			 Hashtable tableRows = new Hashtable();
			 for(Enumeration dbColumns = dbTOJForm.keys();dbColumns.hasMoreElements();){
				   String dbColumn = (String) dbColumns.nextElement();
				   if("uvhPKColumn".equals(dbColumn)||"uvhFKList".equals(dbColumn)||UVHPkColumn.equals(dbColumn)){
					   continue;
				   }	
				   loadFormValuesToRow(dbColumn,dbTOJForm,tableRows,form);
			   }
			 
			//UVH MappingS 
			 mapUVHValueToChildTables(dbTOJForm,tableRows);
		
		   
			 // A DataObject supplied by the caller receives the new rows; otherwise a fresh one is
			 // constructed.
			 if(newEntityDO==null){
				 newEntityDO = ResourcesUtil.getInstance().constructDataObject();
			 }
			 
			 for(Enumeration tableNameKeys = tableRows.keys();tableNameKeys.hasMoreElements();){ 
				   String tableName =  (String) tableNameKeys.nextElement();
				   newEntityDO.addRow((Row)tableRows.get(tableName));
				  
			   }
			 return  newEntityDO;
		   }catch(Exception e) {
			   logger.log(Level.SEVERE, "Error Occuered While Loading Form Attributes to DO", e); 
                   ServiceDeskException sde = new ServiceDeskException("Error Occuered While Loading Form Attributes to DO");
                   sde.setStatusMessageForm(messageUtil.constructMSGForm("error","sdp.common.error.database.loadinginput"));
                   throw sde;
		   }
	}
	
	//UVH MAPPING
	
	private void mapUVHValueToChildTables(Hashtable dbTOJForm,Hashtable tableRows) throws Exception{
		String UVHPKColumn = (String) dbTOJForm.get("uvhPKColumn");
		
		// The entry has the form "table:column"; for example "Task:TASKID" gives table Task and
		// column TASKID.
		String UVHPKTable	= UVHPKColumn.substring(0,UVHPKColumn.indexOf(":"));
		UVHPKColumn = UVHPKColumn.substring(UVHPKColumn.indexOf(":")+1);
		
		Row pkRow = (Row)tableRows.get(UVHPKTable);
		
		// Each "uvhFKList" entry, such as "ChildTable:PARENTID", receives the primary-key value.
		// Each named child table must already have a row in tableRows.
		String fkArray[] = (String[])dbTOJForm.get("uvhFKList");
		if(fkArray !=null){
			 String fkTableName = null;
			 String fkColumnName = null;
			 for(int i=0;i<fkArray.length;i++){
				 fkTableName = fkArray[i].substring(0,fkArray[i].indexOf(":"));
				 fkColumnName = fkArray[i].substring(fkArray[i].indexOf(":")+1);
				 ((Row)tableRows.get(fkTableName)).set(fkColumnName, pkRow.get(UVHPKColumn));
			 }
		}
		
	}
// this method is used to load Form Values in Row tableRows are OutRef param    
private void loadFormValuesToRow(String dbColumn,Hashtable dbTOJForm,Hashtable tableRows,ActionForm form) throws Exception{
  // Defaults to a no-argument getter; only UDF getters below take an argument.
  Class params[] =new Class[0];
  Object[] paramsObj = new Object[0]; 
  String formMethodStr = "get"+(String) dbTOJForm.get(dbColumn);
  // For example, key "WorkOrder:TITLE" mapped to "Title" calls getTitle and writes the result into
  // column TITLE of the WorkOrder row.
  String tableName = dbColumn.substring(0,dbColumn.indexOf(":"));
  dbColumn = dbColumn.substring(dbColumn.indexOf(":")+1);
  Vector pickValues;
  Map valueMap = new HashMap();
  // UDF getters receive the field's udf_name as their single Object argument. They use the form's
  // UDF metadata, which is looked up by column name.
  if(formMethodStr.contains("UDFValue")){
      Method getTable = form.getClass().getMethod("getUDFTableName");
      Map udfMap=ServiceDeskUtil.getInstance().getUserDefinedFieldsAsRevMap((String)getTable.invoke(form));
      valueMap = (HashMap)udfMap.get(dbColumn);
      params =new Class[1];
      params[0] = new Object().getClass();
      paramsObj = new Object[1];
      paramsObj[0] = valueMap.get("udf_name");
  }  
  Method formMethod = getFormMethod(form.getClass(), formMethodStr,params);
  Object formValue = formMethod.invoke(form, paramsObj);
  //UDF checks
  if(!valueMap.isEmpty() && valueMap.get("picklist_values")!=null){
      pickValues = (Vector)valueMap.get("picklist_values"); 
      Row r = (Row)tableRows.get(tableName);
      if(r != null && formValue!=null && (!formValue.equals(r.get(dbColumn))) && !pickValues.contains(formValue)){
            if(formValue != null){
                  List paramsList = new LinkedList();
                  paramsList.add(valueMap.get("udf_name"));
                  paramsList.add(formValue.toString());
                  throw messageUtil.constructSDException("api.invalid.input",paramsList);
             }
      }
  }
  
  
  // tableRows is the shared output: the first column mapped for a table creates its Row, and later
  // columns fill the same Row.
  if(tableRows.get(tableName)==null) {
	  tableRows.put(tableName,new Row(tableName));
  }
  Row row = (Row)tableRows.get(tableName);
  row.set(dbColumn, formValue);
  
}

/**
 * Returns false without calling the setter when the DataObject has no row for the table, and true
 * once the raw column value has been passed to the setter.
 */
private Boolean loadRowToFormValues(String dbColumn,Hashtable dbTOJForm,Hashtable tableRows,ActionForm form) throws Exception{
	  String tableName = dbColumn.substring(0,dbColumn.indexOf(":"));
	  
	  Row row = (Row) tableRows.get(tableName);
	  
	  if(row==null) {
		  return false;
	  }
	  Class params[] =new Class[1];
	  params[0] = new Object().getClass();
	  Object[] paramsObj = new Object[1];
	  String formMethodStr = "set"+(String) dbTOJForm.get(dbColumn);
	  String columnName = dbColumn.substring(dbColumn.indexOf(":")+1);
	  paramsObj[0] = row.get(columnName);
	  Method formMethod = getFormMethod(form.getClass(), formMethodStr,params);
	  formMethod.invoke(form, paramsObj);
	  return true;
	}
	
	/**
	 * This Method is used to sync DB Rows to Form Methods, used where binding n-n column
	 * there could be discripency between DO programming object and persistence DB,
	 * So published method used to utilize performed Modifications in Program to persistence layer 
	 * Map entries: "tableName.columnName:columnValue" : "dbColumn:formMethod"
	 */
	public void syncDBRowsToFormMethods(DataObject dob,Map dbRowToFormMethodMap,ActionForm form,boolean isDBToForm) throws Exception{
		 
		 Iterator iter = dbRowToFormMethodMap.keySet().iterator();
		 String tableName="",columnName="",columnValue="";
		 while(iter.hasNext()) {
			 String key = (String) iter.next();
			 // Splits the key into table, column and value; for example "Priority.NAME:High" gives
			 // table Priority, column NAME and value High.
			 tableName = key.substring(0, key.indexOf("."));
			 columnName= key.substring(key.indexOf(".")+1,key.indexOf(":"));
			 columnValue=key.substring(key.indexOf(":")+1);
			 // Selects the row matching that column and value. When no row is found, the helpers
			 // below do nothing for this entry.
			 Row row =dob.getRow(tableName, new Criteria(Column.getColumn(tableName, columnName),columnValue,0));
				// The flag picks the direction: true copies the row into the form, and false
				// copies form values into the row and updates the DataObject.
				if(isDBToForm) {
					 updateDORowToForm(row,(String)dbRowToFormMethodMap.get(key),form);
				}else {
					updateFormToDORow(row,(String)dbRowToFormMethodMap.get(key),form,dob);
				}
				
		 }
	}
	
	
	/**
	 * Used to map DB:FETCHEDVALUE ===> DB Column:SetterFormmethod
	 * @param row
	 * @param mapValue
	 * @param form
	 * @throws Exception
	 */
	private void updateDORowToForm(Row row,String mapValue,ActionForm form) throws Exception{
          if (row!=null) {
        	  // mapValue has the form "COLUMN:FormMethod"; for example "PRIORITYID:PriorityId"
        	  // calls setPriorityId(row.get("PRIORITYID")).
        	  String formMethodString = mapValue.substring(mapValue.indexOf(":")+1);
        	  Object dbValue=row.get(mapValue.substring(0,mapValue.indexOf(":")));
        	  setFormMethodValue(form,formMethodString,dbValue);
          }
	}
	
	/**
	 * Used to map DB Column:GetterFormmethod ===> form value set on the row
	 * @param row
	 * @param mapValue
	 * @param form
	 * @param dob
	 * @throws Exception
	 */
	private void updateFormToDORow(Row row,String mapValue,ActionForm form,DataObject dob) throws Exception{
          if (row!=null) {
        	  // The getter named after the colon supplies the value. The row is then passed back
        	  // to updateRow so that the change reaches the DataObject.
        	  Object formMethodValue = getFormMethodReturnValue(mapValue.substring(mapValue.indexOf(":")+1),form);
        	  row.set(mapValue.substring(0,mapValue.indexOf(":")),formMethodValue);
        	  dob.updateRow(row);
          }
	}
	/**
	 * Method used to set Values for request methods
	 * @param form
	 * @param formMethod
	 * @param value
	 * @throws Exception
	 */
	public void setFormMethodValue(ActionForm form,String formMethod,Object value) throws Exception{
		Class params[] =new Class[1];
		// The setter is looked up with a single Object parameter, so the value is passed without
		// any conversion.
		params[0] = new Object().getClass();
		Object[] paramsObj = new Object[1];
		String formMethodStr = "set"+formMethod;
	 	Method methodObj = getFormMethod(form.getClass(), formMethodStr, params);
		paramsObj[0] = value;
		methodObj.invoke(form, paramsObj);
	}
	
	
	/**
	 * Util used to immitate entire request wrapper Map based on declaration
	 * @param inputMap
	 * @param skipSubWrapper Used boolean , while need to Call Nth order wrapper method 
	 * like (request.getParameters().getParameter())
	 * @return
	 * @throws Exception
	 */
	public SDRequestWrapper loadMapToRequestWrapper(Map inputMap, boolean skipSubWrapper) throws Exception{
		 Map convertedMap = new HashMap();
		 Iterator iter = inputMap.keySet().iterator();
		 while(iter.hasNext()) {
			String key = (String) iter.next();
			Object value = inputMap.get(key);
			// Nested maps become wrappers themselves unless skipSubWrapper is true; for example
			// {"a":{"b":1}} yields a wrapper whose "a" entry is another wrapper. With the flag
			// set, nested maps are stored as they are.
			if((value instanceof Map) && !skipSubWrapper) {
				convertedMap.put(key,loadMapToRequestWrapper((Map)value,skipSubWrapper));
			}else {
				convertedMap.put(key,value);
			}
		 }
		 return new SDRequestWrapper(convertedMap);
	}
	
}
