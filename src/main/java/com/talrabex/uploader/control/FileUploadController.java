/*
 * Serves the home page and upload form, and accepts multipart uploads into a batch. For each
 * uploaded file the POST handler checks the caller's Shiro permissions on the collection,
 * registers media files as batch elements, writes the file under the queue directory's
 * temp/<batchId> folder, then queues a MediaProcessorRunner set up from the session's settings.
 * Each file gets one result map, and the list of maps is rendered as JSON. Nothing is written
 * unless the request's batch and collection ids match the ones held in the session.
 */
package com.talrabex.uploader.control;

import com.talrabex.uploader.SessionManager;
import com.talrabex.uploader.processor.MediaProcessorRunner;
import com.talrabex.uploader.processor.MediaProcessorRunnerManager;
import com.talrabex.uploader.service.MediaBatchService;
import com.talrabex.uploader.servlet.view.JsonView;
import com.talrabex.uploader.util.MediaBatchUtil;
import com.lunaimaging.inscribe.domain.Collection;
import com.lunaimaging.inscribe.domain.MediaBatch;
import com.lunaimaging.inscribe.domain.MediaBatchElement;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.shiro.SecurityUtils;
import org.apache.shiro.subject.Subject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.MessageSource;
import org.springframework.context.MessageSourceAware;
import org.springframework.stereotype.Controller;
import org.springframework.util.MultiValueMap;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.multipart.MultipartFile;
import org.springframework.web.multipart.MultipartHttpServletRequest;
import org.springframework.web.servlet.ModelAndView;

@Controller
public class FileUploadController implements MessageSourceAware {

	/**
	 * Both services are set by the autowired setters below. The message source is set through
	 * MessageSourceAware and also by the autowired setter.
	 */
	private MediaBatchService mediaBatchService = null;
	private MediaProcessorRunnerManager mediaProcessorRunnerManager = null;
	private MessageSource messageSource;

	/**
	 * The platform's file separator, used to build staging paths.
	 */
	public static final String SEP = System.getProperty("file.separator");
	public static final String JSON = "application/json";
	public static final int BUF_SIZE = 4096;

	protected final Log logger = LogFactory.getLog(getClass());

	@RequestMapping(value = "/index.htm", method = RequestMethod.GET)
	public ModelAndView processRequest() {
		return new ModelAndView("home");
	}

	/**
	 * Because each parameter has a defaultValue, Spring treats it as optional, so a missing id
	 * binds as the empty string.
	 */
	@RequestMapping(value = "/upload", method = RequestMethod.GET)
	public ModelAndView uploadForm(
			@RequestParam(value = "batchId", required = true, defaultValue = "") String batchId,
			@RequestParam(value = "collectionId", required = true, defaultValue = "") String collectionId) {
		ModelAndView mv;
		mv = new ModelAndView("upload");
		mv.addObject("batchId", batchId);
		mv.addObject("collectionId", collectionId);
		return mv;
	}

	/**
	 * Every exit renders through JsonView. The id mismatch, bad batch path and non-multipart cases
	 * all render null.
	 */
	@RequestMapping(value = "/upload", method = RequestMethod.POST)
	public Object doUpload(
			@RequestParam(value = "batchId", required = true, defaultValue = "") String batchId,
			@RequestParam(value = "collectionId", required = true, defaultValue = "") String collectionId,
			@RequestParam(value = "mappingRecordId", required = true, defaultValue = "") String mappingRecordId,
			@RequestParam(value = "srcMediaId", required = true, defaultValue = "") String srcMediaId,
			HttpServletRequest request, HttpServletResponse response) throws IOException {

		// The Shiro subject bound to this request's thread. Its isPermitted checks gate each file
		// separately.
		Subject subject = SecurityUtils.getSubject();
		subject.getPrincipal();

		Object toReturn = "";

		// bUploadSource starts as null so that a missing session value can be told apart and taken
		// from the collection below.
		Boolean bUploadSource = null;
		Boolean bRecordAutoEnabled = false;
		Boolean bMediaAutoEnabled = false;
		final String username;

		// Session settings are read once and shared by every file in this request.
		username = SessionManager.getUsername(request);
		bUploadSource = SessionManager.getUploadSource(request);
		bRecordAutoEnabled = SessionManager.getAutoEnableRecord(request, true);
		bMediaAutoEnabled = SessionManager.getAutoEnableMedia(request, true);
		Collection thisCollection = SessionManager.getThisCollection(request);
		String autoLinkField = SessionManager.getAutoLinkField(request);
		int linkOption = SessionManager.getAutoLinkOption(request);
		int referenceImageOption = SessionManager.getReferenceImageOption(request);

		// If upload source is null get it from the collection
		if (bUploadSource == null && thisCollection != null)
			bUploadSource = thisCollection.getIsUploadSource();

		// Ids are compared ignoring case against the batch and collection in the session context.
		// A mismatch returns before any file is staged.
		if (!StringUtils.equalsIgnoreCase(SessionManager
				.getBatchInContext(request).toString(), batchId)
				|| !StringUtils.equalsIgnoreCase(SessionManager
						.getCollectionInContext(request), collectionId)) {
			logger.error("Error: Invalid collectionId or batchId, Batch ID="
					+ batchId + " Collection ID=" + collectionId);
			return JsonView.Render(null, request, response);
		}

		// Lowercasing with Locale.ROOT keeps the "multipart/" prefix test independent of the
		// server's default locale.
		boolean isMultipart = "POST".equalsIgnoreCase(request.getMethod())
				&& request.getContentType() != null
				&& request.getContentType().toLowerCase(Locale.ROOT)
						.startsWith("multipart/");

		// Staging root, for example queue dir "/q" gives "/q/temp"; each batch's files go in
		// "/q/temp/<batchId>".
		String path = this.mediaProcessorRunnerManager.getQueueFileDir() + SEP
				+ "temp";

		if (isMultipart) {
			// Guards the staging folder: a batchId of "../other" resolves to "/q/other", which is
			// outside "/q/temp", so the request is rejected.
			if (!isWithinDirectory(new File(path), new File(path + SEP + batchId))) {
				logger.error("Error: Invalid batchId, Batch ID=" + batchId);
				return JsonView.Render(null, request, response);
			}

			// Cast request as Multipart
			MultipartHttpServletRequest multipartRequest = (MultipartHttpServletRequest) request;

			// get file list from Multipart
			MultiValueMap<String, MultipartFile> map = multipartRequest
					.getMultiFileMap();

			Map<String, String[]> parameters = multipartRequest
					.getParameterMap();

			List<String> fileNames = new ArrayList<String>();

			// One result map is added per file, in upload order. toReturn is pointed at this list
			// whenever a map is added, so a request with no files renders "".
			java.util.List<Map<String, String>> jsonObjects = new ArrayList<Map<String, String>>();

			if (map != null) {
				// Keys are form field names, and each field may carry several files.
				Iterator iter = map.keySet().iterator();
				boolean isMediaBatchChanged = false;
				while (iter.hasNext()) {
					String key = (String) iter.next();

					List<MultipartFile> fileList = map.get(key);

					for (MultipartFile mpf : fileList) {
						Map<String, String> uploadResult = new HashMap<String, String>();
						// getName drops any directory part the browser sent, for example
						// "C:\pics\a.jpg" becomes "a.jpg", so the file lands directly in the batch
						// folder.
						String filename = FilenameUtils.getName(mpf
								.getOriginalFilename());
						boolean isDataFile = false;

						// The route is picked in this order: a non-blank srcMediaId means a
						// supplemental file needing create:source; otherwise a name without a csv,
						// xls, xml or mrc extension is media needing create:media; anything else
						// is a data file.
						if (StringUtils.isNotBlank(srcMediaId)) {// Enhance
																	// source
																	// file
							if (!subject
									.isPermitted("create:source:" + collectionId))
							{
								// A refused file is reported and skipped before anything is
								// written to disk.
								uploadResult.put("icon_class", "licon-error");
								uploadResult
										.put("error",
												filename
														+ " "
														+ messageSource
																.getMessage(
																		"batch.error.no.permission.to.upload.media",
																		null,
																		Locale.US));

								jsonObjects.add(uploadResult);
								toReturn = jsonObjects;
								continue;
							}
						} else if (!FilenameUtils
								.isExtension(filename.toLowerCase(),
										new String[] { "csv", "xls", "xml",
												"mrc" })) { // Upload Media

							if (!subject
									.isPermitted("create:media:" + collectionId))
							{
								uploadResult.put("icon_class", "licon-error");
								uploadResult
										.put("error",
												filename
														+ " "
														+ messageSource
																.getMessage(
																		"batch.error.no.permission.to.upload.media",
																		null,
																		Locale.US));

								jsonObjects.add(uploadResult);
								toReturn = jsonObjects;
								continue;
							}

							//check if media already exists in the batch
							MediaBatch mediaBatch = mediaBatchService
									.getMediaBatchById(batchId, collectionId,
											username);
		
							// Names are unique within a batch: a file whose name already has an
							// element is refused instead of getting a second element.
							if(MediaBatchUtil.containsBatchElement(filename, mediaBatch)){
								uploadResult.put("icon_class", "licon-error");
								uploadResult.put("error",
										filename
												+ " "
												+ messageSource
														.getMessage(
																"batch.item.already.exists",
																null, Locale.US));
								jsonObjects.add(uploadResult);
								toReturn = jsonObjects;
								continue;
							}else{
								// create a media batch for the media file
								try {
									// The element is stored with its staged path before the file
									// is written. The new element's id is then read back by name
									// from the returned batch and sent to the client. Any
									// exception reports an update error and skips the file.
									MediaBatchElement thisBatchElement = new MediaBatchElement(
											path + SEP + batchId + SEP + filename,
											filename);
									MediaBatch updatedMediaBatch = mediaBatchService
											.updateBatchElement(batchId,
													collectionId, thisBatchElement,
													username);
									MediaBatchElement updatedMbe = MediaBatchUtil
											.getBatchElementByName(filename,
													updatedMediaBatch);
									uploadResult.put("batchElementId", String
											.valueOf(updatedMbe
													.getBatchElementId()));
								} catch (Exception e) {
									uploadResult.put("icon_class", "licon-error");
									uploadResult
											.put("error",
													filename
															+ " "
															+ messageSource
																	.getMessage(
																			"batch.error.updating.media.batch",
																			null, Locale.US));

									jsonObjects.add(uploadResult);
									toReturn = jsonObjects;
									continue;
								}
							}
							
						} else { // data file
							// Data files get no batch element here; the flag tells the client and
							// the permission checks below.
							isDataFile = true;
							uploadResult.put("isDataFile", "true");
						}

						// Creates temp/<batchId> on the first file; later calls find it already
						// there.
						new File(path + SEP + batchId).mkdirs();

						File localFile = new File(path + SEP + batchId
								+ SEP + filename);
						// An IOException from writing the file leaves doUpload, so files not yet
						// handled in this request get no result.
						mpf.transferTo(localFile);

						String uid = String
								.valueOf(SessionManager
										.getAuthenticatedEntity(request)
										.getId());
						MediaProcessorRunner mpr = new MediaProcessorRunner();

						// The runner's init overload is picked by precedence: srcMediaId, then
						// mappingRecordId, then the session's current authority, else the
						// auto-link overload. The fields each overload sets decide which branch
						// the runner takes.
						if (StringUtils.isNotBlank(srcMediaId)) {// Enhance
																	// media
							mpr.init(batchId, srcMediaId, collectionId,
									localFile, path, username, uid);
						} else if (StringUtils.isNotBlank(mappingRecordId)) {
							// This check comes after the file is staged, so refuseFile must delete
							// the staged copy.
							if(isDataFile && !subject.isPermitted("create:entity:" + collectionId))
							{
								refuseFile(localFile, filename, uploadResult);
								jsonObjects.add(uploadResult);
								toReturn = jsonObjects;
								continue;
							}
							mpr.init(batchId, collectionId, localFile, path,
									mappingRecordId,
									bUploadSource.booleanValue(),
									bRecordAutoEnabled.booleanValue(),
									bMediaAutoEnabled.booleanValue(),
									username, uid);
						} else if (StringUtils.isNotBlank(SessionManager
								.getCurrentAuthority(request))) {
							if (subject
									.isPermitted("create:authority:" + collectionId)) {
								mpr.init(
										batchId,
										collectionId,
										localFile,
										path,
										SessionManager
												.getCurrentAuthority(request),
										username, uid);
							} else {
								refuseFile(localFile, filename, uploadResult);
								jsonObjects.add(uploadResult);
								toReturn = jsonObjects;
								continue;
							}
						} else {
							if(isDataFile && !subject.isPermitted("create:entity:" + collectionId))
							{
								refuseFile(localFile, filename, uploadResult);
								jsonObjects.add(uploadResult);
								toReturn = jsonObjects;
								continue;
							}
							mpr.init(batchId, collectionId, localFile, path,
									bUploadSource.booleanValue(),
									linkOption, autoLinkField,
									bRecordAutoEnabled.booleanValue(),
									bMediaAutoEnabled.booleanValue(),
									username, uid, referenceImageOption);
						}

						//turn on image processing if the file is an image and the collection has image analysis enabled
						if(!isDataFile){
							Collection currentColl = SessionManager.getThisCollection(request);
							// Detection flags are set only for media files in a collection with
							// image analysis enabled, or in "DEFAULT~0~0", and each flag also
							// needs its own session switch.
							if(currentColl != null && (currentColl.getImageAnalysisEnabled() || StringUtils.equals(collectionId, "DEFAULT~0~0"))){
								if(SessionManager.getLabelDetectionEnabled(request))
									mpr.setLabelDetectionEnabled(true);
								if(SessionManager.getTextDetectionEnabled(request))
									mpr.setTextDetectionEnabled(true);
								if(SessionManager.getLandmarkDetectionEnabled(request))
									mpr.setLandmarkDetectionEnabled(true);
							}
						}

						mpr.setDisplayFieldList(SessionManager.getDisplayFields(request));

						try {
							// If queuing throws, the stack trace is printed and the file is still
							// reported below with the loading image.
							mediaProcessorRunnerManager.addItemToQueue(mpr);
						} catch (Exception e) {
							e.printStackTrace();
						}

						// A success result carries the name and the loader image path as its
						// thumbnail.
						uploadResult.put("name", filename);
						uploadResult
								.put("thumbnail_url",
										"/uploader/resources/images/ajax-loader.gif");

						jsonObjects.add(uploadResult);
						toReturn = jsonObjects;
					}
				}
			}

			return JsonView.Render(toReturn, request, response);
		} else {
			return JsonView.Render(null, request, response);
		}
	}

	/**
	 * Removes the staged copy of a file the user may not upload here, and reports it refused.
	 */
	private void refuseFile(File localFile, String filename, Map<String, String> uploadResult) {
		// The result of delete is not checked. This message key differs from the media refusal
		// key.
		localFile.delete();
		uploadResult.put("icon_class", "licon-error");
		uploadResult.put("error", filename + " " + messageSource.getMessage(
				"batch.error.no.permission.to.upload.file", null, Locale.US));
	}

	/**
	 * Canonical paths resolve ".", ".." and links before comparing. The trailing separator on the
	 * prefix keeps a sibling such as "/q/temp2" from matching base "/q/temp"; the target may also
	 * equal the base itself.
	 */
	private static boolean isWithinDirectory(File base, File target) throws IOException {
		String basePath = base.getCanonicalPath();
		String targetPath = target.getCanonicalPath();
		String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
		return targetPath.equals(basePath) || targetPath.startsWith(prefix);
	}

	@Autowired
	public void setMediaBatchService(MediaBatchService mediaBatchService) {
		this.mediaBatchService = mediaBatchService;
	}

	@Autowired
	public void setMediaProcessorRunnerManager(
			MediaProcessorRunnerManager mediaProcessorRunnerManager) {
		this.mediaProcessorRunnerManager = mediaProcessorRunnerManager;
	}

	@Autowired
	public void setMessageSource(MessageSource messageSource) {
		this.messageSource = messageSource;
	}

}
