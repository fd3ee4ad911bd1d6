/*
 * Implements the upload-service interface by turning each username-based call into a ticket-based
 * UploaderClient call. The client does the actual work. Every user-scoped method follows the same
 * steps: request the user's private key from the client, pass the username and key to
 * UploaderSecurityService.generateTicket, then forward the remaining arguments plus the ticket to
 * the matching client method. The client's result is returned unchanged. The only shared state is
 * the uploaderClient reference, which setUploaderClient must fill before any call.
 */
package com.talrabex.uploader.service;

import com.talrabex.uploader.client.UploaderClient;
import com.lunaimaging.inscribe.domain.jaxb.ImageResFileList;
import com.lunaimaging.inscribe.service.UploaderSecurityService;

import java.io.File;
import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * Delegates to UploaderClient. Each user-scoped method first fetches the user's private key, then
 * builds a ticket with UploaderSecurityService. So every operation makes two client calls and
 * signs with a fresh ticket.
 */
public class ClientFileUploadServiceImpl implements ClientFileUploadService, Serializable {

    /**
     * Fixes the serialization version, so serialized instances stay readable after compatible
     * changes to this class.
     */
    private static final long serialVersionUID = 7903448076124140043L;

    /**
     * Must be set through setUploaderClient before any method is called.
     */
    UploaderClient uploaderClient;

    /**
     * This is the only method that sends no ticket.
     */
    public boolean requestFileExistCheck(ImageResFileList imageResFileList,
                                         String collectionId,
                                         int batchId) {
        // No username is taken, so there is no key lookup, and the int batchId is passed through
        // to the client as is.
        return uploaderClient.requestFileExistCheck(imageResFileList, collectionId, batchId);
    }

    public boolean doMediaUpload(ImageResFileList imageResFileList,
                                 String collectionId,
                                 String batchId,
                                 String username) {

        // If uploaderClient was never set, this first dereference throws a NullPointerException
        // before any ticket is built.
        String privateKey = uploaderClient.requestGetPrivateKey(username);
	    // The ticket is built per call and never cached, so a changed private key takes effect on
	    // the next request.
	    String ticket = UploaderSecurityService.generateTicket(username, privateKey, null);

        // The username itself is not passed on; only the ticket built from it reaches the client.
        return uploaderClient.doMediaUpload(imageResFileList, collectionId, batchId, ticket);

    }

    public boolean doMediaUpload(ImageResFileList imageResFileList,
                                 String collectionId,
                                 String batchId,
                                 String uploadName,
                                 String username) {

        String privateKey = uploaderClient.requestGetPrivateKey(username);
	    String ticket = UploaderSecurityService.generateTicket(username, privateKey, null);

        // uploadName sits between batchId and ticket here, keeping the same relative place it has
        // in this method's own signature.
        return uploaderClient.doMediaUpload(imageResFileList, collectionId, batchId, uploadName, ticket);
    }

    public int doAuthorityUpload(List<File> dataFileList,
                                 String collectionId,
                                 String batchId,
                                 String username,
                                 String authorityName) {

        String privateKey = uploaderClient.requestGetPrivateKey(username);
	    String ticket = UploaderSecurityService.generateTicket(username, privateKey, null);

        // The order differs from this method's own parameters: authorityName moves ahead of the
        // ticket, which comes last.
        return uploaderClient.doAuthorityUpload(dataFileList, collectionId, batchId, authorityName, ticket);
    }

    public boolean doSupplementalUpload(List<File> fileList,
                                        String collectionId,
                                        String srcMediaId,
                                        String username) {

        String privateKey = uploaderClient.requestGetPrivateKey(username);
	    String ticket = UploaderSecurityService.generateTicket(username, privateKey, null);

        // srcMediaId takes the slot that batchId holds in the other upload calls, so the files
        // attach to that existing media rather than to a batch.
        return uploaderClient.doSupplementalUpload(fileList, collectionId, srcMediaId, ticket);
    }

    public int doDataUpload(List<File> dataFileList,
                            String collectionId,
                            String batchId,
                            String username,
                            boolean isRecordAutoEnabled) {

        String privateKey = uploaderClient.requestGetPrivateKey(username);
	    String ticket = UploaderSecurityService.generateTicket(username, privateKey, null);

        // Here the ticket goes before isRecordAutoEnabled, unlike the other client calls, where
        // the ticket is the last argument.
        int recordCount = uploaderClient
                                .doDataUpload(dataFileList, collectionId, batchId, ticket, isRecordAutoEnabled);

        return recordCount;
    }

    public int doMappingFileUpload(File mappingFile,
                                   String collectionId,
                                   String batchId,
                                   int linkOption,
                                   String linkField,
                                   String username) {

        String privateKey = uploaderClient.requestGetPrivateKey(username);
	    String ticket = UploaderSecurityService.generateTicket(username, privateKey, null);

	    // The status from doMappingsUpload is returned unchanged.
	    int status = uploaderClient.doMappingsUpload(mappingFile, collectionId, batchId, linkOption, linkField, ticket);

        // This is an int status from the client, not a boolean, so callers must read its meaning
        // from the client side.
        return status;
    }

    public boolean requestSaveMediaMappings(Map<String, String> recordToMediaMappings,
                                     String collectionId,
                                     String batchId,
                                     String username) {

        String privateKey = uploaderClient.requestGetPrivateKey(username);
	    String ticket = UploaderSecurityService.generateTicket(username, privateKey, null);

        return uploaderClient.requestSaveMediaMappings(recordToMediaMappings, collectionId, batchId, ticket);
    }

	public boolean requestAutoLinking(String collectionId,
                                      int autoLinkOption,
                                      String mappingField,
                                      String batchId,
                                      String username) {
		// Same key-then-ticket sequence as the other user-scoped methods.
		String privateKey = uploaderClient.requestGetPrivateKey(username);
		String ticket = UploaderSecurityService.generateTicket(username, privateKey, null);

        // mappingField and batchId are both Strings, so swapping them would still compile; keep
        // this order exactly as the client method declares it.
        return uploaderClient.requestAutoLinking(collectionId, autoLinkOption, mappingField, batchId, ticket);
	}

    public int requestSingleMediaLinking(String filename,
                                         String collectionId,
                                         int linkOption,
                                         String mappingField,
                                         String batchId,
                                         String username) {
		String privateKey = uploaderClient.requestGetPrivateKey(username);
		String ticket = UploaderSecurityService.generateTicket(username, privateKey, null);

        // The link count comes straight from the client for this single filename, with no local
        // check or adjustment.
        return uploaderClient
                .requestSingleMediaLinking(filename, collectionId, linkOption, mappingField, batchId, ticket);
	}

    /**
     * There is no null check, so passing null makes every method fail with a NullPointerException
     * on its first client call.
     */
    public void setUploaderClient(UploaderClient uploaderClient) {
        this.uploaderClient = uploaderClient;
    }

}
