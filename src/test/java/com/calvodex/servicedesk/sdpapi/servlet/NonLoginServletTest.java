package com.calvodex.servicedesk.sdpapi.servlet;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.kbase.util.AttachmentUtil;
import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;
import com.calvodex.test.TestRows;
import com.calvodex.test.TestServer;

class NonLoginServletTest
{
	private static HttpResponse<String> get(String path, String... headers) throws Exception
	{
		HttpRequest.Builder request = HttpRequest.newBuilder(TestServer.start().resolve("/nonlogin/api/v3/" + path));
		for (int i = 0; i < headers.length; i += 2)
		{
			request.header(headers[i], headers[i + 1]);
		}
		return TestServer.client().send(request.build(), HttpResponse.BodyHandlers.ofString());
	}

	private static int statusCode(HttpResponse<String> response)
	{
		return new JSONObject(response.body()).getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).getInt("status_code");
	}

	private static Long addSolution(String title, boolean isPublic) throws Exception
	{
		return SDPAPIUtil.invokeAddAPI("solution", null, new JSONObject().put("title", title).put("is_public", isPublic), 1L, false, false, false, false, null, false, false).entityId;
	}

	@Test
	void publicSolutionATopicAndTheProtectedAttachmentAreReadWithoutLogin() throws Exception
	{
		TestServer.start();
		GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("SOLUTION_VIEW_NONLOGIN", "SOLUTIONS_NONLOGIN", "true");
		Long id = addSolution("Restart the print spooler", true);
		File file = new File(SDDataManager.getInstance().getRootDir(), "tmp/solutions/" + id + "/steps.txt");
		file.getParentFile().mkdirs();
		Files.writeString(file.toPath(), "Open Services, restart Print Spooler.");
		TestRows.put("SDeskAttachment", "ATTACHMENTID", 9501L, "ATTACHMENTPATH", "tmp/solutions/" + id + "/steps.txt", "FILENAME", "steps.txt", "SOLUTIONID", id);
		GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("PASSWORD_PROTECTED_ATTACHMENTS", "AttachmentConfig", "true");
		AttachmentUtil.getInstance().makePasswordProtectedAttachment(file.getPath(), 9501L);

		HttpResponse<String> solution = get("solutions/" + id);
		assertEquals("Restart the print spooler", new JSONObject(solution.body()).getJSONObject("solution").getString("title"));
		assertEquals(304, get("solutions/" + id, "If-None-Match", solution.headers().firstValue("ETag").orElseThrow()).statusCode());
		Long topicId = SDPAPIUtil.invokeAddAPI("topic", null, new JSONObject().put("name", "Printing"), 1L, false, false, false, false, null, false, false).entityId;
		assertEquals("Printing", new JSONObject(get("topics/" + topicId).body()).getJSONObject("topic").getString("name"));
		HttpResponse<String> download = get("solutions/" + id + "/attachments/9501/download");
		assertEquals("Open Services, restart Print Spooler.", download.body());
		assertTrue(new File(file.getPath() + ".zip").delete());
		ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("SDeskAttachment", "ATTACHMENTID"), 9501L, QueryConstants.EQUAL));
		GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("PASSWORD_PROTECTED_ATTACHMENTS", "AttachmentConfig", "false");
	}

	@Test
	void privateSolutionsOtherPathsAndTheSettingOffAreRefused() throws Exception
	{
		TestServer.start();
		GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("SOLUTION_VIEW_NONLOGIN", "SOLUTIONS_NONLOGIN", "true");
		Long privateId = addSolution("Admin console password", false);
		Long publicId = addSolution("Map a network drive", true);
		assertEquals(4002, statusCode(get("solutions/" + privateId)));
		assertFalse(get("solutions?input_data=" + java.net.URLEncoder.encode("{\"list_info\":{\"row_count\":100,\"sort_order\":\"desc\"}}", "UTF-8")).body().contains("Admin console password"));
		// A page and its counts hold public solutions only.
		JSONObject first = new JSONObject(get("solutions?input_data=" + java.net.URLEncoder.encode("{\"list_info\":{\"row_count\":1,\"sort_field\":\"title\"}}", "UTF-8")).body());
		assertTrue(first.getJSONArray("solutions").getJSONObject(0).getBoolean("is_public"));
		JSONObject onlyPrivate = new JSONObject(get("solutions?input_data=" + java.net.URLEncoder.encode("{\"list_info\":{\"search_fields\":{\"title\":\"Admin console\"}}}", "UTF-8")).body());
		assertEquals(0, onlyPrivate.getJSONArray("solutions").length());
		assertEquals(0, onlyPrivate.getJSONObject("list_info").getInt("row_count"));
		assertEquals(4007, statusCode(get("requests/1")));
		GlobalConfigUtil.getInstance().addOrUpdateGlobalConfig("SOLUTION_VIEW_NONLOGIN", "SOLUTIONS_NONLOGIN", "false");
		assertEquals(4002, statusCode(get("solutions/" + publicId)));
	}
}
