<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ page import="edu.pribelia.proteus.logging.PersistentProteusLogger,
                 edu.pribelia.proteus.program.ProteusSettings,
                 edu.pribelia.proteus.web.SubmissionQueue,
                 java.util.Date,
                 org.apache.struts.util.ResponseUtils" %>
<%-- Info success (progress): the running job (with its settings and time elapsed) or the stored one;
     the page reloads itself until the job has finished --%>
<%
	PersistentProteusLogger logger = (PersistentProteusLogger) request.getAttribute("logger");
	String id = String.valueOf(request.getAttribute("proteus_id"));
	boolean finished = logger != null && logger.isFinished();
	int position = SubmissionQueue.find(id);
%>
<html>
<head><title>Proteus: progress of job <%= id %></title>
<% if (!finished) { %><meta http-equiv="refresh" content="10"><% } %>
</head>
<body>
<h1>Progress of job <%= id %></h1>
<% if (logger == null) { %>
<p>No job <%= id %> is known here.</p>
<% } else { %>
<% if (logger.getLogObject("sequence_name") != null) { %>
<p>Sequence <b><%= ResponseUtils.filter(String.valueOf(logger.getLogObject("sequence_name"))) %></b>,
  submitted <%= logger.getLogObject("submit_time") %>.</p>
<% } %>
<p><%= finished ? "Finished."
		: position == 0 ? "Running."
		: position > 0 ? "Waiting: " + position + " job(s) ahead in the queue."
		: "Not in the queue." %>
<% if (request.getAttribute("time_elapsed") != null) { %>
  Time elapsed: <%= ((Date) request.getAttribute("time_elapsed")).getTime() / 1000 %> s.
<% } %></p>
<p>Steps done: <bean:write name="logger" property="stepsComplete"/></p>
<%
	ProteusSettings settings = (ProteusSettings) request.getAttribute("proteus_settings");
	if (settings != null) {
%>
<p>Settings: method <%= settings.getMethod() %>, organism <%= settings.getOrganism() %>,
  secondary structure <%= settings.isRunSecondaryStructure() ? "yes" : "no" %>,
  homology model <%= settings.isRunHomodeller() ? "yes" : "no" %>,
  energy minimization <%= settings.isRunEnergyMinimization() ? "yes" : "no" %><%=
  settings.getTemplateID() != null && settings.getTemplateID().length() > 0 ? ", template " + settings.getTemplateID() : "" %>.</p>
<% } %>
<% if (finished) { %>
<p><html:link page="/Result.do" paramId="ID" paramName="proteus_id">See the result</html:link></p>
<% } else { %>
<p>This page reloads every 10 seconds.</p>
<% } %>
<h2>Log</h2>
<pre><bean:write name="logger" property="logBuffer"/></pre>
<% if (logger.getErrorBuffer().length() > 0) { %>
<h2>Errors</h2>
<pre><bean:write name="logger" property="errorBuffer"/></pre>
<% } %>
<% } %>
</body>
</html>
