/*
 * Turns an uploaded media file into a list of ImageResFile entries, with optional metadata JSON,
 * and fetches collections through an UploaderClient. processFile builds a new ProcessingManager on
 * each call from the base media URL, base media directory and collection id, gets a Processor for
 * the file and numeric batch id, and reads the generated resolutions and source metadata.
 * processBook runs processFile on every entry of a folder and joins only their imageFiles lists.
 * The fields set by the three setters are read by the public methods, so they need to be set
 * first.
 */
package com.talrabex.uploader.service;

import com.talrabex.insight.client.personalcollections.mediacreation.ProcessedMediaResolutionResults;
import com.talrabex.insight.client.personalcollections.mediacreation.ProcessedMediaResults;
import com.talrabex.insight.server.ImageFile;
import com.talrabex.insight.server.util.metadata.Tag;
import com.talrabex.uploader.client.UploaderClient;
import com.lunaimaging.inscribe.domain.Collection;
import com.lunaimaging.inscribe.domain.ImageResFile;
import com.lunaimaging.inscribe.domain.jaxb.CollectionList;
import com.lunaimaging.util.lasdocbuilder.processors.ProcessingManager;
import com.lunaimaging.util.lasdocbuilder.processors.Processor;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

import net.sf.json.JSONObject;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class MediaProcessorServiceImpl implements MediaProcessorService, Serializable {

	
	private static final long serialVersionUID = -2440554613767489653L;
	protected final Log logger = LogFactory.getLog(getClass());
	
	/**
	 * Paired with baseMediaURL: in the no-resolution case, the URL prefix of a media URL is
	 * swapped for this directory to form a file path.
	 */
	String baseMediaDir;
	String baseMediaURL;
	UploaderClient uploaderClient;
	
	public void setUploaderClient(UploaderClient uploaderClient) {
		this.uploaderClient = uploaderClient;
	}
	
	public void setBaseMediaDir(String baseMediaDir) {
		this.baseMediaDir = baseMediaDir;
	}
	
	public void setBaseMediaURL(String baseMediaURL) {
		this.baseMediaURL = baseMediaURL;
	}
	
	/**
	 * Returns null only when batchId is not an integer; any other exception is printed and the map
	 * is still returned, holding whatever imageFiles were built so far, possibly none.
	 */
	public Map<String, Object> processFile(File uploadedFile, String batchId, boolean isUploadSource,String collectionId) {
		
		ProcessingManager processingManager = new ProcessingManager(baseMediaURL, baseMediaDir, collectionId);

		List<ProcessedMediaResults> mediasResults = new ArrayList<ProcessedMediaResults>();
		Map<String, Object> toReturn =  new HashMap<String, Object> ();

		List<ImageResFile> imageFiles = new ArrayList<ImageResFile>();
		
		JSONObject uploadResponseJson = new JSONObject();
		
		
		try {
			
			Processor pp = null;
			
			Vector mediaDatas = new Vector();
			
			int nBatchId = -1;

			try {
				// For example "12" gives 12, while "abc" or null throws, so the method returns
				// null, which processBook skips.
				nBatchId = Integer.parseInt(batchId);
			}catch(Exception e) {
				e.printStackTrace();
				return null;
			}
			pp = processingManager.getProcessor(uploadedFile, nBatchId);
			
			
			// When processing reports false, nothing is added and the result holds an empty
			// imageFiles list.
			if (pp.processFile(isUploadSource)) {


					Map<String, String> mediaDetails = pp.getMediaDetails();
					logger.info("generated file urls = " + mediaDetails.values().toString());
					mediaDatas.add(mediaDetails);
					
					if (pp.getGeneratedMediaResults() != null)
					{
						mediasResults.add(pp.getGeneratedMediaResults());
					}


				if (mediaDatas != null) {
	        		    		    		    		
	        		//put each different resolution and type of file as its own ImageResFileObject
	        		if(mediasResults != null && mediasResults.size() > 0 ) {
	        			// Only the first result is read, and at most one is ever added per call.
	        			// The array index j becomes the entry's second argument, so a skipped null
	        			// slot still uses up its index: for [a, null, b], b gets 2.
	        			ProcessedMediaResolutionResults[] generatedResolutions = mediasResults.get(0).getGeneratedResolutions();
	        			
	        			ProcessedMediaResolutionResults resolution = null;
	        			
	        			for(int j = 0; generatedResolutions != null && j < generatedResolutions.length; j++) {
	        			
	        				resolution = generatedResolutions[j];
	        			
	        				if(resolution == null)
	        					continue;
	        				int format = resolution.format;
	        				int mediaType = resolution.mediaType;
	        				ImageResFile imageFile = new ImageResFile(resolution.filename, j, ImageFile.getFormatTypeToString(format), resolution.generatedDimensions.width, resolution.generatedDimensions.height, resolution.generatedFilepath, mediaType); 		
	        			
	        				imageFiles.add(imageFile);
	        			}

	        			List metadataSummary = mediasResults.get(0).getSourceMediaItem().getMetaDataSummary();
	        		
	        			if(metadataSummary != null && metadataSummary.size() > 0) {
	        				JSONObject metadataSummaryJson = new JSONObject();
	        			
	        				// Walks the tags from last to first; element replaces an existing key,
	        				// so when two tags share a key the earlier tag in the list wins.
	        				for(int i = metadataSummary.size(); i > 0; i--) {
	        				
	        					Tag tag = (Tag) metadataSummary.get(i-1);
	        				
	        					metadataSummaryJson.element(tag.getKey(), tag.getValue());
	        				}
	        			
	        				// Stored as a JSON string rather than a nested object.
	        				if(!metadataSummaryJson.isEmpty())
	        					uploadResponseJson.element("metadataSummary", metadataSummaryJson.toString());
	        			} 
	        			
	        			List metadataFull = mediasResults.get(0).getSourceMediaItem().getMetaDataTagList();
	        			
	        			if(metadataFull != null && metadataFull.size() > 0){
	        				
	        				JSONObject metadataJson = new JSONObject();
	        				JSONObject metaExif = new JSONObject();
	        				JSONObject metaIptc = new JSONObject();
	        				JSONObject metaXmp = new JSONObject();
	        				
	        				for(int i = metadataFull.size(); i > 0; i--) {
	        					
	        					Tag tag = (Tag) metadataFull.get(i-1);
	        					
	        					// Tags whose information type is none of EXIF, IPTC or XMP are
	        					// dropped.
	        					if(tag.getInformationType().equals("EXIF"))
	        						metaExif.element(tag.getTagName(), tag.getValue());
	        					else if(tag.getInformationType().equals("IPTC"))
	        						metaIptc.element(tag.getTagName(), tag.getValue());
	        					else if(tag.getInformationType().equals("XMP"))
	        						metaXmp.element(tag.getTagName(), tag.getValue());
	        				}
	        	
	        				if(!metaExif.isEmpty()) 
	        					metadataJson.element("EXIF", metaExif);
	        				if(!metaIptc.isEmpty())
	        					metadataJson.element("IPTC", metaIptc);
	        				if(!metaXmp.isEmpty())
	        					metadataJson.element("XMP", metaXmp);
	        				// As with the summary, the grouped metadata is stored as a string
	        				// under "metadata".
	        				if(!metadataJson.isEmpty())
	        					uploadResponseJson.element("metadata", metadataJson.toString());
	        				
	        			}
	        		} else {
	        			//no resolutions were made, so build a single entry from the media details
	        			String url = mediaDetails.get("url3");
	        			String type = mediaDetails.get("type");
	        			String filename = mediaDetails.get("title");
	        			String format = mediaDetails.get("format");
	        			int mediaType = ImageFile.getMediaTypeToInt(type);
	        			
	        			// Uses index 2 and -1 for both dimensions. The path comes from cutting
	        			// baseMediaURL's length off url3 and prepending baseMediaDir: with a
	        			// 10-character base URL and url3 of base plus "/a.jpg", substring gives
	        			// "/a.jpg". The cut goes only by length, so url3 is expected to start with
	        			// baseMediaURL.
	        			ImageResFile imageFile = new ImageResFile(filename, 2, format, -1, -1, baseMediaDir + url.substring(baseMediaURL.length()), mediaType);
	        			imageFiles.add(imageFile);

	        		}
				}
			}
		}catch(Exception e) {
			e.printStackTrace();
		}

		
		// The key appears only when some metadata was found, so callers must allow for its
		// absence.
		if(!uploadResponseJson.isEmpty())
			toReturn.put("uploadResponseJson", uploadResponseJson);
		toReturn.put("imageFiles", imageFiles);
		
		return toReturn;
	}

	@SuppressWarnings("unchecked")
	public Map<String, Object> processBook(File bookDir, String batchId, String collectionId) {

		Map<String, Object> toReturn = new HashMap<String, Object>();
		List<ImageResFile> imageFiles = new ArrayList<ImageResFile>();
		// listFiles gives null when bookDir is not a readable directory, which yields an empty
		// list. Sorting Files orders them by pathname, so "p10" comes before "p2"; subdirectories
		// are passed to processFile too.
		File[] pages = bookDir.listFiles();
		if (pages != null) {
			Arrays.sort(pages);
			for (File page : pages) {
				// Every page is processed with isUploadSource false, and each page's metadata JSON
				// is discarded. Since batchId is the same for all pages, either every page returns
				// null or none does.
				Map<String, Object> pageResult = processFile(page, batchId, false, collectionId);
				if (pageResult != null) {
					imageFiles.addAll((List<ImageResFile>) pageResult.get("imageFiles"));
				}
			}
		}
		toReturn.put("imageFiles", imageFiles);
		return toReturn;
	}

	@SuppressWarnings("unchecked")
	public List<Collection> getCollectionList() {
		
		CollectionList collectionList = uploaderClient.requestGetCollectionList();

		collectionList.getCount();

		List<Collection> toReturn = new ArrayList<Collection> ();
		// Each collection is copied into a new list, so callers can change it without touching the
		// CollectionList.
		for(Collection c : collectionList.getCollections()) {

			toReturn.add(c);
		}
		
		return toReturn;
	}

	public Collection getCollectionById(String collectionId) {
		
		// The client's result is returned as is.
		Collection collection = uploaderClient.requestGetCollectionById(collectionId);
		
		return collection;
	}
}
