/*
 * Models a module_relationship record, which links a source and a destination module and carries
 * an association type, cardinality, API names, display names, filters and criteria. The static
 * factories resolve the entity by name and delegate to EntityBeanObject. Each typed accessor maps
 * a ModuleRelationshipField constant to a Field and goes through the generic set/get/has/isNull
 * calls. Getters return null when the key is absent or holds JSON null. The ...ID helpers read a
 * nested reference object and pass it to getIDForRefEntity to obtain its identifier.
 */
package com.calvodex.sdpod.v3api.bean;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class ModuleRelationship extends EntityBeanObject {

    public static final String ENTITY_NAME = "module_relationship";


    protected static final Logger LOGGER = Logger.getLogger(ModuleRelationship.class.getName());

    // Creation methods
    public static ModuleRelationship getNewBeanObject() throws Exception {
        // The cast relies on the base factory returning a ModuleRelationship for this entity. The
        // variants differ only in whether input JSON and parent navigation info are passed on.
        return (ModuleRelationship) EntityBeanObject.getNewBeanObject(Entity.getByName(ENTITY_NAME));
    }

    public static ModuleRelationship getNewBeanObject(NavigationInfo parentInfo) throws Exception {
        return (ModuleRelationship) EntityBeanObject.getNewBeanObject(Entity.getByName(ENTITY_NAME), parentInfo);
    }

    public static ModuleRelationship getNewBeanObject(JSONObject inputData) throws Exception {
        return (ModuleRelationship) EntityBeanObject.getNewBeanObject(Entity.getByName(ENTITY_NAME), inputData);
    }

    public static ModuleRelationship getNewBeanObject(JSONObject inputData, NavigationInfo parentInfo) throws Exception {
        return (ModuleRelationship) EntityBeanObject.getNewBeanObject(Entity.getByName(ENTITY_NAME), inputData, parentInfo);
    }


    // Bean specific methods
    public ModuleRelationship set(ModuleRelationshipField fieldEnum, Object value) {
        // Each generic accessor resolves the Field anew through EntityFields, then delegates to
        // the base operation of the same name; set returns this for chaining.
        Field field = fieldEnum.getField();
        this.put(field, value);
        return this;
    }

    public Object get(ModuleRelationshipField fieldEnum) {
        Field field = fieldEnum.getField();
        return this.opt(field);
    }

    public boolean has(ModuleRelationshipField fieldEnum) {
        Field field = fieldEnum.getField();
        return this.has(field);
    }

    public boolean isNull(ModuleRelationshipField fieldEnum) {
        Field field = fieldEnum.getField();
        return this.isNull(field);
    }

    public void remove(ModuleRelationshipField fieldEnum) {
        Field field = fieldEnum.getField();
        this.remove(field);
    }


    public enum ModuleRelationshipField {
        ID("id"),
        NAME("name"),
        SOURCE_MODULE("source_module"),
        DESTINATION_MODULE("destination_module"),
        ASSOCIATION_TYPE("association_type"),
        IS_INVERSE("is_inverse"),
        IS_CUSTOM("is_custom"),
        CARDINALITY("cardinality"),
        CREATED_IN("created_in"),
        INACTIVE("inactive"),
        FIELDS("fields"),
        TABLENAME("table_name"),
        SOURCE_API_NAME("source_api_name"),
        SOURCE_API_PLURAL_NAME("source_api_plural_name"),
        DESTINATION_API_NAME("destination_api_name"),
        DESTINATION_API_PLURAL_NAME("destination_api_plural_name"),
        SOURCE_CRITERIA("source_criteria"),
        DESTINATION_CRITERIA("destination_criteria"),
        SOURCE_DISPLAY_NAME("source_display_name"),
        DESTINATION_DISPLAY_NAME("destination_display_name"),
        SOURCE_FILTER("source_filter"),
        DESTINATION_FILTER("destination_filter"),
        CATEGORY("category"),
        IS_DEFAULT("is_default");


        /**
         * Every constant uses the one-argument constructor, so groupName is null throughout and
         * getField always resolves by plain name. The boolean getters below also read fieldName
         * directly.
         */
        private String fieldName;
        private String groupName = null;

        ModuleRelationshipField(String groupName, String fieldName) {
            this.groupName = groupName;
            this.fieldName = fieldName;
        }

        ModuleRelationshipField(String fieldName) {
            this.fieldName = fieldName;
        }


        public Field getField() {
            if(groupName == null) {
                return EntityFields.getFieldByName(Entity.getByName(ENTITY_NAME), fieldName);
            }
            return EntityFields.getFieldFromGroup(Entity.getByName(ENTITY_NAME), groupName, fieldName);
        }
        
		public String getName() {
			return fieldName;
		}

        /**
         * Returns the first constant in declaration order whose resolved Field equals the
         * argument, or null if none does. A miss therefore repeats the entity and field lookup for
         * all 24 constants.
         */
        public static ModuleRelationshipField getFieldEnum(Field field) {
            for (ModuleRelationshipField fieldEnum : ModuleRelationshipField.values()) {
                if (fieldEnum.getField().equals(field)) {
                    return fieldEnum;
                }
            }
            return null;
        }
    }

	@Override
	public Long getId() {
		Object value = get(ModuleRelationshipField.ID);
		// The id is kept as a decimal string: setId(7L) stores "7", and this getter parses it back
		// to 7L. A non-String value fails the cast, and non-numeric text throws
		// NumberFormatException.
		return (has(ModuleRelationshipField.ID) && !isNull(ModuleRelationshipField.ID))  ? Long.valueOf((String) value) : null;
	}

	public ModuleRelationship setId(Long input) {
		// A null id is stored as JSONObject.NULL, which keeps the key present but makes getId
		// return null.
		this.set(ModuleRelationshipField.ID, (input != null) ? String.valueOf(input) : JSONObject.NULL );
		return this;
	}

	public String getName() {
		Object value = get(ModuleRelationshipField.NAME);
		return (has(ModuleRelationshipField.NAME) && !isNull(ModuleRelationshipField.NAME))  ? String.valueOf((String)value) : null;
	}

	public ModuleRelationship setName(String input) {
		this.set(ModuleRelationshipField.NAME, (input != null) ? String.valueOf(input) : JSONObject.NULL );
		return this;
	}

	public JSONObject getSourceModule() {
		Object value = get(ModuleRelationshipField.SOURCE_MODULE);
		// The stored value must be a JSONObject or the cast throws; an absent key and JSON null
		// both give null.
		return (has(ModuleRelationshipField.SOURCE_MODULE) && !isNull(ModuleRelationshipField.SOURCE_MODULE))  ? (JSONObject) value : null;
	}

	public ModuleRelationship setSourceModule(JSONObject input) {
		this.set(ModuleRelationshipField.SOURCE_MODULE, (input != null) ? input : JSONObject.NULL );
		return this;
	}

    public Long getSourceModuleID() {
        Long id = null;
        JSONObject temp = this.getSourceModule();
        // The nested module object must be an EntityBeanObject for the cast to succeed. The base
        // class's getIDForRefEntity extracts the id, and null is returned when no module is set.
        if(temp != null && temp != JSONObject.NULL) {
            id = this.getIDForRefEntity((EntityBeanObject) temp);
        }
        return id;
    }
	public JSONObject getDestinationModule() {
		Object value = get(ModuleRelationshipField.DESTINATION_MODULE);
		return (has(ModuleRelationshipField.DESTINATION_MODULE) && !isNull(ModuleRelationshipField.DESTINATION_MODULE))  ? (JSONObject) value : null;
	}

	public ModuleRelationship setDestinationModule(JSONObject input) {
		this.set(ModuleRelationshipField.DESTINATION_MODULE, (input != null) ? input : JSONObject.NULL );
		return this;
	}
	
	public String getTableName() {
		Object value = get(ModuleRelationshipField.TABLENAME);
		// This class has no typed setter for TABLENAME, so the value is written through the
		// generic set with that constant. A stored value must be a String for the cast.
		return (has(ModuleRelationshipField.TABLENAME) && !isNull(ModuleRelationshipField.TABLENAME))  ? (String) value : null;
	}
	
	public ModuleRelationship setDestinationApiName(String input) {
		this.set(ModuleRelationshipField.DESTINATION_API_NAME, (input != null) ? input : JSONObject.NULL );
		return this;
	}
	
	public String getDestinationApiName() {
		Object value = get(ModuleRelationshipField.DESTINATION_API_NAME);
		return (has(ModuleRelationshipField.DESTINATION_API_NAME) && !isNull(ModuleRelationshipField.DESTINATION_API_NAME))  ? (String) value : null;
	}
	
	public String getDestinationApiPluralName() {
		Object value = get(ModuleRelationshipField.DESTINATION_API_PLURAL_NAME);
		return (has(ModuleRelationshipField.DESTINATION_API_PLURAL_NAME) && !isNull(ModuleRelationshipField.DESTINATION_API_PLURAL_NAME))  ? (String) value : null;
	}
	
	public ModuleRelationship setDestinationApiPluralName(String input) {
		this.set(ModuleRelationshipField.DESTINATION_API_PLURAL_NAME, (input != null) ? input : JSONObject.NULL );
		return this;
	}
	
	public ModuleRelationship setSourceApiName(String input) {
		this.set(ModuleRelationshipField.SOURCE_API_NAME, (input != null) ? input : JSONObject.NULL );
		return this;
	}
	
	public String getSourceApiName() {
		Object value = get(ModuleRelationshipField.SOURCE_API_NAME);
		return (has(ModuleRelationshipField.SOURCE_API_NAME) && !isNull(ModuleRelationshipField.SOURCE_API_NAME))  ? (String) value : null;
	}
	
	public String getSourceApiPluralName() {
		Object value = get(ModuleRelationshipField.SOURCE_API_PLURAL_NAME);
		return (has(ModuleRelationshipField.SOURCE_API_PLURAL_NAME) && !isNull(ModuleRelationshipField.SOURCE_API_PLURAL_NAME))  ? (String) value : null;
	}
	
	public ModuleRelationship setSourceApiPluralName(String input) {
		this.set(ModuleRelationshipField.SOURCE_API_PLURAL_NAME, (input != null) ? input : JSONObject.NULL );
		return this;
	}
	
    public Long getDestinationModuleID() {
        Long id = null;
        JSONObject temp = this.getDestinationModule();
        if(temp != null && temp != JSONObject.NULL) {
            // Returns null when no destination module is set. Otherwise the nested object is cast
            // to EntityBeanObject and its id comes from the base class.
            id = this.getIDForRefEntity((EntityBeanObject) temp);
        }
        return id;
    }
	
	public AssociationTypeBean getAssociationType() {
		Object value = get(ModuleRelationshipField.ASSOCIATION_TYPE);
		// The association type must be held as an AssociationTypeBean instance. A plain JSONObject
		// stored under this key fails the cast.
		return (has(ModuleRelationshipField.ASSOCIATION_TYPE) && !isNull(ModuleRelationshipField.ASSOCIATION_TYPE))  ? (AssociationTypeBean) value : null;
	}

	public ModuleRelationship setAssociationType(AssociationTypeBean input) {
		this.set(ModuleRelationshipField.ASSOCIATION_TYPE, (input != null) ? input : JSONObject.NULL );
		return this;
	}
	
    public Long getAssociationTypeID() {
        Long id = null;
        AssociationTypeBean temp = this.getAssociationType();
        // No cast is needed here, because getAssociationType already returns the bean type, which
        // getIDForRefEntity takes directly.
        if(temp != null && temp != JSONObject.NULL) {
            id = this.getIDForRefEntity(temp);
        }
        return id;
    }

	public Boolean getIsInverse() {
		// The value is read with optBoolean on the raw key "is_inverse", while the presence and
		// null checks go through the resolved Field. The value read is returned only when both
		// checks pass; otherwise the result is null.
		Boolean value = this.optBoolean(ModuleRelationshipField.IS_INVERSE.fieldName);
		return (has(ModuleRelationshipField.IS_INVERSE) && !isNull(ModuleRelationshipField.IS_INVERSE))  ? (Boolean) value : null;
	}

	public ModuleRelationship setIsInverse(Boolean input) {
		this.set(ModuleRelationshipField.IS_INVERSE, input );
		return this;
	}

	public String getCardinality() {
		Object value = get(ModuleRelationshipField.CARDINALITY);
		// The stored value must be a String; String.valueOf then returns the same text.
		return (has(ModuleRelationshipField.CARDINALITY) && !isNull(ModuleRelationshipField.CARDINALITY))  ? String.valueOf((String)value) : null;
	}

	public ModuleRelationship setCardinality(String input) {
		this.set(ModuleRelationshipField.CARDINALITY, (input != null) ? String.valueOf(input) : JSONObject.NULL );
		return this;
	}

	public JSONObject getCreatedIn() {
        Object value = get(ModuleRelationshipField.CREATED_IN);
        return (has(ModuleRelationshipField.CREATED_IN) && !isNull(ModuleRelationshipField.CREATED_IN))  ? (JSONObject) value : null;
    }

	public ModuleRelationship setCreatedIn(JSONObject input) {
		// Unlike the module setters, this one passes null on unchanged instead of converting it to
		// JSONObject.NULL.
		this.set(ModuleRelationshipField.CREATED_IN, input );
		return this;
	}

	public Boolean isNotActive() {
		// Reads the "inactive" key with optBoolean by its raw name. Returns null when the key is
		// absent or JSON null.
		Boolean value = optBoolean(ModuleRelationshipField.INACTIVE.fieldName);
		return (has(ModuleRelationshipField.INACTIVE) && !isNull(ModuleRelationshipField.INACTIVE))  ? (Boolean) value : null;
	}

	public ModuleRelationship setIsCustom(Boolean is_custom) {
		// This class has no typed getter for this key; null is passed to set unchanged.
		this.set(ModuleRelationshipField.IS_CUSTOM, is_custom );
		return this;
	}

    public Long getCreatedInID() {
        Long id = null;
        JSONObject temp = this.getCreatedIn();
        if(temp != null && temp != JSONObject.NULL) {
            // The created_in object must be an EntityBeanObject for this cast, and the id comes
            // from the base class. Null is returned when the key is absent or JSON null.
            id = this.getIDForRefEntity((EntityBeanObject) temp);
        }
        return id;
    }
	
	public JSONArray getFields() {
        Object value = get(ModuleRelationshipField.FIELDS);
        // Returns the value held under the key, cast to JSONArray. The criteria getters, by
        // contrast, rebuild an array from stored text.
        return (has(ModuleRelationshipField.FIELDS) && !isNull(ModuleRelationshipField.FIELDS))  ? (JSONArray) value : null;
    }


    public ModuleRelationship setFields(JSONArray input) { 
        this.set(ModuleRelationshipField.FIELDS, input );
        return this;
    }
    
    public String getSourceDisplayName() {
		Object value = get(ModuleRelationshipField.SOURCE_DISPLAY_NAME);
		return (has(ModuleRelationshipField.SOURCE_DISPLAY_NAME) && !isNull(ModuleRelationshipField.SOURCE_DISPLAY_NAME))  ? (String) value : null;
	}
    
    public ModuleRelationship setSourceDisplayName(String input) {
		this.set(ModuleRelationshipField.SOURCE_DISPLAY_NAME, (input != null) ? String.valueOf(input) : JSONObject.NULL );
		return this;
	}
    
    public String getDestinationDisplayName() {
		Object value = get(ModuleRelationshipField.DESTINATION_DISPLAY_NAME);
		return (has(ModuleRelationshipField.DESTINATION_DISPLAY_NAME) && !isNull(ModuleRelationshipField.DESTINATION_DISPLAY_NAME))  ? (String) value : null;
	}
    
    public ModuleRelationship setDestinationDisplayName(String input) {
		this.set(ModuleRelationshipField.DESTINATION_DISPLAY_NAME, (input != null) ? String.valueOf(input) : JSONObject.NULL );
		return this;
	}
    
    public String getSourceFilter() {
		Object value = get(ModuleRelationshipField.SOURCE_FILTER);
		// toString is used instead of a cast, so any stored type comes back as text. The setter
		// stores a String, so a value set through it returns unchanged.
		return (has(ModuleRelationshipField.SOURCE_FILTER) && !isNull(ModuleRelationshipField.SOURCE_FILTER))  ? value.toString() : null;
	}
    
    public ModuleRelationship setSourceFilter(String input) {
		this.set(ModuleRelationshipField.SOURCE_FILTER, (input != null) ? String.valueOf(input) : JSONObject.NULL );
		return this;
	}
    
    public String getDestinationFilter() {
		Object value = get(ModuleRelationshipField.DESTINATION_FILTER);
		return (has(ModuleRelationshipField.DESTINATION_FILTER) && !isNull(ModuleRelationshipField.DESTINATION_FILTER))  ? value.toString() : null;
	}
    
    public ModuleRelationship setDestinationFilter(String input) {
		this.set(ModuleRelationshipField.DESTINATION_FILTER, (input != null) ? String.valueOf(input) : JSONObject.NULL );
		return this;
	}
    
    public JSONArray getSourceCriteria() {
		Object value = get(ModuleRelationshipField.SOURCE_CRITERIA);
		// Criteria are kept as text. Each call parses that text into a new JSONArray, so changing
		// the returned array does not change the bean until it is set again. Stored text that is
		// not a JSON array makes the JSONArray constructor throw a JSONException.
		return (has(ModuleRelationshipField.SOURCE_CRITERIA) && !isNull(ModuleRelationshipField.SOURCE_CRITERIA))  ? new JSONArray(value.toString()) : null;
	}
    
    public ModuleRelationship setSourceCriteria(JSONArray input) {
		// The array is stored as its JSON text: an array holding one object with key a set to 1 is
		// stored as the string [{"a":1}], which getSourceCriteria parses back.
		this.set(ModuleRelationshipField.SOURCE_CRITERIA, (input != null) ? String.valueOf(input) : JSONObject.NULL );
		return this;
	}
    
    public JSONArray getDestinationCriteria() {
		Object value = get(ModuleRelationshipField.DESTINATION_CRITERIA);
		return (has(ModuleRelationshipField.DESTINATION_CRITERIA) && !isNull(ModuleRelationshipField.DESTINATION_CRITERIA))  ? new JSONArray(value.toString()) : null;
	}
    
    public ModuleRelationship setDestinationCriteria(JSONArray input) {
		this.set(ModuleRelationshipField.DESTINATION_CRITERIA, (input != null) ? String.valueOf(input) : JSONObject.NULL );
		return this;
	}
    
    public Boolean isDefault() {
		// Uses the same raw-key optBoolean read as getIsInverse, here on "is_default".
		Boolean value = optBoolean(ModuleRelationshipField.IS_DEFAULT.fieldName);
		return (has(ModuleRelationshipField.IS_DEFAULT) && !isNull(ModuleRelationshipField.IS_DEFAULT))  ? (Boolean) value : null;
	}
    
    public ModuleRelationship setIsDefault(Boolean input) {
		this.set(ModuleRelationshipField.IS_DEFAULT, input );
		return this;
	}
    
    public JSONObject getCategory() {
		Object value = get(ModuleRelationshipField.CATEGORY);
		// The category is held as a nested JSONObject. getCategoryId below casts it to
		// EntityBeanObject to obtain its id.
		return (has(ModuleRelationshipField.CATEGORY) && !isNull(ModuleRelationshipField.CATEGORY))  ? (JSONObject) value : null;
	}
    
    public ModuleRelationship setCategory(JSONObject input) {
		this.set(ModuleRelationshipField.CATEGORY, (input != null) ? input : JSONObject.NULL );
		return this;
	}
    
    public Long getCategoryId() {
        Long id = null;
        JSONObject temp = this.getCategory();
        if(temp != null && temp != JSONObject.NULL) {
            // As with the module references, the nested category must be an EntityBeanObject for
            // this cast to succeed. Null is returned when no category is set.
            id = this.getIDForRefEntity((EntityBeanObject) temp);
        }
        return id;
    }

}
