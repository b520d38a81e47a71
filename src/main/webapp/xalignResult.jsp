<%@ page import="edu.pribelia.proteus.util.XAlignRunner,
                 edu.pribelia.proteus.web.ProteusFormatter,
                 java.io.IOException,
                 java.util.Iterator,
                 java.util.Map,
                 org.apache.struts.util.ResponseUtils,
                 org.biojava.bio.seq.Sequence" %>
<%-- XAlign success: the alignment, the pairwise identities and the output of the XAlign run ("xalign") --%>
<%
	XAlignRunner xalign = (XAlignRunner) request.getAttribute("xalign");
	Map<String, Map<String, Double>> identities = xalign.getPPSHMap();
%>
<html>
<head><title>Proteus: XAlign result</title></head>
<body>
<h1>XAlign result</h1>
<h2>Alignment</h2>
<pre>
<%
	for (Iterator it = xalign.getAlignment().symbolListIterator(); it.hasNext(); ) {
		Sequence seq = (Sequence) it.next();
		out.print(ResponseUtils.filter(ProteusFormatter.pad(seq.getName(), 12, " ")) + " " + seq.seqString() + "\n");
	}
%></pre>
<h2>Pairwise identities</h2>
<table border="1" cellpadding="3">
<tr><th></th><% for (String column : identities.keySet()) { %><th><%= ResponseUtils.filter(column) %></th><% } %></tr>
<% for (String row : identities.keySet()) { %>
<tr><th><%= ResponseUtils.filter(row) %></th><% for (String column : identities.keySet()) { %><td><%= identities.get(row).containsKey(column) ? identities.get(row).get(column) : "" %></td><% } %></tr>
<% } %>
</table>
<%
	// the rest of XAlign's output file that its parser has not read
	String output;
	try {
		output = xalign.getOutput();
	} catch (IOException e) {
		output = e.getMessage();
	}
	if (output.length() > 0)
		out.print("<h2>XAlign output</h2>\n<pre>" + ResponseUtils.filter(output) + "</pre>\n");
%>
<p><a href="xalign.jsp">New alignment</a></p>
</body>
</html>
