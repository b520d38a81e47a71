<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<html:html>
<head><title>Proteus: BLAST</title></head>
<body>
<h1>BLAST against the PDB sequences</h1>
<html:form action="/Blast" method="post">
  <p>Protein sequence (plain or FASTA):<br><html:textarea property="sequence" rows="10" cols="70"/></p>
  <html:submit value="BLAST"/>
</html:form>
</body>
</html:html>
