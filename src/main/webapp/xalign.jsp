<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<html:html>
<head><title>Proteus: XAlign</title></head>
<body>
<h1>XAlign multiple alignment</h1>
<html:form action="/XAlign" method="post">
  <p>Sequences in FASTA format:<br><html:textarea property="sequenceList" rows="15" cols="70"/></p>
  <html:submit value="Align"/>
</html:form>
</body>
</html:html>
