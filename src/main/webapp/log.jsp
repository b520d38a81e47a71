<%@ page import="edu.pribelia.proteus.web.WebHitCounter,
                 java.util.Date,
                 java.util.Map,
                 java.util.TreeMap,
                 org.apache.struts.util.ResponseUtils" %>
<%-- The web access log (WebHitCounter, kept in storageDir/webCounter): visits of the submit page and
     submissions, each submission with a link that queues it again --%>
<%!
	static String text(Object o) {
		return o == null ? "" : ResponseUtils.filter(o.toString());
	}
%>
<%
	WebHitCounter.ensureLoaded();
	Map<Date, WebHitCounter.WebHit> hits;
	synchronized (WebHitCounter.getHits()) {
		// by time; the one entry without a readable time is left out
		hits = new TreeMap<Date, WebHitCounter.WebHit>();
		for (Map.Entry<Date, WebHitCounter.WebHit> entry : WebHitCounter.getHits().entrySet())
			if (entry.getKey() != null)
				hits.put(entry.getKey(), entry.getValue());
	}
%>
<html>
<head><title>Proteus: access log</title></head>
<body>
<h1>Access log</h1>
<p><%= WebHitCounter.getNumHits() %> visits, <%= WebHitCounter.getSubmissions() %> submissions.</p>
<table border="1" cellpadding="3">
<tr><th>time</th><th>type</th><th>page</th><th>client</th><th>browser</th><th>e-mail</th><th>job</th><th>sequence</th></tr>
<% for (Map.Entry<Date, WebHitCounter.WebHit> entry : hits.entrySet()) {
	WebHitCounter.WebHit hit = entry.getValue(); %>
<tr><td><%= entry.getKey() %></td><td><%= hit.type %></td>
  <td><%= text(hit.address) %></td><td><%= text(hit.remoteAddr) %></td>
  <td><%= text(hit.userAgent) %></td><td><%= text(hit.email) %></td>
<% if (hit.type == WebHitCounter.WebHit.Type.SUBMISSION) { %>
  <td><%= text(hit.ID) %> <a href="Rerun.do?ID=<%= text(hit.ID) %>">rerun</a></td>
  <td style="word-break: break-all"><code><%= text(hit.sequence) %></code></td>
<% } else { %>
  <td></td><td></td>
<% } %></tr>
<% } %>
</table>
</body>
</html>
