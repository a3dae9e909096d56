/*
 * Holds one module's definition, copied out of an entity row by the constructor; most getters
 * return those copied values. Category and status names, module configuration and permissions are
 * looked up through utility classes, keyed by the stored category id, status id or module id. The
 * JSON form and the permission object are built on first request and kept on the instance. The
 * sub-entity list is kept in a shared LRU cache keyed by module id and loaded from the
 * SubEntityMapping table on a miss.
 */
package com.calvodex.common.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.calvodex.common.util.CustomModuleConstants.CustomEntityType;
import com.calvodex.servicedesk.utils.CustomModuleUtil;
import com.calvodex.servicedesk.utils.CustomPermission;
import com.calvodex.servicedesk.utils.ModuleConfigurationUtil;
import com.calvodex.servicedesk.utils.SubEntity;
import com.calvodex.servicedesk.v3api.utils.CustomPermissionUtil;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.json.JSONObject;

public class SDModuleDetail
{
	private Long id = null;
	private String name = null;
	private String displaySingularName = null;
	private String displayPluralName = null;
	private String apiSingularName = null;
	private String apiPluralName = null;
	private Long categoryId = null;
	private Long createdBy = null;
	private Long icon = null;
	private String entityType = null;
	private Long status = null;
	private boolean canBeReferred = false;
	private boolean canAssociate = false;
	private JSONObject detailJSON = null;
	private String primaryField = null;
	private boolean isDefault = false;
	private String description = null;
	 private CustomPermission customPermission;
	 /**
	  * Name of the shared LRU cache area for sub-entity lists; entries are keyed by module id.
	  */
	 private static final String CM_SUB_ENTITIES = "CM_SUB_ENTITIES";
	 	
	public SDModuleDetail(Row entityRow)
	{
		this.id = (Long)entityRow.get("ENTITY_ID");
		// name and apiSingularName are both filled from API_NAME, so the two getters return the
		// same value.
		this.name = (String)entityRow.get("API_NAME");
		this.displaySingularName = (String)entityRow.get("DISPLAY_NAME");
		this.displayPluralName = (String)entityRow.get("DISPLAY_PLURAL_NAME");
		this.apiSingularName = (String)entityRow.get("API_NAME");
		this.apiPluralName = (String)entityRow.get("API_PLURAL_NAME");
		this.categoryId = (Long)entityRow.get("CATEGORY_ID");
		this.createdBy = (Long)entityRow.get("CREATED_BY");
		this.icon = (Long)entityRow.get("ICON");
		this.entityType = (String) entityRow.get("ENTITY_TYPE");
		this.status = (Long) entityRow.get("STATUS_ID");
		// These Boolean columns are unboxed into primitive fields, so a null value in
		// CAN_BE_REFERRED, IS_DEFAULT or CAN_ASSOCIATE throws NullPointerException while the
		// object is being built.
		this.canBeReferred = (Boolean)entityRow.get("CAN_BE_REFERRED");
		this.primaryField = (String)entityRow.get("PRIMARY_FIELD");
		this.isDefault = (Boolean)entityRow.get("IS_DEFAULT");
		this.description = (String)entityRow.get("DESCRIPTION");
		this.canAssociate = (Boolean)entityRow.get("CAN_ASSOCIATE");
	}

	public Long getId()
	{
		return id;
	}

	
	public void setId(Long id)
	{
		this.id = id;
	}

	public String getDisplaySingularName()
	{
		return displaySingularName;
	}
	
	public String getDisplayPluralName()
	{
		return displayPluralName;
	}

	public String getName()
	{
		return name;
	}

	public String getApiSingularName()
	{
		return apiSingularName;
	}

	public Long getCategoryId()
	{
		return categoryId;
	}

	public Long getCreatedBy()
	{
		return createdBy;
	}
	
	public String getCategoryName()
	{
		return CustomModuleUtil.getCategoryName(this.categoryId);
	}
	
	public boolean isCustomModule()
	{
		// Depends on the category lookup, so categoryId decides whether the module counts as
		// custom. That result in turn controls getModulePermission and getSubEntities.
		return "custom_module".equals(getCategoryName());
	}
	
	public Long getIcon()
	{
		return icon;
	}

	public String getIconURL()
	{
		if(icon == null)
		{
			return null;
		}
		// With id 5 and icon 9 this gives "/api/v3/custom_modules/5/images/9".
		return "/api/v3/custom_modules/"+this.id+"/images/"+icon;
	}
	
	public String getApiPluralName()
	{
		return apiPluralName;
	}
	
	public boolean isActive()
	{
		// Modules in "published" or "draft" status count as active. The status name is looked up
		// again for the second test.
		return "published".equals(CustomModuleUtil.getStatusName(getStatusId()))|| "draft".equals(CustomModuleUtil.getStatusName(getStatusId()));
	}
	
	public boolean canBeReferred()
	{
		// Configuration modules are always referable, whatever the stored flag says.
		return this.canBeReferred || getCustomEntityType() == CustomEntityType.CONFIGURATION;
	}
	
	public boolean canAssociate()
	{
		return this.canAssociate;
	}
	
	public boolean isDefault()
	{
		return isDefault;
	}
	
	public String getEntityType()
	{
		return this.entityType;
	}
	
	public CustomEntityType getCustomEntityType()
	{
		String entityType = getEntityType();
		CustomEntityType toRet = CustomEntityType.DEFAULT;
		if(entityType != null)
		{
			// A stored "sub_form" becomes SUB_FORM. An unknown string throws
			// IllegalArgumentException, while a null entity type gives DEFAULT.
			toRet = CustomEntityType.valueOf(entityType.toUpperCase());
		}
		return toRet;
	}
	
	public Long getStatusId()
	{
		return this.status;
	}
	
	public String getModuleConfiguration(String configName)
	{
		return ModuleConfigurationUtil.getModuleConfiguration(getId(), configName);
	}
	
	public boolean isReportSupported()
	{
		return ModuleConfigurationUtil.isReportSupported(getId());
	}
	
	public boolean isDraft()
	{
		return "draft".equals(CustomModuleUtil.getStatusName(getStatusId()));
	}
	
	public String getPrimaryField(){
		return this.primaryField;
	}
	
	public JSONObject getModuleDetailAsJSON(){
		// Built once per instance, so a later setId doesn't change the cached "id". Null fields
		// such as icon or description are left out, because org.json drops keys put with null.
		if(detailJSON==null){
			JSONObject moduleObj= new JSONObject();
			moduleObj.put("id", id);
			moduleObj.put("name", apiSingularName);
			moduleObj.put("api_plural_name", apiPluralName);
			moduleObj.put("display_name",displaySingularName);
			moduleObj.put("display_plural_name", displayPluralName);
			moduleObj.put("icon", icon);
			moduleObj.put("primary_field",primaryField);
			moduleObj.put("is_default",isDefault);
			moduleObj.put("description",description);
			detailJSON=moduleObj;
		}
		return detailJSON;
	}
	
	
	 /*
     * Gets the permission object for the current module
     */
    public CustomPermission getModulePermission() {
        // Sub-forms and sub-entities, like non-custom modules, get null. A null result from the
        // lookup is not kept, so the lookup runs again on the next call.
        if(isCustomModule() && getCustomEntityType() != CustomEntityType.SUB_FORM && getCustomEntityType() != CustomEntityType.SUB_ENTITY) {
            if(this.customPermission == null) {
            this.customPermission = CustomPermissionUtil.getCustomPermission(this.getId());
        }
        return this.customPermission;
    }
        return null;
    }
	
public List<SubEntity> getSubEntities()
    {
    	if(!isCustomModule())
    	{
    		// Non-custom modules get null, which callers must tell apart from an empty list.
    		return null;
    	}
        List<SubEntity> subEntities = null;
        try{
        	subEntities = (List<SubEntity>)CacheUtil.getFromLRUCache(CM_SUB_ENTITIES,id);
        	if(subEntities == null)
        	{	
	        	subEntities = new ArrayList<>();
	        	// comparator 0: equal
	        	Criteria criteria = new Criteria(new Column("SubEntityMapping", "PARENT_ENTITY_ID"), id, 0);
	        	DataObject dObj = DataAccessUtil.getInstance().get("SubEntityMapping", criteria);
	        	// If no mapping rows exist, the new empty list is returned but not cached, so the
	        	// query runs again on every call.
	        	if(!dObj.isEmpty())
	        	{
	        		Iterator<Row> itr = dObj.getRows("SubEntityMapping");
	        		while(itr.hasNext()) 
	                {
	        			Row row = itr.next();
	        			JSONObject subObj = new JSONObject();
	        			subObj.put("id", row.getLong("MAPPING_ID"));
	        			subObj.put("name", row.getString("NAME"));
	        			subObj.put("display_name", row.getString("DISPLAY_NAME"));
	        			subObj.put("singular_name", row.getString("SINGULAR_NAME"));
	        			subObj.put("sub_entity", new JSONObject().put("id", row.getLong("SUB_ENTITY_ID")));
	        			subObj.put("parent_entity", new JSONObject().put("id", row.getLong("PARENT_ENTITY_ID")));
	        			subObj.put("collection", row.getBoolean("IS_COLLECTION"));
	        			subObj.put("is_subform", row.getBoolean("IS_SUBFORM"));
	        			// Missing text columns are stored as JSONObject.NULL, so the key stays
	        			// present, unlike a plain null put. Malformed TUPLE_PROPERTIES text throws
	        			// and ends the load through the catch below.
	        			subObj.put("tuple_properties", row.getString("TUPLE_PROPERTIES") != null ? new JSONObject(row.getString("TUPLE_PROPERTIES")) : JSONObject.NULL);
	        			subObj.put("relational_mapping", row.getString("RELATIONAL_MAPPING") != null ? row.getString("RELATIONAL_MAPPING") : JSONObject.NULL);
                        subObj.put("portal", new JSONObject().put("id",row.getLong("HELPDESKID")));
                        SubEntity subEntity = SubEntity.parse(subObj);
                        // Rows that SubEntity.parse turns into null are skipped, not added as null
                        // entries.
                        if(subEntity != null) { 
                            subEntities.add(subEntity);
                        }
	        		}
	        		// The SubEntityMapping table name is passed along with the cached list.
	        		CacheUtil.addToLRUCache(CM_SUB_ENTITIES,id,subEntities,Arrays.asList("SubEntityMapping"));
	        	}
        	}
        }catch(Exception ex)
        {
        	// After a failure the method still returns subEntities. That is null if the cache read
        	// failed, or a partly filled and uncached list if a row failed mid-loop.
        	ex.printStackTrace();
        }
        return subEntities;
    }
	
	
}
