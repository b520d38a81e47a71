<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<html:html>
<head><title>Proteus: self-test</title></head>
<body>
<h1>Self-test</h1>
<form action="<html:rewrite action="/Test"/>" method="post">
  <p>SeqSee sequence name to find by BLAST in the PDB database: <input type="text" name="sequenceID"></p>
  <p>Submit SeqSee records by number:</p>
  <p><input type="checkbox" name="sequence0"> <input type="text" name="id0" size="6"></p>
  <p><input type="checkbox" name="sequence1"> <input type="text" name="id1" size="6"></p>
  <p><input type="checkbox" name="sequence2"> <input type="text" name="id2" size="6"></p>
  <p><input type="checkbox" name="sequence3"> <input type="text" name="id3" size="6"></p>
  <p><input type="checkbox" name="sequence4"> submit the fixed transmembrane sequence</p>
  <input type="submit" value="Run">
</form>
</body>
</html:html>
