/*
 * Turns request options into a PDF or screenshot by running a platform-specific generator binary
 * from custom/pdffolder under the root directory. HandlePdfCall reads the options and attaches the
 * caller's session cookies. ExportAsPDF makes the URL absolute, builds the generator argument in
 * updatePdfprop and runs it through excutePdf. Any generator output on stderr counts as failure;
 * otherwise the file at a random UUID path is streamed back by sendResponse and deleted.
 * intializePdfExport calls the same runner with init options to install the generator's
 * dependencies.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.servicedesk.server.utils.SDDataManager;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.calvodex.mdh.MDHThreadLocal;
import com.calvodex.servicedesk.sdpapi.util.SDPAPIUtil;
import com.calvodex.servicedesk.security.SecurityUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class PDFExport {

    private final Logger pdf_LOGGER = Logger.getLogger(PDFExport.class.getName());

    /**
     * The whole JSON is passed as one command-line argument. Returns the process's stderr text,
     * where empty means success; stdout is inherited by this JVM.
     */
    public String excutePdf(JSONObject args) throws Exception {
        String dir = SDDataManager.getInstance().getRootDir();
        StringBuilder executor = new StringBuilder(dir).append("custom").append(File.separator).append("pdffolder").append(File.separator);
        String executor_name = executor.toString() + "pdfexport";
        String os = System.getProperty("os.name");
        // Any os.name that is neither Linux nor Windows, such as "Mac OS X", selects the -macos
        // binary.
        if (os.contains("Linux")) {
            executor_name = executor_name + "-linux";
        } else if (os.contains("Windows")) {
            executor_name = executor_name + "-win";
        } else {
            executor_name = executor_name + "-macos";
        }
        String arg = args.toString();
        if (os.contains("Windows")) {
            // On Windows, embedded double quotes get backslashes so the argument survives
            // command-line parsing; {"a":1} becomes {\"a\":1}.
            arg = StringUtils.replace(arg, "\"", "\\\""); // No I18N
        }
        File file = new File(executor_name); // No I18N
        file.setExecutable(true);
        // Cookies are removed only after arg was serialized, so the generator still receives them
        // while the log line below does not.
        args.remove("cookies");
        SecurityUtil.logRemoteCommand("PDF Generator : ", executor_name + args);
        ProcessBuilder procBuilder = new ProcessBuilder(executor_name, arg);
        procBuilder.redirectOutput(ProcessBuilder.Redirect.INHERIT);
        Process proc = procBuilder.start();
        StringBuilder errorOutput = new StringBuilder();
        String line;
        BufferedReader reader = new BufferedReader(new InputStreamReader(proc.getErrorStream()));

        // This loop is what makes the call wait for the generator: it ends only once the process
        // closes its stderr.
        while ((line = reader.readLine()) != null) {
            errorOutput.append(line).append("\n"); // No I18N
        }
        reader.close();
        return errorOutput.toString();
    }

    public void intializePdfExport() {
        try {
            // init true asks the generator to prepare itself; any stderr here is logged at INFO
            // and not treated as failure.
            String error_output = excutePdf(new JSONObject().put("options", new JSONObject().put("init", true)));
            if (!error_output.isEmpty()) {
                pdf_LOGGER.log(Level.INFO, error_output);
            }
        } catch (Exception e) {
            pdf_LOGGER.log(Level.SEVERE, "Exception while installing pdf dependencies.", e.getMessage()); // No I18N
        }
    }

    /**
     * Builds {url, options[, cookies]} for the generator and edits the caller's options in place,
     * since meta stores that same object. As side output it appends the temporary HTML path to
     * html_file.
     */
    public JSONObject updatePdfprop(String outputFile, StringBuilder html_file, JSONObject options, JSONArray cookies) throws Exception {
        JSONObject meta = new JSONObject();
        meta.put("url", options.optString("url")); // No I18N
        meta.put("options", options); // No I18N
        JSONObject main_opt = meta.getJSONObject("options"); // No I18N
        boolean is_screenshot = main_opt.has("screenshot"); // No I18N
        // options must hold a "pdf" object unless "screenshot" is present; otherwise getJSONObject
        // throws JSONException.
        meta.getJSONObject("options").getJSONObject(is_screenshot ? "screenshot" : "pdf").put("path", outputFile); // No I18N
        JSONObject opt = main_opt.optJSONObject("options"); // No I18N
        JSONObject pdf = main_opt.optJSONObject("pdf"); // No I18N
        // In screenshot mode any path on pdf is removed, so only the screenshot target carries
        // outputFile.
        if (is_screenshot && pdf != null) {
            pdf.remove("path");
        }
        if (opt != null) {
            opt.remove("content_path");
        }

        // Height and width are rounded to whole numbers before being passed to the generator
        String height = main_opt.optString("height"); // No I18N
        String width = main_opt.optString("width"); // No I18N
        long modifiedheight = 0, modifiedwidth = 0;
        // height and width must be numeric strings; a missing one gives "" and parseDouble throws.
        // For example, "841.89" becomes 842 and "595.28" becomes 595.
        double puppeter_op = Double.parseDouble(height);
        modifiedheight = Math.round(puppeter_op);
        main_opt.put("height", modifiedheight);
        
        modifiedwidth = Math.round(Double.parseDouble(width));
        main_opt.put("width", modifiedwidth);

        if (pdf != null && pdf.has("scale")) {
            // getString requires scale to be a string, which is turned into a number, so "0.8"
            // becomes 0.8.
            pdf.put("scale", Double.parseDouble(pdf.getString("scale")));
        }

        // Inline HTML is written to html_<userId>.html and passed by path; cookies are added only
        // in the other branch, where the generator loads the URL.
        if (opt != null && opt.has("content")) {
            opt.put("html", true);
            html_file.append(SDDataManager.getInstance().getRootDir() + "custom" + File.separator + "pdffolder" + File.separator + "html_" + ServiceDeskUtil.getInstance().getUserId() + ".html");
            String file_contents = opt.optString("content"); // No I18N
            opt.remove("content");
            opt.put("content_path", html_file.toString());
            try {
                // An IOException is printed and swallowed, so the generator still receives
                // content_path even if the file was not written.
                FileWriter writer = new FileWriter(html_file.toString());
                writer.write(file_contents);
                writer.close();
            } catch (IOException e) {
                e.printStackTrace();
            } // No I18N
        } else {
            meta.put("cookies", cookies); // No I18N
        }

        return meta;
    }

    public JSONObject ExportAsPDF(JSONObject options, JSONArray cookie) throws Exception {
        // A random UUID name gives each export its own output file in custom/pdffolder.
        String outputFile = SDDataManager.getInstance().getRootDir() + "custom" + File.separator + "pdffolder" + File.separator + UUID.randomUUID() + ".pdf"; // No I18N
        StringBuilder html_file = new StringBuilder();
        if (options.has("url")) { // No I18N
            String url = options.getString("url");
            StringBuilder suburl = new StringBuilder(ServiceDeskUtil.getInstance().getScheme());
            suburl.append("://"); // No I18N
            suburl.append(ServiceDeskUtil.getInstance().getSDWebUrl());
            if (!url.startsWith("/")) {
                url = "/" + url;
            }
            suburl.append(url);
            options.put("url", suburl.toString()); // No I18N
        }

        JSONObject arg = updatePdfprop(outputFile, html_file, options, cookie);
        String error_str = excutePdf(arg);
        String html_str = html_file.toString();
        // html_file is non-empty only when updatePdfprop wrote inline HTML, so that temporary file
        // is deleted after every run, whatever the result.
        if (!html_str.isEmpty()) {
            CommonUtil.getInstance().deleteFile(html_str);
        }
        if (!error_str.isEmpty()) {
            pdf_LOGGER.log(Level.INFO, error_str);
            JSONObject err = new JSONObject();
            // stderr that parses as a JSON object is returned as the error detail; otherwise error
            // stays {}.
            if (JSONUtil.isJSONObjectString(error_str)) {
                err = new JSONObject(error_str);
            }
            // message holds a resource key, not display text.
            return new JSONObject().put("message", "sdp.vulnerability.error.unknownexception.msg").put("success", false).put("error", err); // No I18N
        }
        return new JSONObject().put("success", true).put("path", outputFile); // No I18N

    }

    /**
     * Builds three cookies scoped to the helpdesk host: the session id, the SSO cookie named by
     * the system property, and the portal id. The JSESSIONIDSSO attribute must be set, or toString
     * throws and the export fails.
     */
    public JSONArray GetCookies(HttpServletRequest request) throws Exception {
        JSONArray cookies = new JSONArray();

        // Add cookies
        cookies.put(new JSONObject().put("name", "SDPSESSIONID").put("value", request.getSession().getId()).put("domain", ServiceDeskUtil.getInstance().getSDHostName())); // No I18N
        cookies.put(new JSONObject().put("name", System.getProperty("org.apache.catalina.authenticator.Constants.SSO_SESSION_COOKIE_NAME")).put("value", request.getSession().getAttribute("JSESSIONIDSSO").toString()).put("domain", ServiceDeskUtil.getInstance().getSDHostName())); // No I18N
        cookies.put(new JSONObject().put("name", "PORTALID").put("value", MDHThreadLocal.getHelpdesk().toString()).put("domain", ServiceDeskUtil.getInstance().getSDHostName())); // No I18N

        return cookies;
    }

    public void HandlePdfCall(HttpServletRequest request, HttpServletResponse response) {
        JSONObject resp = new JSONObject();
        try {
            // A missing or invalid options parameter throws; the catch below only logs it, so
            // nothing is written to the response.
            JSONObject options = new JSONObject(request.getParameter("options"));
            // Session cookies let the PDF generator make requests to the backend
            JSONArray cookies = GetCookies(request);
            resp = ExportAsPDF(options, cookies);
            if (resp.optBoolean("success")) {
                sendResponse(request, response, resp.getString("path"));
            } else {
                // On failure the JSON result is sent as a downloadable attachment with status 500.
                response.setHeader("Content-disposition", "attachment; filename=pdfresposonse.json"); // No I18N
                response.setContentType("application/json");
                response.setCharacterEncoding("UTF-8");
                response.setStatus(500);
                PrintWriter out = response.getWriter();
                out.print(resp);
                out.close();
            }
        } catch (Exception e) {
            // Exceptions are only logged; no status or body is set here.
            pdf_LOGGER.log(Level.SEVERE, "Exception while exporting PDF.", e.getMessage()); // No I18N
        }
    }

    public void sendResponse(HttpServletRequest request, HttpServletResponse response, String outputFilePath) throws Exception {
        File outputFile = new File(outputFilePath);
        if (outputFile.exists()) {
            // The file is sent by its canonical path under its name without the extension, then
            // deleted; a missing file gives a bare 500.
            SDPAPIUtil.getInstance().sendAttachement(outputFile.getCanonicalPath(), request, response, FilenameUtils.removeExtension(outputFile.getName()), "PDF"); // No I18N
            outputFile.delete();
        } else {
            response.setStatus(500);
        }
    }
}
