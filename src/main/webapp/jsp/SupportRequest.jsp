<%@ page contentType="text/html; charset=UTF-8" import="com.calvodex.servicedesk.security.XSSEncoder" %>
<% XSSEncoder encoder = XSSEncoder.getInstance(); %>
<!DOCTYPE html>
<html>
<head><title>Contact support</title></head>
<body>
<form method="post" action="SupportRequestAction.do">
<input type="hidden" name="submitAction" value="sendmail">
<p>Name: <%= encoder.encodeHTML(String.valueOf(request.getAttribute("userName"))) %></p>
<p>E-mail: <input name="emailId" value="<%= encoder.encodeHTML(String.valueOf(request.getAttribute("emailId"))) %>"></p>
<p>Phone: <input name="phone"></p>
<p>Subject: <input name="subject"></p>
<p>Description: <textarea name="description"></textarea></p>
<p><button type="submit">Send</button></p>
</form>
</body>
</html>
