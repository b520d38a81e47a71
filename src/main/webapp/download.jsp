<%@ page trimDirectiveWhitespaces="true"
    import="edu.pribelia.proteus.logging.PersistentProteusLogger,
            edu.pribelia.proteus.program.homodeller.HomodellerImpl,
            edu.pribelia.proteus.sequence.StructureAnnotatedSequence,
            edu.pribelia.proteus.util.StructureDB,
            edu.pribelia.proteus.web.ProteusHelperUtils,
            edu.pribelia.proteus.web.util.WebUtil,
            java.io.ByteArrayOutputStream,
            java.io.PrintStream" %>
<%-- Download success: the prediction in the StructureDB layout (as ProteusImpl -o writes it), then
     the homology model's PDB text when there is one --%>
<%
	PersistentProteusLogger logger = (PersistentProteusLogger) request.getAttribute("logger");
	String id = (String) request.getAttribute("proteus_id");
	WebUtil.setupResponseForDownload(request, response, "proteus_" + id + ".txt");
	if (logger != null) {
		StructureAnnotatedSequence prediction = (StructureAnnotatedSequence) logger.getLogObject("final_w_hom");
		if (prediction == null)
			prediction = ProteusHelperUtils.getStructureForStats(logger);
		if (prediction != null) {
			StructureDB db = new StructureDB();
			db.addSequence(prediction);
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			db.writeDB(new PrintStream(stream));
			out.print(stream.toString());
		}
		HomodellerImpl.Result model = (HomodellerImpl.Result) logger.getLogObject("homodeller_results");
		if (model != null && model.model != null)
			out.print(model.model.toPDB());
	}
%>
