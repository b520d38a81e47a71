<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%-- Submit and Rerun success: the queued job --%>
<html>
<head><title>Proteus: submitted</title></head>
<body>
<h1>submitted</h1>
<logic:present name="multiple">
<p><bean:write name="numSequences"/> sequences queued; one mail to <bean:write name="email" ignore="true"/> gives their results.</p>
</logic:present>
<logic:present name="proteus_id">
<p>Job <bean:write name="proteus_id"/> queued.
<html:link page="/Info.do" paramId="ID" paramName="proteus_id">Progress</html:link> |
<html:link page="/Result.do" paramId="ID" paramName="proteus_id">Result</html:link></p>
</logic:present>
</body>
</html>
