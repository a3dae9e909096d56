/*
 * Wraps the association_type entity as a typed bean. The static factories look the entity up by
 * name and hand construction to EntityBeanObject. Each accessor turns an AssociationTypeField
 * constant into a Field through EntityFields, then reads or writes the base class's storage. The
 * typed getters and setters sit on the generic set/get/has/isNull calls. Setters store a null
 * argument as JSONObject.NULL, so the key stays present but reads back as null.
 */
package com.calvodex.sdpod.v3api.bean;

import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.logging.Logger;

import org.json.JSONObject;

public class AssociationTypeBean extends EntityBeanObject {

    public static final String ENTITY_NAME = "association_type";


    protected static final Logger LOGGER = Logger.getLogger(AssociationTypeBean.class.getName());

    // Creation methods
    public static AssociationTypeBean getNewBeanObject() throws Exception {
        // Each factory looks the entity up by ENTITY_NAME and casts the base factory's result. The
        // cast holds only if that factory builds an AssociationTypeBean for this entity; otherwise
        // a ClassCastException is thrown.
        return (AssociationTypeBean) EntityBeanObject.getNewBeanObject(Entity.getByName(ENTITY_NAME));
    }

    public static AssociationTypeBean getNewBeanObject(NavigationInfo parentInfo) throws Exception {
        return (AssociationTypeBean) EntityBeanObject.getNewBeanObject(Entity.getByName(ENTITY_NAME), parentInfo);
    }

    public static AssociationTypeBean getNewBeanObject(JSONObject inputData) throws Exception {
        return (AssociationTypeBean) EntityBeanObject.getNewBeanObject(Entity.getByName(ENTITY_NAME), inputData);
    }

    public static AssociationTypeBean getNewBeanObject(JSONObject inputData, NavigationInfo parentInfo) throws Exception {
        return (AssociationTypeBean) EntityBeanObject.getNewBeanObject(Entity.getByName(ENTITY_NAME), inputData, parentInfo);
    }


    // Bean specific methods
    public AssociationTypeBean set(AssociationTypeField fieldEnum, Object value) {
        // The Field is resolved again on every call, so each generic accessor costs one entity
        // lookup and one field lookup before it touches the data; set returns this so calls can be
        // chained.
        Field field = fieldEnum.getField();
        this.put(field, value);
        return this;
    }

    public Object get(AssociationTypeField fieldEnum) {
        Field field = fieldEnum.getField();
        return this.opt(field);
    }

    public boolean has(AssociationTypeField fieldEnum) {
        Field field = fieldEnum.getField();
        return this.has(field);
    }

    public boolean isNull(AssociationTypeField fieldEnum) {
        Field field = fieldEnum.getField();
        return this.isNull(field);
    }

    public void remove(AssociationTypeField fieldEnum) {
        Field field = fieldEnum.getField();
        this.remove(field);
    }


    public enum AssociationTypeField {
        ID("id"),
        NAME("name"),
        INVERSE_NAME("inverse_name"),
        DESCRIPTION("description"),
        IS_DELETED("is_deleted");

        /**
         * fieldName is the JSON key. groupName stays null for all five constants because each uses
         * the one-argument constructor, so getField always takes the by-name branch.
         */
        private String fieldName;
        private String groupName = null;

        AssociationTypeField(String groupName, String fieldName) {
            this.groupName = groupName;
            this.fieldName = fieldName;
        }

        AssociationTypeField(String fieldName) {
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
         * Scans the constants in declaration order, resolving each Field afresh and comparing with
         * equals. Returns the first match, or null when the field matches none of them, for
         * example a field of another entity.
         */
        public static AssociationTypeField getFieldEnum(Field field) {
            for (AssociationTypeField fieldEnum : AssociationTypeField.values()) {
                if (fieldEnum.getField().equals(field)) {
                    return fieldEnum;
                }
            }
            return null;
        }
    }

	@Override
	public Long getId() {
		Object value = get(AssociationTypeField.ID);
		// A present, non-null id must be stored as a String: setId(42L) stores "42", which parses
		// back to 42L here. A non-String value fails the cast, and a non-numeric string makes
		// Long.valueOf throw NumberFormatException.
		return (has(AssociationTypeField.ID) && !isNull(AssociationTypeField.ID))  ? Long.valueOf((String) value) : null;
	}

	public AssociationTypeBean setId(Long input) {
		// Passing null stores JSONObject.NULL, so has(ID) stays true, isNull(ID) becomes true and
		// getId returns null.
		this.set(AssociationTypeField.ID, (input != null) ? String.valueOf(input) : JSONObject.NULL );
		return this;
	}

	public String getName() {
		Object value = get(AssociationTypeField.NAME);
		return (has(AssociationTypeField.NAME) && !isNull(AssociationTypeField.NAME))  ? String.valueOf((String)value) : null;
	}

	public AssociationTypeBean setName(String input) {
		this.set(AssociationTypeField.NAME, (input != null) ? String.valueOf(input) : JSONObject.NULL );
		return this;
	}

	public String getInverseName() {
		Object value = get(AssociationTypeField.INVERSE_NAME);
		return (has(AssociationTypeField.INVERSE_NAME) && !isNull(AssociationTypeField.INVERSE_NAME))  ? String.valueOf((String)value) : null;
	}

	public AssociationTypeBean setInverseName(String input) {
		this.set(AssociationTypeField.INVERSE_NAME, (input != null) ? String.valueOf(input) : JSONObject.NULL );
		return this;
	}

	public String getDescription() {
		Object value = get(AssociationTypeField.DESCRIPTION);
		return (has(AssociationTypeField.DESCRIPTION) && !isNull(AssociationTypeField.DESCRIPTION))  ? String.valueOf((String)value) : null;
	}

	public AssociationTypeBean setDescription(String input) {
		this.set(AssociationTypeField.DESCRIPTION, (input != null) ? String.valueOf(input) : JSONObject.NULL );
		return this;
	}

	public Boolean getIsDeleted() {
		Object value = get(AssociationTypeField.IS_DELETED);
		// The stored value must be a Boolean or the cast throws; an absent key or JSON null gives
		// null.
		return (has(AssociationTypeField.IS_DELETED) && !isNull(AssociationTypeField.IS_DELETED))  ? (Boolean) value : null;
	}

	public AssociationTypeBean setIsDeleted(Boolean input) {
		// Unlike the String setters, this one hands null to set as is rather than replacing it
		// with JSONObject.NULL.
		this.set(AssociationTypeField.IS_DELETED, input );
		return this;
	}
}
