<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%-- Result error --%>
<html>
<head><title>Proteus: result error</title></head>
<body>
<h1>result error</h1>
<p>Job <bean:write name="proteus_id"/> has no secondary structure prediction: the run failed.</p>
<h2>Errors</h2>
<pre><bean:write name="logger" property="errorBuffer"/></pre>
<h2>Log</h2>
<pre><bean:write name="logger" property="logBuffer"/></pre>
</body>
</html>
