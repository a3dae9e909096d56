<%@ page contentType="text/html; charset=UTF-8" import="java.util.*, com.adventnet.servicedesk.reports.utils.ColumnData, com.calvodex.servicedesk.reports.utils.OrderDetails, com.calvodex.servicedesk.security.XSSEncoder" %>
<%-- The report designer pages: each request attribute the report handler set, by name. --%>
<%! private String show(Object value) {
	if (value instanceof ColumnData) { ColumnData c = (ColumnData) value; return c.COLUMN_ID + " = " + c.DISPLAY_NAME + " (" + c.DATA_TYPE + ")"; }
	if (value instanceof OrderDetails) { OrderDetails o = (OrderDetails) value; return o.getColumnId() + (Boolean.TRUE.equals(o.isAscending()) ? " asc" : " desc"); }
	if (value instanceof Map.Entry) { Map.Entry<?, ?> e = (Map.Entry<?, ?>) value; return e.getKey() + " = " + show(e.getValue()); }
	return String.valueOf(value);
} %>
<!DOCTYPE html>
<html>
<head><title><%= XSSEncoder.getInstance().encodeHTML(String.valueOf(request.getAttribute("tabName"))) %></title></head>
<body>
<% for (String name : Collections.list(request.getAttributeNames())) {
	if (name.startsWith("javax.") || name.startsWith("org.")) continue;
	Object value = request.getAttribute(name);
	Iterator<?> items = value instanceof Map ? ((Map<?, ?>) value).entrySet().iterator() : value instanceof Collection ? ((Collection<?>) value).iterator() : value instanceof Iterator ? (Iterator<?>) value : null; %>
<div id="<%= XSSEncoder.getInstance().encodeHTML(name) %>"><b><%= XSSEncoder.getInstance().encodeHTML(name) %></b>
<% if (items == null) { %><span><%= XSSEncoder.getInstance().encodeHTML(show(value)) %></span>
<% } else { %><ul><% while (items.hasNext()) { %><li><%= XSSEncoder.getInstance().encodeHTML(show(items.next())) %></li><% } %></ul><% } %>
</div>
<% } %>
</body>
</html>
