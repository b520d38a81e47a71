/*
 * Shows a stored prediction result for the ID in the request. The ID is cut at ';' and must be a
 * single file name before the logger is restored from the configured storage directory. A restored
 * logger is put in the request and session, domain images are rendered into the temp directory,
 * and the forward is chosen from whether the secondary structure statistics are available.
 */
package edu.pribelia.proteus.web;

import edu.pribelia.proteus.logging.PersistentProteusLogger;
import edu.pribelia.proteus.program.ProteusSettings;
import edu.pribelia.proteus.program.transsec.Config;
import edu.pribelia.proteus.sequence.GappedStructureAnnotatedSequence;
import edu.pribelia.proteus.sequence.StructureAnnotatedSequence;
import edu.pribelia.proteus.util.domainImage.ConservedDomainImageGenerator;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class ResultAction extends Action {
    public ActionForward execute( ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException, ClassNotFoundException {
		String ID = request.getParameter("ID");
		if(ID.contains(";")){
			ID = ID.substring(0, ID.indexOf(';'));//drop anything after ';'
		}
		System.out.println("Getting result for " + ID);
		// Rejecting anything but a single plain name keeps the ID from pointing outside the
		// storage directory when used as a file name.
		if(!isSingleName(ID)){
			return mapping.findForward("fail");
		}
		
		HttpSession session = request.getSession();
		File storageDirectory = new File(Config.getConfig().getStringValue("storageDir"));
		if(!storageDirectory.exists()){
			storageDirectory.mkdir();
		}
		
		try {
			PersistentProteusLogger logger = PersistentProteusResultStorage.restore(ID, storageDirectory);
				if(logger != null){
					request.setAttribute("logger", logger);
					request.setAttribute("proteus_id", ID);
					session.setAttribute("logger", logger);
				    createConservedDomainImage(logger, ID, request);
						StructureAnnotatedSequence forStats = ProteusHelperUtils.getStructureForStats(logger);
						ProteusSettings settings = (ProteusSettings)logger.getLogObject("settings");
						// When secondary structure was requested but its result is not yet
						// readable, the lookup is retried once after two seconds.
						if(settings.isRunSecondaryStructure() && forStats == null){
							//Retry once after a short wait
							try { Thread.sleep(2000); } catch (InterruptedException e) {}
							forStats = ProteusHelperUtils.getStructureForStats(logger);
						}
						// "success" when statistics exist or were never requested, "error" when
						// they were requested but are still missing, and "fail" when no stored
						// result exists or restoring throws an IOException.
						if(forStats != null){
							return mapping.findForward("success");						
						}else if(!settings.isRunSecondaryStructure()) {
							return mapping.findForward("success");						
						}else {
							return mapping.findForward("error");
						}
				}else {
					return mapping.findForward("fail");
				}
		} catch (IOException e) {
			System.out.println(e);
			return mapping.findForward("fail");
		}
    }
    
    /**
     * Accepts names like "1234567" and rejects "", ".", "..", and any name containing '/' or '\'
     * or that File.getName would change.
     */
    private static boolean isSingleName(String name) {
    	return name.length() > 0 && !name.equals(".") && !name.equals("..")
    			&& name.indexOf('/') < 0 && name.indexOf('\\') < 0
    			&& new File(name).getName().equals(name);
    }
    
    /**
     * Renders up to two images into java.io.tmpdir and puts their file names in the request: one
     * for ordinary homologs and one for transmembrane homologs.
     */
    private void createConservedDomainImage(PersistentProteusLogger logger, String ID, HttpServletRequest request){
    	List<GappedStructureAnnotatedSequence> alignedHomologs = (List<GappedStructureAnnotatedSequence>) logger.getLogObject("aligned_homolog_list");
		List<GappedStructureAnnotatedSequence> alignedTransmembraneHomologs = (List<GappedStructureAnnotatedSequence>) logger.getLogObject("TM_HOMOLOGS");
		if(alignedHomologs != null){
			// A copy is filtered so the logged list, which is stored with the result, stays
			// unchanged.
			List<GappedStructureAnnotatedSequence> alignedHomologsClone = new ArrayList<GappedStructureAnnotatedSequence>();
			alignedHomologsClone.addAll(alignedHomologs);
			// Walking from the end keeps the indexes of unvisited entries valid when an entry is
			// removed; entries marked "isTM" or sharing a name with a transmembrane homolog are
			// dropped.
			for(int i = alignedHomologsClone.size()-1; i >= 0;i--){
				GappedStructureAnnotatedSequence seq = alignedHomologsClone.get(i);
				if(seq.getAnnotation().containsProperty("isTM")){
					alignedHomologsClone.remove(seq);
				}
				
				if(alignedTransmembraneHomologs != null){
					for(GappedStructureAnnotatedSequence s : alignedTransmembraneHomologs){
						if(s.getName().equals(seq.getName())){
							alignedHomologsClone.remove(seq);
							break;
						}
					}
				}
			}
			// No image or image name is produced when every homolog was filtered out.
			if(alignedHomologsClone.size() > 0){
				ConservedDomainImageGenerator generator = new ConservedDomainImageGenerator(alignedHomologsClone);
				// The file name is fixed per ID, so viewing the same result again overwrites the
				// earlier image.
				String name = "public_" + ID + ".png";
				File file = new File(System.getProperty("java.io.tmpdir"), name);
				try {
					FileOutputStream out = new FileOutputStream(file);
					try {
						generator.createImage(out, 800);
					} finally {
						try { out.close(); } catch (IOException e) { e.printStackTrace(); }
					}
					
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				}
				request.setAttribute("image_name", name);
			}
			
		}
		
		// The transmembrane list is drawn unfiltered, under a separate "public_tm_" name and
		// request attribute.
		if(alignedTransmembraneHomologs != null){
			ConservedDomainImageGenerator generator = new ConservedDomainImageGenerator(alignedTransmembraneHomologs);
			String name = "public_tm_" + ID + ".png";
			File file = new File(System.getProperty("java.io.tmpdir"), name);
			try {
				FileOutputStream out = new FileOutputStream(file);
				try {
					generator.createImage(out, 800);
				} finally {
					try { out.close(); } catch (IOException e) { e.printStackTrace(); }
				}
				
			} catch (FileNotFoundException e) {
				e.printStackTrace();
			}
			request.setAttribute("TM_IMAGE_NAME", name);
		}
		
		
		
		
    }
    
    
}
