/*
 * Tests the v3 custom_functions API end to end. A function record is posted with its script and
 * param_details, and it is saved only if the script parses and its signature matches those
 * details. A saved function is executed by id with JSON arguments. The result carries the return
 * value, the lines written by info statements, and an error message that names the failing script
 * line. Mail from a function is checked twice: through the API, where the run fails and the mail
 * utilities log the failure, and sent directly behind the licence check, where a local GreenMail
 * server receives it.
 */
package com.calvodex.sdpod.v3api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.http.HttpClient;
import java.util.List;
import java.util.logging.LogRecord;

import org.json.JSONObject;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.common.MailUtilities;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.calvodex.sdpod.v3api.utils.customfunction.CustomFunctionUtil;
import com.calvodex.servicedesk.mail.sender.JavaMailSenderTest;
import com.calvodex.servicedesk.mailutils.OutgoingMailBuilder;
import com.calvodex.test.TestLog;
import com.calvodex.test.TestMailServer;
import com.calvodex.test.TestServer;
import com.icegreen.greenmail.util.GreenMail;

class CustomFunctionTest
{
	/**
	 * Sent as the authtoken on every call; the other v3 tests in this package declare the same
	 * value.
	 */
	private static final String KEY = "A3F2C6D1-5B7E-4C89-9D0A-1E2F3A4B5C6D";
	private static final HttpClient CLIENT = TestServer.client();

	@BeforeAll
	static void clean() throws Exception
	{
		TestServer.start();
		// Deletes every api_name the tests add, so each add starts with no stored record of that
		// name.
		ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("CustomFunction", "API_NAME"), new String[] {"saved", "broken", "mismatch", "greet", "welcome", "notify", "count", "caller"},
				QueryConstants.IN));
	}

	/** A global function's record; params as name, data type pairs. */
	private static JSONObject function(String name, String returnType, String script, String... params)
	{
		JSONObject details = new JSONObject();
		// Params are read in name/type pairs, so an odd count throws on params[i + 1]. For
		// example, ("a", "string", "n", "int") gives {a: {dataType: string}, n: {dataType: int}}.
		for (int i = 0; i < params.length; i += 2)
		{
			details.put(params[i], new JSONObject().put("dataType", params[i + 1]));
		}
		// Every record starts as a global function at its latest version. Tests then override
		// single fields with put to provoke each refusal.
		return new JSONObject().put("api_name", name).put("function_type", "global").put("return_type", returnType).put("is_latest_version", true).put("param_details", details)
				.put("function_content", script);
	}

	private static JSONObject add(JSONObject function) throws Exception
	{
		return new JSONObject(TestServer.v3(CLIENT, "POST", "custom_functions", new JSONObject().put("custom_function", function).toString(), "authtoken", KEY).body());
	}

	private static String refusal(JSONObject response)
	{
		// Falls back to the whole response when the first message has no text, so a failed
		// assertion shows what the server sent.
		return response.getJSONObject("response_status").getJSONArray("messages").getJSONObject(0).optString("message", response.toString());
	}

	private static JSONObject execute(JSONObject added, String arguments) throws Exception
	{
		String path = "custom_functions/" + added.getJSONObject("custom_function").getString("id") + "/execute";
		// Only the custom_function part of the run result is kept; it holds output, userMessage
		// and errorMessage.
		return new JSONObject(TestServer.v3(CLIENT, "POST", path, arguments, "authtoken", KEY).body()).getJSONObject("custom_function");
	}

	@Test
	void aFunctionIsSavedOnlyWithAValidScriptOfItsSignature() throws Exception
	{
		JSONObject saved = add(function("saved", "string", "string saved(string a, int n)\n{\n\treturn a + n;\n}", "a", "string", "n", "int"));
		assertEquals("saved", CustomFunctionUtil.getCustomFunctionByID(Long.valueOf(saved.getJSONObject("custom_function").getString("id"))).getString("api_name"));
		assertEquals("Error at line : 3, Expected ';' but found 'return'", refusal(add(function("broken", "string", "string broken(string a)\n{\n\tx = a\n\treturn x;\n}", "a", "string"))));
		// The script declares a as string while param_details declares it int.
		assertEquals("The function's parameters in its script are not those of its param_details.",
				refusal(add(function("mismatch", "string", "string mismatch(string a)\n{\n\treturn a;\n}", "a", "int"))));
		// The sum is zero only if neither refused record was stored under its name.
		assertEquals(0, CustomFunctionUtil.getCustomFunctionByName("broken").length() + CustomFunctionUtil.getCustomFunctionByName("mismatch").length());
	}

	@Test
	void aFunctionRunsOnItsArgumentsSendsMailAndCallsAnother() throws Exception
	{
		JSONObject greet = add(function("greet", "string", "string greet(string name, map details)\n{\n\tcity = details.get(\"city\");\n\tinfo \"Greeting \" + name;\n"
				+ "\tinfo \"from \" + city;\n\treturn \"Hello \" + name + \" of \" + city;\n}", "name", "string", "details", "map"));
		// The map parameter receives a nested JSON object, and the script reads its key with get.
		JSONObject run = execute(greet, "{\"name\":\"Ann\",\"details\":{\"city\":\"Oslo\"}}");
		assertEquals("Hello Ann of Oslo", run.getString("output"));
		// info lines are collected in order into userMessage, separately from the returned value.
		assertEquals(List.of("Greeting Ann", "from Oslo"), run.getJSONArray("userMessage").toList());
		// welcome calls greet by name, so one saved global function can call another and return
		// its result.
		JSONObject welcome = add(function("welcome", "string", "string welcome(string who, map where)\n{\n\treturn greet(who, where);\n}", "who", "string", "where", "map"));
		assertEquals("Hello Bo of Bergen", execute(welcome, "{\"who\":\"Bo\",\"where\":{\"city\":\"Bergen\"}}").getString("output"));

		JSONObject notify = add(function("notify", "void", "void notify(string to)\n{\n\tinfo \"mailing \" + to;\n\tsendmail [from: \"servicedesk@localhost\", to: to,\n"
				+ "\t\tsubject: \"Function mail\", message: \"Sent by a function\"]\n}", "to", "string"));
		// The lambda cannot assign a captured local, so it stores the run result in this
		// one-element array.
		JSONObject[] mailRun = new JSONObject[1];
		// Only MailUtilities log records written while the execute call runs are collected.
		List<LogRecord> mailLog = TestLog.during(MailUtilities.class, () -> mailRun[0] = execute(notify, "{\"to\":\"fn@localhost\"}"));
		// No licence: MailSender's check refuses the mail, and the run fails at the sendmail line.
		assertEquals("Error at line : 4, Exception in sending mail", mailRun[0].getString("errorMessage"));
		// The info line before sendmail still appears, so messages written before a failure are
		// kept.
		assertEquals(List.of("mailing fn@localhost"), mailRun[0].getJSONArray("userMessage").toList());
		assertTrue(mailLog.stream().anyMatch(line -> line.getMessage().startsWith("Mail to fn@localhost (Function mail) failed with 410")), mailLog.toString());
		// Behind the check, the function's mail arrives.
		GreenMail greenMail = TestMailServer.start();
		// The server is stopped in finally, so its port is released even if the send or the
		// assertion fails.
		try
		{
			// Builds the same sender, recipient, subject and body as the script's sendmail and
			// sends them past the licence check.
			JavaMailSenderTest.sendBehindLicenceCheck("javamail", "basic", new OutgoingMailBuilder().setSender("servicedesk@localhost").setToAddress("fn@localhost").setTitle("Function mail")
					.setDescription("Sent by a function").setContentType("text/plain").build());
			assertEquals("Function mail", greenMail.getReceivedMessages()[0].getSubject());
		}
		finally
		{
			greenMail.stop();
		}
	}

	@Test
	void refusalsOfTheRecordAndFailuresOfTheRun() throws Exception
	{
		String script = "bool count(int n)\n{\n\treturn true;\n}";
		// A customaction function sent without a module is refused with 4001, and the message
		// lists both module and function_type as its fields.
		JSONObject noModule = add(function("count", "bool", script, "n", "int").put("function_type", "customaction")).getJSONObject("response_status").getJSONArray("messages").getJSONObject(0);
		assertEquals(List.of(4001, List.of("module", "function_type")), List.of(noModule.get("status_code"), noModule.getJSONArray("fields").toList()));
		assertEquals("A new custom function must be sent with is_latest_version true.", refusal(add(function("count", "bool", script, "n", "int").put("is_latest_version", false))));
		assertEquals("A global or callback function cannot be disabled.", refusal(add(function("count", "bool", script, "n", "int").put("is_active", false))));
		assertEquals("The return type or a parameter's data type is not a data type of custom functions.",
				refusal(add(function("count", "bool", script.replace("int n", "nview n"), "n", "nview"))));
		assertEquals("Error at line : 1, The value of the argument n is not of its data type", execute(add(function("count", "bool", script, "n", "int")), "{\"n\":\"ten\"}").getString("errorMessage"));
		// With no param pairs, param_details is an empty object for a function with no parameters.
		JSONObject caller = add(function("caller", "string", "string caller()\n{\n\tinfo \"before\";\n\treturn nowhere();\n}"));
		assertEquals("Error at line : 4, The function 'nowhere' is not defined", execute(caller, null).getString("errorMessage"));
	}
}
