/*
 * Talks to an editor server's uploader web service over HTTP through a Spring RestTemplate: it
 * lists and reads collections, media batches, media, records and metadata, and it creates, updates
 * and deletes them. It also uploads image, data, authority, supplemental and mapping files, and it
 * fetches import status and logs. Each method builds either a query string or a multipart form,
 * sends it to editorUrl plus a fixed path, and turns the response body or status into its return
 * value. Most methods catch exceptions, print the stack trace and return null, false or 0.
 * requestGetCollectionList is an exception: it rethrows server errors. The injected RestTemplate,
 * base URL, shared secret and credentials are shared by every call. initialize must run after the
 * credentials are set, because requestGetRecordsByBatch sends the header set that initialize
 * builds.
 */
package com.talrabex.uploader.client;

import com.lunaimaging.inscribe.domain.Collection;
import com.lunaimaging.inscribe.domain.FileImportStatus;
import com.lunaimaging.inscribe.domain.ImageResFile;
import com.lunaimaging.inscribe.domain.LunaCollectionId;
import com.lunaimaging.inscribe.domain.Media;
import com.lunaimaging.inscribe.domain.MediaBatch;
import com.lunaimaging.inscribe.domain.MediaBatchElement;
import com.lunaimaging.inscribe.domain.jaxb.CollectionList;
import com.lunaimaging.inscribe.domain.jaxb.FileImportStatusList;
import com.lunaimaging.inscribe.domain.jaxb.ImageResFileList;
import com.lunaimaging.inscribe.domain.jaxb.MediaBatchList;
import com.lunaimaging.inscribe.domain.jaxb.StringMap;
import com.lunaimaging.inscribe.service.UploaderSecurityService;
import com.lunaimaging.insight.core.utils.PasswordEncryptUtils;
import com.lunaimaging.orion.editor.domain.InscribeMedia;
import com.lunaimaging.orion.editor.domain.InscribeMediaRecord;
import com.lunaimaging.orion.editor.domain.jaxb.InscribeMediaList;
import com.lunaimaging.orion.editor.domain.jaxb.InscribeMediaRecordList;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.sf.json.JSONObject;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.core.io.FileSystemResource;
import org.springframework.core.io.Resource;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.HttpClientErrorException;
import org.springframework.web.client.HttpServerErrorException;
import org.springframework.web.client.RestTemplate;

/**
 * Keeps only configuration between calls: the injected settings plus the header set built by
 * initialize. Every request method builds its own form and its own entity.
 */
public class UploaderClient {

	/**
	 * Every request goes through this field. It stays null until setRestTemplate runs, so it has
	 * to be injected before any request method is called.
	 */
	protected RestTemplate restTemplate = null;
	/**
	 * Each request path is appended to this value with no separator, so the value must end with
	 * "/". For example, a base ending in "editor/" becomes
	 * "editor/uploaderwebservice/listCollections".
	 */
	protected String editorUrl = "";
	protected final Log logger = LogFactory.getLog(getClass()); 
	/**
	 * Read only by requestGetPrivateKey. It uses the same value to encrypt the outgoing request
	 * and to validate the key that comes back.
	 */
	protected String sharedSecretKey = "";
	/**
	 * Read only by initialize, together with authPassword, to build the Authc header. Changing
	 * either value later has no effect until initialize is called again.
	 */
	protected String authUsername = "";
	protected String authPassword = "";
	/**
	 * Built by initialize and sent only by requestGetRecordsByBatch. That method also sets its
	 * content type to multipart/form-data, and because it changes the shared instance, the setting
	 * stays for later calls.
	 */
	protected HttpHeaders headers = null;
	
	
	/**
	 * Must run after setAuthUsername and setAuthPassword, because it reads both values once. Until
	 * it runs this field is null, and requestGetRecordsByBatch would throw a NullPointerException
	 * before it reaches its try block.
	 */
	public void initialize() {
		headers = createSuperUserHeader(this.authUsername, this.authPassword);
	}
	
	
	
	/**
	 * Joins the user name and password with a colon, Base64-encodes the bytes of that string in
	 * the platform default charset, and stores the result under a header named "Authc". For
	 * example, user "a" with password "b" gives "a:b", which encodes to "YTpi".
	 */
	protected HttpHeaders createSuperUserHeader(String username, String password)
	{
		HttpHeaders header = new HttpHeaders();
		String auth = username+":"+password;
		byte[] encodedAuth = Base64.encodeBase64( auth.getBytes() );
		String authHeader = new String( encodedAuth );
		header.set( "Authc", authHeader);
		return header;
	}
	
	/**
	 * Sends a GET with the collection id in the query string. The userId parameter is appended
	 * only when userId is non-null. Any failure, including a response that deserializes to null,
	 * is printed and gives null.
	 */
	public List<MediaBatch> requestGetMediaBatches(String collectionId, String userId){
		HttpHeaders headers = new HttpHeaders();
    	List<MediaType> acceptableMediaTypes = new ArrayList<MediaType>();
    	acceptableMediaTypes.add(MediaType.APPLICATION_XML);
    	headers.setAccept(acceptableMediaTypes);
    	headers.add( "collectionId", collectionId );
    	
    	List<MediaBatch> mediaBatches = null;
    	try{
    		// The ids are joined into the URL as given. When userId is null the URL ends right
    		// after the collectionId value.
    		MediaBatchList mbl = restTemplate.getForObject(this.editorUrl + "uploaderwebservice/getMediaBatches?collectionId="+collectionId+(userId!=null?"&userId="+userId:""), MediaBatchList.class);
    		mediaBatches = mbl.getMediaBatches();
    		
    	} catch (Exception e) {
			e.printStackTrace();
		}
    	
    	return mediaBatches;
	}
	
	/**
	 * Calls the three-argument overload with no filename. That overload already catches its own
	 * failures, so this one passes on its null result when a request fails.
	 */
	public List<InscribeMedia> requestGetMediasByBatch(String lunaCollectionId, String mediaBatchId){
		List<InscribeMedia> toReturn = null;
		
		try
		{
			toReturn = requestGetMediasByBatch(lunaCollectionId, mediaBatchId, null);
		}catch(Exception e)
		{
			e.printStackTrace();
		}
		
		return toReturn;
	}
	
	/**
	 * The mediaFileName filter is added only when the name is non-null and not empty, so ""
	 * behaves the same as null. The method returns null when the request fails or the body is
	 * null.
	 */
	public List<InscribeMedia> requestGetMediasByBatch(String lunaCollectionId, String mediaBatchId, String mediaFileName){
    	List<InscribeMedia> inscribeMedia = null;
		
		try
		{
	    	InscribeMediaList ml = restTemplate.getForObject(this.editorUrl + "uploaderwebservice/getMediasByBatch?collectionId="+lunaCollectionId+"&mediaBatchId="+mediaBatchId+((mediaFileName!=null&&StringUtils.isNotEmpty(mediaFileName))?"&mediaFileName="+mediaFileName:""), InscribeMediaList.class);
	    	inscribeMedia = ml.getMedias();
		}catch(Exception e)
		{
			e.printStackTrace();
		}
    	
    	return inscribeMedia;
	}

	
	/**
	 * POSTs a multipart form and puts the collection and batch ids in the query string. If
	 * nameList is null, no name filter is sent. If nameList is blank, the method returns null
	 * without making a request. fieldList is sent only when it is non-null.
	 */
	public List<InscribeMediaRecord> requestGetMediasByFilenames(String lunaCollectionId, String mediaBatchId, String nameList, String fieldList){
		
		MultiValueMap<String, Object> form = new LinkedMultiValueMap<String, Object>();
		
		if(nameList != null)
		{
			if(StringUtils.isBlank(nameList))
			{
				// This check runs before the request is built, so a blank name list never reaches
				// the server.
				return null;
			}
			form.add("nameList", nameList);
		}
		if(fieldList != null)
		{
			form.add("fieldList", fieldList);
		}
		
		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(new MediaType("multipart", "form-data"));
		HttpEntity<MultiValueMap<String, Object>> request = new HttpEntity<MultiValueMap<String, Object>>(form, headers);
		InscribeMediaRecordList iml = null;
		
		try
		{
			ResponseEntity<InscribeMediaRecordList> httpResponse = restTemplate.exchange(this.editorUrl 
														+ "uploaderwebservice/getRecordsByMediaFilenames?collectionId="
														+ lunaCollectionId + "&mediaBatchId="+mediaBatchId
														, HttpMethod.POST, request, InscribeMediaRecordList.class );
			
			iml = httpResponse.getBody();
        } 
		catch (Exception e) 
        {
			e.printStackTrace();
			return null;
		}
		
		// Unwraps the record list from the JAXB wrapper that came back in the response body.
		List<InscribeMediaRecord> inscribeMediaRecords = iml.getInscribeMediaRecords();
		return inscribeMediaRecords;
	}
	
	/**
	 * Unlike its neighbours, this method sends the shared headers field, so the Authc header goes
	 * with this request. The ticket is always added to the form, even when it is null.
	 */
	public List<InscribeMediaRecord> requestGetRecordsByBatch(String lunaCollectionId, String mediaBatchId, String fieldList, String ticket){
		
		MultiValueMap<String, Object> form = new LinkedMultiValueMap<String, Object>();
		
		form.add("ticket", ticket);
		if(fieldList != null)
		{
			form.add("fieldList", fieldList);
		}
		
		// Runs outside the try block and changes the shared header instance. It therefore needs
		// initialize to have run first, and the multipart content type stays on that instance for
		// every later call.
		headers.setContentType(new MediaType("multipart", "form-data"));
		HttpEntity<MultiValueMap<String, Object>> request = new HttpEntity<MultiValueMap<String, Object>>(form, headers);
		InscribeMediaRecordList rfvl = null;
		
		try
		{
			ResponseEntity<InscribeMediaRecordList> httpResponse = restTemplate.exchange(this.editorUrl 
														+ "uploaderwebservice/getRecordsByBatch?collectionId="
														+ lunaCollectionId + "&mediaBatchId="+mediaBatchId
														, HttpMethod.POST, request, InscribeMediaRecordList.class );
			
			rfvl = httpResponse.getBody();
        } 
        catch (Exception e) 
        {
			e.printStackTrace();
			return null;
		}
		
		List<InscribeMediaRecord> inscribeMediaRecords = rfvl.getInscribeMediaRecords();
		return inscribeMediaRecords;
	}


	/**
	 * Sends the MediaBatchElement object as its own form part, which RestTemplate's message
	 * converters serialize. The method returns the server's copy of the updated batch, or null if
	 * the request fails.
	 */
	public MediaBatch requestUpdateMediaBatchElement(String batchId, String collectionId, MediaBatchElement mbe, String ticket){
		
		MultiValueMap<String, Object> form = new LinkedMultiValueMap<String, Object>();
		form.add("batchId", batchId);
		form.add("collectionId", collectionId);
		form.add("mediaBatchElement", mbe );
		form.add("ticket", ticket);

		HttpHeaders headers;
		headers = new HttpHeaders();
		headers.setContentType(new MediaType("multipart", "form-data"));
		
		HttpEntity<MultiValueMap<String, Object>> request = new HttpEntity<MultiValueMap<String, Object>>(form, headers);
		
		MediaBatch updatedMediaBatch = null;
		
		try
		{
			// The target ids travel only in the form body, not in the URL.
			ResponseEntity<MediaBatch> httpResponse = this.restTemplate.exchange(this.editorUrl + "uploaderwebservice/updateMediaBatchElement",
															HttpMethod.POST, request, MediaBatch.class );
			
            updatedMediaBatch = httpResponse.getBody();
        } catch (Exception e) {
			e.printStackTrace();
		}
		
		return updatedMediaBatch;
	}
	
	/**
	 * Succeeds only when the response body equals "1", ignoring case. Any other body, a null body
	 * or an exception returns false.
	 */
	public boolean requestDeleteMediaById(String collectionId, String mediaId, String ticket)
	{
		MultiValueMap<String, Object> form = new LinkedMultiValueMap<String, Object>();
		form.add("collectionId", collectionId);
		form.add("mediaId", mediaId);
		form.add("ticket", ticket);
		
		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(new MediaType("multipart", "form-data"));
		
		HttpEntity<MultiValueMap<String, Object>> request = new HttpEntity<MultiValueMap<String, Object>>(form, headers);
		
		try
		{
			ResponseEntity<String> httpResponse = this.restTemplate.exchange(this.editorUrl + "uploaderwebservice/deleteMediaById",
															    		   HttpMethod.POST, request, String.class );
			
			String isSuccess = httpResponse.getBody();
			
			// StringUtils.equalsIgnoreCase accepts null, so a missing body ends up as false here
			// instead of throwing.
			if(!StringUtils.equalsIgnoreCase(isSuccess, "1"))
			{
				return false;
			}
			
        } catch (Exception e) {
        	e.printStackTrace();
        	return false;
		}
		
		return true;
	}
	
	
	/**
	 * Success is judged by status alone and the body is ignored. Any response that does not throw
	 * and is not METHOD_FAILURE counts as a successful delete. deleteTarget is passed to the
	 * server unchanged.
	 */
	public boolean requestDeleteMediaBatch(String batchId, String collectionId, String ticket, String deleteTarget)
	{
		MultiValueMap<String, Object> form = new LinkedMultiValueMap<String, Object>();
		form.add("collectionId", collectionId);
		form.add("batchId", batchId);
		form.add("ticket", ticket);
		form.add("deleteTarget", deleteTarget);
		
		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(new MediaType("multipart", "form-data"));
		
		HttpEntity<MultiValueMap<String, Object>> request = new HttpEntity<MultiValueMap<String, Object>>(form, headers);
		
		try
		{
			ResponseEntity<String> httpResponse = restTemplate.exchange(this.editorUrl + "uploaderwebservice/deleteMediaBatch",
					   			 										HttpMethod.POST, request, String.class );
			
			HttpStatus returnCode = httpResponse.getStatusCode();
			// HttpStatus is an enum, so comparing with == is an identity check against the single
			// METHOD_FAILURE constant.
			if(returnCode == HttpStatus.METHOD_FAILURE)
			{
				//  An error has occurred.  Attempt to retrieve cause of error from return headers.
				HttpHeaders hheaders = httpResponse.getHeaders();
				// The LunaStatus values, and the return-code line before them, are logged only
				// when that header is present. Either way the method reports failure.
				List<String> lunaStatus = hheaders.get("LunaStatus");
				if(lunaStatus != null)
				{
					logger.error("Error: return code: " + returnCode);
					for(String s : lunaStatus)
					{
						logger.error("Luna Status: " + s);
					}
				}
				return false;				
			}
			
        } catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		
		return true;
	}
	
	/**
	 * Follows the same status rule as requestDeleteMediaBatch, with the element id added to the
	 * form. A response body that says nothing about success still returns true.
	 */
	public boolean requestDeleteMediaBatchElement(String batchId, String batchElementId, String lunaCollectionId, String ticket)
	{
		MultiValueMap<String, Object> form = new LinkedMultiValueMap<String, Object>();
		form.add("collectionId", lunaCollectionId);
		form.add("batchId", batchId);
		form.add("batchElementId", batchElementId);
		form.add("ticket", ticket);
		
		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(new MediaType("multipart", "form-data"));
		
		HttpEntity<MultiValueMap<String, Object>> request = new HttpEntity<MultiValueMap<String, Object>>(form, headers);
		
		try
		{
			ResponseEntity<String> httpResponse = restTemplate.exchange(this.editorUrl + "uploaderwebservice/deleteMediaBatchElement",
					   			 										HttpMethod.POST, request, String.class );
			
			HttpStatus returnCode = httpResponse.getStatusCode();
			if(returnCode == HttpStatus.METHOD_FAILURE)
			{
				//  An error has occurred.  Attempt to retrieve cause of error from return headers.
				HttpHeaders hheaders = httpResponse.getHeaders();
				List<String> lunaStatus = hheaders.get("LunaStatus");
				if(lunaStatus != null)
				{
					logger.error("Error: return code: " + returnCode);
					for(String s : lunaStatus)
					{
						logger.error("Luna Status: " + s);
					}
				}
				return false;				
			}
			
        } catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		
		return true;
	}
	
	/**
	 * The response body is taken as the new batch id, as raw text. The method returns null when
	 * the request throws.
	 */
	public String requestCreateMediaBatch(String collectionId, String ticket)
	{
		String newMediaBatchId = null;
		
		MultiValueMap<String, Object> form = new LinkedMultiValueMap<String, Object>();
		form.add("collectionId", collectionId);
		form.add("ticket", ticket);
		
		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(new MediaType("multipart", "form-data"));
		
		HttpEntity<MultiValueMap<String, Object>> request = new HttpEntity<MultiValueMap<String, Object>>(form, headers);
		
		try
		{
			ResponseEntity<String> httpResponse = restTemplate.exchange(this.editorUrl 
							+ "uploaderwebservice/createMediaBatch",
							HttpMethod.POST, request, String.class );
			newMediaBatchId = httpResponse.getBody();
        } catch (Exception e) {
			e.printStackTrace();
		}
		
		return newMediaBatchId;
	}
	
	/**
	 * Sends the whole MediaBatch as one form part and returns the batch the server sends back. It
	 * returns null on failure.
	 */
	public MediaBatch requestUpdateMediaBatch(MediaBatch mb, String collectionId, String ticket){
		MultiValueMap<String, Object> form = new LinkedMultiValueMap<String, Object>();
		
		form.add("collectionId", collectionId);
		form.add("mediaBatch", mb );
		form.add("ticket", ticket);

		HttpHeaders headers;
		headers = new HttpHeaders();
		headers.setContentType(new MediaType("multipart", "form-data"));
		
		HttpEntity<MultiValueMap<String, Object>> request = new HttpEntity<MultiValueMap<String, Object>>(form, headers);
		
		MediaBatch updatedMediaBatch = null;
		
		try
		{
			ResponseEntity<MediaBatch> httpResponse = this.restTemplate.exchange(this.editorUrl + "uploaderwebservice/updateMediaBatch",
															HttpMethod.POST, request, MediaBatch.class );
			
            updatedMediaBatch = httpResponse.getBody();
        } catch (Exception e) {
			e.printStackTrace();
		}
		
		return updatedMediaBatch;
	}
	
	
	/**
	 * Builds the query URL from the batch id, the collection id and, optionally, userId.
	 */
	public MediaBatch requestGetMediaBatchById(String mediaBatchId, String collectionId, String userId) {
		HttpHeaders headers = new HttpHeaders();
    	List<MediaType> acceptableMediaTypes = new ArrayList<MediaType>();
    	acceptableMediaTypes.add(MediaType.APPLICATION_XML);
    	headers.setAccept(acceptableMediaTypes);
    	headers.add( "mediaBatchId", mediaBatchId );
    	headers.add( "collectionId", collectionId );
    	
    	// When LunaCollectionId reports the id as a valid collection, userId is cleared. The user
    	// filter is therefore sent only for ids that fail that check.
    	if(new LunaCollectionId(collectionId).isValidCollection())
    	{
    		userId = null;
    	}
    		
    	MediaBatch mb = null;
    	try{
    		mb = restTemplate.getForObject(this.editorUrl + "uploaderwebservice/getMediaBatchById?mediaBatchId="+mediaBatchId+"&collectionId="+collectionId+(userId!=null?"&userId="+userId:""), MediaBatch.class);
    	} catch (Exception e) {
			e.printStackTrace();
		}

		return  mb;
	}
	
	
	/**
	 * Sends the list of resolution files for one media as a single form part and returns the Media
	 * the server creates.
	 */
	public Media requestAddMediaFilesData(String mediaBatchId, String collectionId, ImageResFileList imageResFileList, String ticket)
	{
		MultiValueMap<String, Object> form = new LinkedMultiValueMap<String, Object>();
		
		form.add("collectionId", collectionId);
		form.add("batchId", mediaBatchId);
		form.add("ticket", ticket);
		form.add("imageResFileList", imageResFileList);

		HttpHeaders headers;
		headers = new HttpHeaders();
		headers.setContentType(new MediaType("multipart", "form-data"));
		HttpEntity<MultiValueMap<String, Object>> request = new HttpEntity<MultiValueMap<String, Object>>(form, headers);
		Media newMedia = null;

		try
		{
			ResponseEntity<Media> httpResponse = this.restTemplate.exchange(this.editorUrl + "uploaderwebservice/addMediaFilesData",
							HttpMethod.POST, request, Media.class );
			// The body is kept before the status is checked. A METHOD_FAILURE response is logged
			// but its body, which may be null, is still returned, so callers cannot tell that
			// failure from the return value alone.
			newMedia = httpResponse.getBody();
			HttpStatus returnCode = httpResponse.getStatusCode();
			if(returnCode == HttpStatus.METHOD_FAILURE)
			{
				//  An error has occurred.  Attempt to retrieve cause of error from return headers.
				HttpHeaders hheaders = httpResponse.getHeaders();
				List<String> lunaStatus = hheaders.get("LunaStatus");
				if(lunaStatus != null)
				{
					logger.error("Error: return code: " + returnCode);
					for(String s : lunaStatus)
					{
						logger.error("Luna Status: " + s);
					}
				}
			}
        } catch (Exception e) {
			e.printStackTrace();
		}

		return newMedia;
	}
	
	/**
	 * Serializes the upload response JSON with toString and sends it as a form field. Only 201
	 * CREATED counts as success.
	 */
	public boolean requestAddMetadata(String mediaId, String collectionId, JSONObject uploadResponseJson, String ticket)
	{
		MultiValueMap<String, Object> form = new LinkedMultiValueMap<String, Object>();
		form.add("collectionId", collectionId);
		form.add("mediaId", mediaId);
		form.add("ticket", ticket);
		form.add("uploadResponseJson", uploadResponseJson.toString());

		HttpHeaders headers;
		headers = new HttpHeaders();
		headers.setContentType(new MediaType("multipart", "form-data"));
		
		HttpEntity<MultiValueMap<String, Object>> request = new HttpEntity<MultiValueMap<String, Object>>(form, headers);
		
		try
		{
			ResponseEntity<String> httpResponse = this.restTemplate.exchange(this.editorUrl + "uploaderwebservice/addMetadata",
																			HttpMethod.POST, request, String.class );
			HttpStatus returnCode = httpResponse.getStatusCode();
			if(returnCode == HttpStatus.CREATED)
			{
				return true;
			}
			// Any other status is treated as an error, and LunaStatus details are logged when the
			// server supplies them.
			if(returnCode != null)
			{
				//  An error has occurred.  Attempt to retrieve cause of error from return headers.
				HttpHeaders hheaders = httpResponse.getHeaders();
				List<String> lunaStatus = hheaders.get("LunaStatus");
				if(lunaStatus != null)
				{
					logger.error("Error: return code: " + returnCode);
					for(String s : lunaStatus)
					{
						logger.error("Luna Status: " + s);
					}
				}
			}
			
        } catch (Exception e) {
			e.printStackTrace();
		}
		
		return false;
	}

	/**
	 * Returns the metadata as a raw JSON string for the caller to parse, or null when the request
	 * throws.
	 */
	public String requestGetMetadata(String mediaId, String collectionId)
	{
		String jsonString = null;
		
		try{
    		jsonString = restTemplate.getForObject(this.editorUrl + "uploaderwebservice/getMetadata?mediaId="+mediaId+"&collectionId="+collectionId, String.class);
    	} catch (Exception e) {
			e.printStackTrace();
		}
		
		return jsonString;
	}
	
	/**
	 * The boolean and int options are sent as text. For example, true becomes "true" and
	 * referenceImageOption 2 becomes "2". Success means a body of "1".
	 */
	public boolean requestSaveMediaToEditor(String batchId, String collectionId, String currentMediaId, boolean isMediaAutoEnabled, int referenceImageOption, String ticket)
	{
		MultiValueMap<String, Object> form = new LinkedMultiValueMap<String, Object>();
		
		form.add("collectionId", collectionId);
		form.add("mediaId", currentMediaId);
		form.add("batchId", batchId);
		form.add("ticket", ticket);
		form.add("mediaAutoEnabled", String.valueOf(isMediaAutoEnabled));
		form.add("referenceImageOption", String.valueOf(referenceImageOption));
		
		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(new MediaType("multipart", "form-data"));
		
		HttpEntity<MultiValueMap<String, Object>> request = new HttpEntity<MultiValueMap<String, Object>>(form, headers);
		
		
		try 
		{
			ResponseEntity<String> httpResponse = restTemplate.exchange(this.editorUrl + "uploaderwebservice/saveMediaToEditor", 
																HttpMethod.POST, request, String.class );
			
			String isSuccess = httpResponse.getBody();
			
			if(!StringUtils.equalsIgnoreCase(isSuccess, "1"))
			{
				return false;
			}
			
        } catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		
		return true;
	}
	
	
	
	/**
	 * The options list is sent as one comma-separated field. For example, ["crop","ocr"] becomes
	 * "crop,ocr". The method returns true only when the body is "1".
	 */
	public boolean requestImageAnalysis(String collectionId, String batchId, String mediaId, List<String> options, String ticket)
	{
		MultiValueMap<String, Object> form = new LinkedMultiValueMap<String, Object>();
		
		form.add("collectionId", collectionId);
		form.add("batchId", batchId);
		form.add("mediaId", mediaId);
		form.add("options", StringUtils.join(options, ","));
		form.add("ticket", ticket);
		
		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(new MediaType("multipart", "form-data"));
		
		HttpEntity<MultiValueMap<String, Object>> request = new HttpEntity<MultiValueMap<String, Object>>(form, headers);
		
		try 
		{
			ResponseEntity<String> httpResponse = restTemplate.exchange(this.editorUrl + "uploaderwebservice/doImageAnalysis", 
																HttpMethod.POST, request, String.class );
			return StringUtils.equalsIgnoreCase(httpResponse.getBody(), "1");
        } catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Returns the records the server produced for the finalized element. A null body makes
	 * getInscribeMediaRecords throw, which is caught and turned into null, as are other failures.
	 */
	public List<InscribeMediaRecord> requestFinalizeMediaBatchElement(String batchId, String collectionId, MediaBatchElement mbe, String fieldList, String ticket)
	{
		MultiValueMap<String, Object> form = new LinkedMultiValueMap<String, Object>();
		form.add("batchId", batchId);
		form.add("collectionId", collectionId);
		form.add("mediaBatchElement", mbe );
		if(fieldList != null)
		{
			form.add("fieldList", fieldList);
		}
		form.add("ticket", ticket);
		
		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(new MediaType("multipart", "form-data"));
		
		HttpEntity<MultiValueMap<String, Object>> request = new HttpEntity<MultiValueMap<String, Object>>(form, headers);
		
		try
		{
			ResponseEntity<InscribeMediaRecordList> httpResponse = this.restTemplate.exchange(this.editorUrl + "uploaderwebservice/finalizeMediaBatchElement",
															HttpMethod.POST, request, InscribeMediaRecordList.class );
			return httpResponse.getBody().getInscribeMediaRecords();
        } catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
	
	/**
	 * Server errors (5xx) are logged with their status and rethrown, so callers must handle
	 * HttpServerErrorException. Every other failure is printed and gives null.
	 */
	public CollectionList requestGetCollectionList() {
    	CollectionList cl = null;	
    	try{
    		cl = restTemplate.getForObject(this.editorUrl + "uploaderwebservice/listCollections", CollectionList.class);
    	}catch (HttpServerErrorException hse)
    	{
    		cl = new CollectionList();
    		logger.error(hse.getStatusCode() + " " +hse.getStatusText());
    		throw hse;
    	}catch (Exception e) {
			e.printStackTrace();
		}

		return cl;
	}
	
	/**
	 * Returns the deserialized Collection, or null when the request throws.
	 */
	public Collection requestGetCollectionById(String collectionId){
		Collection col = null;
		try{
    		col = restTemplate.getForObject(this.editorUrl + "uploaderwebservice/getCollectionById?collectionId="+collectionId, Collection.class);
    	} catch (Exception e) {
			e.printStackTrace();
		}
    	
		return col;
	}
	
	/**
	 * Returns the collection name as the raw response text, or null on failure.
	 */
	public String requestGetCollectionName(String collectionId){
		String colName = null;
		try{
    		colName = restTemplate.getForObject(this.editorUrl + "uploaderwebservice/getCollectionName?collectionId="+collectionId, String.class);
    	} catch (Exception e) {
			e.printStackTrace();
		}
    	
		return colName;
	}
	
	/**
	 * POSTs the file list directly as the request body, with the collection and the numeric batch
	 * id as path segments. The server answers with an Integer, and only 1 counts as success.
	 */
	public boolean requestFileExistCheck(ImageResFileList imageResFileList, String collectionId, int batchId){
		try{
	    	Integer testPassed = restTemplate.postForObject(this.editorUrl + "uploaderfilereceiver/server/upload/verify/"+collectionId+"/"+batchId, imageResFileList, Integer.class);
	    	// Comparing an Integer with the int literal unboxes it. A null answer throws
	    	// NullPointerException here, which the catch turns into false.
	    	if (testPassed == 1)
		    {
		    	return true;
		    }
	    } catch (Exception e) {
			e.printStackTrace();
			return false;
		}
    	
		return false;
    }
	
	/**
	 * Delegates to the five-argument overload with no uploadName, so that form field is left out.
	 */
	public boolean doMediaUpload(ImageResFileList imageResFileList, String collectionId, String batchId, String ticket)
	{
		return doMediaUpload(imageResFileList, collectionId, batchId, null, ticket);
	}
	
	/**
	 * Attaches every listed file from local disk as a multipart part, next to the ids and ticket.
	 * It returns true only when the body is "1".
	 */
	public boolean doMediaUpload(ImageResFileList imageResFileList, String collectionId, String batchId, String uploadName, String ticket)
	{
		MultiValueMap<String, Object> form = new LinkedMultiValueMap<String, Object>();
		
		form.add("collectionId", collectionId);
		form.add("batchId", batchId);
		form.add("ticket", ticket);
		if(uploadName != null) form.add("uploadName", uploadName);
		for (int i = 0; i < imageResFileList.getCount(); i++) {
			// getSpsUrl is used as a local file path. The file is read when the request is
			// written, not here.
			FileSystemResource resource = new FileSystemResource(imageResFileList.getImageResFiles().get(i).getSpsUrl());
			// The part name comes from the file's format. For example, format "JPEG" with
			// resolution size 800 gives "Size800", "JP2" gives "JP2K", and "SOURCE", "AUDIO",
			// "VIDEO" and "MISC" keep their own names.
			String dirName = "Size"+imageResFileList.getImageResFiles().get(i).getResolutionSize();
			if("JP2".equals(imageResFileList.getImageResFiles().get(i).getFormat()))
			{
				dirName = "JP2K";
			} 
			else if("SOURCE".equals(imageResFileList.getImageResFiles().get(i).getFormat()))
			{
				dirName = "SOURCE";
			}
			else if("AUDIO".equals(imageResFileList.getImageResFiles().get(i).getFormat()))
			{
				dirName = "AUDIO";
			}
			else if("AUDIO".equals(imageResFileList.getImageResFiles().get(i).getFormat()) || "VIDEO".equals(imageResFileList.getImageResFiles().get(i).getFormat()) || "MISC".equals(imageResFileList.getImageResFiles().get(i).getFormat()))
			{
				dirName = imageResFileList.getImageResFiles().get(i).getFormat();
			}

			// Several files that resolve to the same part name are added as several values under
			// one key of the MultiValueMap.
			form.add(dirName, resource);
		}

		HttpHeaders headers;
		headers = new HttpHeaders();
		headers.setContentType(new MediaType("multipart", "form-data"));
		
		HttpEntity<MultiValueMap<String, Object>> request = new HttpEntity<MultiValueMap<String, Object>>(form, headers);
		try
		{
			// The batch id is sent both in the path and as a form field.
			ResponseEntity<String> httpResponse = this.restTemplate.exchange(this.editorUrl + "uploaderfilereceiver/server/file/upload/"+batchId,
																	HttpMethod.POST, request, String.class );
			
			String isSuccess = httpResponse.getBody();
			if(isSuccess != null)
			{
				if(isSuccess.equalsIgnoreCase("1"))
				{
					return true;
				}
			}	
        } catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		
		return false;
	}
	
	
	/**
	 * Sends each data file under its own part name, "file0", "file1" and so on, and returns the
	 * record count that the server reports.
	 */
	public int doDataUpload(List<File> dataFileList, String collectionId, String batchId, String ticket, boolean isRecordAutoEnabled)
	{
		MultiValueMap<String, Object> form = new LinkedMultiValueMap<String, Object>();
		String formKey = "file";
		
		form.add("collectionId", collectionId);
		form.add("batchId", batchId);
		form.add("ticket", ticket);
		form.add("recordAutoEnabled", String.valueOf(isRecordAutoEnabled));
		
		for (int i = 0; i < dataFileList.size(); i++) 
		{
			FileSystemResource resource = new FileSystemResource(dataFileList.get(i));
			form.add(formKey+i, resource);
		}
		
		HttpHeaders headers;
		headers = new HttpHeaders();
		headers.setContentType(new MediaType("multipart", "form-data"));
		
		HttpEntity<MultiValueMap<String, Object>> request = new HttpEntity<MultiValueMap<String, Object>>(form, headers);
		
		try
		{
			ResponseEntity<String> httpResponse = this.restTemplate.exchange(this.editorUrl + "uploaderfilereceiver/file/data/upload/"+ batchId,
																	HttpMethod.POST, request, String.class );
			
			String recordCount = httpResponse.getBody();
			if(recordCount != null)
			{
				// isNumeric accepts digits only. For example, "12" gives 12, while "-1" or "3.5"
				// fall through to 0. A digit string too large for an int makes parseInt throw,
				// which the catch turns into 0.
				if(StringUtils.isNumeric(recordCount))
				{
					return Integer.parseInt(recordCount);
				}
			}
			
        } catch (Exception e) {
			e.printStackTrace();
			return 0;
		}
		return 0;
	}
	
	/**
	 * Follows the same part naming and count parsing as doDataUpload, but also sends the authority
	 * name. A failure is printed and gives 0.
	 */
	public int doAuthorityUpload(List<File> dataFileList, String collectionId, String batchId, String authorityName, String ticket)
	{
		MultiValueMap<String, Object> form = new LinkedMultiValueMap<String, Object>();
		
		form.add("collectionId", collectionId);
		form.add("batchId", batchId);
		form.add("authorityName", authorityName);
		form.add("ticket", ticket);
		for (int i = 0; i < dataFileList.size(); i++) 
		{
			form.add("file"+i, new FileSystemResource(dataFileList.get(i)));
		}
		
		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(new MediaType("multipart", "form-data"));
		
		HttpEntity<MultiValueMap<String, Object>> request = new HttpEntity<MultiValueMap<String, Object>>(form, headers);
		
		try
		{
			ResponseEntity<String> httpResponse = this.restTemplate.exchange(this.editorUrl + "uploaderfilereceiver/file/authority/upload/"+ batchId,
																	HttpMethod.POST, request, String.class );
			
			String recordCount = httpResponse.getBody();
			if(recordCount != null && StringUtils.isNumeric(recordCount))
			{
				return Integer.parseInt(recordCount);
			}
        } catch (Exception e) {
			e.printStackTrace();
		}
		return 0;
	}
	
	/**
	 * Attaches extra files to an existing media. The media id goes both in the form and in the
	 * path. The method returns true only for a body of "1".
	 */
	public boolean doSupplementalUpload(List<File> fileList, String collectionId, String srcMediaId, String ticket)
	{
		MultiValueMap<String, Object> form = new LinkedMultiValueMap<String, Object>();
		
		form.add("collectionId", collectionId);
		form.add("mediaId", srcMediaId);
		form.add("ticket", ticket);
		for (int i = 0; i < fileList.size(); i++) 
		{
			form.add("file"+i, new FileSystemResource(fileList.get(i)));
		}
		
		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(new MediaType("multipart", "form-data"));
		
		HttpEntity<MultiValueMap<String, Object>> request = new HttpEntity<MultiValueMap<String, Object>>(form, headers);
		
		try
		{
			ResponseEntity<String> httpResponse = this.restTemplate.exchange(this.editorUrl + "uploaderfilereceiver/file/supplemental/upload/"+ srcMediaId,
																	HttpMethod.POST, request, String.class );
			return StringUtils.equalsIgnoreCase(httpResponse.getBody(), "1");
        } catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}
	
	/**
	 * Sends one mapping file along with the auto-link settings. It returns 1 whenever the exchange
	 * does not throw, whatever the body says, and 0 otherwise.
	 */
	public int doMappingsUpload(File mappingFile, String collectionId, String batchId, int linkOption, String linkField, String ticket)
	{
		MultiValueMap<String, Object> form = new LinkedMultiValueMap<String, Object>();
		
		form.add("collectionId", collectionId);
		form.add("batchId", batchId);
		form.add("autoLinkOption", String.valueOf(linkOption));
		form.add("autoLinkField", linkField);
		form.add("ticket", ticket);
		
		FileSystemResource resource = new FileSystemResource(mappingFile);
		form.add("file", resource);
		
		HttpHeaders headers;
		headers = new HttpHeaders();
		headers.setContentType(new MediaType("multipart", "form-data"));
		
		HttpEntity<MultiValueMap<String, Object>> request = new HttpEntity<MultiValueMap<String, Object>>(form, headers);
		
		try
		{
			restTemplate.exchange(this.editorUrl + "uploaderfilereceiver/file/upload/mappings",	
															HttpMethod.POST, request, String.class );
		} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}
		return 1;
	}

	/**
	 * Sends a record-to-media map so the server can store links. It returns true only for a body
	 * of "1".
	 */
	public boolean requestSaveMediaMappings(Map<String, String> recordToMediaMappings, String collectionId, String batchId, String ticket)
	{
		MultiValueMap<String, Object> form = new LinkedMultiValueMap<String, Object>();
		
		form.add("collectionId", collectionId);
		form.add("batchId", batchId);
		form.add("ticket", ticket);
		// The plain Map is wrapped in StringMap so the converters can serialize it as a single
		// form part.
		form.add("recordToMediaMappings", new StringMap(recordToMediaMappings));

		HttpHeaders headers;
		headers = new HttpHeaders();
		headers.setContentType(new MediaType("multipart", "form-data"));
		
		HttpEntity<MultiValueMap<String, Object>> request = new HttpEntity<MultiValueMap<String, Object>>(form, headers);
		
		try
		{
			 ResponseEntity<String> httpResponse = this.restTemplate.exchange(this.editorUrl + "uploaderwebservice/saveMediaMappings",
																HttpMethod.POST, request, String.class );
			String isSuccess = httpResponse.getBody();
			
			if(isSuccess != null)
			{
				if(isSuccess.equalsIgnoreCase("1"))
				{
					return true;
				}
			}	
		}catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return false;
	}
	
	/**
	 * Fetches the field map of a collection. It returns null when the request fails or the wrapper
	 * is null.
	 */
	public LinkedHashMap<String, String> requestGetFieldList(
			String collectionId){
    	StringMap sl = null;	
    	try{
    		sl = restTemplate.getForObject(this.editorUrl + "uploaderwebservice/getFieldList?collectionId="+collectionId, StringMap.class);
    	}catch (Exception e) {
			e.printStackTrace();
		}
    	
    	try
    	{	
	    	if(sl == null)
	    	{
	    		return null;
	    	}
	    	// The cast succeeds only if getFieldMap returns a LinkedHashMap, which keeps the
	    	// server's field order. Any other Map type throws ClassCastException, which is caught
	    	// and turned into null.
	    	return (LinkedHashMap<String, String>) sl.getFieldMap();
    	}catch (Exception e) {
			e.printStackTrace();
		}

    	return null;
	}
	
	/**
	 * Renames a batch. Success means a non-null body equal to "1", ignoring case.
	 */
	public boolean requestChangeBatchName(String newBatchName, String collectionId, String batchId, String ticket)
	{
		MultiValueMap<String, Object> form = new LinkedMultiValueMap<String, Object>();
		form.add("batchName", newBatchName);
		form.add("collectionId", collectionId);
		form.add("batchId", batchId);
		form.add("ticket", ticket);

		HttpHeaders headers;
		headers = new HttpHeaders();
		headers.setContentType(new MediaType("multipart", "form-data"));
		
		HttpEntity<MultiValueMap<String, Object>> request = new HttpEntity<MultiValueMap<String, Object>>(form, headers);
		
		try
		{
			ResponseEntity<String> httpResponse = this.restTemplate.exchange(this.editorUrl + "uploaderwebservice/changeBatchName",
																HttpMethod.POST, request, String.class );
			String isSuccess = httpResponse.getBody();
			
			if(isSuccess != null)
			{
				if(isSuccess.equalsIgnoreCase("1"))
				{
					return true;
				}
			}
			
        } catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return false;
	}
	
	/**
	 * Returns the record as raw JSON text, or null when the request throws.
	 */
	public String requestGetRecordById(String collectionId, String recordId)
	{
		String jsonString = null;
	
		try{
    		jsonString = restTemplate.getForObject(this.editorUrl + "uploaderwebservice/getRecordById?collectionId="+collectionId+"&recordId="+recordId, String.class);
    	} catch (Exception e) {
			e.printStackTrace();
		}
		
		return jsonString;
	}
	
	/**
	 * Deletes one record. Success means a body of "1"; any other body or any exception gives
	 * false.
	 */
	public boolean requestDeleteRecordById(String collectionId, String recordId, String ticket)
	{
		MultiValueMap<String, Object> form = new LinkedMultiValueMap<String, Object>();
		form.add("collectionId", collectionId);
		form.add("recordId", recordId);
		form.add("ticket", ticket);

		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(new MediaType("multipart", "form-data"));
		
		HttpEntity<MultiValueMap<String, Object>> request = new HttpEntity<MultiValueMap<String, Object>>(form, headers);
		
		try
		{
			ResponseEntity<String> httpResponse = this.restTemplate.exchange(this.editorUrl + "uploaderwebservice/deleteRecordById",
															    			HttpMethod.POST, request, String.class );
			
			String isSuccess = httpResponse.getBody();
			
			if(!StringUtils.equalsIgnoreCase(isSuccess, "1"))
			{
				return false;
			}
			
        } catch (Exception e) {
        	e.printStackTrace();
        	return false;
		}
		
		return true;
	}

	/**
	 * Asks the server to auto-link records and media in a batch. Only 201 CREATED counts as
	 * success.
	 */
	public boolean requestAutoLinking(String collectionId, int autoLinkOption, String autoLinkField, String batchId, String ticket)
	{
		MultiValueMap<String, Object> form = new LinkedMultiValueMap<String, Object>();
		
		form.add("collectionId", collectionId);
		form.add("batchId", batchId);
		form.add("ticket", ticket);
		// Zero and negative options are both sent as "0", so -2 goes out as "0" and 3 as "3". A
		// null link field goes out as "".
		if(autoLinkOption > 0) form.add("autoLinkOption", String.valueOf(autoLinkOption));
		else form.add("autoLinkOption", "0");
		if(autoLinkField==null) form.add("autoLinkField", "");
		else form.add("autoLinkField", autoLinkField);
		
		HttpHeaders headers;
		headers = new HttpHeaders();
		headers.setContentType(new MediaType("multipart", "form-data"));
		
		HttpEntity<MultiValueMap<String, Object>> request = new HttpEntity<MultiValueMap<String, Object>>(form, headers);
		
		try
		{	
			ResponseEntity<String> httpResponse = this.restTemplate.exchange(this.editorUrl + "uploaderwebservice/doAutoLinking", 
																HttpMethod.POST, request, String.class );
			HttpStatus returnCode = httpResponse.getStatusCode();
			if(returnCode == HttpStatus.CREATED)
			{
				return true;
			}
			if(returnCode != null)
			{
				//  An error has occurred.  Attempt to retrieve cause of error from return headers.
				HttpHeaders hheaders = httpResponse.getHeaders();
				List<String> lunaStatus = hheaders.get("LunaStatus");
				if(lunaStatus != null)
				{
					logger.error("Error: return code: " + returnCode);
					for(String s : lunaStatus)
					{
						logger.error("Luna Status: " + s);
					}
				}
			}
			
        } catch (Exception e) {
			e.printStackTrace();
		}
		
		return false;
	}
	
	
	/**
	 * Reads the batch's media count as text and parses it. A null or non-numeric answer, or any
	 * exception, gives 0.
	 */
	public int requestGetMediaResultCountByBatchId(String mediaBatchId, String collectionId)
	{
		try{
    		String count = restTemplate.getForObject(this.editorUrl + "uploaderwebservice/getMediaResultCountByBatchId?mediaBatchId="+mediaBatchId+"&collectionId="+collectionId, String.class);
    		if(!StringUtils.isNumeric(count))
    		{
    			return 0;
    		}else{ 
    			return Integer.parseInt(count);
    		}
    	} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}
	}
	
	/**
	 * Parses the record count the same way as the media count method above, with the same fallback
	 * to 0.
	 */
	public int requestGetRecordCountByBatchId(String mediaBatchId, String collectionId)
	{
		try{
    		String count = restTemplate.getForObject(this.editorUrl + "uploaderwebservice/getRecordCountByBatchId?mediaBatchId="+mediaBatchId+"&collectionId="+collectionId, String.class);
    		if(!StringUtils.isNumeric(count))
    		{
    			return 0;
    		}else{ 
    			return Integer.parseInt(count);
    		}
    	} catch (Exception e) {
			e.printStackTrace();
			return 0;
		}
	}
	
	
	/**
	 * Encrypts clearText with the shared secret and sends it to the server. It then checks locally
	 * that the returned key matches the same clear text and secret.
	 */
	public String requestGetPrivateKey(String clearText)
	{
		String privateKey = "";
		boolean isPrivateKeyValid = false;
		
		String requestString =  PasswordEncryptUtils.encrypt(clearText, this.sharedSecretKey, null);
		
		MultiValueMap<String, Object> form = new LinkedMultiValueMap<String, Object>();
		
		form.add("requestString", requestString);
		// The algorithm name is sent as a plain form field next to the encrypted request string.
		form.add("algorithm", "PBEWithMD5AndDES");
		
		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(new MediaType("multipart", "form-data"));
		
		HttpEntity<MultiValueMap<String, Object>> request = new HttpEntity<MultiValueMap<String, Object>>(form, headers);
		
		// Retry up to 10 times until the returned key validates
		int n = 0;
		while (!isPrivateKeyValid)
		{	
			try
			{
				// Each attempt resends the same prepared request entity.
				ResponseEntity<String> httpResponse = restTemplate.exchange(this.editorUrl + "uploaderwebservice/getPrivateKey", HttpMethod.POST, request, String.class );
				privateKey = httpResponse.getBody();
				
				isPrivateKeyValid = UploaderSecurityService.isPrivateKeyValid(privateKey, clearText, this.sharedSecretKey);
			
	        } catch (Exception e) {
				e.printStackTrace();
				// A single failed attempt ends the loop at once and returns null, without further
				// retries.
				return null;
			}
			
			n++;
			// The counter is checked after each attempt, so at most ten requests are made. If none
			// of them validates, the last key received is still returned.
			if(n >= 10)
			{
				break;
			}
		}

		return privateKey;
	}
	
	/**
	 * Puts the user name into the query string and returns the server's allowed-extension list as
	 * raw text, or null on failure.
	 */
	public String requestAllowedFileExtensions(String username){
		
		String fileExtensions = null;
		
		try{
    		fileExtensions = restTemplate.getForObject(this.editorUrl + "uploaderwebservice/file/extensions/allowed?username="+username, String.class);
    	} catch (Exception e) {
			e.printStackTrace();
		}
		
		return fileExtensions;
	}
	
	/**
	 * The name list follows the same rule as requestGetMediasByFilenames: null means no filter,
	 * and blank means an immediate null. The batch id is always sent.
	 */
	public List<FileImportStatus> requestFileImportStatus(String mediaBatchId, String nameList)
	{
		MultiValueMap<String, Object> form = new LinkedMultiValueMap<String, Object>();
		
		if(nameList != null)
		{
			if(StringUtils.isBlank(nameList))
			{
				return null;
			}
			form.add("fileNames", nameList);
		}
		form.add("batchId", mediaBatchId);
		
		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(new MediaType("multipart", "form-data"));
		HttpEntity<MultiValueMap<String, Object>> request = new HttpEntity<MultiValueMap<String, Object>>(form, headers);
		
		FileImportStatusList statusList = null;
		
		try
		{
			ResponseEntity<FileImportStatusList> httpResponse = restTemplate.exchange(this.editorUrl 
														+ "uploaderwebservice/fileimport/status"
														, HttpMethod.POST, request, FileImportStatusList.class );
			
			// The body is kept even when the status is METHOD_FAILURE. In that case the LunaStatus
			// details are logged and whatever list came back is still returned.
			statusList = httpResponse.getBody();
			HttpStatus returnCode = httpResponse.getStatusCode();
			if(returnCode == HttpStatus.METHOD_FAILURE)
			{
				//  An error has occurred.  Attempt to retrieve cause of error from return headers.
				HttpHeaders hheaders = httpResponse.getHeaders();
				List<String> lunaStatus = hheaders.get("LunaStatus");
				if(lunaStatus != null)
				{
					logger.error("Error: return code: " + returnCode);
					for(String s : lunaStatus)
					{
						logger.error("Luna Status: " + s);
					}
				}
			}
			
        } 
        catch (Exception e) 
        {
			e.printStackTrace();
		}

		// Guards the unwrap below. A failed request or an empty response gives null instead of an
		// exception.
		if(statusList == null)
		{
			return null;
		}
		return statusList.getFileImportStatusList();
	}
	
	
	/**
	 * Downloads the batch's data import log and saves it in the filePath directory, named from the
	 * Content-Disposition header. It returns the saved file's absolute path, or null on failure.
	 */
	public String requestDataImportLog(String collectionId, String batchId, String filePath)
	{
		File f = null;
		try {
			ResponseEntity<Resource> httpResponse = this.restTemplate.exchange(this.editorUrl 
					+ "uploaderfilereceiver/file/upload/data/log/collectionId/"+collectionId + "/batchId/"+batchId,
    				HttpMethod.GET, null, Resource.class );

            HttpHeaders header = httpResponse.getHeaders();
            Resource r = httpResponse.getBody();
            // A missing Content-Disposition header makes get return null, and the exception that
            // follows is caught and gives null.
            String headerString = header.get("Content-Disposition").get(0);
            // Keep only the last path element so the file stays inside filePath
            String filename = new File(headerString.substring(headerString.indexOf('=')+1)).getName();
            
            // Only a ByteArrayResource body is written out. The stream is opened with append set
            // to false, so an existing file of the same name is overwritten.
            if (r instanceof ByteArrayResource) 
            {
            	ByteArrayResource bar = (ByteArrayResource) r;
            	f = new File(filePath, filename);
				if(!f.exists()) f.createNewFile();
				
				try (FileOutputStream fos=new FileOutputStream(f,false)) {
					fos.write(bar.getByteArray());
				}
			}
	            
		}
		catch (Exception e) {
			e.printStackTrace();
			return null;
		}
		return f.getAbsolutePath();
	}
	
	/**
	 * A 202 ACCEPTED answer means a log exists. A client error (4xx) is treated as "no log" and is
	 * not printed. Other failures are printed and give false.
	 */
	public boolean checkDataImportLogExists(String collectionId, String batchId)
	{
		try
		{
			ResponseEntity<String> httpResponse = restTemplate.getForEntity(this.editorUrl + "uploaderfilereceiver/file/upload/data/logs/existing/collectionId/"+collectionId +"/batchId/"+batchId, String.class);
			
			HttpStatus returnCode = httpResponse.getStatusCode();
			if(returnCode == HttpStatus.ACCEPTED)
			{
				return true;
			}
			else if(returnCode == HttpStatus.METHOD_FAILURE)
			{
				return false;
			}
        }
		catch(HttpClientErrorException he)
		{
			return false;
		}
		catch (Exception e) 
        {
			e.printStackTrace();
			return false;
		}
		return false;
	}

	/**
	 * Links one file to records. If filename is null, no request is made and the method returns 0.
	 */
	public int requestSingleMediaLinking(String filename, String collectionId, int linkOption, String linkField, String batchId, String ticket)
	{
		int toReturn = 0;
		MultiValueMap<String, Object> form = new LinkedMultiValueMap<String, Object>();
		
		form.add("collectionId", collectionId);
		form.add("batchId", batchId);
		form.add("ticket", ticket);
		if(filename != null)
		{
		form.add("filename", filename);
		// Options are normalized the same way as in requestAutoLinking: values of zero or less
		// become "0", and a null field becomes "".
		if(linkOption > 0) form.add("linkOption", String.valueOf(linkOption));
		else form.add("linkOption", "0");
		if(linkField==null) form.add("linkField", "");
		else form.add("linkField", linkField);
		
		HttpHeaders headers;
		headers = new HttpHeaders();
		headers.setContentType(new MediaType("multipart", "form-data"));
		
		HttpEntity<MultiValueMap<String, Object>> request = new HttpEntity<MultiValueMap<String, Object>>(form, headers);
		
			try
			{	
				ResponseEntity<String> httpResponse = this.restTemplate.exchange(this.editorUrl + "uploaderwebservice/links", 
																	HttpMethod.POST, request, String.class );
				HttpStatus returnCode = httpResponse.getStatusCode();
				// On 201, the link count is read from the numOfLinks header. Another non-null
				// status logs the LunaStatus details and leaves the result at 0.
				if(returnCode == HttpStatus.CREATED)
				{
					HttpHeaders hheaders = httpResponse.getHeaders();
					List<String> numOfLinks = hheaders.get("numOfLinks");
					if(numOfLinks != null)
					{
						for(String s : numOfLinks)
						{
							logger.debug("Number of links for [" + filename + "]: " + s);
							
							try
							{
								// The last value that parses wins, and non-numeric values are
								// skipped silently. For example, ["3","x"] gives 3.
								toReturn = Integer.parseInt(s);
							}
							catch (Exception e)
							{
							}
						}
					}
					return toReturn;
				}
				if(returnCode != null)
				{
					//  An error has occurred.  Attempt to retrieve cause of error from return headers.
					HttpHeaders hheaders = httpResponse.getHeaders();
					List<String> lunaStatus = hheaders.get("LunaStatus");
					if(lunaStatus != null)
					{
						logger.error("Error: return code: " + returnCode);
						for(String s : lunaStatus)
						{
							logger.error("Luna Status: " + s);
						}
					}
				}
				
	        } catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return toReturn;
	}
	
	/**
	 * Not injected, so the owner must set it before any request. The value needs a trailing "/".
	 */
	public void setEditorUrl(String editorUrl) {
		this.editorUrl = editorUrl;
	}
	
	/**
	 * Autowired, so Spring injects the RestTemplate that every request uses.
	 */
	@Autowired
	public void setRestTemplate(RestTemplate restTemplate) {
		this.restTemplate = restTemplate;
	}
	
	/**
	 * The injected value is used only by requestGetPrivateKey.
	 */
	@Autowired
	public void setSharedSecretKey(String sharedSecretKey) {
		this.sharedSecretKey = sharedSecretKey;
	}
	
	/**
	 * Set before initialize, which is the only method that reads it.
	 */
	@Autowired
	public void setAuthUsername(String authUsername) {
		this.authUsername = authUsername;
	}
	
	/**
	 * Set before initialize, which encodes it into the Authc header.
	 */
	@Autowired
	public void setAuthPassword(String authPassword) {
		this.authPassword = authPassword;
	}
}
