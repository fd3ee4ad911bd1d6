/*
 * Serves the uploader's batch pages over Spring MVC. It handles choosing a collection; creating,
 * viewing, renaming and deleting batches and their elements, records and media; polling processing
 * status; and the template, mapping file and import log transfers. Most state travels through the
 * HTTP session via SessionManager: handleBatches stores the permitted collections, the current
 * collection and its field list, and the other handlers read that collection back, mostly
 * redirecting to the collections page when it is missing. handleSettings stores linking, enabling
 * and display choices that getBatch, doApplyLinks and doMappingFileUpload later read, with
 * getBatch filling in defaults. The work itself is delegated to the injected services and the
 * processor queue manager, with Shiro permission strings gating access and deletes.
 */
package com.talrabex.uploader.control;

import com.talrabex.uploader.ParameterManager;
import com.talrabex.uploader.SessionManager;
import com.talrabex.uploader.processor.MediaProcessorRunner;
import com.talrabex.uploader.processor.MediaProcessorRunnerManager;
import com.talrabex.uploader.service.ClientFileUploadService;
import com.talrabex.uploader.service.MediaBatchService;
import com.talrabex.uploader.service.MediaProcessorService;
import com.talrabex.uploader.servlet.view.JsonView;
import com.talrabex.uploader.util.MediaFileUtil;
import com.lunaimaging.inscribe.domain.Collection;
import com.lunaimaging.inscribe.domain.FileImportStatus;
import com.lunaimaging.inscribe.domain.LunaCollectionId;
import com.lunaimaging.inscribe.domain.MediaBatch;
import com.lunaimaging.inscribe.domain.MediaBatchElement;
import com.lunaimaging.insight.core.domain.Authenticable;
import com.lunaimaging.orion.editor.domain.InscribeMedia;
import com.lunaimaging.orion.editor.domain.InscribeMediaRecord;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.Subject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartHttpServletRequest;
import org.springframework.web.multipart.commons.CommonsMultipartFile;
import org.springframework.web.servlet.ModelAndView;

/**
 * The batches page controller.
 */
@Controller
public class BatchController {

    /**
     * Platform file separator, used to build the temp upload paths in doMappingFileUpload and to
     * end the directory prefix in isInsideDirectory so that a sibling such as temp2 does not count
     * as inside temp.
     */
    final static public String SEP = System.getProperty("file.separator");

    /**
     * Collaborators are filled in by the autowired setters at the bottom of the class; every
     * handler calls through them without null checks, so all of them must be set before any
     * request is served.
     */
    private MediaBatchService mediaBatchService = null;
    private MediaProcessorService mediaProcessorService = null;
    private ClientFileUploadService clientFileUploadService = null;
    private MediaProcessorRunnerManager mediaProcessorRunnerManager = null;

    private final Logger logger = LoggerFactory.getLogger(this.getClass());

    // Constants
    private static final int MAX_NUM_DISPLAY_FIELDS = 4;

    /**
     * Put the specified collection in context, then redirect to the user's latest batch
     * or to the creation of a new batch.
     */
    @RequestMapping(value = "/collection/{collectionId}", method = RequestMethod.GET)
    public ModelAndView handleBatches(@PathVariable("collectionId") String collectionId, HttpServletRequest request) {
        // Shiro subject for the current request; its permission checks below use strings of the
        // form create:media:<collection id> or create:entity:<collection id>.
        Subject subject = SecurityUtils.getSubject();
        List<Collection> collectionList = mediaProcessorService.getCollectionList();
        // see if the list of collectionIds in the session hasn't been set as yet
        List<String> collectionIdsInContext = SessionManager.getCollectionIdsInContext(request);
        List<Collection> collectionsInContext = null;
        // The permitted collection list is built only when the session has no id list yet and the
        // service returns collections: keep those the user may create media or entities in.
        // Otherwise, including when the service returns nothing, the session's stored ids are
        // resolved against the full list.
        if (collectionIdsInContext == null && collectionList != null && !collectionList.isEmpty()) {
            collectionIdsInContext = new ArrayList<String>();
            collectionsInContext = new ArrayList<Collection>();
            for (Collection coll : collectionList) {
                if (subject.isPermitted("create:media:"+coll.getCollectionIdString()) ||
                        subject.isPermitted("create:entity:"+coll.getCollectionIdString()))  {
                    collectionIdsInContext.add(coll.getId().toString());
                    collectionsInContext.add(coll);
                }
            }
            // An empty result is not stored, so the session stays unset and the next visit repeats
            // the permission scan.
            if (!collectionsInContext.isEmpty()) {
                SessionManager.setCollectionIdsInContext(request, collectionIdsInContext);
            }
        } else {
            collectionsInContext = SessionManager.getCollectionsInContext(request, collectionList);
        }


        // Access to the requested collection is checked on its own, apart from the list above, so
        // a user with neither create permission on it goes back to the collections page even if
        // the session list was built earlier.
        if (!subject.isPermitted("create:media:"+collectionId) &&
            !subject.isPermitted("create:entity:"+collectionId)) {
            return new ModelAndView("redirect:/collections.htm");
        }

        Collection collection = mediaProcessorService.getCollectionById(collectionId);
        if (collection != null) {
            // The collection id string and object go into the session; createBatch, the delete
            // handlers and getBatch read the id back and redirect to the collections page when it
            // is missing.
            SessionManager.setCollectionInContext(request, collection.getCollectionIdString());
            SessionManager.setThisCollection(request, collection);
        } else {
            return new ModelAndView("redirect:/collections.htm");
        }

        // Field keys to labels, kept in insertion order; getBatch refuses to render without this
        // map and takes its first four entries as default display columns.
        LinkedHashMap<String,String> fieldMap = mediaBatchService.getFieldList(collectionId);
        SessionManager.setCollectionFields(request, fieldMap);

        Authenticable auth = SessionManager.getAuthenticatedEntity(request);
        if (auth == null){
            return new ModelAndView("redirect:/logout.htm");
        }

        // The last batch in the returned list is treated as the most recent: with batches 3, 8 and
        // 12 the user is redirected to /batch/12, and with none a new batch is created.
        List<MediaBatch> batches = mediaBatchService.getMediaBatches(collectionId,String.valueOf(auth.getId()));

        if (batches != null && batches.size() > 0) {
            SessionManager.setBatchInContext(request, batches.get(batches.size()-1).getBatchId());
            return new ModelAndView("redirect:/batch/" + batches.get(batches.size()-1).getBatchId());
        } else {
            return new ModelAndView("redirect:/batch/create");
        }
    }

    /**
     * Create a new batch then re-direct to it
     *
     * @param request
     * @return
     */
    @RequestMapping(value = "/batch/create", method = RequestMethod.GET)
    public ModelAndView createBatch(HttpServletRequest request) {
        // The new batch belongs to the session's collection; the service returns its id, which
        // forms the redirect so the browser lands on getBatch.
        String username = SessionManager.getUsername(request);

        String collectionId = SessionManager.getCollectionInContext(request);
        if (collectionId == null) {
            return new ModelAndView("redirect:/collections.htm");
        }

        String newMediaBatchId = mediaBatchService.createMediaBatch(collectionId, username);

        return new ModelAndView("redirect:/batch/" + newMediaBatchId);
    }

    /**
     * Delete a batch from the repository.
     *
     * @param batchId
     * @param request
     * @return
     */
    @RequestMapping(value = "/batch/{Id}", method = RequestMethod.DELETE)
    public ModelAndView deleteBatch(@PathVariable("Id") Long batchId,
                                    @RequestParam(value = "deleteTarget", required = false) String deleteTarget,
                                    HttpServletRequest request, HttpServletResponse response) {
        logger.info("Deleting batch");
        // The batch is put in context before the collection check, so even the redirect path
        // leaves it as the session's current batch.
        SessionManager.setBatchInContext(request, batchId);

        String username = SessionManager.getUsername(request);
        String collectionId = SessionManager.getCollectionInContext(request);
        if (collectionId == null) {
            return new ModelAndView("redirect:/collections.htm");
        }

        // deleteTarget is optional and is passed through as null when absent.
        boolean isSuccess = mediaBatchService.deleteMediaBatch(batchId.toString(),
                                                               collectionId,
                                                               username,
                                                               deleteTarget);
        // The JSON body carries a path for the client to go to: the collection page after a
        // successful delete, the same batch page otherwise.
        if (isSuccess) {
            return JsonView.Render("/uploader/collection/" + collectionId, request, response);
        } else {
            return JsonView.Render("/uploader/batch/" + batchId, request, response);
        }
    }

    /**
     * Delete an incomplete batch element from the batch and from the repository
     *
     * @param batchId
     * @param elementId
     * @param request
     * @return
     */
    @RequestMapping(value = "/batch/{Id}/element/{elementId}", method = RequestMethod.DELETE)
    public ModelAndView deleteIncompleteElement(@PathVariable("Id") Long batchId,
                                                @PathVariable("elementId") Long elementId,
                                                HttpServletRequest request, HttpServletResponse response) {
        SessionManager.setBatchInContext(request, batchId);
        String username = SessionManager.getUsername(request);
        String collectionId = SessionManager.getCollectionInContext(request);
        if (collectionId == null) {
            return new ModelAndView("redirect:/collections.htm");
        }

        // The service's outcome is not checked; the batch path is rendered either way.
        mediaBatchService.deleteMediaBatchElement(batchId.toString(), elementId.toString(),
                                                  collectionId, username);

        return JsonView.Render("/uploader/batch/" + batchId, request, response);
    }


    /**
     * delete a media batch element.
     *
     * @param mediaId
     * @param batchId
     * @param request
     * @return
     */
    @RequestMapping(value = "/media/{mediaId}/batch/{batchId}", method = RequestMethod.DELETE)
    public ModelAndView deleteBatchElement(@PathVariable("batchId") Long batchId,
                                           @PathVariable("mediaId") Long mediaId,
                                           HttpServletRequest request, HttpServletResponse response) {
        logger.info("Deleting batch element");
        SessionManager.setBatchInContext(request, batchId);
        Subject subject = SecurityUtils.getSubject();
        // The Shiro principal is cast to String when passed on below, so this handler assumes
        // string principals.
        Object username = subject.getPrincipal();
        String collectionId = SessionManager.getCollectionInContext(request);
        if (collectionId == null) {
            return new ModelAndView("redirect:/collections.htm");
        }


        // Without delete:media permission for the collection nothing is deleted, yet the response
        // is the same batch path, so the client cannot tell the two cases apart from the body.
        if (subject.isPermitted("delete:media:"+collectionId)) {
            mediaBatchService.deleteMediaById(collectionId, mediaId.toString(), (String) username);
        }


        return JsonView.Render("/uploader/batch/" + batchId, request, response);
    }
    /**
     * Handle the request for a change in the batch settings.
     *
     * @param request
     */
    @RequestMapping(value = "/batch/settings", method = RequestMethod.POST)
    public void handleSettings(HttpServletRequest request, HttpServletResponse response) {
        // Each enable setting is read with true passed as its fallback and the link option with
        // -1; getBatch treats any negative link option as unset and replaces it with
        // LINKING_OPTION_BATCH_MEDIA.
        boolean autoEnableMedia = ParameterManager.getAutoEnableMedia(request, true);
        boolean autoEnableRecord = ParameterManager.getAutoEnableRecord(request, true);

        String autoLinkField = ParameterManager.getAutoLinkField(request);
        int autoLinkOption = ParameterManager.getAutoLinkOption(request, -1);
        String displayFields = ParameterManager.getDisplayFieldsString(request);

        boolean uploadSource = ParameterManager.getUploadSource(request);

        SessionManager.setAutoEnableMedia(request, autoEnableMedia);
        SessionManager.setAutoEnableRecord(request, autoEnableRecord);
        SessionManager.setAutoLinkField(request, autoLinkField);
        SessionManager.setAutoLinkOption(request, autoLinkOption);
        
        // TODO: do we need to handle displayFields not being specified differently?  When is
        // TODO: this parameter not being specified?
        if (displayFields != null) {
            // Only a posted display field string replaces the session value; when it is absent,
            // the previous choice, or getBatch's default of the first four fields, remains in
            // place.
            SessionManager.setDisplayFields(request, displayFields);
        }
        
        SessionManager.setUploadSource(request, uploadSource);
        // The remaining settings are copied straight from the request into the session; the
        // reference image option falls back to 0.
        SessionManager.setReferenceImageOption(request, ParameterManager.getReferenceImageOption(request, 0));
        SessionManager.setCurrentAuthority(request, ParameterManager.getCurrentAuthority(request));
        SessionManager.setLabelDetectionEnabled(request, ParameterManager.getLabelDetectionEnabled(request));
        SessionManager.setTextDetectionEnabled(request, ParameterManager.getTextDetectionEnabled(request));
        SessionManager.setLandmarkDetectionEnabled(request, ParameterManager.getLandmarkDetectionEnabled(request));
    }

    /**
     * Handle a request for a specified batch
     */
    @RequestMapping(value = "/batch/{Id}", method = RequestMethod.GET)
    public ModelAndView getBatch(@PathVariable("Id") Long batchId, HttpServletRequest request) {
        // The model is built up front, but the early returns below discard it in favour of a
        // redirect.
        ModelAndView mv = new ModelAndView("batches");

        SessionManager.setBatchInContext(request, batchId);

        Subject subject = SecurityUtils.getSubject();
        Object username = subject.getPrincipal();

        String collectionId = SessionManager.getCollectionInContext(request);
        String selectedFieldString = SessionManager.getDisplayFields(request);
        Map<String,String> collectionFields = SessionManager.getCollectionFields(request);

        Boolean bAutoEnableMedia = SessionManager.getAutoEnableMedia(request, true);
        Boolean bAutoEnableRecord = SessionManager.getAutoEnableRecord(request, true);

        String sAutoLinkField = SessionManager.getAutoLinkField(request);
        Integer iAutoLinkOption = SessionManager.getAutoLinkOption(request);

        Boolean bUploadSource = SessionManager.getUploadSource(request);
        
        // These entries are added before defaults are applied; autoLinkField and autoLinkOption
        // are added again at the end, which replaces them with the values after defaulting.
        mv.addObject("autoEnableMedia", bAutoEnableMedia);
        mv.addObject("autoEnableRecord", bAutoEnableRecord);
        mv.addObject("autoLinkField", sAutoLinkField);
        mv.addObject("autoLinkOption", iAutoLinkOption);
        mv.addObject("uploadSource", bUploadSource);

        // collectionFields is only set by handleBatches, so opening a batch URL before choosing a
        // collection in this session redirects to the collections page.
        if (collectionId == null || collectionFields == null) {
            return new ModelAndView("redirect:/collections.htm");
        }
        if (collectionFields != null) {
        	mv.addObject("collectionFields", collectionFields);
        }

        Map<String,String> displayFieldsMap = new HashMap<String,String>();
        List<String> displayFields = new ArrayList<String>();

        // If a field name does not exist, a null value gets pushed onto the selectedFieldString
        if (selectedFieldString == null || StringUtils.isBlank(selectedFieldString) || StringUtils.equals(selectedFieldString, "null,null,null,null")) {
            // With no usable selection, the first MAX_NUM_DISPLAY_FIELDS keys in the map's order
            // are taken and stored back as the selection: fields a, b, c, d, e give a,b,c,d, while
            // two fields a, b give a,b.
            int count = 0;
            selectedFieldString = "";
            for (Map.Entry<String,String> entry : collectionFields.entrySet()) {
                if (count >= MAX_NUM_DISPLAY_FIELDS) {
                    break;
                }
                displayFieldsMap.put(entry.getKey(), entry.getValue());
                displayFields.add(entry.getKey());
                if (count > 0) {
                    selectedFieldString += ",";
                }
                selectedFieldString += entry.getKey();
                count++;
            }
            SessionManager.setDisplayFields(request, selectedFieldString);
        } else {
        	// A stored selection is split on commas and each key is looked up in collectionFields;
        	// a key no longer in the collection maps to a null label.
        	String[] tmp = StringUtils.split(selectedFieldString, ',');
        	if (tmp != null) {                	
                for(String s : tmp) {
                    displayFieldsMap.put(s, collectionFields.get(s));
                    displayFields.add(s);
                }
        	}
        }


        // The batch is loaded for the authenticated entity's id, so getAuthenticatedEntity must
        // return an entity here; a missing batch or a negative batch id sends the user back to the
        // collections page.
        MediaBatch batch = mediaBatchService.getMediaBatchById(batchId.toString(),
                                                               collectionId,
                                                               String.valueOf(SessionManager.getAuthenticatedEntity(request).getId()));

        if (collectionId == null || batch == null || batch.getBatchId() < 0) {
            return new ModelAndView("redirect:/collections.htm");
        }


        // Split the incomplete batch elements into queued and not yet queued groups.
        // batchElementIdMap maps each element's source filename to its batch element id.
        Map<String, Long> batchElementIdMap = new HashMap<String, Long>();
        List<MediaBatchElement> incompleteElements = new ArrayList<MediaBatchElement>();
        List<MediaBatchElement> queuedElements = new ArrayList<MediaBatchElement>();

        List<InscribeMediaRecord> records = mediaBatchService.getRecordsByBatch(batchId.toString(),
                                                                                collectionId,
                                                                                selectedFieldString,
                                                                                (String) username);

        // Snapshot of the processor queue, each item a map with fileName and batchId keys, used to
        // tell queued elements from incomplete ones.
        List<java.util.Map<String, String>> itemsInQueue = mediaProcessorRunnerManager.getItemsInQueue();

        if (batch.getBatchElements() != null) {
            for (MediaBatchElement mbe : batch.getBatchElements()) {
                // Keyed by source filename, so two elements with the same name leave only the
                // later element's id.
                batchElementIdMap.put(mbe.getSrcFileName(), mbe.getBatchElementId());
                // Only elements with status 0 are listed: those with a queue item for this batch
                // and filename count as queued, the rest as incomplete.
                if (mbe.getElementStatus() == 0) {
                    if (isItemInQueue(itemsInQueue, batchId.toString(), mbe.getSrcFileName())) {
                        queuedElements.add(mbe);
                    } else {
                        incompleteElements.add(mbe);
                    }
                }
            }
        }

        // Get the batch list
        List<MediaBatch> batches = null;
        String userId = null;

        // The batch list is limited to the current user's batches only when the collection id
        // is not a valid Luna collection id; otherwise userId stays null and all batches are listed.
        if (!(new LunaCollectionId(collectionId).isValidCollection())) {
            if(SessionManager.getAuthenticatedEntity(request) != null){
                userId = String.valueOf(SessionManager.getAuthenticatedEntity(request).getId());
            }
        }

        batches = mediaBatchService.getMediaBatches(collectionId, userId);

        // The service must return an ArrayList for this cast; the copy is in reverse order, so the
        // batch that handleBatches treats as the latest comes first.
        batches = reverse((ArrayList) batches);

        String collectionName = mediaBatchService.getCollectionName(collectionId);

        // These counts match the summary that checkProcessingStatus returns on each poll, so the
        // page starts with the same numbers.
        int recordCount = mediaBatchService.getRecordCountByBatchId(batchId.toString(), collectionId);

        int processedMediaCount = mediaBatchService.getMediaResultCountByBatchId(batchId.toString(), collectionId);

        List<Collection> collections = SessionManager.getCollectionsInContext(request,
                mediaProcessorService.getCollectionList());

        int queuedItemCount = mediaProcessorRunnerManager.getItemCountInQueue();

        // The stored list is semicolon-separated and is turned into a case-insensitive regular
        // expression literal for the page, which also allows the data file types. For example,
        // jpg;tif becomes /(\.|\/)(csv|xls|xml|mrc|jpg|tif)$/i. A null or blank list reaches the
        // view unchanged.
        String allowedFileExtensions = mediaBatchService.getAllowedFileExtensions((String)username);
        if (allowedFileExtensions != null && StringUtils.isNotBlank(allowedFileExtensions)) {
            allowedFileExtensions = "/(\\.|\\/)(csv|xls|xml|mrc|" + StringUtils.replace(allowedFileExtensions, ";", "|") + ")$/i";
        }

        // When no link field has been chosen yet, a display field named filename, in any letter
        // case, becomes the default link field.
        if (SessionManager.getAutoLinkField(request) == null) {
            for (String s : displayFields) {
                if (s.equalsIgnoreCase("filename")) {
                    SessionManager.setAutoLinkField(request, s);
                }
            }
        }

        // A negative option, such as the -1 that handleSettings stores when none is posted, falls
        // back to linking by batch media.
        if (SessionManager.getAutoLinkOption(request) < 0) {
            SessionManager.setAutoLinkOption(request, MediaProcessorRunner.LINKING_OPTION_BATCH_MEDIA);
        }

        mv.addObject("displayFieldsMap", displayFieldsMap);
        mv.addObject("displayFields", displayFields);
        mv.addObject("batchId", batchId);
        mv.addObject("thisBatch", batch);
        mv.addObject("batchElementIdMap", batchElementIdMap);
        mv.addObject("batchList", batches);
        mv.addObject("collectionId", SessionManager.getCollectionInContext(request));
        mv.addObject("recordList", records);
        mv.addObject("collectionName", collectionName);
        // A batch without an element list counts as 0 elements.
        mv.addObject("batchElementCount", batch.getBatchElements() == null ? 0 : batch.getBatchElements().size());
        mv.addObject("processedMediaCount", processedMediaCount);
        mv.addObject("recordCount", recordCount);
        mv.addObject("queuedItemCount", queuedItemCount);
        mv.addObject("collectionList", collections);
        mv.addObject("allowedFileExtensions", allowedFileExtensions);
        mv.addObject("incompleteElements", incompleteElements);
        mv.addObject("queuedElements", queuedElements);

        mv.addObject("autoLinkField", SessionManager.getAutoLinkField(request));
        mv.addObject("autoLinkOption", SessionManager.getAutoLinkOption(request));

        return mv;
    }
    
    // Return the given filenames that already belong to media in the batch
    @RequestMapping(value = "/batch/contains/elements/{Id}", method = RequestMethod.POST)
    public Object containsBatchElements(@PathVariable("Id") Long batchId,
                                        @RequestParam(value = "collectionId", required = true) String collectionId,
                                        @RequestParam(value = "filenames", required = true) Object filenames,
                                        HttpServletRequest request, HttpServletResponse response) {
    	
   	 		// The filenames parameter is one string; split treats each of the characters ], | and
   	 		// # as a separator and drops empty tokens, so a]|#b yields a and b.
   	 		String [] fnList = null;
   		
   	 		List<String> matchingFileNames = new ArrayList<String>();
   	 		
   	 		if (filenames != null){      		
   	 			// Convert filenames to a list format
   	 			fnList = StringUtils.split((String)filenames, "]|#");
   	 			mediaBatchService.getMediaBatchById(batchId.toString(),collectionId,String.valueOf(SessionManager.getAuthenticatedEntity(request).getId()));
   	 			// Each requested name is compared with every media file name in the batch,
   	 			// ignoring case; a name matching several media is added once per match, and media
   	 			// without a file name are skipped.
   	 			List<InscribeMedia> medias = mediaBatchService.getMediasByBatch(batchId.toString(), collectionId);
   	 			
   	 			for (String filename : fnList) {
   	 					for (InscribeMedia batchMedia : medias){
	   	 					if (batchMedia.getFileName() != null && batchMedia.getFileName().equalsIgnoreCase(filename)){
	   	 						matchingFileNames.add(filename);
	   	 					}
   	 					}
   	 			}
   	 			
   	 		}      		

        // With no matches the rendered list is empty.
        return JsonView.Render(matchingFileNames, request, response);
    }

    /**
     * Handle the request to change the batch name.
     */
    @RequestMapping(value = "/batch/edit/name/{Id}", method = RequestMethod.POST)
    public ModelAndView changeBatchName(@PathVariable("Id") String batchId, HttpServletRequest request) {
        String username = SessionManager.getUsername(request);
        String collectionId = SessionManager.getCollectionInContext(request);
        if (collectionId == null) {
            return new ModelAndView("redirect:/collections.htm");
        }

        // The new name comes from the batchName form parameter and goes to the service as is, or
        // as null when it is not posted.
        String newBatchName = request.getParameter("batchName");

        mediaBatchService.changeBatchName(newBatchName, collectionId, batchId, username);
        return new ModelAndView("redirect:/batch/" + batchId);
    }

    /**
     * Get the metadata associated with an element.  Returned as a json entry
     */
    @RequestMapping(value = "/metadata/{mediaId}", method = RequestMethod.GET)
    public ModelAndView getMetadata(@PathVariable("mediaId") String mediaId,
                                    HttpServletRequest request, HttpServletResponse response) {
        String collectionId = SessionManager.getCollectionInContext(request);
        if (collectionId == null) {
            return new ModelAndView("redirect:/collections.htm");
        }

        JSONObject jsonMetadata = mediaBatchService.getMetadata(mediaId, collectionId);
        return JsonView.Render(jsonMetadata, request, response);
    }

    /**
     * Get a record for editing
     *
     * @param recordId
     * @param request
     * @param response
     * @return
     */
    @RequestMapping(value = "/get/record/{recordId}", method = RequestMethod.GET)
    public ModelAndView getRecordById(@PathVariable("recordId") String recordId,
                                      HttpServletRequest request, HttpServletResponse response) {
        String collectionId = SessionManager.getCollectionInContext(request);
        if (collectionId == null) {
            return new ModelAndView("redirect:/collections.htm");
        }

        JSONObject jsonData = mediaBatchService.getRecordById(collectionId, recordId);

        return JsonView.Render(jsonData, request, response);
    }

    /**
     * Delete a record.
     *
     * @param recordId
     * @param batchId
     * @param request
     * @return
     */
    @RequestMapping(value = "/record/{recordId}/batch/{batchId}", method = RequestMethod.DELETE)
    public ModelAndView deleteRecordById(@PathVariable("recordId") String recordId,
                                         @PathVariable("batchId") String batchId,
                                         HttpServletRequest request, HttpServletResponse response) {

        Subject subject = SecurityUtils.getSubject();
        Object username = subject.getPrincipal();
        String collectionId = SessionManager.getCollectionInContext(request);
        if (collectionId == null) {
            return new ModelAndView("redirect:/collections.htm");
        }

        // Record deletion needs delete:entity permission on the collection; without it nothing is
        // deleted and the response is still the same batch path.
        if (subject.isPermitted("delete:entity:"+collectionId)) {
            mediaBatchService.deleteRecordById(collectionId, recordId, (String) username);
        }

        return JsonView.Render("/uploader/batch/" + batchId, request, response);
    }


    /**
     * Return the processing info of the given files being processed, together with
     * a summary of the number of batch elements, processed media, records and
     * items queued for the specified batch
     * @param batchId
     * @param request
     * @param response
     * @return
     */
    @RequestMapping(value = "/elements/status/batch/{batchId}", method = RequestMethod.POST)
    public Object checkProcessingStatus(@PathVariable("batchId") String batchId, HttpServletRequest request, HttpServletResponse response) {
        String collectionId = SessionManager.getCollectionInContext(request);

        Map<String, Object> toReturn = new HashMap<String, Object>();
        List<Object> mediaInfos;

        // The two parameters are parallel arrays: the i-th file name pairs with the i-th element
        // id. With fewer ids than names the indexing throws, the map becomes null and only the
        // batch summary is returned; extra ids are ignored.
        String[] fileNames = request.getParameterValues("filesBeingProcessed");
        String [] elementIds = request.getParameterValues("elementIdsBeingProcessed");
        Map<String,String> filesBeingProcessed = new HashMap<String, String>();

        if (fileNames != null && elementIds != null) {
            try {
                for (int i = 0; i < fileNames.length; i++) {
                    // Keyed by file name, so a repeated name keeps the last element id.
                    filesBeingProcessed.put(fileNames[i], elementIds[i] );
                }
            } catch (Exception e) {
                filesBeingProcessed = null;
            }
        }


        List<InscribeMediaRecord> ims = new ArrayList<InscribeMediaRecord>();
        if (filesBeingProcessed != null) {
        	
            // Convert file names to proper format
            String mediaFilenameString = "";
            String dataFilenameString = "";
            int i = 0;
            int j = 0;

            // Names are split by a case-sensitive suffix test into data files ending in csv, xls,
            // xml or mrc and media files, each group joined with ]|#. For example, a.jpg, b.csv
            // and c.tif give the media string a.jpg]|#c.tif, in map iteration order, and the data
            // string b.csv.
            for (Map.Entry<String, String> pairs : filesBeingProcessed.entrySet()) {
                // Entries without an element id are left out of both groups.
                if (pairs.getValue() == null){
                    continue;
                }
                if (pairs.getKey() != null && (pairs.getKey().endsWith("csv") || 
                		pairs.getKey().endsWith("xls")|| 
                		pairs.getKey().endsWith("xml") ||
                		pairs.getKey().endsWith("mrc"))) {
                    if (j > 0) {
                        dataFilenameString += "]|#";
                    }
                    dataFilenameString += pairs.getKey();
                    j++;
                } else {
                    if (i > 0){
                        mediaFilenameString += "]|#";
                    }
                    mediaFilenameString += pairs.getKey();
                    i++;
                }

            }

            // Media are looked up only when at least one media name was sent; the session's
            // display fields decide which field values come back with each record.
            if (StringUtils.isNotBlank(mediaFilenameString)) {
                ims = mediaBatchService.getMediasByFilenames(batchId, collectionId, mediaFilenameString, SessionManager.getDisplayFields(request));
            }

            // ims starts as an empty list, so mediaInfos is present even when no media names were
            // sent, unless the service returns null.
            if (ims != null) {
                mediaInfos = constructMediaInfos(ims, filesBeingProcessed, batchId, request);
                toReturn.put("mediaInfos", mediaInfos);
            }

            // Import status is requested even when the data string is empty.
            List<FileImportStatus> fileImportStatusList = mediaBatchService.getImportStatusByFilenames(batchId, dataFilenameString);
            if (fileImportStatusList != null) {
                List<Object> dataFileInfos = constructDataFileInfos(fileImportStatusList);
                toReturn.put("dataFileInfos", dataFileInfos);
            }
        }

        // Get the values for summary tab
        int batchElementCount = 0;
        int processedMediaCount = 0;
        int recordCount = 0;
        int queuedItemCount = 0;
        Map<String, Object> batchSummary = new HashMap<String, Object>();
        // The summary is built on every call, whether or not file names were posted, and the batch
        // is loaded with the authenticated entity's id.
        MediaBatch mediaBatch = mediaBatchService.getMediaBatchById(batchId, collectionId, String.valueOf(SessionManager.getAuthenticatedEntity(request).getId()));
        if (mediaBatch != null && mediaBatch.getBatchElements() != null) {
            batchElementCount = mediaBatch.getBatchElements().size();
        }

        processedMediaCount = mediaBatchService.getMediaResultCountByBatchId(batchId, collectionId);
        recordCount = mediaBatchService.getRecordCountByBatchId(batchId, collectionId);
        // The queue count takes no batch id, so it is not narrowed to this batch.
        queuedItemCount = mediaProcessorRunnerManager.getItemCountInQueue();

        batchSummary.put("batchElementCount", batchElementCount);
        batchSummary.put("processedMediaCount", processedMediaCount);
        batchSummary.put("recordCount", recordCount);
        batchSummary.put("queuedItemCount", queuedItemCount);


        toReturn.put("batchSummary", batchSummary);

        return JsonView.Render(toReturn, request, response);  
    }

    /**
     * Log the number of records and media in the specified batch.
     * @param batchId
     * @param request
     * @return
     */
    @RequestMapping(value = "/elements/summary/batch/{batchId}", method = RequestMethod.GET)
    @ResponseBody
    public Object getBatchSummary(@PathVariable("batchId") String batchId, HttpServletRequest request) {
        String collectionId = SessionManager.getCollectionInContext(request);
        Subject subject = SecurityUtils.getSubject();


        Object username = subject.getPrincipal();
        if (collectionId == null) {
            return new ModelAndView("redirect:/collections.htm");
        }

        int recordCount = 0;
        int mediaCount = 0;

        // Records are fetched without display fields. A record with a positive media id counts as
        // media and one with a non-empty record id counts as a record, so one entry can count as
        // both.
        List<InscribeMediaRecord> imrs = mediaBatchService.getRecordsByBatch(batchId, collectionId,  null, (String) username);
        if (imrs != null) {
            for (InscribeMediaRecord imr : imrs) {
                if (imr.getMedia().getMediaId() > 0) {
                    mediaCount++;
                }
                if (!StringUtils.isEmpty(imr.getRecordId())) {
                    recordCount ++;
                }
            }
        }

        logger.info("Record count: " + recordCount + " media count: " + mediaCount);

        // The counts are only logged; the response body is the constant false.
        return false;
    }

    /*
     * Generate an empty template file for entry of data
     */
    @RequestMapping(value = "/template/get/{batchId}", method = RequestMethod.GET)
    public void getTemplate(@PathVariable("batchId") String batchId, HttpServletRequest request, HttpServletResponse response) {
        String collectionId = SessionManager.getCollectionInContext(request);
        if (collectionId == null) {
            // Without a collection in context, nothing is written to the response.
            return;
        }
        // get the collection field list
        LinkedHashMap<String,String> fieldMap = mediaBatchService.getFieldList(collectionId);
        Collection collection = mediaProcessorService.getCollectionById(collectionId);
        String collectionName = collection.getCollectionName();
        // construct header
        String fieldHeader = "";
        int n = 0;
        // The header is the field labels, meaning the map values, joined by commas in the map's
        // order and written as is; labels Title and Date give Title,Date.
        for (Map.Entry<String, String> entry : fieldMap.entrySet()) {
            if (n!=0) {
                fieldHeader+=",";
            }
            fieldHeader += entry.getValue();
            n++;
        }

        response.setContentType("text/csv;charset=utf-8");
        // The download file name is the collection's name with .csv appended.
        response.setHeader("Content-Disposition","attachment; filename=\"" + collectionName + ".csv\"");
        try {
            OutputStream resOs=response.getOutputStream();
            resOs.write(fieldHeader.getBytes(StandardCharsets.UTF_8));
            resOs.flush();
            resOs.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @RequestMapping(value = "/apply/links/batch/{batchId}", method = RequestMethod.GET)
    public ModelAndView doApplyLinks(@PathVariable("batchId") String batchId, @RequestParam(value = "collectionId", required = true, defaultValue = "") String collectionId, HttpServletRequest request, HttpServletResponse response) {
        int linkOption = 0;
        String autoLinkField = "";
        // The link option and field come from the session, as stored by handleSettings or
        // defaulted by getBatch.
        linkOption = SessionManager.getAutoLinkOption(request);
        autoLinkField = SessionManager.getAutoLinkField(request);
        String username = SessionManager.getUsername(request);

        // For the collection id DEFAULT~0~0 no linking is requested; either way the browser is
        // sent back to the batch page.
        if (!collectionId.equals("DEFAULT~0~0")) {

            clientFileUploadService.requestAutoLinking(collectionId, linkOption, autoLinkField, batchId, username);
        }

        return new ModelAndView("redirect:/batch/" + batchId);
    }
    
    /**
     * Store the uploaded mapping file and hand it to the client file upload service.
     *
     * @param request
     * @param response
     * @return
     */
     @SuppressWarnings({ "deprecation" })
     @RequestMapping(value = "/file/upload/mappings/{batchId}", method = RequestMethod.POST)
     public ModelAndView doMappingFileUpload(@PathVariable("batchId") String batchId,
                                       @RequestParam(value = "collectionId", required = true, defaultValue = "") String collectionId,
                                       HttpServletRequest request, HttpServletResponse response) {

        int linkOption = 0;

        String autoLinkField = "";
        linkOption = SessionManager.getAutoLinkOption(request);
        autoLinkField = SessionManager.getAutoLinkField(request);
        String username = SessionManager.getUsername(request);

        // The request must be multipart, with the upload in a part named file; the cast fails
        // otherwise.
        MultipartHttpServletRequest multipartRequest = (MultipartHttpServletRequest) request;
        multipartRequest.getMultiFileMap();
        CommonsMultipartFile mpf = (CommonsMultipartFile) multipartRequest.getFile("file");

        // The upload is stored under <queue dir>/temp/<batchId>/<original file name>.
        String path = mediaProcessorRunnerManager.getQueueFileDir() + BatchController.SEP + "temp";
        File batchDir = new File(path + BatchController.SEP + batchId);
        File mappingFile = new File(path + BatchController.SEP + batchId + BatchController.SEP + mpf.getOriginalFilename());

        try {
            // Both levels are checked on canonical paths before any directory is created: the
            // batch directory must lie below temp and the file below the batch directory. A batch
            // id or file name containing .. that resolves elsewhere is therefore turned away with
            // a redirect.
            if (!isInsideDirectory(new File(path), batchDir) || !isInsideDirectory(batchDir, mappingFile)) {
                logger.warn("Rejected mapping file upload outside of the temp directory");
                return new ModelAndView("redirect:/batch/" + batchId);
            }
        } catch (IOException e) {
            logger.warn("Could not resolve mapping file path", e);
            return new ModelAndView("redirect:/batch/" + batchId);
        }

        // The directory is created only after the checks pass; an existing file with the same name
        // is overwritten by the stream below.
        batchDir.mkdirs();

        try (OutputStream out = new FileOutputStream(mappingFile)) {
            // If the write fails, the redirect happens without the upload service being called.
            out.write(mpf.getBytes());
        } catch (Exception e) {
            logger.error("Could not write mapping file " + mappingFile, e);
            return new ModelAndView("redirect:/batch/" + batchId);
        }

        // The stored file is handed on with the session's link settings unless the collection id
        // is DEFAULT~0~0.
        if (!collectionId.equals("DEFAULT~0~0")) {
        	clientFileUploadService.doMappingFileUpload(mappingFile, collectionId, batchId, linkOption, autoLinkField, username);
        }

        return new ModelAndView("redirect:/batch/" + batchId);
    }

    /**
     * Report whether a data import log exists for the batch: 202 if it does, 204 if not.
     *
     * @param request
     * @param response
     * @return
     */
    @SuppressWarnings({ "deprecation" })
    @RequestMapping(value = "/file/upload/data/log/existing/collectionId/{collectionId}/batchId/{batchId}", method = RequestMethod.GET)
    public @ResponseBody
    JSONObject checkDataImportLogExists(@PathVariable("collectionId") String collectionId,
                                        @PathVariable("batchId") String batchId,
                                        HttpServletRequest request, HttpServletResponse response) {
        // The answer lies in the status code alone; the JSON body is always an empty object.
        boolean logExists = mediaBatchService.checkDataImportLogExists(collectionId, batchId);

        if (logExists) {
            response.setStatus(HttpServletResponse.SC_ACCEPTED);
        } else {
            response.setStatus(HttpServletResponse.SC_NO_CONTENT);
        }

        return new JSONObject();
    }

    /**
     * Send the data import log of the batch as a download.
     *
     * @param request
     * @param response
     * @return
     */
    @SuppressWarnings({ "deprecation" })
    @RequestMapping(value = "/file/upload/data/log/collectionId/{collectionId}/batchId/{batchId}", method = RequestMethod.GET)
    public byte[] getDataImportLog(@PathVariable("collectionId") String collectionId,
                            @PathVariable("batchId") String batchId,
                            HttpServletRequest request, HttpServletResponse response) {
        String filePath = mediaBatchService.getDataImportLog(collectionId, batchId);
        // A null path from the service means there is no log, answered with 404 and no body.
        if (filePath == null) {
            response.setStatus(HttpServletResponse.SC_NOT_FOUND);
            return null;
        }
        try {
            File f = new File(filePath);
            OutputStream outStream = response.getOutputStream();
            response.setContentType("application/x-download");
            response.setHeader("Content-Disposition", "attachment; filename="+f.getName());

            // The log is copied in 1024-byte chunks straight to the response, which is why the
            // method returns null: the body has already been written.
            try (InputStream inStream = new FileInputStream(f)) {
                int read = 0;
                byte[] bytes = new byte[1024];

                while ((read = inStream.read(bytes)) != -1) {
                    outStream.write(bytes, 0, read);
                }// end while
            }

            outStream.flush();

            outStream.close();


            response.flushBuffer();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    /**************************************************************************
     Private Methods
     **************************************************************************/
    /*
     * Returns true if the file resolves to a location below the given directory
     */
    private static boolean isInsideDirectory(File dir, File file) throws IOException {
        // Canonical paths resolve . and .. and symbolic links, and the prefix always ends in the
        // separator. For dir /q/temp, /q/temp/7 is inside; /q/temp itself is not, because the
        // length must exceed the prefix; and /q/temp2/x is not, because the prefix is /q/temp/.
        String dirPath = dir.getCanonicalPath();
        String filePath = file.getCanonicalPath();
        String prefix = dirPath.endsWith(SEP) ? dirPath : dirPath + SEP;
        return filePath.startsWith(prefix) && filePath.length() > prefix.length();
    }

    private ArrayList<MediaBatch> reverse(ArrayList<MediaBatch> list) {
        // Builds a new list from last to first and leaves the input unchanged; batches 3, 8, 12
        // become 12, 8, 3.
        ArrayList<MediaBatch> theReturn = new ArrayList<MediaBatch>(list.size());

        for (int i = list.size() - 1; i >= 0; i--) {
            theReturn.add(list.get(i));
        }
        return theReturn;
    }

    /*
     * Construct an array of info for the media processed
     */
    private List<Object> constructMediaInfos(List<InscribeMediaRecord> ims, Map<String, String> filesBeingProcessed, 
                                             String batchId, HttpServletRequest request) {
        if (ims != null) {
            List<Object> mediaInfos = new ArrayList<Object>();
            for (InscribeMediaRecord im : ims) {
                Map<String,Object> mediaInfo = new HashMap<String,Object>();
                try{
                    // The id is read in a try block, so a failing getter only leaves out the id
                    // key and the rest of the entry is still built.
                    mediaInfo.put("id", im.getId());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                mediaInfo.put("mediaId", String.valueOf(im.getMediaId()));
                mediaInfo.put("recordId", im.getRecordId());
                // Media of a type above 1 get icon URLs under the context path, one chosen by file
                // extension and a default one by type; other types use the media's own size-0 URL.
                if(im.getMedia().getType() > 1) {
                    mediaInfo.put("urlSize0", request.getContextPath() + MediaFileUtil.getDefaultMediaExtIconUrl(im.getMedia().getFileExt()));
                    mediaInfo.put("defaultUrl", request.getContextPath() + MediaFileUtil.getDefaultMediaTypeIconUrl(im.getMedia().getType()));
                } else {
                    mediaInfo.put("urlSize0", im.getMedia().getUrlSize0());
                }
                mediaInfo.put("srcFileName", im.getMedia().getFileName());
				// The element id is found by the media's file name in the posted map, so it is
				// null unless that name matches a posted name exactly, case included.
				mediaInfo.put("batchElementId", filesBeingProcessed.get(im.getMedia().getFileName()));
                mediaInfo.put("batchId", batchId);
                mediaInfo.put("displayFieldValues", im.getFieldValueMap());

                mediaInfos.add(mediaInfo);
            }
            return mediaInfos;
        } else return null;
    }

    /*
     * Construct an array of infor for the batchfile processed
     */
    private List<Object> constructDataFileInfos(List<FileImportStatus> statusList) {
        if (statusList != null) {
            List<Object> dataFileInfos = new ArrayList<Object>();
            for (FileImportStatus fis : statusList) {
                Map<String,Object> dataFileInfo = new HashMap<String,Object>();
                try{
                    dataFileInfo.put("filename", fis.getFileName());
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Counts, status and messages are copied as the status object holds them; a
                // failing file name getter above only drops the filename key.
                dataFileInfo.put("successfulRecordCount", fis.getSuccessfulRecordCount());
                dataFileInfo.put("totalRecordCount", fis.getTotalRecordCount());
                dataFileInfo.put("status", fis.getStatus());
                dataFileInfo.put("messages", fis.getMessages());

                dataFileInfos.add(dataFileInfo);
            }
            return dataFileInfos;
        } else return null;
    }
    
    /*
     * Returns true if a MediaBatchElement is in the queue
     */
    private boolean isItemInQueue(List<java.util.Map<String, String>> itemsInQueue, String batchId, String fileName) {
        // A null or empty queue means no element is queued.
        if (itemsInQueue == null || itemsInQueue.size() == 0) {
            return false;
        }

        for (Map<String, String> item : itemsInQueue) {
            // Items are matched on exact fileName and batchId strings, so each queue item is
            // expected to carry both keys.
            if (item.get("fileName").equals(fileName) && item.get("batchId").equals(batchId)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Set the mediaBatchService via setter injection
     *
     * @param mediaBatchService
     */
    @Autowired
    public void setMediaBatchService(MediaBatchService mediaBatchService) {
        this.mediaBatchService = mediaBatchService;
    }

    /**
     * Set the ProcessorService via setter injection
     *
     * @param mediaProcessorService
     */
    @Autowired
    public void setMediaProcessorService(MediaProcessorService mediaProcessorService) {
        this.mediaProcessorService = mediaProcessorService;
    }

    /**
     * Set the client file upload service via setter injection.
     *
     * @param clientFileUploadService
     */
    @Autowired
    public void setClientFileUploadService(ClientFileUploadService clientFileUploadService) {
        this.clientFileUploadService = clientFileUploadService;
    }

    /**
     * Set the mediaProcessorRunnerManager
     *
     * @param mediaProcessorRunnerManager
     */
    @Autowired
    public void setMediaProcessorRunnerManager(MediaProcessorRunnerManager mediaProcessorRunnerManager) {
        this.mediaProcessorRunnerManager = mediaProcessorRunnerManager;
    }
}
