<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%-- Blast success --%>
<html>
<head><title>Proteus: BLAST result</title></head>
<body>
<h1>BLAST result</h1>
<p>BLAST done.</p>
</body>
</html>
