/*
 * Extends the generic import so that a vendor import can also create products, vendor services and
 * their association records with vendors. Two checkboxes in the client input decide which of these
 * are added. For an association row, each linked side is looked up by its unique field through
 * that entity's own column mapping. The resolved id is attached under the matching reference
 * field. Existing associations are found by matching the names of both sides.
 */
package com.calvodex.servicedesk.imports;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.rule.RuleParser;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Properties;
import java.util.Vector;

import org.json.JSONObject;

public class VendorImportAgent extends DefaultImportAgent {
	/**
	 * Maps each association entity to the entities it links, in the order their references are
	 * appended to a row. Any other entity name looks up null, and nothing is appended.
	 */
	private static final HashMap<String,ArrayList<String>> ASSOCIATEDENTITIESMAP =new HashMap<>();
	static {
		ArrayList<String> productVendorAssociation =new ArrayList<>();
		productVendorAssociation.add("vendor");
		productVendorAssociation.add("product");
		ASSOCIATEDENTITIESMAP.put("product_vendor_association",productVendorAssociation);
		
		ArrayList<String> vendorServiceAssociation =new ArrayList<>();
		vendorServiceAssociation.add("vendor");
		vendorServiceAssociation.add("vendor_service");
		ASSOCIATEDENTITIESMAP.put("vendor_service_association",vendorServiceAssociation);
	}
	public VendorImportAgent(String module) {
		super(module);
	}
	@Override
	public JSONObject getRuleToSearchEntity(Entity entity, JSONObject inputJSON) {
		JSONObject search;
		// For example, vendor "V1" and product "P1" give the criteria vendor.name = V1 AND
		// product.name = P1. The trim turns " AND " into "AND" before it is passed to combine.
		if(entity.getName().equals("product_vendor_association")){
			search =  RuleParser.getCriteriaObject("vendor.name", inputJSON.optJSONObject("vendor").optString("name"), 0);
			RuleParser.combine(search, RuleParser.getCriteriaObject("product.name", inputJSON.optJSONObject("product").optString("name"), 0), " AND ".trim());
			return search;
		}else if(entity.getName().equals("vendor_service_association")){
			search =  RuleParser.getCriteriaObject("vendor.name", inputJSON.optJSONObject("vendor").optString("name"), 0);
			RuleParser.combine(search, RuleParser.getCriteriaObject("vendor_service.name", inputJSON.optJSONObject("vendor_service").optString("name"), 0), " AND ".trim());
			return search;
		}
		return super.getRuleToSearchEntity(entity, inputJSON);
	}
	  
	public ArrayList<String> getEntitiesToImportWith(ArrayList<String> entityList,String entityName, String module) throws Exception {
		// Both flags must be present in inputFromClient, because getBoolean throws when a key is
		// missing. Each entity is added ahead of its association.
		if(inputFromClient.getBoolean("checkBoxProduct"))
		{
			entityList.add("product");
			entityList.add("product_vendor_association");
		}
		if(inputFromClient.getBoolean("checkBoxService"))
		{
			entityList.add("vendor_service");
			entityList.add("vendor_service_association");
		}
		return entityList;
	}
	@Override
	public String getMappingUrl() {

		return "/import/VendorMapFields.jsp";
	}
	public ArrayList<String> getNonImportableFieldsList(String entityName){
		ArrayList<String> arrList= super.getNonImportableFieldsList(entityName);
		// Adds to the list returned by the superclass instead of a copy.
		arrList.add("created_time");
		arrList.add("deleted");
	    return arrList;		
	}
	
	public JSONObject getInputData(String parentEntityName, Long parentEntityId, Entity entity, Properties mappings, Vector headers, Vector rowData, String reqPath) throws Exception {
		JSONObject input_data	= super.getInputData(parentEntityName, parentEntityId, entity, mappings, headers, rowData, reqPath);
		// Rows of non-association entities pass through unchanged.
		List<String> associatedEntitiesList = ASSOCIATEDENTITIESMAP.get(entity.getName());
		if(associatedEntitiesList!=null) {
			for(int i=0;i<associatedEntitiesList.size();i++) {
				String associatedEntity=associatedEntitiesList.get(i);
				appendAssociatedEntityInputData(headers,rowData,associatedEntity,input_data);
			}
		}
		return input_data; 
	}
	protected JSONObject appendAssociatedEntityInputData(Vector headers, Vector rowData,String entityName,JSONObject inputData) throws Exception {
		
		// The unique field defaults to "name" when the reference map has no entry for the linked
		// entity.
		String uniqueFieldName= (getReferEntityUniqueFieldMap().get(entityName)!=null) ? (String) getReferEntityUniqueFieldMap().get(entityName): "name";
		// The column comes from mappings[entityName][uniqueField] in the client input. Without a
		// mapping for this entity, the row is returned unchanged.
		JSONObject associatedEntityMapping= inputFromClient.optJSONObject("mappings").optJSONObject(entityName);
		if(associatedEntityMapping != null) {
			String columnName= associatedEntityMapping.optString(uniqueFieldName);
			String entityFieldValueFromMapping=ImportUtil.getInstance().getCellValueFromRow(headers, columnName, rowData);
			JSONObject jsonObj =new JSONObject();
			jsonObj.put(uniqueFieldName, entityFieldValueFromMapping);
			List<Field> refEntityFields= EntityFields.getRefEntityFields(entity);
			Long entityId=null;
			String referFieldName="";
			// Searches the reference fields of the agent's current entity, not the entityName
			// parameter, and only the first field pointing at the linked entity is used. For
			// example, mapping {"vendor":{"name":"Vendor Name"}} and cell "V1" could give
			// inputData.vendor = {"name":"V1","id":7}.
			for(Field refField:refEntityFields) {
				if(refField.getRefEntityName().equals(entityName)) {
					entityId=getRefEntityId(Entity.getByName(entityName), refField, null, jsonObj);
					referFieldName= refField.getName();
					break;
				}
			}
			// If no id resolves, nothing is attached, so the linked record is neither created nor
			// referenced from here.
			if(entityId!=null) {
				jsonObj.put("id", entityId);
				inputData.put(referFieldName, jsonObj);
			}
			return inputData;
		}
		return inputData;
	}
}
