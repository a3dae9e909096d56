<%@ page contentType="text/html; charset=UTF-8" import="com.calvodex.servicedesk.security.XSSEncoder" %>
<%-- The mapping page of a vendor import: the columns of the uploaded file and the fields of each entity to import, to be
     mapped in the "mappings" of the import's input_data ({"<entity>": {"<field>": "<column>"}}). --%>
<% XSSEncoder encoder = XSSEncoder.getInstance(); %>
<!DOCTYPE html>
<html>
<head><title>Import vendors: map the columns</title></head>
<body>
<p>Columns: <%= encoder.encodeHTML(String.valueOf(request.getAttribute("headers"))) %></p>
<p>Fields: <%= encoder.encodeHTML(String.valueOf(request.getAttribute("fields"))) %></p>
</body>
</html>
