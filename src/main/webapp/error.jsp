<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%-- globalException: message and stack trace; or the exception an action threw (global-exceptions) --%>
<html>
<head><title>Proteus: error</title></head>
<body>
<h1>error</h1>
<p><bean:write name="message" ignore="true"/></p>
<logic:present name="trace"><pre><logic:iterate id="line" name="trace"><bean:write name="line"/>
</logic:iterate></pre></logic:present>
<logic:present name="org.apache.struts.action.EXCEPTION">
<p><bean:write name="org.apache.struts.action.EXCEPTION"/></p>
<pre><logic:iterate id="line" name="org.apache.struts.action.EXCEPTION" property="stackTrace"><bean:write name="line"/>
</logic:iterate></pre>
</logic:present>
<p><html:link page="/index.jsp">Back</html:link></p>
</body>
</html>
