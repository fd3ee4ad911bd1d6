/*
 * Declares the client-side upload operations for a collection: media, data, authority,
 * supplemental and mapping-file uploads, plus requests to check files, save mappings and link
 * media. Each method takes a collectionId, and most also take a batchId and a username.
 */
package com.talrabex.uploader.service;

import com.lunaimaging.inscribe.domain.jaxb.ImageResFileList;

import java.io.File;
import java.util.List;
import java.util.Map;

public interface ClientFileUploadService {

    /**
     * Takes batchId as an int, while the other methods take it as a String, so callers holding a
     * String id must convert it first.
     */
    boolean requestFileExistCheck(ImageResFileList imageResFileList,
                                  String collectionId,
                                  int batchId);
    /**
     * This overload takes no uploadName; the one below adds it between batchId and username.
     */
    boolean doMediaUpload(ImageResFileList imageResFileList,
                          String collectionId,
                          String batchId,
                          String username);
    /**
     * The same upload under the given upload name (a book's name).
     */
    boolean doMediaUpload(ImageResFileList imageResFileList,
                          String collectionId,
                          String batchId,
                          String uploadName,
                          String username);
    /**
     * Returns an int rather than the boolean the media uploads return.
     */
    int doDataUpload(List<File> dataFileList,
                     String collectionId,
                     String batchId,
                     String username,
                     boolean isRecordAutoEnabled);
    /**
     * Imports the data files into the named authority. Returns the number of records processed.
     */
    int doAuthorityUpload(List<File> dataFileList,
                          String collectionId,
                          String batchId,
                          String username,
                          String authorityName);
    /**
     * Adds the files to the existing media srcMediaId.
     */
    boolean doSupplementalUpload(List<File> fileList,
                                 String collectionId,
                                 String srcMediaId,
                                 String username);
    /**
     * Takes a single mapping file, unlike the data and authority uploads, which take a list.
     */
    int doMappingFileUpload(File mappingFile,
                            String collectionId,
                            String batchId,
                            int linkOption,
                            String linkField,
                            String username);
    /**
     * Because the pairs come in a Map, each key can appear only once, so one call carries at most
     * one value per key.
     */
    boolean requestSaveMediaMappings(Map<String, String> recordToMediaMappings,
                                     String collectionId,
                                     String batchId,
                                     String username);
    /**
     * batchId comes after the option and field arguments here, and all arguments but
     * autoLinkOption are Strings, so the argument order must be checked when calling.
     */
    boolean requestAutoLinking(String collectionId,
                               int autoLinkOption,
                               String mappingField,
                               String batchId,
                               String username);
    /**
     * Links one filename and returns an int, while requestAutoLinking returns a boolean.
     */
    int requestSingleMediaLinking(String filename,
                                  String collectionId,
                                  int linkOption,
                                  String mappingField,
                                  String batchId,
                                  String username);
}
