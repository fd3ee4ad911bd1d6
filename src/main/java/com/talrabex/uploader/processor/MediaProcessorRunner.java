/*
 * Processes one queued upload file on a worker thread. run() sends authority data files,
 * supplemental files and plain data files to the upload service and returns. Any other file is
 * matched to its element in the media batch, turned into derivative images, uploaded, cleaned up
 * locally, recorded as media, linked to records and optionally sent for image analysis. An
 * instance is set up through one of the init overloads or the setters before run is called, while
 * the three services are shared statics loaded once per class. The batch element's status codes
 * move to 1 once media is recorded, to 4 after linking and to 2 on error.
 */
package com.talrabex.uploader.processor;

import com.talrabex.insight.server.SimpleDate;
import com.talrabex.uploader.service.ClientFileUploadService;
import com.talrabex.uploader.service.MediaBatchService;
import com.talrabex.uploader.service.MediaProcessorService;
import com.talrabex.uploader.util.MediaBatchUtil;
import com.lunaimaging.inscribe.domain.ImageResFile;
import com.lunaimaging.inscribe.domain.Media;
import com.lunaimaging.inscribe.domain.MediaBatch;
import com.lunaimaging.inscribe.domain.MediaBatchElement;
import com.lunaimaging.inscribe.domain.jaxb.ImageResFileList;
import com.lunaimaging.orion.editor.domain.InscribeMediaRecord;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Observable;

import net.sf.json.JSONObject;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.context.support.ClassPathXmlApplicationContext;

public class MediaProcessorRunner extends Observable implements Runnable, Serializable {

	/**
	 * Each field below is written only by the init overload or setter that names it, so reusing an
	 * instance with a different init keeps values from the earlier call.
	 */
	private static final long serialVersionUID = -6112046596677302347L;
	protected static final Log logger = LogFactory.getLog(MediaProcessorRunner.class);

	protected String batchId = null;
	protected String collectionId = null;
	protected File fileInQueue = null;
	protected String tempDirPath = null;
	protected String mappingRecordId = null;
	
	/**
	 * Passed unchanged to requestSingleMediaLinking; the LINKING_OPTION_* constants below are the
	 * values it is compared against there.
	 */
	protected int autoLinkOption = 0;
	protected String autoLinkField = "";
	/**
	 * Forwarded to processFile for non-book media only.
	 */
	protected boolean isUploadSource = false;
	protected boolean isRecordAutoEnabled = false;
	protected boolean isMediaAutoEnabled = false;
	protected String username = null;
	protected String userId = null;
	protected String authorityName = null;
	/**
	 * Together with a directory as fileInQueue, selects processBook and the book-specific element
	 * cleanup in run.
	 */
	protected boolean isBookMedia = false; 
	/**
	 * When set, it is used to find the batch element for books, to name the uploaded book and as
	 * the name for auto linking instead of fileInQueue's name.
	 */
	protected String fileName = null;//use for books
	/**
	 * Filled by run with the source file name, the first finalized record and the batch id; it is
	 * created on demand if no map was supplied.
	 */
	protected Map<String, Object> processingInfo = null;
	
	/**
	 * Handed to finalizeBatchElement when the element is finalized.
	 */
	protected String displayFieldList = null;
	/**
	 * Forwarded to saveMediaToEditor; the REFERENCE_IMAGE_OPTION_* constants are its named values.
	 */
	protected int referenceImageOption = 0;
	
	/**
	 * Each enabled flag adds its IA_OPTION_* string to the analysis request built at the end of
	 * run.
	 */
	protected boolean labelDetectionEnabled = false;
	protected boolean textDetectionEnabled = false;
	protected boolean landmarkDetectionEnabled = false;
	
	/**
	 * A non-null value makes run take the supplemental upload path and skip all media batch
	 * handling.
	 */
	protected String srcMediaId = null;
	
	// set when a single book is uploaded on its own
	protected boolean singleBookUpload = false;
	
	public final static int LINKING_OPTION_UNLINKED_MEDIA = 1;
	public final static int LINKING_OPTION_ANY_MEDIA = 2;
	public final static int LINKING_OPTION_BATCH_MEDIA = 3;	
	
	public final static int REFERENCE_IMAGE_OPTION_MISC_IN_BATCH = 1;
	public final static int REFERENCE_IMAGE_OPTION_MISC_IN_COLLECTION = 2;
	
	public static final String IA_OPTION_LABEL_DETECTION = "LABEL_DETECTION";
	public static final String IA_OPTION_TEXT_DETECTION = "TEXT_DETECTION";
	public static final String IA_OPTION_LANDMARK_DETECTION = "LANDMARK_DETECTION";
	
	/**
	 * Shared by every instance and thread; the services are looked up once when the class is
	 * loaded.
	 */
	private static ClassPathXmlApplicationContext ctx = null;
	private static MediaProcessorService mediaProcessorService = null;
	private static MediaBatchService mediaBatchService = null;
	private static ClientFileUploadService clientFileUploadService = null;


	static {
		// load spring context here when class loaded
		// we don't want to bootstrap this each time the run method is called.
		ctx = new ClassPathXmlApplicationContext("uploader-task.xml");
		// If the context file or any of these bean names cannot be resolved, the static
		// initializer throws and the class cannot be used at all.
		mediaProcessorService = (MediaProcessorService) ctx.getBean("mediaProcessorService");
		mediaBatchService = (MediaBatchService) ctx.getBean("mediaBatchService");
		clientFileUploadService = (ClientFileUploadService) ctx.getBean("clientFileUploadService");
	}
	
	
	/**
	 * Sets up a media upload with auto linking; mappingRecordId stays null, so run links by
	 * autoLinkField if one is given.
	 */
	public void init(String batchId, String collectionId, File fileInQueue, String tempDirPath, 
			boolean isUploadSource, int autoLinkOption,String autoLinkField, boolean isRecordAutoEnabled, 
			boolean isMediaAutoEnabled, String username, String userId, int referenceImageOption) {

		this.batchId = batchId;
		this.collectionId = collectionId;
		this.fileInQueue = fileInQueue;
		this.tempDirPath = tempDirPath;
		this.isUploadSource = isUploadSource;
		this.autoLinkOption = autoLinkOption;
		this.autoLinkField = autoLinkField;
		this.isRecordAutoEnabled = isRecordAutoEnabled;
		this.isMediaAutoEnabled = isMediaAutoEnabled;
		this.username = username;
		this.userId = userId;	
		this.referenceImageOption = referenceImageOption;
	}
	
	/**
	 * Sets up a media upload linked to a known record; autoLinkField keeps its default, so only
	 * mappingRecordId drives linking.
	 */
	public void init(String batchId, String collectionId, File fileInQueue, String tempDirPath, String mappingRecordId,
			boolean isUploadSource, boolean isRecordAutoEnabled, boolean isMediaAutoEnabled, String username,
			String userId) {
		this.batchId = batchId;
		this.collectionId = collectionId;
		this.fileInQueue = fileInQueue;
		this.tempDirPath = tempDirPath;
		this.mappingRecordId = mappingRecordId;
		this.isUploadSource = isUploadSource;
		this.isRecordAutoEnabled = isRecordAutoEnabled;
		this.isMediaAutoEnabled = isMediaAutoEnabled;
		this.username = username;
		this.userId = userId;	
	}
	
	/**
	 * Sets up an authority data upload; a non-null authorityName routes csv, xls and xml files to
	 * doAuthorityUpload.
	 */
	public void init(String batchId, String collectionId, File fileInQueue, String tempDirPath, String authorityName,
			String username, String userId) {
		this.batchId = batchId;
		this.collectionId = collectionId;
		this.fileInQueue = fileInQueue;
		this.tempDirPath = tempDirPath;
		this.authorityName = authorityName;
		this.username = username;
		this.userId = userId;
	}
	
	/**
	 * Sets up a book upload; filename names the book's batch element and isSingleBook decides
	 * which elements run removes.
	 */
	public void init(String batchId, String collectionId, String filename, File fileInQueue, String tempDirPath, 
			int autoLinkOption,String autoLinkField, boolean isRecordAutoEnabled,
			boolean isMediaAutoEnabled, String username, String userId, boolean isBookMedia, boolean isSingleBook) {
		this.batchId = batchId;
		this.collectionId = collectionId;
		this.fileInQueue = fileInQueue;
		this.tempDirPath = tempDirPath;
		this.username = username;
		this.userId = userId;
		this.autoLinkOption = autoLinkOption;
		this.autoLinkField = autoLinkField;
		this.isRecordAutoEnabled = isRecordAutoEnabled;
		this.isMediaAutoEnabled = isMediaAutoEnabled;
		this.isBookMedia = isBookMedia;
		this.fileName = filename;
		this.singleBookUpload = isSingleBook;
	}
	
	
	/**
	 * Used for supp upload
	 * 
	 * @param batchId
	 * @param srcMediaId
	 * @param collectionId
	 * @param fileInQueue
	 * @param tempDirPath
	 * @param username
	 * @param userId
	 */
	public void init(String batchId, String srcMediaId, String collectionId, File fileInQueue, 
			String tempDirPath, 
			String username, String userId) {

		// A non-null srcMediaId is what sends run down the supplemental upload path.
		this.srcMediaId = srcMediaId;
		this.collectionId = collectionId;
		this.fileInQueue = fileInQueue;
		this.tempDirPath = tempDirPath;
		this.username = username;
		this.userId = userId;	
		this.batchId = batchId;
	}
	
	@Override
	public void run() {
		// uploadDone becomes true once the media upload succeeds, so later exceptions leave the
		// element's status alone in the catch block.
		List<File> dataFileList= new ArrayList<File>();
		MediaBatchElement thisBatchElement = null;
		boolean uploadDone = false;
		
		try {
			boolean isMediaBatchChanged = false;
			String currentMediaId = null;
			Media media = null;
			
			if(authorityName != null)
			{
				// Lower-casing makes the extension test case-insensitive; other extensions fall
				// through to the later checks even when authorityName is set.
				if(FilenameUtils.isExtension(fileInQueue.getName().toLowerCase(), new String[]{"csv", "xls", "xml"}))
				{
					dataFileList= new ArrayList<File>();
					dataFileList.add(fileInQueue);
					int recordCount = clientFileUploadService.doAuthorityUpload(
							dataFileList, collectionId, batchId, username, authorityName);
					logger.info("Number of authority records processed: "+recordCount);
					return;
				}
			}
			
			//supplemental uploads are handled here
			if(srcMediaId!=null) {
				
				//create a list with only a single file
				dataFileList = new ArrayList<File>();
				
				dataFileList.add(fileInQueue);
				
				clientFileUploadService.doSupplementalUpload(dataFileList, this.collectionId,srcMediaId, username);
				
				return;
			}
			
			//if file is DATA file, send it to the data upload
			if(FilenameUtils.isExtension(fileInQueue.getName().toLowerCase(), new String[]{"csv", "xls", "xml","mrc"})) 
			{

				dataFileList= new ArrayList<File>();
				dataFileList.add(fileInQueue);
				
				int recordCount = clientFileUploadService.doDataUpload(
						dataFileList, collectionId, batchId, username, isRecordAutoEnabled);
				logger.info("Number of records processed: "+recordCount);
				return;

			}
			
			MediaBatch mediaBatch = mediaBatchService.getMediaBatchById(batchId, collectionId, this.username);
			
			Map<String, Object> processResult = null;
			
			// A plain file inside a book batch is not treated as a book; both conditions must
			// hold.
			if(fileInQueue.isDirectory() && this.isBookMedia){
				thisBatchElement = MediaBatchUtil.getBatchElementByName(this.fileName, mediaBatch);
				processResult = mediaProcessorService.processBook(fileInQueue, batchId, collectionId);
			}else{
				//process the media file
				thisBatchElement = MediaBatchUtil.getBatchElementByName(fileInQueue.getName(), mediaBatch);
				
				logger.info("Processing ["+fileInQueue.getName()+"] - Thread: ["
					+Thread.currentThread().getName()+"]");
				
				// Thrown while thisBatchElement is still null, so the catch block cannot mark any
				// element as failed.
				if(thisBatchElement == null) {
					//this batch element should be in the media batch
					throw new Exception("file not in media batch");
				}
				
				processResult = mediaProcessorService.processFile(fileInQueue, batchId, isUploadSource, collectionId);
				
			}
			
			
			
			// The result map from either process call is expected to hold an ImageResFile list
			// under "imageFiles" and an optional JSON object under "uploadResponseJson".
			List<ImageResFile> imageResFiles = (List<ImageResFile>)processResult.get("imageFiles");
			JSONObject uploadResponseJson = (JSONObject)processResult.get("uploadResponseJson");
			
			// The source file is deleted here, and the thrown exception reaches the catch with
			// uploadDone false, so the element is marked with status 2.
			if(imageResFiles == null || imageResFiles.size() <= 0) {
				
				String msg = "Error in processing media. Derivative files not generated! File="
					+fileInQueue.getAbsolutePath();
				
				logger.error(msg);
				
				fileInQueue.delete();
				
				logger.info("Deleted ["+fileInQueue.getName()+"] from temp directory.");
				
				throw new Exception(msg);
			}
			
			
			logger.info("Processed ["+fileInQueue.getName()+"] - Thread: ["
					+Thread.currentThread().getName()+"]");
			
			
			ImageResFileList imageResFileList = new ImageResFileList(imageResFiles);
			
			//upload the media; on success delete the files.
			boolean doMediaUploadSuccess = false;
			
			if(this.isBookMedia){
				List<MediaBatchElement> bookBatchElements = null;
				if(this.singleBookUpload){
					// book uploaded on its own: use all elements of the media batch
					bookBatchElements = mediaBatch.getBatchElements();
				}else{					
					// For a book uploaded with others, only the elements that belong to this book
					// are considered.
					bookBatchElements = MediaBatchUtil.getBookBatchElements(this.fileName, mediaBatch);
				}
				if(bookBatchElements!=null){
					for(MediaBatchElement mbe:bookBatchElements){
						// Removes elements that share this element's parent, except the parent
						// element itself, whose id equals its parent id.
						if(thisBatchElement.getParentElementId() == mbe.getParentElementId() 
								&& mbe.getBatchElementId() != mbe.getParentElementId()){
							
							this.mediaBatchService.deleteMediaBatchElement(batchId,
									String.valueOf(mbe.getBatchElementId()), collectionId, username);
							logger.info("Removing the book file batch element "+mbe.getBatchElementId()+" "+mbe.getSrcFileName());
						}
					}
				}
				// The book name is the base name with every character other than letters, digits,
				// dot and hyphen replaced, so "My Book (1).zip" becomes "My_Book__1_".
				doMediaUploadSuccess = clientFileUploadService.doMediaUpload(imageResFileList, collectionId, batchId, 
						FilenameUtils.getBaseName(fileName).replaceAll("[^a-zA-Z0-9.-]", "_"), username);
			}else{
				doMediaUploadSuccess = clientFileUploadService.doMediaUpload(imageResFileList, collectionId, batchId, username);
			}
			// get(0) cannot fail here because an empty list was rejected above.
			logger.info("Uploaded ["+imageResFiles.get(0).getResFileName()+"] to server: "+doMediaUploadSuccess);
			
			
			if(doMediaUploadSuccess) {
				
				uploadDone = true;
				
				// The source is deleted only after a successful upload; on failure it is kept for
				// another attempt.
				fileInQueue.delete();
				
				logger.info("Deleted ["+fileInQueue.getName()+"] from temp directory.");
				
				logger.info("Total imageRes files = "+imageResFileList.getCount());
				
				Iterator<ImageResFile> imageResFilesItr = imageResFiles.iterator();
				while(imageResFilesItr.hasNext()) {
					ImageResFile irf = imageResFilesItr.next();
					// getSpsUrl is used as a local file path for the derivative, which is deleted
					// once uploaded.
					File f = new File(irf.getSpsUrl());
					f.delete();
					logger.info("Deleted ["+f.getName()+"] from: "+f.getPath());
					
					// For books, resolution-3 page derivatives are dropped from the list before
					// the media record is created; the file ending in .book is kept.
					if(this.isBookMedia && irf.getResolutionSize() == 3 && !irf.getResFileName().endsWith(".book")) {
						//drop book page derivatives from the list
						logger.info("Removing this book res url");
						imageResFilesItr.remove();
					}
				}
				
				logger.info("Total imageRes files after cleaning= "+imageResFileList.getCount());
				
				media = mediaBatchService.addMediaFilesData(batchId, collectionId, imageResFileList, username);
				
				// A media id of zero or below counts as failure, the same as a null result.
				if(media != null && media.getMediaId() > 0L) {
					currentMediaId = String.valueOf(media.getMediaId());
					thisBatchElement.setElementStatus(1);
					thisBatchElement.setProcessedTime(new SimpleDate());
					thisBatchElement.setMedia(media);
					isMediaBatchChanged = true;
				}
				else {
					// Saved here, since updateBatchElement below runs just when isMediaBatchChanged
					// is true, and the catch below leaves an uploaded element as it is.
					markBatchElementError(thisBatchElement);
				}
				
				logger.error("book batch element status changed "+isMediaBatchChanged);
				
				// False only when the media record could not be created, in which case the element
				// was already marked with status 2.
				if(isMediaBatchChanged) {
					
					mediaBatchService.updateBatchElement(batchId, collectionId, thisBatchElement, username);
					
					boolean saveMediaToEditorSuccess = mediaBatchService.saveMediaToEditor(batchId, collectionId,
							currentMediaId, username, isMediaAutoEnabled, referenceImageOption);
					logger.info("Saved Media To Editor: ["+saveMediaToEditorSuccess+"] batchId:"+batchId
							+" collectionid:"+collectionId+" currentMediaId:"+currentMediaId);
					
					// Extra metadata from processing is stored only when the response holds at
					// least one entry.
					if(uploadResponseJson != null && !uploadResponseJson.isEmpty()) {
						mediaBatchService.addMetadata(currentMediaId, collectionId, uploadResponseJson, username);
					}
					
					Map<String, String> recordToMediaMappings = new HashMap<String, String>();
					
					// The literal "undefined", in any case, skips linking and finalizing; null
					// still goes ahead.
					if(mappingRecordId == null || !mappingRecordId.equalsIgnoreCase("undefined")) {
						
						// An explicit record id wins over auto linking; isNotBlank also rules out
						// an empty or whitespace-only id.
						if(currentMediaId != null && mappingRecordId != null && StringUtils.isNotBlank(mappingRecordId)) {
							//link the media to the given record
							recordToMediaMappings.put(mappingRecordId, currentMediaId);
							clientFileUploadService.requestSaveMediaMappings(recordToMediaMappings, collectionId,
									batchId, username);
						}
						else if(autoLinkField != null && StringUtils.isNotBlank(autoLinkField)
								&& !collectionId.equals("DEFAULT~0~0")) {
							//link the media by the auto link field
							int numOfLinks = clientFileUploadService.requestSingleMediaLinking(
									fileName == null ? fileInQueue.getName() : fileName, collectionId,
									autoLinkOption, autoLinkField, batchId, username);
							logger.info("Number of links created: "+numOfLinks
									+" changing status to LINKING_ATTEMPTED");
						}
						
						// Status 4 is set whether or not any link was made, including when neither
						// linking branch ran.
						thisBatchElement.setElementStatus(4);
						
						List<InscribeMediaRecord> imrs = mediaBatchService.finalizeBatchElement(batchId, collectionId,
								thisBatchElement, username, displayFieldList);
						
						// Only the first record returned is kept for callers that read
						// getProcessingInfo.
						if(imrs != null && imrs.size() > 0) {
							if(processingInfo == null) {
								processingInfo = new HashMap<String, Object>();
							}
							processingInfo.put("filename", thisBatchElement.getSrcFileName());
							processingInfo.put("record", imrs.get(0));
							processingInfo.put("batchId", batchId);
						}
					}
					
					List<String> imageAnalysisOptions = new ArrayList<String>();
					if(labelDetectionEnabled) {
						imageAnalysisOptions.add(IA_OPTION_LABEL_DETECTION);
					}
					if(textDetectionEnabled) {
						imageAnalysisOptions.add(IA_OPTION_TEXT_DETECTION);
					}
					if(landmarkDetectionEnabled) {
						imageAnalysisOptions.add(IA_OPTION_LANDMARK_DETECTION);
					}
					
					// doImageAnalysis is called only when at least one option was enabled; its
					// failure is logged but does not change the element status.
					if(imageAnalysisOptions.size() > 0 && !mediaBatchService.doImageAnalysis(collectionId, batchId,
							currentMediaId, imageAnalysisOptions, username)) {
						logger.error("Error in performing Image Analysis for media: "+currentMediaId
								+". Check logs for errors.");
						return;
					}
				}
					
				return;
				
			}
			
			else {
				
				// Both the source and the derivative files stay on disk so the upload can be
				// repeated.
				logger.error("Media upload failed, keeping source and derivative files."
						+" File="+fileInQueue.getName()+" batchId="+batchId);
				
				markBatchElementError(thisBatchElement);
				
				return;
			}
			
		}
		catch (Exception e) {
			logger.error("Error in MediaProcessorRunner.run()",e);
			e.printStackTrace();
			
			// Errors after a successful upload keep whatever status was already saved for the
			// element.
			if(!uploadDone) {
				markBatchElementError(thisBatchElement);
			}
		}
		
	}


	/**
	 * Sets status 2 and saves it; a null element is ignored, and update failures are logged and
	 * swallowed so that calls from the catch in run cannot throw again.
	 */
	private void markBatchElementError(MediaBatchElement thisBatchElement)
	{
		if(thisBatchElement == null)
			return;
		
		try {
			
			thisBatchElement.setElementStatus(2);
			
			mediaBatchService.updateBatchElement(batchId, collectionId, thisBatchElement, username);
			
			
		} catch (Exception e) {
			logger.error("Error updating media batch element status to PROCESSED_ERROR", e);
		}
	}
	
	/**
	 * Returns the queued file's name, not the fileName field, so book runs report the directory
	 * name.
	 */
	public String getFileName() {
		return fileInQueue.getName();
	}
	
	public String getBatchId() {
		return batchId;
	}
	
	public String getUsername() {
		return username;
	}
	
	public Map<String, Object> getProcessingInfo() {
		return processingInfo;
	}


	public MediaProcessorRunner()
	{
		
	}
	
	/**
	 * processingInfo is shared by reference with source, not copied. The detection flags,
	 * singleBookUpload and srcMediaId are not copied and keep their defaults.
	 */
	public MediaProcessorRunner(MediaProcessorRunner source)
	{
		this.batchId = source.batchId;
		this.collectionId = source.collectionId;
		this.fileInQueue = source.fileInQueue;
		this.tempDirPath = source.tempDirPath;
		this.mappingRecordId = source.mappingRecordId;
		this.autoLinkOption = source.autoLinkOption;
		this.autoLinkField = source.autoLinkField;
		this.isUploadSource = source.isUploadSource;
		this.isRecordAutoEnabled = source.isRecordAutoEnabled;
		this.isMediaAutoEnabled = source.isMediaAutoEnabled;
		this.username = source.username;
		this.userId = source.userId;
		this.authorityName = source.authorityName;
		this.isBookMedia = source.isBookMedia;
		this.fileName = source.fileName;
		this.processingInfo = source.processingInfo;
		this.displayFieldList = source.displayFieldList;
		this.referenceImageOption = source.referenceImageOption;
	}

	/**
	 * run adds its keys to this map, so a map passed in here collects the result.
	 */
	public void setProcessingInfo(Map<String, Object> processingInfo)
	{
		this.processingInfo = processingInfo;	
	}

	public void setDisplayFieldList(String displayFieldList)
	{
		this.displayFieldList = displayFieldList;
	}

	public File getFileInQueue()
	{
		return this.fileInQueue;
	}	
	
	public String getTempDirPath()
	{
		return this.tempDirPath;
	}

	public void setFileInQueue(File fileInQueue)
	{
		this.fileInQueue = fileInQueue;
	}

	public void setFileName(String fileName)
	{
		this.fileName = fileName;
	}

	public String getCollectionId()
	{
		return collectionId;
	}

	public void setCollectionId(String collectionId)
	{
		this.collectionId = collectionId;
	}

	public void setBatchId(String batchId)
	{
		this.batchId = batchId;
	}

	public void setUsername(String username)
	{
		this.username = username;
	}

	public String getMappingRecordId()
	{
		return mappingRecordId;
	}

	/**
	 * The value "undefined" makes run skip both record linking and batch element finalization.
	 */
	public void setMappingRecordId(String mappingRecordId)
	{
		this.mappingRecordId = mappingRecordId;
	}

	public String getAutoLinkField()
	{
		return autoLinkField;
	}

	/**
	 * A non-blank value enables auto linking when no mapping record id is set.
	 */
	public void setAutoLinkField(String autoLinkField)
	{
		this.autoLinkField = autoLinkField;
	}

	public int getReferenceImageOption()
	{
		return referenceImageOption;
	}

	public void setReferenceImageOption(int referenceImageOption)
	{
		this.referenceImageOption = referenceImageOption;
	}


	public boolean isLabelDetectionEnabled()
	{
		return labelDetectionEnabled;
	}

	/**
	 * Enabling any detection flag makes run request image analysis after the media is saved.
	 */
	public void setLabelDetectionEnabled(boolean labelDetectionEnabled)
	{
		this.labelDetectionEnabled = labelDetectionEnabled;
	}
	
	public boolean isTextDetectionEnabled()
	{
		return textDetectionEnabled;
	}

	public void setTextDetectionEnabled(boolean textDetectionEnabled)
	{
		this.textDetectionEnabled = textDetectionEnabled;
	}	
	
	public boolean isLandmarkDetectionEnabled()
	{
		return landmarkDetectionEnabled;
	}

	public void setLandmarkDetectionEnabled(boolean landmarkDetectionEnabled)
	{
		this.landmarkDetectionEnabled = landmarkDetectionEnabled;
	}	
	
	
}
