<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%-- Test success: the errors and success lists --%>
<html>
<head><title>Proteus: self-test</title></head>
<body>
<h1>self-test</h1>
<logic:iterate id="line" name="errors"><p>Error: <bean:write name="line"/></p></logic:iterate>
<logic:iterate id="line" name="success"><p><bean:write name="line"/></p></logic:iterate>
</body>
</html>
