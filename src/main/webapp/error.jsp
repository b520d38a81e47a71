<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%-- globalException: message and stack trace --%>
<html>
<head><title>Proteus: error</title></head>
<body>
<h1>error</h1>
<p><bean:write name="message" ignore="true"/></p>
<logic:present name="trace"><pre><logic:iterate id="line" name="trace"><bean:write name="line"/>
</logic:iterate></pre></logic:present>
</body>
</html>
