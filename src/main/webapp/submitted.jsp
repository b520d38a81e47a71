<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ page import="edu.pribelia.proteus.logging.PersistentProteusLogger,
                 org.apache.struts.util.ResponseUtils" %>
<%-- Submit and Rerun success: the queued job (several sequences: their number; one mail gives the results) --%>
<% PersistentProteusLogger logger = (PersistentProteusLogger) request.getAttribute("logger"); %>
<html>
<head><title>Proteus: submitted</title></head>
<body>
<h1>submitted</h1>
<logic:present name="multiple">
<p><%= request.getAttribute("numSequences") %> sequences queued<logic:notEmpty name="email">; one mail to
<bean:write name="email"/> gives their results</logic:notEmpty>.</p>
</logic:present>
<logic:notPresent name="multiple">
<logic:present name="proteus_id">
<p>Job <bean:write name="proteus_id"/> queued: sequence
<b><%= ResponseUtils.filter(String.valueOf(logger.getLogObject("sequence_name"))) %></b>,
submitted <%= logger.getLogObject("submit_time") %>.</p>
<logic:notEmpty name="email" scope="session">
<p>A mail to <bean:write name="email" scope="session"/> will give the link to the result.</p>
</logic:notEmpty>
<p><html:link page="/Info.do" paramId="ID" paramName="proteus_id">Progress</html:link> |
<html:link page="/Result.do" paramId="ID" paramName="proteus_id">Result</html:link></p>
</logic:present>
</logic:notPresent>
<p><html:link page="/index.jsp">New submission</html:link></p>
</body>
</html>
