/*
 * Runs one import request: it reads the client's JSON, finds the module's settings, builds the
 * named agent with the module name and initialises it with the input and the user. When a parent
 * is given, its record is fetched and put in the thread's API context, and the finally block
 * removes it whatever the outcome. After the permission check, the upload is opened. Then either
 * the mapping page is forwarded to, with the file's first line and each entity's fields, or
 * ProcessMappedFields imports the rows and its JSON is written as the answer. Earlier failures
 * answer with a "failure" status and 404 or 403.
 */
package com.calvodex.servicedesk.imports;

import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.sdpod.v3api.APIContext;
import com.calvodex.sdpod.v3api.utils.APIFrameworkUtil;
import com.calvodex.servicedesk.mvc.ActionForm;
import com.calvodex.servicedesk.mvc.ActionForward;
import com.calvodex.servicedesk.mvc.ActionMapping;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.Part;

import org.json.JSONObject;

/**
 * The start of an import (/ImportAction.do, a multipart POST): the uploaded "file" (.xls or .csv,
 * its first line the column names) and "input_data", the import's JSON (import_module,
 * import_entity, import_action, mappings, parentEntity and parentEntityId for records under a
 * parent, and the agent's own settings). The agent that server/conf/import-modules.json names for
 * the module decides whether the user may import. Without mappings, the module's mapping page shows
 * the file's columns and the fields to map them to; with them, the file is imported and the answer is
 * the JSON of ProcessMappedFields.
 */
public class ImportAction
{
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		JSONObject inputFromClient = new JSONObject(request.getParameter("input_data"));
		String module = inputFromClient.optString(ImportConstants.IMPORT_MODULE);
		JSONObject moduleConfig = ImportUtil.getInstance().getModuleConfig(module);
		if (moduleConfig == null)
		{
			return answer(response, HttpServletResponse.SC_NOT_FOUND, "No import module " + module);
		}
		Long userId = ServiceDeskUtil.getInstance().getUserId();
		// The agent class needs a public constructor that takes the module name as its only
		// argument, as DefaultImportAgent has.
		ImportAgent agent = (ImportAgent) Class.forName(moduleConfig.getString(ImportConstants.AGENT)).getConstructor(String.class).newInstance(module);
		agent.initialise(inputFromClient, userId);
		String parentEntity = inputFromClient.optString("parentEntity", null);
		// parentEntityId is read as a number when present, and is null otherwise.
		Long parentEntityId = inputFromClient.has("parentEntityId") ? inputFromClient.getLong("parentEntityId") : null;
		// The parent record, read once for the agent, as "<entity>_<id>" of the call's facts.
		String parentKey = parentEntity + "_" + parentEntityId;
		try
		{
			if (parentEntity != null)
			{
				// This runs before the permission check, so a missing parent gives 404 even to
				// users who may not import.
				JSONObject parent = SDPAPIUtil.invokeGetAPI(parentEntity, parentEntityId, null, userId, false, false, false, null).er.getData();
				if (parent == null)
				{
					return answer(response, HttpServletResponse.SC_NOT_FOUND, "No " + parentEntity + " " + parentEntityId);
				}
				// The parent is put in place before isAllowedToViewImportWizard, so an agent's
				// check can read it.
				APIContext.getThreadLocal().put(parentKey, parent);
			}
			if (!agent.isAllowedToViewImportWizard(module, parentEntity, parentEntityId))
			{
				return answer(response, HttpServletResponse.SC_FORBIDDEN, "Not allowed to import " + module);
			}
			// The file is opened before the branch, because the mapping page needs its first line
			// and the import needs the rest.
			Part file = request.getPart("file");
			ImportFileReader reader = new ImportFileReader(file.getSubmittedFileName(), file.getInputStream());
			String importEntity = inputFromClient.optString("import_entity");
			// The list starts with only the requested entity, and the agent may return others to
			// import with it.
			ArrayList<String> entityList = agent.getEntitiesToImportWith(new ArrayList<>(List.of(importEntity)), module, importEntity);
			// Both conditions are needed: if the agent has no mapping page, the import runs even
			// without mappings.
			if (!inputFromClient.has("mappings") && agent.getMappingUrl() != null)
			{
				JSONObject fields = new JSONObject();
				for (String entityName : entityList)
				{
					fields.put(entityName, agent.getFields(entityName, parentEntity, parentEntityId));
				}
				// This consumes the reader's first line as the column names shown on the mapping
				// page.
				request.setAttribute("headers", reader.getAllFieldsInLine());
				request.setAttribute("fields", fields);
				return new ActionForward("mapping", agent.getMappingUrl());
			}
			// The import's id, under which its reference rows are kept: its start time.
			JSONObject result = new ProcessMappedFields(inputFromClient, userId, agent).importDataFromFile(System.currentTimeMillis(), reader, entityList);
			// The answer is written directly, and the null return means no forward follows.
			APIFrameworkUtil.writeResponse(response, HttpServletResponse.SC_OK, result);
			return null;
		}
		finally
		{
			APIContext.getThreadLocal().remove(parentKey);
		}
	}

	private ActionForward answer(HttpServletResponse response, int httpStatus, String message) throws Exception
	{
		// Always returns null, so that "return answer(...)" ends the action with no forward.
		APIFrameworkUtil.writeResponse(response, httpStatus, new JSONObject().put("status", "failure").put("message", message));
		return null;
	}
}
