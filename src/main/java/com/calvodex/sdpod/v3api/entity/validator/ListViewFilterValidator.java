/*
 * Validates list view filters and tells system-created default views apart from user views. User
 * views get their name copied from display_name. Default views may only be enabled or disabled per
 * portal. Their status entry is rewritten for the current helpdesk, and every other known field is
 * stripped. Module-specific filter validation runs last.
 */
package com.calvodex.sdpod.v3api.entity.validator;

import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.sdpod.v3api.APIRequest;
import com.calvodex.sdpod.v3api.FieldDiff;
import com.calvodex.sdpod.v3api.bean.EntityBeanObject;
import com.calvodex.sdpod.v3api.entity.Entity;
import com.calvodex.sdpod.v3api.entity.EntityFields;
import com.calvodex.sdpod.v3api.entity.Field;
import com.calvodex.servicedesk.customfilter.util.CustomFilterUtil;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.json.JSONArray;
import org.json.JSONObject;

public class ListViewFilterValidator extends DefaultEntityValidator {

  public ListViewFilterValidator(Entity entity) {
    super(entity);
  }

  @Override
  public boolean validate(
      Map<String, FieldDiff> diff, EntityBeanObject currentBean, APIRequest apiRequest)
      throws Exception {
    // A view counts as default when its creator id equals the system user id.
    boolean defaultView = isDefaultView(currentBean);
    if (!defaultView) {
      // The name is set before super.validate, so the base field checks see the display name as
      // the name.
      currentBean.put("name", currentBean.optString("display_name"));
    }
    boolean validated = super.validate(diff, currentBean, apiRequest);
    if (!validated) {
      return false;
    }
    String module = currentBean.optString("module");
    if (defaultView) {
      // This order matters: the status entry reads updated_on, updated_by and inactive from the
      // bean before those fields are stripped.
      updateDefaultFilterStatus(apiRequest, currentBean);
      removeNonEditableFieldsForDefaultView(currentBean);
    }
    // The module-specific validator can fail by throwing. Reaching the return means validation
    // passed.
    CustomFilterUtil.getInstance().getModuleInstance(module).validate(diff, currentBean, apiRequest);
    return true;
  }

  private void updateDefaultFilterStatus(APIRequest apiRequest, EntityBeanObject currentBean) {
    String operationName = apiRequest.convenienceOperationName;
    // Only enable and disable requests change the status list. Other edits to a default view leave
    // it as is.
    if ("enable".equals(operationName) || "disable".equals(operationName)) {
      JSONArray defaultFilterStatus = currentBean.optJSONArray("default_filter_status");
      if (defaultFilterStatus != null) {
        int index =
            CustomFilterUtil.getInstance().getUpdateInfoIndexForPortal(defaultFilterStatus);
        // An index of -1 means the portal has no existing entry, so nothing is removed. Otherwise
        // the old entry is removed, so each portal keeps at most one entry.
        if (index != -1) {
          defaultFilterStatus.remove(index);
        }
      } else {
        defaultFilterStatus = new JSONArray();
      }
      JSONObject updateInfo = new JSONObject();
      updateInfo.put(
          "updated_on",
          currentBean.getJSONObject("updated_on").getLong("value"));
      updateInfo.put(
          "updated_by",
          currentBean.getJSONObject("updated_by").getLong("id"));
      updateInfo.put(
          "inactive", currentBean.getBoolean("inactive"));
      updateInfo.put("helpdesk_id", MDHThreadLocal.getHelpdesk());
      defaultFilterStatus.put(updateInfo);
      currentBean.put("default_filter_status", defaultFilterStatus);
    }
  }

  private void removeNonEditableFieldsForDefaultView(EntityBeanObject currentBean) {
    // Every key that maps to a known entity field is collected, except default_filter_status. Keys
    // with no matching field are kept. So default_filter_status is the only field a default view
    // keeps.
    List<String> notEditableFields =
        currentBean.keySet().stream()
            .filter(
                key -> {
                  Field field = EntityFields.getFieldByName(entity, key);
                  return !(field == null || field.getName().equals("default_filter_status"));
                })
            .collect(Collectors.toList());
    // Removal happens after the stream has been collected, so the key set is not changed while it
    // is being iterated.
    notEditableFields.forEach(currentBean::remove);
  }

  private boolean isDefaultView(EntityBeanObject currentBean) {
    return currentBean.optJSONObject("created_by").optLong("id") == CustomFilterUtil.SYSTEM_USER.longValue();
  }
}
