<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%-- The submit page (welcome page and input of /Submit); each view is counted in the web log --%>
<% edu.pribelia.proteus.web.WebHitCounter.logHit(request); %>
<html:html>
<head><title>Proteus: submit a protein sequence</title></head>
<body>
<h1>Proteus</h1>
<p>Secondary structure, signal peptide and transmembrane prediction, and 3-D modelling by homology.</p>
<html:form action="/Submit" method="post" enctype="multipart/form-data">
  <p>Protein sequence (plain or FASTA, one or more records, at most 2000 residues each):<br>
    <html:textarea property="sequence" rows="10" cols="70"/></p>
  <p>or a FASTA file: <html:file property="file"/></p>
  <p>Method: <html:select property="method">
    <html:option value="all">all (consensus)</html:option>
    <html:option value="psipred">PSIPRED</html:option>
    <html:option value="jnet">JNET</html:option>
    <html:option value="transsec">transsec</html:option>
  </html:select>
  Organism: <html:select property="organism">
    <html:option value="gram-">Gram-negative</html:option>
    <html:option value="gram+">Gram-positive</html:option>
    <html:option value="eukaryotic">eukaryotic</html:option>
  </html:select></p>
  <p>3-D template (optional): PDB file <html:file property="template3d"/>
    or PDB ID <html:text property="templateID" size="5" maxlength="5"/></p>
  <p><html:checkbox property="runSecondaryStructure"/> secondary structure
    <html:checkbox property="runHomodeller"/> homology model
    <html:checkbox property="runEnergyMinimization"/> energy minimization</p>
  <p>E-mail for the result link (optional): <html:text property="emailInput" size="40"/></p>
  <html:hidden property="outputMethod"/>
  <html:submit value="Submit"/>
</html:form>
<p><html:link page="/blast.jsp">BLAST</html:link> | <html:link page="/xalign.jsp">XAlign</html:link>
  | <html:link page="/test.jsp">self-test</html:link> | <html:link page="/log.jsp">access log</html:link></p>
</body>
</html:html>
