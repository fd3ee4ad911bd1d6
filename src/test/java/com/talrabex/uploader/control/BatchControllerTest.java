/*
 * Drives the batch and collection pages through Browser sessions signed in as admin, editor, guest
 * and viewer. Results are checked in three places: the model of the answered view, the Shiro
 * session read back through the SessionDAO using the browser's SSOcookie as session id, and
 * EDITOR's stored batches, records, media and links. Uploads finish in the background queue, so
 * the helpers wait with await before anything is asserted. Each test makes its own batch, so tests
 * can share the application and EDITOR; the collection counts depend on the collections EDITOR
 * offers each user.
 */
package com.talrabex.uploader.control;

import static com.talrabex.uploader.TestApp.EDITOR;
import static com.talrabex.uploader.TestApp.await;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.delete;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.post;

import com.talrabex.uploader.SessionManager.SessionAttributeNames;
import com.talrabex.uploader.TestApp;
import com.talrabex.uploader.TestApp.Browser;
import com.talrabex.uploader.service.MediaBatchService;
import com.lunaimaging.inscribe.domain.Collection;
import com.lunaimaging.inscribe.domain.MediaBatch;
import com.lunaimaging.inscribe.domain.MediaBatchElement;

import java.awt.Color;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.shiro.session.Session;
import org.apache.shiro.session.mgt.eis.SessionDAO;
import org.junit.jupiter.api.Test;
import org.springframework.test.web.servlet.MvcResult;

/**
 * Collections, batches and what the batch page offers, checked in the Editor.
 */
class BatchControllerTest {

	private static final String DEMO = "DEMO~1~1";

	private static Session session(Browser browser) throws Exception {
		// The SSOcookie value is used directly as the session id to read the server-side session.
		return TestApp.bean(SessionDAO.class).readSession(browser.cookie);
	}

	private static long id(String batchId) {
		return Long.parseLong(batchId);
	}

	/**
	 * Posts one file with batchId and collectionId DEMO and answers the response body as text.
	 */
	private static String upload(Browser browser, String batchId, String name, byte[] content) throws Exception {
		return browser.upload("/upload", new String[] { "batchId", batchId, "collectionId", DEMO }, name, content)
				.getResponse().getContentAsString();
	}

	/**
	 * Waits until EDITOR holds media with this batch id and file name, then runs the same filter
	 * again to answer that media's id, since await answers nothing.
	 */
	private static long mediaNamed(String batchId, String fileName) throws InterruptedException {
		await(fileName + " processed", () -> EDITOR.getMediaEntries().values().stream().anyMatch(
				m -> m.batchId == id(batchId) && fileName.equals(m.media.getFileName())));
		return EDITOR.getMediaEntries().values().stream().filter(
				m -> m.batchId == id(batchId) && fileName.equals(m.media.getFileName())).findFirst().get().media.getMediaId();
	}

	/**
	 * The count must match exactly, so a batch with one record more than expected also waits until
	 * the 60-second timeout.
	 */
	private static void awaitRecords(String batchId, int count) throws InterruptedException {
		await(count + " records", () -> EDITOR.getRecords().values().stream().filter(r -> r.batchId == id(batchId)).count() == count);
	}

	/**
	 * Takes any record of the batch; the tests that use it upload a single data row, so there is
	 * only one.
	 */
	private static String firstRecordId(String batchId) {
		return EDITOR.getRecords().values().stream().filter(r -> r.batchId == id(batchId)).findFirst().get().recordId;
	}

	@Test
	@SuppressWarnings("unchecked")
	void collectionsListsThoseTheUserMayUploadTo() throws Exception {
		MvcResult admin = Browser.signedIn("admin").get("/collections.htm");
		// admin may upload to three collections, editor only to DEMO~2~1.
		assertEquals(3, ((List<Collection>) admin.getModelAndView().getModel().get("collectionList")).size());
		List<Collection> limited = (List<Collection>) Browser.signedIn("editor").get("/collections.htm")
				.getModelAndView().getModel().get("collectionList");
		assertEquals(1, limited.size());
		assertEquals("DEMO~2~1", limited.get(0).getCollectionIdString());
	}

	@Test
	void collectionsWithoutPermissionExplain() throws Exception {
		Map<String, Object> noCollection = Browser.signedIn("guest").get("/collections.htm").getModelAndView().getModel();
		assertTrue(((String) noCollection.get("error")).contains("any collection"));
		assertEquals("http://localhost", noCollection.get("redirectUrl"));
		Map<String, Object> noUploader = Browser.signedIn("viewer").get("/collections.htm").getModelAndView().getModel();
		assertTrue(((String) noUploader.get("error")).contains("use the uploader"));
		assertNull(noUploader.get("redirectUrl"));
	}

	@Test
	void choosingCollectionPutsItInContextAndOpensLatestBatch() throws Exception {
		Browser browser = Browser.signedIn("admin");
		browser.get("/collections.htm");
		// newBatch visits the collection, creates a batch and opens it, so this batch is the
		// latest one in DEMO~2~1.
		String batchId = browser.newBatch("DEMO~2~1");
		// Choosing the collection again redirects to that latest batch rather than to a new one.
		assertEquals("/batch/" + batchId, browser.get("/collection/DEMO~2~1").getResponse().getRedirectedUrl());
		// The session keeps the chosen collection twice: its id string under CURRENT_COLLECTION
		// and the Collection object under UPLOADER_THIS_COLLECTION.
		assertEquals("DEMO~2~1", session(browser).getAttribute(SessionAttributeNames.CURRENT_COLLECTION.toString()));
		Collection chosen = (Collection) session(browser).getAttribute(SessionAttributeNames.UPLOADER_THIS_COLLECTION.toString());
		assertEquals("DEMO~2~1", chosen.getCollectionIdString());

		Browser limited = Browser.signedIn("editor");
		// editor may not use DEMO, so choosing it sends the browser back to the collection list.
		assertEquals("/collections.htm", limited.get("/collection/" + DEMO).getResponse().getRedirectedUrl());
	}

	@Test
	void createBatchMakesItInTheEditor() throws Exception {
		Browser browser = Browser.signedIn("editor");
		browser.get("/collection/DEMO~2~1");
		// Creating answers a redirect such as "/batch/17"; the id after the "/batch/" prefix is
		// looked up in EDITOR.
		String location = browser.get("/batch/create").getResponse().getRedirectedUrl();
		MediaBatch batch = EDITOR.getBatch(id(location.substring("/batch/".length())));
		assertEquals("DEMO~2~1", batch.getCollectionId());
		assertEquals("editor", batch.getUsername());
	}

	@Test
	@SuppressWarnings("unchecked")
	void batchPageShowsTheBatch() throws Exception {
		Browser browser = Browser.signedIn("admin");
		String batchId = browser.newBatch(DEMO);
		// One data row whose "File Name" column becomes the record's "filename" field, read back
		// below.
		upload(browser, batchId, "records.csv", "File Name,Title\npage-a,A\n".getBytes(StandardCharsets.UTF_8));
		awaitRecords(batchId, 1);
		Map<String, Object> model = browser.get("/batch/" + batchId).getModelAndView().getModel();
		assertEquals("Demo Images", model.get("collectionName"));
		assertEquals(id(batchId), ((MediaBatch) model.get("thisBatch")).getBatchId());
		// The display fields are the lower-case field keys, as the model shows them for a batch
		// with no saved settings.
		assertEquals(List.of("filename", "title", "creator", "date"), model.get("displayFields"));
		assertEquals(1, model.get("recordCount"));
		assertEquals("page-a", ((List<com.lunaimaging.orion.editor.domain.InscribeMediaRecord>) model.get("recordList"))
				.get(0).getFieldValueMap().get("filename"));
		// The allowed extensions come as one '|'-separated string, so "|png|" matches png only as
		// a whole entry.
		assertTrue(((String) model.get("allowedFileExtensions")).contains("|png|"));
		assertEquals("filename", model.get("autoLinkField"));
		assertEquals(3, model.get("autoLinkOption"));
	}

	@Test
	void settingsGoIntoTheSession() throws Exception {
		Browser browser = Browser.signedIn("admin");
		browser.newBatch(DEMO);
		// Posted after newBatch so the settings apply in a session that already has a collection
		// and batch open.
		browser.perform(post("/batch/settings").param("autoEnableMedia", "false").param("autoEnableRecord", "false")
				.param("autoLinkField", "title").param("autoLinkOption", "2").param("displayFields", "title,creator")
				.param("uploadSource", "true").param("referenceImageOption", "2").param("currentAuthority", "People")
				.param("labelDetectionEnabled", "true").param("landmarkDetectionEnabled", "true"));
		Session session = session(browser);
		assertEquals(false, session.getAttribute(SessionAttributeNames.UPLOADER_AUTO_ENABLE_MEDIA.toString()));
		assertEquals(false, session.getAttribute(SessionAttributeNames.UPLOADER_AUTO_ENABLE_RECORD.toString()));
		// The auto-link field is stored per collection, as a map from collection id to field name.
		assertEquals(Map.of(DEMO, "title"), session.getAttribute(SessionAttributeNames.UPLOADER_AUTO_LINK_FIELD.toString()));
		assertEquals(2, session.getAttribute(SessionAttributeNames.UPLOADER_AUTO_LINK_OPTION.toString()));
		assertEquals("title,creator", session.getAttribute(SessionAttributeNames.UPLOADER_DISPLAY_FIELDS.toString()));
		assertEquals(true, session.getAttribute(SessionAttributeNames.UPLOADER_UPLOAD_SOURCE.toString()));
		assertEquals(2, session.getAttribute(SessionAttributeNames.UPLOADER_REFERENCE_IMAGE_OPTION.toString()));
		assertEquals("People", session.getAttribute(SessionAttributeNames.UPLOADER_CURRENT_AUTHORITY.toString()));
		assertEquals(true, session.getAttribute(SessionAttributeNames.UPLOADER_LABEL_DETECTION_ENABLED.toString()));
		// textDetectionEnabled was not posted, so it is stored as false rather than left out.
		assertEquals(false, session.getAttribute(SessionAttributeNames.UPLOADER_TEXT_DETECTION_ENABLED.toString()));
		assertEquals(true, session.getAttribute(SessionAttributeNames.UPLOADER_LANDMARK_DETECTION_ENABLED.toString()));
	}

	@Test
	void renameChangesTheBatchName() throws Exception {
		Browser browser = Browser.signedIn("admin");
		String batchId = browser.newBatch(DEMO);
		browser.perform(post("/batch/edit/name/" + batchId).param("batchName", "Summer photos"));
		assertEquals("Summer photos", EDITOR.getBatch(id(batchId)).getBatchName());
	}

	@Test
	void deletionsReachTheEditor() throws Exception {
		Browser browser = Browser.signedIn("admin");
		String batchId = browser.newBatch(DEMO);
		upload(browser, batchId, "gone.csv", "Title\nto delete\n".getBytes(StandardCharsets.UTF_8));
		awaitRecords(batchId, 1);
		String recordId = firstRecordId(batchId);
		// Deleting a record in a batch removes it from EDITOR.
		browser.perform(delete("/record/" + recordId + "/batch/" + batchId));
		assertNull(EDITOR.getRecord(recordId));

		upload(browser, batchId, "gone.png", TestApp.png(40, 30, Color.RED));
		long mediaId = mediaNamed(batchId, "gone.png");
		// Deleting media answers, as a JSON string, the page the browser goes to next: the batch
		// page under the "/uploader" path.
		assertEquals("\"/uploader/batch/" + batchId + "\"", browser.perform(delete("/media/" + mediaId + "/batch/" + batchId))
				.getResponse().getContentAsString());
		assertNull(EDITOR.getMedia(mediaId));

		// The element is added through MediaBatchService directly, and the last element of the
		// answered batch is taken as the one just added.
		MediaBatch withElement = TestApp.bean(MediaBatchService.class).updateBatchElement(batchId, DEMO,
				new MediaBatchElement("/tmp/left.png", "left.png"), "admin");
		long elementId = withElement.getBatchElements().get(withElement.getBatchElements().size() - 1).getBatchElementId();
		browser.perform(delete("/batch/" + batchId + "/element/" + elementId));
		assertTrue(EDITOR.getBatch(id(batchId)).getBatchElements().stream().noneMatch(e -> e.getBatchElementId() == elementId));

		// With deleteTarget "batch" the whole batch goes, and the answer is the collection page to
		// return to.
		MvcResult result = browser.perform(delete("/batch/" + batchId).param("deleteTarget", "batch"));
		assertEquals("\"/uploader/collection/" + DEMO + "\"", result.getResponse().getContentAsString());
		assertNull(EDITOR.getBatch(id(batchId)));
	}

	@Test
	void deletingMediaNeedsThePermission() throws Exception {
		Browser browser = Browser.signedIn("editor");
		// editor uploads into DEMO~2~1, where it may add media, but the delete below must leave
		// the media in EDITOR.
		String batchId = browser.newBatch("DEMO~2~1");
		browser.upload("/upload", new String[] { "batchId", batchId, "collectionId", "DEMO~2~1" }, "kept.png",
				TestApp.png(20, 20, Color.PINK));
		long mediaId = mediaNamed(batchId, "kept.png");
		browser.perform(delete("/media/" + mediaId + "/batch/" + batchId));
		assertNotNull(EDITOR.getMedia(mediaId));
	}

	@Test
	void containsElementsNamesTheFilesAlreadyInTheBatch() throws Exception {
		Browser browser = Browser.signedIn("admin");
		String batchId = browser.newBatch(DEMO);
		upload(browser, batchId, "here.png", TestApp.png(40, 30, Color.BLUE));
		mediaNamed(batchId, "here.png");
		MvcResult result = browser.perform(post("/batch/contains/elements/" + batchId).param("collectionId", DEMO)
				.param("filenames", "HERE.png]|#absent.png"));
		assertEquals("[\"HERE.png\"]", result.getResponse().getContentAsString());
	}

	@Test
	void metadataAndRecordComeFromTheEditor() throws Exception {
		Browser browser = Browser.signedIn("admin");
		String batchId = browser.newBatch(DEMO);
		upload(browser, batchId, "meta.csv", "File Name,Creator\nmeta-x,Ann\n".getBytes(StandardCharsets.UTF_8));
		awaitRecords(batchId, 1);
		upload(browser, batchId, "meta.png", TestApp.png(50, 20, Color.GREEN));
		long mediaId = mediaNamed(batchId, "meta.png");
		// Metadata reaches EDITOR after the media itself, so it needs its own wait.
		await("metadata", () -> EDITOR.getMetadata(mediaId) != null);
		String metadata = browser.get("/metadata/" + mediaId).getResponse().getContentAsString();
		// The width in the metadata is the 50 pixels the PNG was made with.
		assertTrue(metadata.contains("\"width\":\"50\""), metadata);
		String recordId = firstRecordId(batchId);
		String record = browser.get("/get/record/" + recordId).getResponse().getContentAsString();
		assertTrue(record.contains("\"creator\":\"Ann\""), record);
	}

	@Test
	void statusReportsFilesDataAndSummary() throws Exception {
		Browser browser = Browser.signedIn("admin");
		String batchId = browser.newBatch(DEMO);
		upload(browser, batchId, "status.csv", "File Name,Title\nstatus,Linked\n".getBytes(StandardCharsets.UTF_8));
		awaitRecords(batchId, 1);
		upload(browser, batchId, "status.png", TestApp.png(30, 30, Color.BLACK));
		mediaNamed(batchId, "status.png");
		// Waits until the batch's media id appears among EDITOR's link values, so the status below
		// reports a linked file.
		await("linked", () -> EDITOR.getLinks().containsValue(EDITOR.getMediaEntries().values().stream()
				.filter(m -> m.batchId == id(batchId)).findFirst().get().media.getMediaId()));
		// The file names and element ids are posted as two parallel lists of values.
		String json = browser.perform(post("/elements/status/batch/" + batchId)
				.param("filesBeingProcessed", "status.png", "status.csv").param("elementIdsBeingProcessed", "1", "0"))
				.getResponse().getContentAsString();
		assertTrue(json.contains("\"srcFileName\":\"status.png\""), json);
		assertTrue(json.contains("\"title\":\"Linked\""), json);
		// The CSV is reported by its filename with SUCCESS, and the summary carries the media
		// count, record count and a queued item count.
		assertTrue(json.contains("\"filename\":\"status.csv\"") && json.contains("\"status\":\"SUCCESS\""), json);
		assertTrue(json.contains("\"processedMediaCount\":1") && json.contains("\"recordCount\":1")
				&& json.contains("\"queuedItemCount\":"), json);
	}

	@Test
	void summaryCountsAndAnswers() throws Exception {
		Browser browser = Browser.signedIn("admin");
		String batchId = browser.newBatch(DEMO);
		MvcResult result = browser.get("/elements/summary/batch/" + batchId);
		assertEquals(200, result.getResponse().getStatus());
		// A new empty batch still answers 200, with the body "false".
		assertEquals("false", result.getResponse().getContentAsString());
	}

	@Test
	void templateIsTheCollectionsFieldHeader() throws Exception {
		Browser browser = Browser.signedIn("admin");
		String batchId = browser.newBatch(DEMO);
		MvcResult result = browser.get("/template/get/" + batchId);
		// The template is the collection's field header row, offered as a download named after the
		// collection, "Demo Images".
		assertEquals("File Name,Title,Creator,Date", result.getResponse().getContentAsString());
		assertEquals("attachment; filename=\"Demo Images.csv\"", result.getResponse().getHeader("Content-Disposition"));
	}

	@Test
	void applyLinksLinksBatchMediaToRecords() throws Exception {
		Browser browser = Browser.signedIn("admin");
		String batchId = browser.newBatch(DEMO);
		// The media goes in first; the assertion below shows that records uploaded after it are
		// not linked to it without the apply-links request.
		upload(browser, batchId, "later.png", TestApp.png(20, 20, Color.CYAN));
		long mediaId = mediaNamed(batchId, "later.png");
		upload(browser, batchId, "later.csv", "File Name\nlater\n".getBytes(StandardCharsets.UTF_8));
		awaitRecords(batchId, 1);
		assertFalse(EDITOR.getLinks().containsValue(mediaId));
		browser.get("/apply/links/batch/" + batchId + "?collectionId=" + DEMO);
		assertTrue(EDITOR.getLinks().containsValue(mediaId));
	}

	@Test
	void mappingFileLinksRecordsToMedia() throws Exception {
		Browser browser = Browser.signedIn("admin");
		String batchId = browser.newBatch(DEMO);
		upload(browser, batchId, "mapped.png", TestApp.png(20, 20, Color.ORANGE));
		long mediaId = mediaNamed(batchId, "mapped.png");
		upload(browser, batchId, "people.csv", "File Name,Title\nportrait-7,Portrait\n".getBytes(StandardCharsets.UTF_8));
		awaitRecords(batchId, 1);
		// The mapping file is sent as a single part named "file" with one line pairing the record
		// value "portrait-7" with the media file name.
		browser.multipart("/file/upload/mappings/" + batchId + "?collectionId=" + DEMO, MultipartEntityBuilder.create()
				.addBinaryBody("file", "portrait-7,mapped.png\n".getBytes(StandardCharsets.UTF_8), ContentType.TEXT_PLAIN, "map.csv").build());
		String recordId = firstRecordId(batchId);
		// EDITOR's links map a record id to a media id, so the record must now point at
		// mapped.png's media.
		assertEquals(mediaId, EDITOR.getLinks().get(recordId));
	}

	@Test
	void dataImportLogIsOfferedOnceThereIsOne() throws Exception {
		Browser browser = Browser.signedIn("admin");
		String batchId = browser.newBatch(DEMO);
		String log = "/file/upload/data/log/collectionId/" + DEMO + "/batchId/" + batchId;
		// Before any data upload the log check answers 204 and the download 404; after one it
		// answers 202 and the download is an attachment that names the CSV.
		assertEquals(204, browser.get("/file/upload/data/log/existing/collectionId/" + DEMO + "/batchId/" + batchId).getResponse().getStatus());
		assertEquals(404, browser.get(log).getResponse().getStatus());
		upload(browser, batchId, "logged.csv", "Title\nx\n".getBytes(StandardCharsets.UTF_8));
		awaitRecords(batchId, 1);
		assertEquals(202, browser.get("/file/upload/data/log/existing/collectionId/" + DEMO + "/batchId/" + batchId).getResponse().getStatus());
		MvcResult download = browser.get(log);
		assertTrue(download.getResponse().getHeader("Content-Disposition").startsWith("attachment; filename="));
		assertTrue(download.getResponse().getContentAsString().contains("logged.csv"));
		assertNotNull(EDITOR.getDataImportLog(id(batchId)));
	}
}
