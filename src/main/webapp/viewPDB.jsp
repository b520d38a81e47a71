<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%-- ViewPDB success --%>
<html>
<head><title>Proteus: structure</title></head>
<body>
<h1>structure</h1>
<p><bean:write name="PDBName" ignore="true"/></p>
<p><bean:write name="error" scope="session" ignore="true"/></p>
</body>
</html>
