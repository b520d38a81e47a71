<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%@ page import="edu.pribelia.proteus.logging.PersistentProteusLogger,
                 edu.pribelia.proteus.program.ProteusSettings,
                 edu.pribelia.proteus.program.homodeller.HomodellerImpl,
                 edu.pribelia.proteus.sequence.GappedStructureAnnotatedSequence,
                 edu.pribelia.proteus.sequence.ScoreAnnotatedSequence,
                 edu.pribelia.proteus.sequence.StructureAnnotatedSequence,
                 edu.pribelia.proteus.util.StructureDB,
                 edu.pribelia.proteus.web.ProteusFormatter,
                 edu.pribelia.proteus.web.ProteusHelperUtils,
                 java.util.List,
                 java.util.Map,
                 org.apache.struts.util.ResponseUtils" %>
<%-- Result success: the stored run ("logger"; its keys are the ones the pipeline logs) --%>
<%
	PersistentProteusLogger logger = (PersistentProteusLogger) request.getAttribute("logger");
	String id = (String) request.getAttribute("proteus_id");
	ProteusSettings settings = (ProteusSettings) logger.getLogObject("settings");
	boolean isTM = Boolean.TRUE.equals(logger.getLogObject("is_TM"));
	boolean isBBTM = Boolean.TRUE.equals(logger.getLogObject("is_BBTM"));
	ScoreAnnotatedSequence finalWithHomology = (ScoreAnnotatedSequence) logger.getLogObject("final_w_hom");
	StructureAnnotatedSequence forStats = ProteusHelperUtils.getStructureForStats(logger);
	GappedStructureAnnotatedSequence alignedQuery = (GappedStructureAnnotatedSequence) logger.getLogObject("alignedQuery");
	List<GappedStructureAnnotatedSequence> alignedHomologs = (List<GappedStructureAnnotatedSequence>) logger.getLogObject("aligned_homolog_list");
	List<GappedStructureAnnotatedSequence> allHomologs = (List<GappedStructureAnnotatedSequence>) logger.getLogObject("all_aligned_homolog_list");
	Map<GappedStructureAnnotatedSequence, Double> homologEvalues = (Map<GappedStructureAnnotatedSequence, Double>) logger.getLogObject("hom_evalue");
	HomodellerImpl.Result model = (HomodellerImpl.Result) logger.getLogObject("homodeller_results");
%>
<html>
<head><title>Proteus: result <%= id %></title></head>
<body>
<h1>Result of job <%= id %></h1>
<%
	// several sequences submitted at once: no sequence_name or submit_time is logged
	Object name = logger.getLogObject("sequence_name");
	Object submitted = logger.getLogObject("submit_time");
%>
<p>Sequence <b><%= ResponseUtils.filter(String.valueOf(name != null ? name : settings.getSequence().getName())) %></b>
  (<%= settings.getSequence().length() %> residues)<%= submitted != null ? ", submitted " + submitted : "" %>;
  method <%= settings.getMethod() %>, organism <%= settings.getOrganism() %>.
  <a href="Download.do?ID=<%= id %>">Download</a> the prediction as text.</p>

<h2>Secondary structure</h2>
<p>Colours: <font color="<%= ProteusFormatter.HELIX_COLOR %>">H helix</font>,
  <font color="<%= ProteusFormatter.BETA_COLOR %>">E strand</font> (B in a beta-barrel), C coil,
  <font color="<%= ProteusFormatter.TM_COLOR %>">T transmembrane</font>,
  <font color="<%= ProteusFormatter.SIGNAL_COLOR %>">S signal peptide</font>,
  <font color="<%= ProteusFormatter.CLEAVAGE_SITE_COLOR %>">c cleavage site</font>;
  the row under each is the confidence (0-9); * marks residues covered by a homolog.</p>
<%
	if (finalWithHomology != null && alignedQuery != null && alignedHomologs != null && !alignedHomologs.isEmpty()) {
		out.print(ProteusFormatter.printFormattedSequenceWithHomologyIndicator(finalWithHomology, alignedQuery, alignedHomologs, isTM, isBBTM));
	} else if (finalWithHomology != null) {
		out.print(ProteusFormatter.printFormattedSequence(finalWithHomology, isTM, isBBTM, true));
	} else if (forStats != null) {
		out.print(ProteusFormatter.printFormattedSequence(forStats, isTM, isBBTM, true));
	} else {
		out.print("<p>No secondary structure prediction" + (settings.isRunSecondaryStructure() ? "." : " was asked for.") + "</p>");
	}
	if (forStats != null) {
		StructureDB statsDB = new StructureDB();
		statsDB.addSequence(forStats);
		StructureDB.DatabaseStatistics stats = statsDB.getStats();
		out.print(String.format("<p>Helix %.1f%%, strand %.1f%%, coil %.1f%% of %d residues.</p>",
				stats.helix * 100, stats.strand * 100, stats.coil * 100, stats.numResidues));
	}
%>
<%
	// the hmmpfam and TMHMM steps log an annotation (S signal peptide, T membrane) even when they find nothing
	StructureAnnotatedSequence signal = (StructureAnnotatedSequence) logger.getLogObject("SIGNAL_PEPTIDE");
	StructureAnnotatedSequence tmhmm = (StructureAnnotatedSequence) logger.getLogObject("TRANSMEMBRANE");
	boolean hasSignal = signal != null && signal.getStructureAnnotation().seqString().toUpperCase().indexOf('S') >= 0;
	boolean hasHelices = tmhmm != null && tmhmm.getStructureAnnotation().seqString().toUpperCase().indexOf('T') >= 0;
%>
<p>Signal peptide: <%= hasSignal ? "yes" : "no" %>;
  TMHMM transmembrane helices: <%= hasHelices ? "yes" : "no" %>;
  transmembrane protein: <%= isTM ? "yes" : "no" %>; beta-barrel: <%= isBBTM ? "yes" : "no" %>.</p>
<%
	String[][] methods = { { "psipred", "PSIPRED" }, { "jnet", "JNET" }, { "proteus", "Proteus network" } };
	for (String[] method : methods) {
		StructureAnnotatedSequence single = (StructureAnnotatedSequence) logger.getLogObject(method[0]);
		if (single != null) {
			out.print("<h3>" + method[1] + "</h3>\n");
			out.print(ProteusFormatter.printFormattedSequence(single, isTM, isBBTM, true));
		}
	}
%>
<% if (request.getAttribute("image_name") != null) { %>
<h2>Conserved domains</h2>
<p><img src="/tmp/<%= request.getAttribute("image_name") %>" alt="conserved domains"></p>
<% } %>
<% if (request.getAttribute("TM_IMAGE_NAME") != null) { %>
<h2>Transmembrane homologs</h2>
<p><img src="/tmp/<%= request.getAttribute("TM_IMAGE_NAME") %>" alt="transmembrane homologs"></p>
<%
	GappedStructureAnnotatedSequence tmQuery = (GappedStructureAnnotatedSequence) logger.getLogObject("ALIGNED_TM_HOMOLOG");
	GappedStructureAnnotatedSequence tmHomolog = (GappedStructureAnnotatedSequence) logger.getLogObject("TM_HOMOLOG");
	if (tmQuery != null && tmHomolog != null)
		out.print("<p><code>" + ProteusFormatter.printAlignment(tmQuery, tmHomolog, isTM, isBBTM) + "</code></p>");
%>
<% } %>
<% if (allHomologs != null && !allHomologs.isEmpty()) { %>
<h2>Homologs of known structure</h2>
<table border="1" cellpadding="3">
<tr><th>structure</th><th>e-value</th><th>description</th></tr>
<%
	for (GappedStructureAnnotatedSequence homolog : allHomologs) {
		Object evalue = homologEvalues != null ? homologEvalues.get(homolog) : null;
		Object description = homolog.getAnnotation().containsProperty("subjectDescription")
				? homolog.getAnnotation().getProperty("subjectDescription") : "";
%>
<tr><td><a href="ViewPDB.do?ID=<%= id %>&amp;PDBID=<%= ResponseUtils.filter(homolog.getName()) %>"><%= ResponseUtils.filter(homolog.getName()) %></a></td>
  <td><%= evalue != null ? evalue : "" %></td>
  <td><%= ProteusFormatter.formatDescription(description.toString()) %></td></tr>
<% } %>
</table>
<%
	if (alignedQuery != null && alignedHomologs != null && !alignedHomologs.isEmpty())
		out.print("<p><code>" + ProteusFormatter.printAlignment(alignedQuery, alignedHomologs, isTM, isBBTM) + "</code></p>");
%>
<% } %>
<% if (model != null) { %>
<h2>Homology model</h2>
<p>Built on template <%= ResponseUtils.filter(String.valueOf(model.templateName)) %><%=
	logger.getLogObject("MINIMIZED_STRUCTURE") != null ? ", energy-minimized" : "" %>;
  its PDB text is at the end of the <a href="Download.do?ID=<%= id %>">download</a>.</p>
<% } %>
<p>Steps done: <bean:write name="logger" property="stepsComplete"/></p>
<% if (logger.getLogObject("HOMODELLER_ERROR") != null) { %>
<p>Homology modelling failed: <%= ResponseUtils.filter(String.valueOf(logger.getLogObject("HOMODELLER_ERROR"))) %></p>
<% } %>
<h2>Log</h2>
<pre><bean:write name="logger" property="logBuffer"/></pre>
<% if (logger.getErrorBuffer().length() > 0) { %>
<h2>Errors</h2>
<pre><bean:write name="logger" property="errorBuffer"/></pre>
<% } %>
<p><a href="index.jsp">New submission</a></p>
</body>
</html>
