<%@ page contentType="text/html; charset=UTF-8" %>
<!DOCTYPE html>
<html>
<head><title>Outgoing mail server</title></head>
<body><p>Configure the outgoing mail server before contacting support.</p></body>
</html>
