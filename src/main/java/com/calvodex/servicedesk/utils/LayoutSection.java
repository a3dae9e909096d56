/*
 * Builds an in-memory view of one layout section from its JSON and keeps that JSON as the backing
 * store, so setters write through to it and most getters read straight from it. The static parse
 * reads the name, attributes, referrer, form type and subform flag, then fills the field list and
 * name map in one of two ways. A section with a referrer resolves its parent entity from the
 * current API request and gets one field for the referenced subform field. A section without a
 * referrer parses each entry of its fields array. Duplicate names are gathered across the whole
 * parse and reported together in one exception at the end.
 */
package com.calvodex.servicedesk.utils;

import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.EntityOperation;
import com.calvodex.sdpod.v3api.SDPAPIException;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.sdpod.v3api.handler.NavigationInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.BidiMap;
import org.apache.commons.collections4.bidimap.DualHashBidiMap;
import org.json.JSONArray;
import org.json.JSONObject;

public class LayoutSection {
    private Layout layout;
    private String name;
    private Long id;
    private JSONObject sectionJson;
    /**
     * sectionFields and fieldNameMap hold the same LayoutField objects; parse adds to both
     * together, so the map acts as the duplicate check for the list.
     */
    private List<LayoutField> sectionFields = new ArrayList();
    private Map<String, LayoutField> fieldNameMap = new HashMap();
    private JSONObject attributes;
    private String referrer = null; // No I18N
    /**
     * The default "none" lasts only until parse, which sets null when form_type is missing or JSON
     * null.
     */
    private String formType = "none";
    private boolean isSubForm = false;

    private LayoutSection() {
    }

    /**
     * When a referrer is present this needs an API request bound to APIContext, because the parent
     * entity is worked out from it. It throws SDPAPIException 4001 for a section left without
     * fields and for duplicate names.
     */
    public static LayoutSection parse(JSONObject sectionJSON, Layout layout) throws Exception {

        LayoutSection section = new LayoutSection();

        section.name = sectionJSON.optString("name"); // No I18N
        section.layout = layout;
        section.sectionJson = sectionJSON;
        section.attributes = section.sectionJson.optJSONObject("attributes");
        // isNull is true for both a missing key and an explicit JSON null, so either case leaves
        // referrer null and sends the section down the plain-fields path below.
        section.referrer = sectionJSON.isNull("referrer") ? null : sectionJSON.getString("referrer"); // No I18N
        section.formType = sectionJSON.isNull("form_type") ? null : sectionJSON.getString("form_type"); // No I18N
        section.isSubForm = sectionJSON.isNull("is_subform") ? false : sectionJSON.getBoolean("is_subform"); // No I18N

        Entity subFormEntity = null;
        Entity parentEntity = null;
        Long parentEntityId = null;
        Field subFormField = null;

        if (section.referrer != null) {
            APIRequest apiRequest = APIContext.getAPIRequest();
            NavigationInfo navigationInfo = apiRequest.navigationInfo;
            // The parent entity is found in one of three ways, tried in order. A non-add call on a
            // module record without navigation uses the bean's name and the request's entity id. A
            // navigated call whose parent is a module uses the parent bean's name. Otherwise a
            // dynamic entity supplies itself and the id looked up by its name.
            if (navigationInfo == null && !apiRequest.operation.equals(EntityOperation.ADD) && apiRequest.entity.isDescendantOf(Entity.getByName("module"))) {
                parentEntity = Entity.getByName(apiRequest.inputData.getCurrentBeanObject().getString("name"));
                parentEntityId = apiRequest.entityId;
            } else if (navigationInfo != null && navigationInfo.getParentEntity().isDescendantOf(Entity.getByName("module"))) {
                if (navigationInfo.getParentBean().has("name")) {
                    parentEntity = Entity.getByName(navigationInfo.getParentBean().getString("name"));
                    parentEntityId = navigationInfo.getParentId();
                } else {
                    // The parent bean carries no name here, so the entity name is looked up by
                    // parent id; if that lookup yields null, parentEntity stays null.
                    parentEntityId = navigationInfo.getParentId();
                    String parentEntityName = CustomModuleUtil.getEntityName(parentEntityId);
                    if (parentEntityName != null) {
                        parentEntity = Entity.getByName(parentEntityName);
                    }
                }
            } else if (apiRequest.entity.isDynamicEntity()) {
                parentEntityId = CustomModuleUtil.getEntityID(apiRequest.entity.getName());
                parentEntity = apiRequest.entity;
            }
            // With no parent entity, subFormField stays null, the referrer section gets no fields,
            // and neither empty-section check below applies.
            if (parentEntity != null) {
                subFormField = EntityFields.getFieldByName(parentEntity, section.referrer);
                if (subFormField != null) {
                    subFormEntity = subFormField.getRefEntity();
                }
            }
        }
        JSONArray fields = section.sectionJson.optJSONArray("fields"); // No I18N
        List<String> duplicateFields = new ArrayList<>();
        // The referrer path adds exactly one field. It is built from a minimal JSON holding the
        // field name and the id found for that name in the parent's id-to-name map, and the
        // section's own fields array is not parsed.
        if (subFormField != null && parentEntityId != null) {
            BidiMap<Long, String> fieldIdNameMap = CustomModuleUtil.getFieldIdNameMap(parentEntityId);
            JSONObject fieldJson = new JSONObject().put("id", fieldIdNameMap.getKey(subFormField.getName())); // No I18N
            fieldJson.put("name", subFormField.getName()); // No I18N
            LayoutField layoutField = LayoutField.parse(fieldJson, section);
            if (!section.fieldNameMap.containsKey(subFormField.getName())) {
                section.sectionFields.add(layoutField);
                section.fieldNameMap.put(subFormField.getName(), layoutField);
            } else {
                duplicateFields.add(subFormField.getName());
            }
            // An empty fields array with a resolved subform entity is rejected only when the
            // section JSON has no id yet, so a section that already has an id may stay empty.
            if ((fields == null || fields.isEmpty()) && (subFormEntity != null)) {
                if (section.getId() == null) {
                    throw new SDPAPIException(4001, "custom.section.fields"); // No I18N
                }
            }
        } else if (section.referrer == null && fields != null) {
            // Maps dotted field names to their unprefixed part so both forms are detected as duplicates
            BidiMap<String, String> holderFields = new DualHashBidiMap();
            for (int i = 0; i < fields.length(); i++) {
                LayoutField field = LayoutField.parse(fields.optJSONObject(i), section);
                // Example: "sub.cost" stores "sub.cost" -> "cost". A later "cost" is caught
                // through getKey("cost"), which gives "sub.cost". If "cost" came first, "sub.cost"
                // is caught through get("sub.cost"), which gives "cost".
                if (field.getName().contains(".")) { // No I18N
                    holderFields.put(field.getName(), field.getName().substring(field.getName().indexOf(".") + 1)); // No I18N
                }
                if (!section.fieldNameMap.containsKey(field.getName()) && !section.fieldNameMap.containsKey(holderFields.getKey(field.getName())) && !section.fieldNameMap.containsKey(holderFields.get(field.getName()))) {
                    section.sectionFields.add(field);
                    section.fieldNameMap.put(field.getName(), field);
                }
                else {
                    duplicateFields.add(field.getName());
                }
            }
            // && binds tighter than ||, so this throws for an empty section that either has no
            // entity id or has one whose entity name is not "attachment"; an empty attachment
            // section passes.
            if (section.getEntityID() != null && !"attachment".equals(CustomModuleUtil.getEntityName(section.getEntityID())) && section.sectionFields.isEmpty() || section.getEntityID() == null && section.sectionFields.isEmpty()) {
                throw new SDPAPIException(4001, "custom.section.fields"); // No I18N
            }
        }
        // Runs after both paths, so every duplicate name is reported in one error instead of
        // failing on the first.
        if(!duplicateFields.isEmpty()){
            throw new SDPAPIException("custom.duplicate.fields", 4001, duplicateFields); // No I18N
        }
        return section;
    }

    public Layout getLayout() {
        return this.layout;
    }

    public String getName() {
        return this.name;
    }

    public void setName(String name) {
        this.name = name;
        // Writing to sectionJson keeps the JSON returned by getSectionJson consistent with
        // getName.
        this.sectionJson.put("name", name); // No I18N
    }

    public Long getId() {
        // optLong gives 0 for a value present but not numeric.
        return this.getSectionJson().isNull("id") ? null : this.getSectionJson().optLong("id");
    }

    public JSONObject getSectionJson() {
        return this.sectionJson;
    }

    public void setSectionJson(JSONObject sectionJson) {
        // Only name is refreshed. Attributes, referrer, formType, isSubForm and the field list
        // keep their parsed values, while getters that read sectionJson switch to the new object.
        this.name = sectionJson.optString("name");
        this.sectionJson = sectionJson;
    }

    public JSONObject getPosition() {
        return this.sectionJson.optJSONObject("position"); // No I18N
    }

    public String getCollapsedState() {
        return this.sectionJson.optString("collapsed_state"); // No I18N
    }

    /**
     * Returns the live list; removeFields and any caller change it in place, and fieldNameMap is
     * not kept in step.
     */
    public List<LayoutField> getFields() {
        return this.sectionFields;
    }

    public Map<String, LayoutField> getFieldNameMap(){
        return fieldNameMap;
    }

    public String getHelptext() {
        return this.sectionJson.isNull("help_text") ? null : this.sectionJson.optString("help_text"); // No I18N
    }

    public Long getColumnCount() {
        return this.sectionJson.isNull("column_count") ? null : this.sectionJson.optLong("column_count"); // No I18N
    }

    public JSONObject getStyleProperties() {
        return this.sectionJson.isNull("style_properties") ? null : this.sectionJson.optJSONObject("style_properties"); // No I18N
    }

    public boolean isCommon() {
        return this.sectionJson.optBoolean("is_common"); // No I18N
    }

    public Long getEntityID() {
        // null only when "entity" is absent; an entity object without a numeric id gives 0, and a
        // non-object "entity" value makes getJSONObject throw.
        return this.sectionJson.has("entity")? this.sectionJson.getJSONObject("entity").optLong("id") : null; // NO I18N
    }

    /**
     * Removes by equals from the live list. Only if the size changed does it rebuild the "fields"
     * array from each remaining field's attributes, so sectionJson is untouched when nothing
     * matched. Example: three fields minus one gives a two-element array.
     */
    public void removeFields(List<LayoutField> invalidFields) {
        JSONArray fieldArray = new JSONArray();
        List<LayoutField> fields = this.getFields();
        int oldsize = fields.size();
        fields.removeAll(invalidFields);
        int newsize = fields.size();
        if (oldsize != newsize) {
            for (LayoutField field : fields) {
                fieldArray.put(field.getAttributes());
            }
            this.sectionJson.put("fields", fieldArray);
        }
    }

    public JSONObject getAttributes() {
        return this.attributes;
    }
    public String getReferrer(){
        return referrer;
    }

    public String getFormType(){
        return formType;
    }

    public void setReferrer(String referrer) {
        this.referrer = referrer;
        this.sectionJson.put("referrer", referrer); // No I18N
    }

    public boolean isSubForm() {
        return this.isSubForm;
    }

    public void setSubForm(boolean subForm) {
        this.isSubForm = subForm;
        this.sectionJson.put("is_subform", subForm); // No I18N
    }
}
