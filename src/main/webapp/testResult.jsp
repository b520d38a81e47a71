<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%-- Test success: the errors and success lists; a submitted test sequence's job (the last one) --%>
<html>
<head><title>Proteus: self-test</title></head>
<body>
<h1>self-test</h1>
<logic:iterate id="line" name="errors"><p>Error: <bean:write name="line"/></p></logic:iterate>
<logic:iterate id="line" name="success"><p><bean:write name="line"/></p></logic:iterate>
<logic:empty name="errors"><logic:empty name="success"><p>Nothing was checked.</p></logic:empty></logic:empty>
<logic:present name="proteus_id">
<p>Job <bean:write name="proteus_id"/> queued:
<html:link page="/Info.do" paramId="ID" paramName="proteus_id">progress</html:link></p>
</logic:present>
<p><html:link page="/test.jsp">Back</html:link></p>
</body>
</html>
