/*
 * Turns a layout JSON object into its sections plus a flat list of fields without duplicates,
 * indexed by name and by name to permission JSON. parse is the only way to build a Layout; it
 * walks the sections in order, keeps each field of a new name, and rejects the layout with
 * SDPAPIException when a name repeats. A repeat also counts when a dotted name and the part after
 * its first dot collide.
 */
package com.calvodex.servicedesk.utils;

import com.calvodex.sdpod.v3api.SDPAPIException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections4.BidiMap;
import org.apache.commons.collections4.bidimap.DualHashBidiMap;
import org.json.JSONArray;
import org.json.JSONObject;

public class Layout {

    private final List<LayoutSection> sections = new ArrayList<>();
    private final List<LayoutField> fields = new ArrayList<>();
    /**
     * Keyed the same as fieldNameMap, holding each kept field's permission JSON.
     */
    private final HashMap<String, JSONObject> fieldNamePermissionMap = new HashMap<>();

    private JSONObject attributes;
    private final Map<String, LayoutField> fieldNameMap = new HashMap<>();
    private String name;

    private Layout() {
    }

    public static Layout parse(JSONObject layoutJSON) throws Exception {
        Layout layout = new Layout();
        layout.attributes = layoutJSON;
        layout.name = layoutJSON.optString("name");
        List<String> duplicateFields = new ArrayList<>();
        // Maps a dotted field name to the text after its first dot, e.g. "udf_fields.udf_char1" to
        // "udf_char1", so a match can be found from either side.
        BidiMap<String, String> holderFields = new DualHashBidiMap<>();
        JSONArray sections = layoutJSON.optJSONArray("sections");
        if (sections != null) {
            for (int j = 0; j < sections.length(); j++) {
                // Each section is handed the layout still under construction, before its fields
                // are registered here.
                LayoutSection section = LayoutSection.parse(sections.optJSONObject(j), layout);
                layout.sections.add(section);

                List<LayoutField> sectionFields = section.getFields();
                for (int index = 0; index < sectionFields.size(); index++) {
                    LayoutField field = sectionFields.get(index);
                    if (field.getName().contains(".")) {
                        // Filled in before the duplicate test, so for a dotted field
                        // holderFields.get returns its own suffix when checked below.
                        holderFields.put(field.getName(), field.getName().substring((field.getName().indexOf(".") + 1)));
                    }

                    // A field is a duplicate when its name, the dotted name whose suffix it is, or
                    // its own suffix is already registered; for example "udf_char1" followed by
                    // "udf_fields.udf_char1" fails in either order.
                    if (!layout.fieldNameMap.containsKey(field.getName()) && !layout.fieldNameMap.containsKey(holderFields.getKey(field.getName())) && !layout.fieldNameMap.containsKey(holderFields.get(field.getName()))) {
                        layout.fields.add(field);
                        layout.fieldNameMap.put(field.getName(), field);
                        layout.fieldNamePermissionMap.put(field.getName(), field.getPermission());
                    } else {
                        duplicateFields.add(field.getName());
                    }
                }
                // Checked after each section, so the error lists the duplicates found up to and
                // including the first section that has one.
                if (!duplicateFields.isEmpty()) {
                    throw new SDPAPIException("custom.duplicate.fields", 4001, duplicateFields);
                }
            }
        }
        return layout;
    }

    /**
     * Names come in section order, then field order, with only the first field of each name.
     */
    public List<String> getFieldNames() {
        List<String> fieldNames = new ArrayList<>();
        getFields().forEach((field) -> {
            fieldNames.add(field.getName());
        });
        return fieldNames;
    }

    public LayoutField getField(String fieldName) {
        return fieldNameMap.get(fieldName);
    }

    public JSONObject getAttributes() {
        return attributes;
    }

    public String getName() {
        return name;
    }

    public List<LayoutSection> getSections() {
        return sections;
    }

    /**
     * Returns the layout's own list rather than a copy.
     */
    public List<LayoutField> getFields() {
        return fields;
    }

    public HashMap<String, JSONObject> getFieldNamePermissionMap() {
        return fieldNamePermissionMap;
    }

    public Map<String, LayoutField> getFieldNameMap() {
        return fieldNameMap;
    }
}
