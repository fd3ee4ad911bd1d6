/*
 * Editor stand-in. This stands in for the Editor content server that the uploader calls over HTTP
 * (UploaderClient, TicketedHttpRequest). A real Editor is not rebuilt here: this is a small working
 * replacement written from what the uploader sends and reads. It keeps collections, batches, media,
 * records and links in memory, keeps the files it receives on disk, and does each call's work from
 * what it is sent.
 *
 * Start it:   mvn compile exec:java          (the pom names standin.editor.EditorStandIn as main class)
 * or with settings:  mvn compile exec:java -Duploader.editorUrl=http://127.0.0.1:8091/editor/ ...
 * Settings are read from uploader.properties on the classpath, each overridden by a System property
 * of the same name: uploader.editorUrl (port and base path it serves under), uploader.sharedSecretKey,
 * uploader.authUsername, uploader.authPassword, editor.dataDir (received files and logs; default
 * target/editor-data). It listens on 127.0.0.1 only.
 * In tests: EditorStandIn.start(url, dataDir, secret, authUsername, authPassword) ... stop(); port 0
 * in the url picks a free port (see getUrl()).
 */
package standin.editor;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.lunaimaging.inscribe.domain.Collection;
import com.lunaimaging.inscribe.domain.FileImportStatus;
import com.lunaimaging.inscribe.domain.ImageResFile;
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
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import standin.editor.EditorStore.CollectionInfo;
import standin.editor.EditorStore.MediaEntry;
import standin.editor.EditorStore.ReceivedFile;
import standin.editor.EditorStore.RecordEntry;
import standin.signin.UsersFile;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.commons.fileupload.FileItem;
import org.apache.commons.fileupload.FileUpload;
import org.apache.commons.fileupload.UploadContext;
import org.apache.commons.fileupload.disk.DiskFileItemFactory;
import org.apache.commons.io.FilenameUtils;

public class EditorStandIn {

	static final String WS = "uploaderwebservice/", FR = "uploaderfilereceiver/", NAME_SEPARATOR = "]|#";
	static final String ALLOWED_EXTENSIONS = "jpg;jpeg;png;gif;bmp;tif;tiff;pdf;mp4;mov;avi;mp3;wav";
	static final ObjectMapper JSON = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
	/** Calls that change something: the uploader always sends a ticket with them, so one is required. */
	private static final List<String> TICKETED = Arrays.asList(WS + "createMediaBatch", WS + "updateMediaBatch",
			WS + "updateMediaBatchElement", WS + "changeBatchName", WS + "deleteMediaBatch", WS + "deleteMediaBatchElement",
			WS + "deleteMediaById", WS + "deleteRecordById", WS + "addMediaFilesData", WS + "saveMediaToEditor",
			WS + "addMetadata", WS + "saveMediaMappings", WS + "doAutoLinking", WS + "links", WS + "getRecordsByBatch",
			WS + "doImageAnalysis", WS + "finalizeMediaBatchElement", FR + "server/file/upload/", FR + "file/data/upload/",
			FR + "file/authority/upload/", FR + "file/supplemental/upload/", FR + "file/upload/mappings");

	/** An answer that is not 2xx: the status, a LunaStatus header and a text body with the message. */
	static class Fail extends RuntimeException {
		private static final long serialVersionUID = 1L;
		final int status;

		Fail(int status, String message) {
			super(message);
			this.status = status;
		}
	}

	/** A request: its path below the base URL, query and form text values, file parts, raw body, caller. */
	static class Req {
		final HttpExchange ex;
		final String path;
		final Map<String, String> params = new HashMap<String, String>();
		final List<FileItem> files = new ArrayList<FileItem>();
		byte[] body = new byte[0];
		String user;

		Req(HttpExchange ex, String path) {
			this.ex = ex;
			this.path = path;
		}

		String p(String name) { return params.get(name); }

		/** A parameter's trimmed value, or null when absent or blank. */
		String opt(String name) { return params.get(name) == null || params.get(name).isBlank() ? null : params.get(name).trim(); }

		String need(String name) {
			if (opt(name) == null) {
				throw new Fail(400, "missing " + name);
			}
			return opt(name);
		}

		long num(String name) {
			try {
				return Long.parseLong(need(name));
			} catch (NumberFormatException e) {
				throw new Fail(400, name + " is not a number");
			}
		}

		int option(String name) {
			try {
				return opt(name) == null ? 0 : Integer.parseInt(opt(name));
			} catch (NumberFormatException e) {
				throw new Fail(400, name + " is not a number");
			}
		}

		<T> T obj(String name, Class<T> type) {
			try {
				return JSON.readValue(need(name), type);
			} catch (IOException e) {
				throw new Fail(400, name + " is not JSON of a " + type.getSimpleName());
			}
		}
	}

	static class Resp {
		final int status;
		final String type;
		final byte[] body;
		final Map<String, String> headers = new LinkedHashMap<String, String>();

		Resp(int status, String type, byte[] body) {
			this.status = status;
			this.type = type;
			this.body = body;
		}
	}

	private final HttpServer server;
	private final ExecutorService executor;
	private final String basePath;
	private final File dataDir;
	private final String secret;
	private final String authHeader;
	private final EditorStore store;

	private EditorStandIn(URI url, File dataDir, String secret, String authUsername, String authPassword) throws IOException {
		String path = url.getPath() == null || url.getPath().isEmpty() ? "/" : url.getPath();
		this.basePath = path.endsWith("/") ? path : path + "/";
		this.dataDir = dataDir.getAbsoluteFile();
		this.secret = secret;
		this.authHeader = Base64.getEncoder().encodeToString(((authUsername == null ? "" : authUsername) + ":"
				+ (authPassword == null ? "" : authPassword)).getBytes(StandardCharsets.UTF_8));
		new File(this.dataDir, "tmp").mkdirs();
		try (InputStream in = EditorStandIn.class.getClassLoader().getResourceAsStream("editor-collections.json")) {
			if (in == null) {
				throw new IllegalStateException("editor-collections.json is not on the classpath");
			}
			this.store = new EditorStore(this.dataDir, JSON.readTree(in));
		}
		this.server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), url.getPort() < 0 ? 80 : url.getPort()), 0);
		this.executor = Executors.newFixedThreadPool(8);
		server.setExecutor(executor);
		server.createContext("/", this::handle);
		server.start();
	}

	/** Starts a stand-in serving under editorUrl's path on 127.0.0.1 and that URL's port (0: a free one). */
	public static EditorStandIn start(String editorUrl, File dataDir, String sharedSecretKey, String authUsername, String authPassword) {
		if (sharedSecretKey == null || sharedSecretKey.isBlank()) {
			throw new IllegalArgumentException("uploader.sharedSecretKey is required");
		}
		try {
			return new EditorStandIn(URI.create(editorUrl.trim()), dataDir, sharedSecretKey, authUsername, authPassword);
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	/** The base URL it serves under, ending in "/", with the real port. */
	public String getUrl() {
		return "http://127.0.0.1:" + server.getAddress().getPort() + basePath;
	}

	public static void main(String[] args) throws Exception {
		Properties props = new Properties();
		try (InputStream in = EditorStandIn.class.getClassLoader().getResourceAsStream("uploader.properties")) {
			if (in != null) {
				props.load(in);
			}
		}
		String secret = setting(props, "uploader.sharedSecretKey", "");
		// the uploader drops a trailing "# comment" from the secret (SharedSecretValidator): so does this
		secret = secret.replaceFirst("\\s+[#!].*$", "").trim();
		File dataDir = new File(setting(props, "editor.dataDir", "target/editor-data").trim());
		EditorStandIn editor = start(setting(props, "uploader.editorUrl", "http://127.0.0.1:8091/editor/").trim(), dataDir,
				secret, setting(props, "uploader.authUsername", ""), setting(props, "uploader.authPassword", ""));
		Runtime.getRuntime().addShutdownHook(new Thread(editor::stop));
		System.out.println("Editor stand-in serving at " + editor.getUrl() + " (data in " + editor.dataDir + ")");
		new CountDownLatch(1).await();
	}

	private static String setting(Properties props, String name, String fallback) {
		String v = System.getProperty(name, props.getProperty(name));
		return v == null ? fallback : v;
	}

	// ---- state for tests (read these while no call is running)

	public List<Collection> getCollections() { synchronized (store) { List<Collection> l = new ArrayList<Collection>(); store.collections.values().forEach(c -> l.add(c.collection)); return l; } }
	public MediaBatch getBatch(long batchId) { synchronized (store) { return store.batches.get(batchId); } }
	public Map<Long, MediaEntry> getMediaEntries() { synchronized (store) { return new LinkedHashMap<Long, MediaEntry>(store.medias); } }
	public MediaEntry getMediaEntry(long mediaId) { synchronized (store) { return store.medias.get(mediaId); } }
	public InscribeMedia getMedia(long mediaId) { MediaEntry m = getMediaEntry(mediaId); return m == null ? null : m.media; }
	public Map<String, RecordEntry> getRecords() { synchronized (store) { return new LinkedHashMap<String, RecordEntry>(store.records); } }
	public RecordEntry getRecord(String recordId) { synchronized (store) { return store.records.get(recordId); } }
	/** record id to the id of the media it is linked to */
	public Map<String, Long> getLinks() { synchronized (store) { return new LinkedHashMap<String, Long>(store.links); } }
	public String getMetadata(long mediaId) { MediaEntry m = getMediaEntry(mediaId); return m == null ? null : m.metadata; }
	public List<File> getSupplementalFiles(long mediaId) { MediaEntry m = getMediaEntry(mediaId); return m == null ? new ArrayList<File>() : new ArrayList<File>(m.supplementalFiles); }
	public List<ReceivedFile> getReceivedFiles() { synchronized (store) { return new ArrayList<ReceivedFile>(store.received); } }
	public List<File> getReceivedFiles(long batchId) { List<File> l = new ArrayList<File>(); for (ReceivedFile f : getReceivedFiles()) { if (f.batchId == batchId) { l.add(f.file); } } return l; }
	public File getDataImportLog(long batchId) { synchronized (store) { return store.importLogs.get(batchId); } }
	public List<Map<String, String>> getAuthorityRecords(String authorityName) { synchronized (store) { return new ArrayList<Map<String, String>>(store.authorities.getOrDefault(authorityName, new ArrayList<Map<String, String>>())); } }

	// ---- HTTP

	private void handle(HttpExchange ex) throws IOException {
		Req r = null;
		Resp resp;
		try {
			String full = ex.getRequestURI().getPath();
			if (!full.startsWith(basePath)) {
				throw new Fail(404, "not under " + basePath);
			}
			r = new Req(ex, full.substring(basePath.length()));
			String authc = ex.getRequestHeaders().getFirst("Authc");
			if (authc != null && !authc.trim().equals(authHeader)) {
				throw new Fail(401, "Authc credentials refused");
			}
			readParams(r);
			if (!r.path.equals(WS + "getPrivateKey")) {
				checkTickets(r);
			}
			synchronized (store) {
				resp = route(r);
			}
		} catch (Fail f) {
			resp = fail(f.status, f.getMessage());
		} catch (Exception e) {
			e.printStackTrace();
			resp = fail(500, e.toString());
		} finally {
			if (r != null) {
				r.files.forEach(FileItem::delete);
			}
		}
		System.out.println("Editor stand-in: " + ex.getRequestMethod() + " " + ex.getRequestURI().getPath() + " -> " + resp.status);
		Headers h = ex.getResponseHeaders();
		h.set("Content-Type", resp.type);
		resp.headers.forEach(h::set);
		ex.sendResponseHeaders(resp.status, resp.body.length == 0 ? -1 : resp.body.length);
		if (resp.body.length > 0) {
			try (OutputStream out = ex.getResponseBody()) {
				out.write(resp.body);
			}
		}
		ex.close();
	}

	/** Query values, then form values: multipart text parts (JSON parts too) and file parts, or a urlencoded form. */
	private void readParams(Req r) throws Exception {
		decodeForm(r.ex.getRequestURI().getRawQuery(), r.params);
		String type = r.ex.getRequestHeaders().getFirst("Content-Type");
		if (type != null && type.toLowerCase().startsWith("multipart/form-data")) {
			FileUpload upload = new FileUpload(new DiskFileItemFactory(1 << 20, new File(dataDir, "tmp")));
			upload.setHeaderEncoding("UTF-8");
			upload.setFileCountMax(1000);
			for (FileItem item : upload.parseRequest(new ExchangeContext(r.ex))) {
				if (item.isFormField()) {
					r.params.put(item.getFieldName(), item.getString("UTF-8"));
					item.delete();
				} else {
					r.files.add(item);
				}
			}
		} else {
			r.body = r.ex.getRequestBody().readAllBytes();
			if (type != null && type.toLowerCase().startsWith("application/x-www-form-urlencoded")) {
				decodeForm(new String(r.body, StandardCharsets.UTF_8), r.params);
			}
		}
	}

	private static void decodeForm(String text, Map<String, String> into) {
		for (String pair : text == null || text.isEmpty() ? new String[0] : text.split("&")) {
			int eq = pair.indexOf('=');
			String name = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
			into.put(name, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
	}

	/** The request context commons-fileupload reads a multipart body from. */
	private static class ExchangeContext implements UploadContext {
		private final HttpExchange ex;

		ExchangeContext(HttpExchange ex) { this.ex = ex; }
		public String getCharacterEncoding() { return "UTF-8"; }
		public String getContentType() { return ex.getRequestHeaders().getFirst("Content-Type"); }
		@Deprecated
		public int getContentLength() { return (int) Math.min(Integer.MAX_VALUE, contentLength()); }
		public InputStream getInputStream() { return ex.getRequestBody(); }

		public long contentLength() {
			String length = ex.getRequestHeaders().getFirst("Content-Length");
			return length != null && length.trim().matches("\\d{1,18}") ? Long.parseLong(length.trim()) : -1;
		}
	}

	/** Every ticket sent (header or form) must verify with its user's key; its user is the caller. */
	private void checkTickets(Req r) {
		List<String> tickets = new ArrayList<String>();
		if (r.ex.getRequestHeaders().getFirst("ticket") != null) {
			tickets.add(r.ex.getRequestHeaders().getFirst("ticket"));
		}
		if (r.p("ticket") != null) {
			tickets.add(r.p("ticket"));
		}
		for (String ticket : tickets) {
			String name = UploaderSecurityService.getTicketUsername(ticket);
			if (name == null || !UsersFile.getUsers().containsKey(name)
					|| !UploaderSecurityService.isTicketValid(ticket, UploaderSecurityService.createPrivateKey(name, secret), null)) {
				throw new Fail(403, "ticket refused");
			}
			if (r.user != null && !r.user.equals(name)) {
				throw new Fail(403, "the tickets sent name different users");
			}
			r.user = name;
		}
		if (r.user == null && TICKETED.stream().anyMatch(p -> p.endsWith("/") ? r.path.startsWith(p) : r.path.equals(p))) {
			throw new Fail(403, "a ticket is required");
		}
	}

	private static Resp text(Object value) {
		return new Resp(200, "text/plain; charset=UTF-8", String.valueOf(value).getBytes(StandardCharsets.UTF_8));
	}

	private static Resp json(Object value) throws IOException {
		return new Resp(200, "application/json", JSON.writeValueAsBytes(value));
	}

	private static Resp fail(int status, String message) {
		Resp resp = new Resp(status, "text/plain; charset=UTF-8", message.getBytes(StandardCharsets.UTF_8));
		resp.headers.put("LunaStatus", message.replaceAll("[\\r\\n]+", " "));
		return resp;
	}

	/** 201, with a numOfLinks header when a count is given. */
	private static Resp created(Integer numOfLinks) {
		Resp resp = new Resp(201, "text/plain; charset=UTF-8", String.valueOf(numOfLinks == null ? "" : numOfLinks).getBytes(StandardCharsets.UTF_8));
		if (numOfLinks != null) {
			resp.headers.put("numOfLinks", String.valueOf(numOfLinks));
		}
		return resp;
	}

	private CollectionInfo collection(Req r) {
		CollectionInfo c = store.collections.get(r.need("collectionId"));
		if (c == null) {
			throw new Fail(404, "no collection " + r.p("collectionId"));
		}
		return c;
	}

	/** The batch named by a parameter, which must be in the collection sent (if any); else a Fail with that status. */
	private MediaBatch batch(Req r, String param, int status) {
		MediaBatch b = store.batches.get(r.num(param));
		String c = r.opt("collectionId");
		if (b == null || c != null && !c.equals(b.getCollectionId())) {
			throw new Fail(status, "no batch " + r.p(param) + (c == null ? "" : " in collection " + c));
		}
		return b;
	}

	/** The media named by mediaId, if it is in the collection sent (if any). */
	private MediaEntry media(Req r) {
		MediaEntry m = store.medias.get(r.num("mediaId"));
		return m == null || r.opt("collectionId") != null && !r.opt("collectionId").equals(m.collectionId) ? null : m;
	}

	/** The field keys asked for (labels accepted), or null for all fields. */
	private static List<String> fieldList(Req r, CollectionInfo c) {
		if (r.opt("fieldList") == null) {
			return null;
		}
		List<String> keys = new ArrayList<String>();
		for (String f : r.p("fieldList").split(",")) {
			if (!f.isBlank()) {
				String key = EditorStore.fieldKey(c, f);
				keys.add(key == null ? f.trim() : key);
			}
		}
		return keys;
	}

	private static List<String> names(String joined) {
		List<String> names = new ArrayList<String>();
		for (String n : joined.split(java.util.regex.Pattern.quote(NAME_SEPARATOR))) {
			if (!n.isBlank()) {
				names.add(n.trim());
			}
		}
		return names;
	}

	private Resp route(Req r) throws Exception {
		if (r.path.startsWith(WS)) {
			return webService(r, r.path.substring(WS.length()));
		}
		if (r.path.startsWith(FR)) {
			return fileReceiver(r, r.path.substring(FR.length()));
		}
		throw new Fail(404, "no call " + r.path);
	}

	private Resp webService(Req r, String call) throws Exception {
		switch (call) {
		case "getPrivateKey": {
			if (r.opt("algorithm") != null && !r.opt("algorithm").equalsIgnoreCase("PBEWithMD5AndDES")) {
				throw new Fail(403, "unsupported algorithm " + r.opt("algorithm"));
			}
			String name;
			try {
				name = PasswordEncryptUtils.decrypt(r.need("requestString"), secret, null);
			} catch (IllegalStateException e) {
				throw new Fail(403, "requestString was not encrypted with the shared secret");
			}
			if (!UsersFile.getUsers().containsKey(name)) {
				throw new Fail(403, "unknown user");
			}
			return text(UploaderSecurityService.createPrivateKey(name, secret));
		}
		case "listCollections":
			return json(new CollectionList(getCollections()));
		case "getCollectionById":
			return json(collection(r).collection);
		case "getCollectionName":
			return text(collection(r).collection.getCollectionName());
		case "getFieldList":
			return json(new StringMap(collection(r).fields));
		case "file/extensions/allowed":
			return text(ALLOWED_EXTENSIONS);
		case "getMediaBatches": {
			String c = collection(r).collection.getCollectionIdString();
			String user = r.opt("userId");
			ArrayList<MediaBatch> list = new ArrayList<MediaBatch>();
			for (MediaBatch b : store.batches.values()) {
				if (b.getCollectionId().equals(c) && EditorStore.ownedBy(b, user)) {
					list.add(b);
				}
			}
			return json(new MediaBatchList(list));
		}
		case "getMediaBatchById": {
			MediaBatch b = batch(r, "mediaBatchId", 404);
			if (!EditorStore.ownedBy(b, r.opt("userId"))) {
				throw new Fail(404, "no batch " + b.getBatchId() + " of user " + r.p("userId"));
			}
			return json(b);
		}
		case "createMediaBatch": {
			UsersFile.Entry u = UsersFile.getUsers().get(r.user);
			return text(store.createBatch(collection(r).collection.getCollectionIdString(), u.id, u.name).getBatchId());
		}
		case "updateMediaBatch": {
			MediaBatch from = r.obj("mediaBatch", MediaBatch.class);
			r.params.put("batchId", String.valueOf(from.getBatchId()));
			MediaBatch b = batch(r, "batchId", 404);
			store.replaceBatch(b, from);
			return json(b);
		}
		case "updateMediaBatchElement": {
			MediaBatch b = batch(r, "batchId", 404);
			MediaBatchElement e = r.obj("mediaBatchElement", MediaBatchElement.class);
			if (store.putElement(b, e) == null) {
				throw new Fail(404, "no element " + e.getBatchElementId() + " in batch " + b.getBatchId());
			}
			return json(b);
		}
		case "changeBatchName":
			batch(r, "batchId", 420).setBatchName(r.need("batchName"));
			return text("1");
		case "deleteMediaBatch":
			store.deleteBatch(batch(r, "batchId", 420).getBatchId(), "all".equalsIgnoreCase(r.p("deleteTarget")));
			return text("1");
		case "deleteMediaBatchElement": {
			MediaBatch b = batch(r, "batchId", 420);
			long id = r.num("batchElementId");
			if (!b.getBatchElements().removeIf(e -> e.getBatchElementId() == id)) {
				throw new Fail(420, "no element " + id + " in batch " + b.getBatchId());
			}
			return text("1");
		}
		case "deleteMediaById": {
			MediaEntry m = media(r);
			return text(m != null && store.deleteMedia(m.media.getMediaId()) ? "1" : "0");
		}
		case "deleteRecordById": {
			RecordEntry rec = store.records.get(r.need("recordId"));
			boolean inCollection = rec != null && (r.opt("collectionId") == null || rec.collectionId.equals(r.opt("collectionId")));
			return text(inCollection && store.deleteRecord(rec.recordId) ? "1" : "0");
		}
		case "addMediaFilesData": {
			MediaBatch b = batch(r, "batchId", 404);
			List<ImageResFile> files = r.obj("imageResFileList", ImageResFileList.class).getImageResFiles();
			if (files == null || files.isEmpty()) {
				throw new Fail(420, "no files listed");
			}
			return json(store.addMedia(b, files, getUrl()));
		}
		case "saveMediaToEditor": {
			MediaEntry m = media(r);
			if (m == null) {
				return text("0");
			}
			m.saved = true;
			return text("1");
		}
		case "addMetadata": {
			MediaEntry m = media(r);
			if (m == null) {
				throw new Fail(420, "no media " + r.p("mediaId"));
			}
			String metadata = r.need("uploadResponseJson");
			try {
				JSON.readTree(metadata);
			} catch (IOException e) {
				throw new Fail(420, "uploadResponseJson is not JSON");
			}
			m.metadata = metadata;
			return created(null);
		}
		case "getMetadata": {
			MediaEntry m = media(r);
			if (m == null) {
				throw new Fail(404, "no media " + r.p("mediaId"));
			}
			return new Resp(200, "application/json", (m.metadata == null ? "{}" : m.metadata).getBytes(StandardCharsets.UTF_8));
		}
		case "getRecordById": {
			RecordEntry rec = store.records.get(r.need("recordId"));
			if (rec == null || r.opt("collectionId") != null && !rec.collectionId.equals(r.opt("collectionId"))) {
				throw new Fail(404, "no record " + r.p("recordId"));
			}
			Map<String, String> values = new LinkedHashMap<String, String>(rec.fields);
			values.put("recordId", rec.recordId);
			return json(values);
		}
		case "saveMediaMappings": {
			MediaBatch b = batch(r, "batchId", 420);
			boolean all = true;
			for (Map.Entry<String, String> e : r.obj("recordToMediaMappings", StringMap.class).getFieldMap().entrySet()) {
				RecordEntry rec = store.records.get(e.getKey());
				MediaEntry m = e.getValue() != null && e.getValue().trim().matches("\\d+") ? store.medias.get(Long.parseLong(e.getValue().trim())) : null;
				if (rec == null || m == null || !rec.collectionId.equals(b.getCollectionId()) || !m.collectionId.equals(b.getCollectionId())) {
					all = false;
				} else {
					store.link(rec.recordId, m.media.getMediaId());
				}
			}
			return text(all ? "1" : "0");
		}
		case "doAutoLinking":
		case "links": {
			boolean single = call.equals("links");
			MediaBatch b = batch(r, "batchId", 420);
			CollectionInfo c = store.collections.get(b.getCollectionId());
			String field = r.opt(single ? "linkField" : "autoLinkField");
			if (field == null) {
				return created(0);
			}
			String key = EditorStore.fieldKey(c, field);
			if (key == null) {
				throw new Fail(420, "no field " + field + " in collection " + b.getCollectionId());
			}
			return created(store.autoLink(c, b.getBatchId(), r.option(single ? "linkOption" : "autoLinkOption"), key,
					single ? r.need("filename") : null));
		}
		case "getMediasByBatch": {
			MediaBatch b = batch(r, "mediaBatchId", 404);
			String name = r.opt("mediaFileName");
			List<InscribeMedia> list = new ArrayList<InscribeMedia>();
			for (MediaEntry m : store.batchMedia(b.getBatchId())) {
				if (name == null || store.mediaNamed(m, name)) {
					list.add(m.media);
				}
			}
			return json(new InscribeMediaList(list));
		}
		case "getRecordsByMediaFilenames": {
			MediaBatch b = batch(r, "mediaBatchId", 404);
			List<String> fields = fieldList(r, store.collections.get(b.getCollectionId()));
			List<String> names = r.p("nameList") == null ? null : names(r.p("nameList"));
			List<InscribeMediaRecord> out = new ArrayList<InscribeMediaRecord>();
			for (MediaEntry m : store.batchMedia(b.getBatchId())) {
				if (names == null || names.stream().anyMatch(n -> store.mediaNamed(m, n))) {
					List<RecordEntry> recs = store.linkedRecords(m.media.getMediaId());
					out.add(store.entry(m, recs.isEmpty() ? null : recs.get(0), fields));
				}
			}
			return json(new InscribeMediaRecordList(out));
		}
		case "getRecordsByBatch": {
			MediaBatch b = batch(r, "mediaBatchId", 404);
			List<String> fields = fieldList(r, store.collections.get(b.getCollectionId()));
			List<InscribeMediaRecord> out = new ArrayList<InscribeMediaRecord>();
			for (RecordEntry rec : store.batchRecords(b.getBatchId())) {
				Long mediaId = store.links.get(rec.recordId);
				out.add(store.entry(mediaId == null ? null : store.medias.get(mediaId), rec, fields));
			}
			for (MediaEntry m : store.batchMedia(b.getBatchId())) {
				if (!store.links.containsValue(m.media.getMediaId())) {
					out.add(store.entry(m, null, fields));
				}
			}
			return json(new InscribeMediaRecordList(out));
		}
		case "getRecordCountByBatchId":
		case "getMediaResultCountByBatchId": {
			MediaBatch b = store.batches.get(r.num("mediaBatchId"));
			return text(b == null ? 0 : call.startsWith("getRecord") ? store.batchRecords(b.getBatchId()).size() : store.batchMedia(b.getBatchId()).size());
		}
		case "fileimport/status": {
			Map<String, FileImportStatus> known = store.importStatuses.getOrDefault(r.num("batchId"), new HashMap<String, FileImportStatus>());
			List<FileImportStatus> out = new ArrayList<FileImportStatus>();
			for (String name : r.p("fileNames") == null ? new ArrayList<String>(known.keySet()) : names(r.p("fileNames"))) {
				if (known.containsKey(name)) {
					out.add(known.get(name));
				}
			}
			return json(new FileImportStatusList(out));
		}
		case "doImageAnalysis": {
			MediaEntry m = media(r);
			if (m == null || r.opt("batchId") != null && !r.opt("batchId").equals(String.valueOf(m.batchId))
					|| !(store.collections.get(m.collectionId).collection.getImageAnalysisEnabled() || EditorStore.DEFAULT_COLLECTION.equals(m.collectionId))) {
				return text("0");
			}
			List<String> options = new ArrayList<String>();
			for (String o : r.p("options") == null ? new String[0] : r.p("options").split(",")) {
				if (!o.isBlank()) {
					options.add(o.trim());
				}
			}
			m.imageAnalysisOptions = options;
			return text("1");
		}
		case "finalizeMediaBatchElement": {
			MediaBatch b = batch(r, "batchId", 404);
			MediaBatchElement e = r.obj("mediaBatchElement", MediaBatchElement.class);
			if (store.putElement(b, e) == null) {
				throw new Fail(404, "no element " + e.getBatchElementId() + " in batch " + b.getBatchId());
			}
			List<String> fields = fieldList(r, store.collections.get(b.getCollectionId()));
			List<InscribeMediaRecord> out = new ArrayList<InscribeMediaRecord>();
			MediaEntry m = e.getMedia() == null ? null : store.medias.get(e.getMedia().getMediaId());
			if (m != null) {
				for (RecordEntry rec : store.linkedRecords(m.media.getMediaId())) {
					out.add(store.entry(m, rec, fields));
				}
				if (out.isEmpty()) {
					out.add(store.entry(m, null, fields));
				}
			}
			return json(new InscribeMediaRecordList(out));
		}
		default:
			throw new Fail(404, "no call " + WS + call);
		}
	}

	private Resp fileReceiver(Req r, String call) throws Exception {
		String[] s = call.split("/");
		if (call.startsWith("server/file/upload/") && s.length == 4) {
			r.params.putIfAbsent("batchId", s[3]);
			MediaBatch b = batch(r, "batchId", 420);
			int n = 0;
			for (FileItem item : r.files) {
				if (!item.getFieldName().matches("Size\\d+|JP2K|SOURCE|AUDIO|VIDEO|MISC")) {
					throw new Fail(400, "unexpected file part " + item.getFieldName());
				}
				File file = save(item, new File(dataDir, b.getBatchId() + "/" + item.getFieldName()));
				store.addReceived(new ReceivedFile(b.getBatchId(), item.getFieldName(), file.getName(), file));
				n++;
			}
			return text(n > 0 ? "1" : "0");
		}
		if (call.startsWith("files/") && s.length == 4) {
			for (String part : s) {
				if (part.isEmpty() || part.equals("..") || part.equals(".")) {
					throw new Fail(404, "no file " + call);
				}
			}
			File file = new File(dataDir, s[1] + "/" + s[2] + "/" + s[3]);
			if (!s[1].matches("\\d+") || !file.isFile()) {
				throw new Fail(404, "no file " + call);
			}
			String type = URLConnection.guessContentTypeFromName(file.getName());
			return new Resp(200, type == null ? "application/octet-stream" : type, Files.readAllBytes(file.toPath()));
		}
		if (call.startsWith("server/upload/verify/") && s.length == 5) {
			r.params.put("collectionId", s[3]);
			r.params.put("batchId", s[4]);
			MediaBatch b = batch(r, "batchId", 404);
			ImageResFileList list;
			try {
				list = JSON.readValue(r.body, ImageResFileList.class);
			} catch (IOException e) {
				throw new Fail(400, "the body is not JSON of an ImageResFileList");
			}
			boolean stored = false;
			for (ImageResFile f : list.getImageResFiles()) {
				stored |= store.received.stream().anyMatch(rf -> rf.batchId == b.getBatchId() && rf.name.equals(f.getResFileName()));
			}
			return json(stored ? 0 : 1);
		}
		if (call.startsWith("file/data/upload/") && s.length == 4) {
			r.params.putIfAbsent("batchId", s[3]);
			MediaBatch b = batch(r, "batchId", 420);
			int n = 0;
			for (FileItem item : r.files) {
				File file = save(item, new File(dataDir, b.getBatchId() + "/data"));
				n += store.importData(b, file.getName(), file).getSuccessfulRecordCount();
			}
			return text(n);
		}
		if (call.startsWith("file/authority/upload/") && s.length == 4) {
			r.params.putIfAbsent("batchId", s[3]);
			batch(r, "batchId", 420);
			String authority = r.need("authorityName");
			int n = 0;
			for (FileItem item : r.files) {
				if (FilenameUtils.getExtension(item.getName()).equalsIgnoreCase("csv")) {
					n += store.importAuthority(authority, item.getString("UTF-8"));
				}
			}
			return text(n);
		}
		if (call.startsWith("file/supplemental/upload/") && s.length == 4) {
			r.params.putIfAbsent("mediaId", s[3]);
			MediaEntry m = media(r);
			if (m == null || r.files.isEmpty()) {
				return text("0");
			}
			for (FileItem item : r.files) {
				File file = save(item, new File(dataDir, "supplemental/" + m.media.getMediaId()));
				m.supplementalFiles.remove(file);
				m.supplementalFiles.add(file);
			}
			return text("1");
		}
		if (call.equals("file/upload/mappings")) {
			MediaBatch b = batch(r, "batchId", 420);
			CollectionInfo c = store.collections.get(b.getCollectionId());
			String field = r.opt("autoLinkField");
			String key = EditorStore.fieldKey(c, field);
			if (field != null && key == null) {
				throw new Fail(420, "no field " + field + " in collection " + b.getCollectionId());
			}
			int n = 0;
			for (FileItem item : r.files) {
				n += store.applyMappings(c, b.getBatchId(), r.option("autoLinkOption"), key, EditorStore.parseCsv(item.getString("UTF-8")));
			}
			return text(n);
		}
		boolean check = call.matches("file/upload/data/logs/existing/collectionId/[^/]+/batchId/[^/]+");
		if (check || call.matches("file/upload/data/log/collectionId/[^/]+/batchId/[^/]+")) {
			r.params.put("collectionId", s[s.length - 3]);
			r.params.put("batchId", s[s.length - 1]);
			File log = null;
			if (r.p("batchId").matches("\\d+")) {
				MediaBatch b = store.batches.get(Long.parseLong(r.p("batchId")));
				log = b == null || !b.getCollectionId().equals(r.p("collectionId")) ? null : store.importLogs.get(b.getBatchId());
			}
			boolean exists = log != null && log.isFile();
			if (check) {
				return exists ? new Resp(202, "text/plain; charset=UTF-8", new byte[0]) : fail(420, "no data import log for batch " + r.p("batchId"));
			}
			if (!exists) {
				throw new Fail(404, "no data import log for batch " + r.p("batchId"));
			}
			Resp resp = new Resp(200, "text/plain; charset=UTF-8", Files.readAllBytes(log.toPath()));
			resp.headers.put("Content-Disposition", "attachment; filename=" + log.getName());
			return resp;
		}
		throw new Fail(404, "no call " + FR + call);
	}

	/** Stores a file part in a folder under its own (base) name. */
	private static File save(FileItem item, File dir) throws IOException {
		String name = FilenameUtils.getName(item.getName() == null ? "" : item.getName());
		if (name.isBlank() || name.equals(".") || name.equals("..")) {
			throw new Fail(400, "file part " + item.getFieldName() + " has no file name");
		}
		dir.mkdirs();
		File file = new File(dir, name);
		try (InputStream in = item.getInputStream()) {
			Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
		}
		return file;
	}
}
