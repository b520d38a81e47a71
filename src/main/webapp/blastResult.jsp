<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%-- Blast success: the hits of the BlastRunner "blast" with their e-values and scores --%>
<html>
<head><title>Proteus: BLAST result</title></head>
<body>
<h1>BLAST result</h1>
<table>
<tr><th>hit</th><th>E-value</th><th>score</th></tr>
<logic:iterate id="hit" name="blast" property="unalignedResult" type="org.biojava.bio.seq.Sequence">
<tr><td><bean:write name="hit" property="name"/></td>
<td><%= hit.getAnnotation().getProperty("e-value") %></td>
<td><%= hit.getAnnotation().getProperty("Score") %></td></tr>
</logic:iterate>
</table>
</body>
</html>
