/*
 * Checks that HTMLConstructor puts one script tag per file in the head, then one div per selector
 * and the inline function body in the body.
 */
package com.calvodex.servicedesk.reports.zchart;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class HTMLConstructorTest
{
	@Test
	void pageFromScriptFilesAndFunctionBody()
	{
		HTMLConstructor constructor = new HTMLConstructor();
		constructor.addSelector("chart1");
		constructor.addJSExecution(new String[] {"/scripts/a.js", "/scripts/b.js"}, "draw('chart1');");
		assertEquals("<!DOCTYPE html>\n<html>\n<head>\n"
				+ "<script src=\"/scripts/a.js\"></script>\n<script src=\"/scripts/b.js\"></script>\n"
				+ "</head>\n<body>\n<div id=\"chart1\"></div>\n<script>draw('chart1');</script>\n</body>\n</html>",
				constructor.getStringHTML());
	}
}
