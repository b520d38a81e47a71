<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%-- Submit inputFailed: message and printed trace --%>
<html>
<head><title>Proteus: input error</title></head>
<body>
<h1>input error</h1>
<p><bean:write name="message" ignore="true"/></p>
<pre><bean:write name="trace" ignore="true"/></pre>
<p><html:link page="/index.jsp">Back</html:link></p>
</body>
</html>
