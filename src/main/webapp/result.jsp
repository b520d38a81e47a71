<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%-- Result success (the result view proper comes with the pipeline) --%>
<html>
<head><title>Proteus: result</title></head>
<body>
<h1>result</h1>
<p>Job <bean:write name="proteus_id"/>:
<html:link page="/Download.do" paramId="ID" paramName="proteus_id">download</html:link></p>
</body>
</html>
