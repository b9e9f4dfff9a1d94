<%@ page contentType="text/html;charset=UTF-8" %>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>示例办公系统</title>
<%-- the ExtJS client (not part of this program) calls the server through the Ext Direct API --%>
<script src="api.js"></script>
</head>
<body>
<div id="app">示例办公系统</div>
</body>
</html>
