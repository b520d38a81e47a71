<%@ page import="edu.pribelia.proteus.util.BlastRunner,
                 edu.pribelia.proteus.web.ProteusFormatter,
                 org.apache.struts.util.ResponseUtils,
                 org.biojava.bio.Annotation,
                 org.biojava.bio.seq.Sequence" %>
<%-- Blast success: the hits of the BLAST run ("blast"), each with its e-value, score and description --%>
<%! 
	static String property(Annotation annotation, String key) {
		return annotation.containsProperty(key) ? String.valueOf(annotation.getProperty(key)) : "";
	}
%>
<% BlastRunner blast = (BlastRunner) request.getAttribute("blast"); %>
<html>
<head><title>Proteus: BLAST result</title></head>
<body>
<h1>BLAST result</h1>
<p><%= blast.getUnalignedResult().size() %> hits in the PDB sequences.</p>
<table border="1" cellpadding="3">
<tr><th>hit</th><th>e-value</th><th>score</th><th>description</th><th>sequence</th></tr>
<% for (Sequence hit : blast.getUnalignedResult()) { %>
<tr><td><%= ResponseUtils.filter(hit.getName()) %></td>
  <td><%= property(hit.getAnnotation(), "e-value") %></td>
  <td><%= property(hit.getAnnotation(), "Score") %></td>
  <td><%= ProteusFormatter.formatDescription(property(hit.getAnnotation(), "subjectDescription")) %></td>
  <td><code><%= ProteusFormatter.printSequence(hit) %></code></td></tr>
<% } %>
</table>
<p><a href="blast.jsp">New search</a></p>
</body>
</html>
