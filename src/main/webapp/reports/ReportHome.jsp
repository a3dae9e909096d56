<%@ page contentType="text/html; charset=UTF-8" import="java.util.*, com.calvodex.servicedesk.reports.home.ReportHomeView, com.calvodex.servicedesk.security.XSSEncoder" %>
<%-- The report main page: the module, the analytics sync values, and the user's folders with their reports, in the user's order. --%>
<% XSSEncoder xss = XSSEncoder.getInstance(); %>
<!DOCTYPE html>
<html>
<head><title>Reports</title></head>
<body>
<div id="moduleID"><b>moduleID</b> <span><%= xss.encodeHTML(String.valueOf(request.getAttribute("moduleID"))) %></span></div>
<% Map<?, ?> syncInfo = (Map<?, ?>) request.getAttribute("syncInfo");
if (syncInfo != null) { %><dl id="syncInfo"><% for (Map.Entry<?, ?> value : syncInfo.entrySet()) { %>
<dt><%= xss.encodeHTML(String.valueOf(value.getKey())) %></dt><dd><%= xss.encodeHTML(String.valueOf(value.getValue())) %></dd><% } %></dl><% } %>
<% Map<?, ?> folders = (Map<?, ?>) request.getAttribute("folder_names");
for (Map.Entry<?, ?> folder : folders.entrySet()) { %>
<h3 class="folder"><%= xss.encodeHTML(String.valueOf(folder.getKey())) %></h3>
<ol><% for (Object item : (Collection<?>) folder.getValue()) { ReportHomeView report = (ReportHomeView) item; %>
<li class="report" id="report_<%= report.report_id %>"><%= xss.encodeHTML(report.report_name) %></li><% } %>
</ol>
<% } %>
</body>
</html>
