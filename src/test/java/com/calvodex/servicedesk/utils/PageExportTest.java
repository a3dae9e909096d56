/*
 * Exercises three export paths in one test: HtmlParser's URL rewriting and stripping,
 * RebrandUtil's merge into a resource bundle, and the PDFExport.do endpoint. An image file plus
 * FileDetails and MediaDetails rows are put under the server home first so that both image URLs in
 * the sample HTML resolve. RebrandUtil locates its folders through user.dir, so the test points
 * that property at a copied tree and restores it in finally, then reads the merged bundle from the
 * copy. The PDF call uses the client signed in at the start.
 */
package com.calvodex.servicedesk.utils;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import org.junit.jupiter.api.Test;

import com.calvodex.test.TestRows;
import com.calvodex.test.TestServer;

/** Inline media of HTML, rebranded texts merged into a copy of the bundle, and an HTML snippet exported as PDF. */
class PageExportTest
{
	/**
	 * Path.of fails if the server.home system property is not set for the test run.
	 */
	private static final Path HOME = Path.of(System.getProperty("server.home"));

	@Test
	void inlineMediaRebrandAndPdfExport() throws Exception
	{
		HttpClient browser = TestServer.client();
		TestServer.signIn(browser, "administrator", "admin");
		Files.createDirectories(HOME.resolve("inlineimages/57"));
		Files.write(HOME.resolve("inlineimages/57/screen.png"), new byte[] {1, 2, 3});
		// FileDetails 9571 points at the image written just above, and MediaDetails 9572 links to
		// it; 9572 is also the image id in the API URL of the sample HTML.
		TestRows.put("FileDetails", "FILEID", 9571L, "PATH", "inlineimages/57/screen.png");
		TestRows.put("MediaDetails", "MEDIAID", 9572L, "FILEID", 9571L);
		String html = "<p>Printer <b>jammed</b></p><img src=\"https://sd.example.com/inlineimages/57/screen.png\"><img src=\"/api/v3/requests/42/images/9572\">";

		HtmlParser parser = HtmlParser.getInstance();
		// The absolute URL loses its scheme and host, and the API URL for media 9572 becomes the
		// file name under the given /inline/57/1 prefix; the next check shows the file is also
		// copied below webapps/ROOT.
		assertEquals("<p>Printer <b>jammed</b></p><img src=\"/inlineimages/57/screen.png\"><img src=\"/inline/57/1/screen.png\">", parser.fixImageUrls(html, "/inline/57/1"));
		assertTrue(Files.exists(HOME.resolve("webapps/ROOT/inline/57/1/screen.png")));
		String withoutApiImage = parser.removeImageAPIURLs(html);
		assertTrue(withoutApiImage.contains("https://sd.example.com/inlineimages/57/screen.png") && !withoutApiImage.contains("/api/v3/"), withoutApiImage);
		assertEquals("Printer jammed", parser.getPlainTextFromHtml(html));
		Map<String, String> tokens = new HashMap<>();
		// The key query parameter is taken off the URL and stored in tokens under the bare path,
		// and the host part is dropped as well.
		assertEquals("<img src=\"/api/v3/requests/42/images/9572\">", parser.processInlineMediaUrls("<img src=\"https://sd.example.com/api/v3/requests/42/images/9572?key=t0k\">", new HashMap<>(), tokens));
		assertEquals(Map.of("/api/v3/requests/42/images/9572", "t0k"), tokens);

		// RebrandUtil reads custom/rebrand beside the working folder bin, and rewrites lib/resources there: a copy of the server home.
		Path copy = Files.createTempDirectory("rebrand");
		Files.createDirectories(copy.resolve("bin"));
		Files.createDirectories(copy.resolve("custom/rebrand"));
		Files.createDirectories(copy.resolve("lib/resources"));
		for (String file : new String[] {"custom/rebrand/rebrand.properties", "custom/rebrand/ApplicationResources.properties", "lib/resources/ApplicationResources.properties"})
		{
			Files.copy(HOME.resolve(file), copy.resolve(file));
		}
		String workingFolder = System.getProperty("user.dir");
		// user.dir is global to the JVM, so it is reset in finally even when an assertion fails;
		// anything else reading it meanwhile sees the copy's bin folder.
		System.setProperty("user.dir", copy.resolve("bin").toString());
		try
		{
			RebrandUtil rebrand = RebrandUtil.getInstance();
			assertTrue(rebrand.isRebrand());
			assertEquals("en_US", rebrand.getAllowedLanguages()[0]);
			rebrand.updateRebrandKeys("en_US");
		}
		finally
		{
			System.setProperty("user.dir", workingFolder);
		}
		Properties merged = new Properties();
		merged.load(Files.newInputStream(copy.resolve("lib/resources/ApplicationResources.properties")));
		assertEquals("Service Desk reports", merged.getProperty("sdp.header.reports"));
		assertEquals("Authorization error", merged.getProperty("sdp.common.header.autherror"));

		// The whole option set travels as one URL-encoded form field named options.
		String options = "{\"options\":{\"content\":\"<h2>Request 57</h2><p>Printer jammed</p>\"},\"pdf\":{\"scale\":\"1\"},\"height\":\"841.9\",\"width\":\"595.3\"}";
		HttpResponse<byte[]> pdf = browser.send(java.net.http.HttpRequest.newBuilder(TestServer.start().resolve("/PDFExport.do")).header("Content-Type", "application/x-www-form-urlencoded")
				.POST(java.net.http.HttpRequest.BodyPublishers.ofString("options=" + URLEncoder.encode(options, StandardCharsets.UTF_8))).build(), HttpResponse.BodyHandlers.ofByteArray());
		assertEquals(200, pdf.statusCode());
		assertEquals("application/pdf", pdf.headers().firstValue("Content-Type").orElse(""));
		assertTrue(pdf.headers().firstValue("Content-Disposition").orElse("").startsWith("attachment; filename="));
		// ISO-8859-1 maps every byte to one char, so the first bytes compare against the %PDF-
		// signature without decoding errors.
		assertTrue(new String(pdf.body(), StandardCharsets.ISO_8859_1).startsWith("%PDF-"));
	}
}
