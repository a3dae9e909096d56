<%@ page contentType="text/html; charset=UTF-8" import="java.io.File, java.nio.charset.Charset, java.nio.file.Files, com.adventnet.servicedesk.utils.ResourcesUtil" %>
<%-- The flag the action set (false: another log parse was running), then the page the parser wrote in webapps/ROOT/debug. --%>
<% String name = "serverParser".equals(request.getParameter("parser")) ? "serverOutLog.html" : "BlockedThreads.html";
   File written = new File(ResourcesUtil.getUserDir() + File.separator + ".." + File.separator + "webapps" + File.separator + "ROOT" + File.separator + "debug", name); %>
<% if (request.getAttribute("flag") != null) { %><p>flag: <%= request.getAttribute("flag") %></p><% } %>
<%= written.exists() ? new String(Files.readAllBytes(written.toPath()), Charset.defaultCharset()) : "" %>
