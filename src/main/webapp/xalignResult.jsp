<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%-- XAlign success --%>
<html>
<head><title>Proteus: XAlign result</title></head>
<body>
<h1>XAlign result</h1>
<pre><bean:write name="xalign" property="output" ignore="true"/></pre>
</body>
</html>
