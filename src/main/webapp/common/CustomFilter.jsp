<%@ page contentType="text/html; charset=UTF-8" import="com.adventnet.servicedesk.utils.SDResourceBundle, com.calvodex.servicedesk.security.XSSEncoder" %>
<%-- The list-view filter page of a module: the tab, the list it goes back to and the kind of filter, as ListViewFilterAction set them. --%>
<% SDResourceBundle bnd = new SDResourceBundle(request);
   XSSEncoder encoder = XSSEncoder.getInstance();
   Object tab = request.getAttribute("TAB_SELECT"); %>
<!DOCTYPE html>
<html>
<head><title><%= encoder.encodeHTML(tab == null ? "" : bnd.getString(tab.toString())) %></title></head>
<body>
<p>module: <%= encoder.encodeHTML(String.valueOf(request.getParameter("module"))) %></p>
<p>cclink: <%= encoder.encodeHTML(String.valueOf(request.getAttribute("cclink"))) %></p>
<p>isCustomFilter: <%= request.getAttribute("isCustomFilter") %></p>
</body>
</html>
