<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ taglib uri="http://struts.apache.org/tags-logic" prefix="logic" %>
<%@ page import="org.apache.struts.util.ResponseUtils,
                 org.biojava.bio.structure.Structure" %>
<%-- ViewPDB success: the homolog's structure ("PDB", session) as PDB text, its name, the load error if any --%>
<html>
<head><title>Proteus: structure <bean:write name="PDBName" ignore="true"/></title></head>
<body>
<h1>Structure <bean:write name="PDBName" ignore="true"/></h1>
<logic:present name="error" scope="session">
<p>Error: <bean:write name="error" scope="session"/></p>
</logic:present>
<% Structure pdb = (Structure) session.getAttribute("PDB"); %>
<% if (pdb != null) { %>
<pre><%= ResponseUtils.filter(pdb.toPDB()) %></pre>
<% } %>
</body>
</html>
