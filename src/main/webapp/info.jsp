<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%-- Info success (progress) --%>
<html>
<head><title>Proteus: progress</title></head>
<body>
<h1>progress</h1>
<p>Job <bean:write name="proteus_id"/>:
<html:link page="/Result.do" paramId="ID" paramName="proteus_id">result</html:link></p>
</body>
</html>
