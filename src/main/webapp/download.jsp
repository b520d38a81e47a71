<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%-- Download success --%>
<html>
<head><title>Proteus: download</title></head>
<body>
<h1>download</h1>
<p>Job <bean:write name="proteus_id"/></p>
</body>
</html>
