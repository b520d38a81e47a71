<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%-- Result fail --%>
<html>
<head><title>Proteus: no result</title></head>
<body>
<h1>no result</h1>
<bean:parameter id="ID" name="ID" value=""/>
<p>No stored result for job <bean:write name="ID"/>: it may still be running
(<html:link page="/Info.do" paramId="ID" paramName="ID">progress</html:link>).</p>
</body>
</html>
