<%@ page contentType="text/html; charset=UTF-8" import="com.adventnet.servicedesk.utils.SDResourceBundle, com.calvodex.servicedesk.security.XSSEncoder" %>
<% SDResourceBundle bnd = new SDResourceBundle(request);
   String errorMsg = request.getParameter("ErrorMsg"); %>
<!DOCTYPE html>
<html>
<head><title><%= XSSEncoder.getInstance().encodeHTML(bnd.getString("sdp.common.header.autherror")) %></title></head>
<body>
<h1><%= XSSEncoder.getInstance().encodeHTML(bnd.getString("sdp.common.header.autherror")) %></h1>
<p><%= XSSEncoder.getInstance().encodeHTML(bnd.getString(errorMsg == null ? "sdp.common.noprivilege" : errorMsg)) %></p>
</body>
</html>
