package com.talrabex.uploader.control;

import com.talrabex.uploader.SessionManager;
import com.talrabex.uploader.processor.MediaProcessorRunner;
import com.talrabex.uploader.processor.MediaProcessorRunnerManager;
import com.talrabex.uploader.service.MediaBatchService;
import com.talrabex.uploader.servlet.view.JsonView;
import com.talrabex.uploader.util.MediaBatchUtil;
import com.lunaimaging.inscribe.domain.MediaBatch;
import com.lunaimaging.inscribe.domain.MediaBatchElement;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.fileupload.servlet.ServletFileUpload;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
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

    private MediaBatchService mediaBatchService = null;
    private MediaProcessorRunnerManager mediaProcessorRunnerManager = null;
    private MessageSource messageSource;

    public static final String SEP = System.getProperty("file.separator");
    public final static String JSON = "application/json";
    public final static int BUF_SIZE = 4 * 1024;

    protected final Log logger = LogFactory.getLog(getClass());

    public FileUploadController() {
        super();
    }


    @RequestMapping(value = "/index.htm", method = RequestMethod.GET)
    public ModelAndView processRequest() {
        ModelAndView mv = new ModelAndView("home");

        return mv;
    }

    @RequestMapping(value = "/upload", method = RequestMethod.GET)
    public ModelAndView uploadForm(@RequestParam(value = "batchId", required = true, defaultValue = "") String batchId,
                                   @RequestParam(value = "collectionId", required = true, defaultValue = "") String collectionId) {
        ModelAndView mv = new ModelAndView("upload");
        mv.addObject("batchId", batchId);
        mv.addObject("collectionId", collectionId);

        return mv;
    }

    @RequestMapping(value = "/upload", method = RequestMethod.POST)
    public Object doUpload(@RequestParam(value = "batchId", required = true, defaultValue = "") String batchId,
                           @RequestParam(value = "collectionId", required = true, defaultValue = "") String collectionId,
                           @RequestParam(value = "mappingRecordId", required = true, defaultValue = "") String mappingRecordId,
                           HttpServletRequest request, HttpServletResponse response) throws IOException {

        Object toReturn = "";

        Boolean bIsUploadSource = false;
        Boolean bRecordAutoEnabled = false;
        Boolean bMediaAutoEnabled = false;
        String username = SessionManager.getUsername(request);

        // Grab the upload settings from the session
        bIsUploadSource = SessionManager.getUploadSource(request);
        bRecordAutoEnabled = SessionManager.getAutoEnableRecord(request, true);
        bMediaAutoEnabled = SessionManager.getAutoEnableMedia(request, true);

        // Grab the updated autoLinkField set
        String autoLinkField = SessionManager.getAutoLinkField(request);
        int linkOption = SessionManager.getAutoLinkOption(request);

        if (!StringUtils.equalsIgnoreCase(SessionManager.getBatchInContext(request).toString(), batchId) ||
                !StringUtils.equalsIgnoreCase(SessionManager.getCollectionInContext(request), collectionId)) {
            logger.error("Error: Invalid collectionId or batchId, Batch ID=" + batchId + " Collection ID=" + collectionId);
        }

        boolean isMultipart = ServletFileUpload.isMultipartContent(request);
        String path = mediaProcessorRunnerManager.getQueueFileDir() + SEP + "temp";

        if (isMultipart) {

            MultipartHttpServletRequest multipartRequest = (MultipartHttpServletRequest) request;
            MultiValueMap<String, MultipartFile> map = multipartRequest.getMultiFileMap();
            multipartRequest.getParameterMap();

            List<MultipartFile> fileList = null;

            List<Map<String, String>> result = new ArrayList<Map<String, String>>();
            Map<String, String> uploadResult = new HashMap<String, String>();

            if (map != null) {

                Iterator iter = map.keySet().iterator();
                boolean isMediaBatchChanged = false;

                while (iter.hasNext()) {
                    String key = (String) iter.next();
                    fileList = map.get(key);

                    for (MultipartFile mpf : fileList) {

                        MediaBatchElement thisBatchElement = null;

                        File batchDir = new File(path + SEP + batchId);
                        File localFile = new File(path + SEP + batchId + SEP + mpf.getOriginalFilename());
                        if (!isWithinFolder(new File(path), batchDir) || !isWithinFolder(batchDir, localFile)) {
                            logger.error("Error: Invalid upload location, Batch ID=" + batchId + " File=" + mpf.getOriginalFilename());
                            uploadResult.put("icon_class", "licon-error");
                            uploadResult.put("error", mpf.getOriginalFilename() + " " + messageSource.getMessage("batch.error.updating.media.batch", null, Locale.US));
                            List<Map<String, String>> jsonObjects = new ArrayList();
                            jsonObjects.add(uploadResult);
                            toReturn = (Object) (jsonObjects);
                            continue;
                        }

                        //We have to do following checks if its media file
                        if (!(mpf.getOriginalFilename().endsWith(".csv")) && !(mpf.getOriginalFilename().endsWith(".xls"))
                                && !(mpf.getOriginalFilename().endsWith(".xml")) && !(mpf.getOriginalFilename().endsWith(".mrc"))) {

                            //Check if the element already exists in the batch.
                            MediaBatch theBatch = mediaBatchService.getMediaBatchById(batchId, collectionId, String.valueOf(SessionManager.getAuthenticatedEntity(request).getId()));
                            if (MediaBatchUtil.containsBatchElement(mpf.getOriginalFilename(), theBatch)) {

                                uploadResult.put("icon_class", "licon-error");
                                uploadResult.put("error", mpf.getOriginalFilename() + " " + messageSource.getMessage("batch.item.already.exists", null, Locale.US));
                                List<Map<String, String>> jsonObjects = new ArrayList();
                                jsonObjects.add(uploadResult);
                                toReturn = (Object) (jsonObjects);
                                continue;
                            }

                            //Updating Media Batch Xml File
                            try {

                                thisBatchElement = new MediaBatchElement(path + SEP + batchId + SEP + mpf.getOriginalFilename(), mpf.getOriginalFilename());

                                MediaBatch updatedMediaBatch = mediaBatchService.updateBatchElement(batchId, collectionId, thisBatchElement, username);

                                MediaBatchElement updatedMbe = MediaBatchUtil.getBatchElementByName(mpf.getOriginalFilename(), updatedMediaBatch);
                                uploadResult.put("batchElementId", String.valueOf(updatedMbe.getBatchElementId()));

                            } catch (Exception e) {

                                uploadResult.put("icon_class", "licon-error");
                                uploadResult.put("error", mpf.getOriginalFilename() + " " + messageSource.getMessage("batch.error.updating.media.batch", null, Locale.US));
                                List<Map<String, String>> jsonObjects = new ArrayList();
                                jsonObjects.add(uploadResult);
                                toReturn = (Object) (jsonObjects);
                                continue;
                            }

                        } else {
                            uploadResult.put("isDataFile", "true");
                        }

                        //Writing the uploaded file to hard disk, in a folder per batch.
                        batchDir.mkdirs();
                        OutputStream out = new FileOutputStream(localFile);
                        out.write(mpf.getBytes());
                        out.close();

                        // Adding a new media processor instance with all the param.
                        MediaProcessorRunner mpr = new MediaProcessorRunner();
                        if (StringUtils.isNotBlank(mappingRecordId)) {
                            mpr.init(batchId, collectionId, localFile, path, mappingRecordId, bIsUploadSource, bRecordAutoEnabled, bMediaAutoEnabled, username, String.valueOf(SessionManager.getAuthenticatedEntity(request).getId()));
                        } else {
                            mpr.init(batchId, collectionId, localFile, path, bIsUploadSource, linkOption, autoLinkField, bRecordAutoEnabled, bMediaAutoEnabled, username, String.valueOf(SessionManager.getAuthenticatedEntity(request).getId()));
                        }
                        mediaProcessorRunnerManager.addItemToQueue(mpr);

                        //Creating data for Fourm Response
                        uploadResult.put("name", mpf.getOriginalFilename());
                        uploadResult.put("thumbnail_url", "/uploader/resources/images/ajax-loader.gif");

                        List<Map<String, String>> jsonObjects = new ArrayList();
                        jsonObjects.add(uploadResult);
                        toReturn = (Object) (jsonObjects);

                    } //end of for loop.
                }
            }

            return JsonView.Render(toReturn, request, response);
        } else {
            return JsonView.Render(null, request, response);
        }
    }

    private static boolean isWithinFolder(File base, File target) throws IOException {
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
    public void setMediaProcessorRunnerManager(MediaProcessorRunnerManager mediaProcessorRunnerManager) {
        this.mediaProcessorRunnerManager = mediaProcessorRunnerManager;
    }

    @Autowired
    public void setMessageSource(MessageSource messageSource) {
        this.messageSource = messageSource;
    }


}
