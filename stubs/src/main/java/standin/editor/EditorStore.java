// Part of the Editor stand-in (see EditorStandIn): the data it holds in memory and the work done on
// it. Every method here is called with the store locked (EditorStandIn synchronizes on it).
package standin.editor;

import com.fasterxml.jackson.databind.JsonNode;
import com.lunaimaging.inscribe.domain.Collection;
import com.lunaimaging.inscribe.domain.FileImportStatus;
import com.lunaimaging.inscribe.domain.ImageResFile;
import com.lunaimaging.inscribe.domain.MediaBatch;
import com.lunaimaging.inscribe.domain.MediaBatchElement;
import com.lunaimaging.orion.editor.domain.InscribeMedia;
import com.lunaimaging.orion.editor.domain.InscribeMediaRecord;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.io.FilenameUtils;

public class EditorStore {

	/** A collection with its fields (key to label, in order). */
	public static class CollectionInfo {
		public final Collection collection;
		public final LinkedHashMap<String, String> fields = new LinkedHashMap<String, String>();

		CollectionInfo(Collection collection) {
			this.collection = collection;
		}
	}

	/** A media with what the Editor knows about it beyond the Media bean. */
	public static class MediaEntry {
		public final InscribeMedia media;
		public final String collectionId;
		public final long batchId;
		public boolean saved;
		public String metadata;
		public List<String> imageAnalysisOptions;
		public final List<File> supplementalFiles = new ArrayList<File>();

		MediaEntry(InscribeMedia media, String collectionId, long batchId) {
			this.media = media;
			this.collectionId = collectionId;
			this.batchId = batchId;
		}
	}

	/** A record of a collection, made from a row of an imported data file. */
	public static class RecordEntry {
		public final String recordId;
		public final String collectionId;
		public final long batchId;
		public final LinkedHashMap<String, String> fields;

		RecordEntry(String recordId, String collectionId, long batchId, LinkedHashMap<String, String> fields) {
			this.recordId = recordId;
			this.collectionId = collectionId;
			this.batchId = batchId;
			this.fields = fields;
		}
	}

	/** A file received for a batch under a form part name (Size0, JP2K, SOURCE...). */
	public static class ReceivedFile {
		public final long batchId;
		public final String part;
		public final String name;
		public final File file;

		ReceivedFile(long batchId, String part, String name, File file) {
			this.batchId = batchId;
			this.part = part;
			this.name = name;
			this.file = file;
		}
	}

	static final String DEFAULT_COLLECTION = "DEFAULT~0~0";
	private static final List<String> IMAGE_FORMATS = Arrays.asList("JPEG", "JPG", "PNG", "GIF", "TIFF", "BMP");

	final File dataDir;
	final Map<String, CollectionInfo> collections = new LinkedHashMap<String, CollectionInfo>();
	final Map<Long, MediaBatch> batches = new LinkedHashMap<Long, MediaBatch>();
	final Map<Long, MediaEntry> medias = new LinkedHashMap<Long, MediaEntry>();
	final Map<String, RecordEntry> records = new LinkedHashMap<String, RecordEntry>();
	/** record id to the id of the media it is linked to */
	final Map<String, Long> links = new LinkedHashMap<String, Long>();
	final List<ReceivedFile> received = new ArrayList<ReceivedFile>();
	final Map<Long, Map<String, FileImportStatus>> importStatuses = new HashMap<Long, Map<String, FileImportStatus>>();
	final Map<Long, File> importLogs = new HashMap<Long, File>();
	final Map<String, List<Map<String, String>>> authorities = new LinkedHashMap<String, List<Map<String, String>>>();
	private long lastBatchId, lastElementId, lastMediaId, lastRecordId;

	EditorStore(File dataDir, JsonNode seed) {
		this.dataDir = dataDir;
		for (JsonNode c : seed.path("collections")) {
			Collection col = new Collection(c.path("collectionId").asText(), c.path("collectionName").asText());
			col.setIsUploadSource(c.path("isUploadSource").asBoolean(false));
			col.setImageAnalysisEnabled(c.path("imageAnalysisEnabled").asBoolean(false));
			CollectionInfo info = new CollectionInfo(col);
			for (JsonNode f : c.path("fields")) {
				info.fields.put(f.path("key").asText(), f.path("label").asText());
			}
			collections.put(col.getCollectionIdString(), info);
		}
	}

	// ---- batches and elements

	MediaBatch createBatch(String collectionId, long userId, String username) {
		MediaBatch b = new MediaBatch();
		b.setBatchId(++lastBatchId);
		b.setBatchName("Batch " + b.getBatchId());
		b.setCollectionId(collectionId);
		b.setUserId(userId);
		b.setUsername(username);
		batches.put(b.getBatchId(), b);
		return b;
	}

	/** True when user is null, or the batch owner's id or name. */
	static boolean ownedBy(MediaBatch b, String user) {
		return user == null || user.equals(String.valueOf(b.getUserId())) || user.equals(b.getUsername());
	}

	/** Replaces the batch's name (when given) and its elements; new elements (id 0) get ids. */
	void replaceBatch(MediaBatch b, MediaBatch from) {
		if (from.getBatchName() != null) {
			b.setBatchName(from.getBatchName());
		}
		List<MediaBatchElement> elements = new ArrayList<MediaBatchElement>();
		for (MediaBatchElement e : from.getBatchElements() == null ? new ArrayList<MediaBatchElement>() : from.getBatchElements()) {
			if (e.getBatchElementId() == 0) {
				newElementId(e);
			} else {
				lastElementId = Math.max(lastElementId, e.getBatchElementId());
			}
			elements.add(withStoredMedia(e));
		}
		b.setBatchElements(elements);
	}

	/** Adds an element with id 0 under a new id; replaces the element with the same id otherwise (null when none). */
	MediaBatchElement putElement(MediaBatch b, MediaBatchElement e) {
		withStoredMedia(e);
		if (e.getBatchElementId() == 0) {
			newElementId(e);
			b.getBatchElements().add(e);
			return e;
		}
		List<MediaBatchElement> elements = b.getBatchElements();
		for (int i = 0; i < elements.size(); i++) {
			if (elements.get(i).getBatchElementId() == e.getBatchElementId()) {
				elements.set(i, e);
				return e;
			}
		}
		return null;
	}

	private void newElementId(MediaBatchElement e) {
		e.setBatchElementId(++lastElementId);
		if (e.getParentElementId() == 0) {
			e.setParentElementId(e.getBatchElementId());
		}
	}

	/** An element naming a media this store holds gets the stored media. */
	private MediaBatchElement withStoredMedia(MediaBatchElement e) {
		if (e.getMedia() != null && medias.containsKey(e.getMedia().getMediaId())) {
			e.setMedia(medias.get(e.getMedia().getMediaId()).media);
		}
		return e;
	}

	void deleteBatch(long batchId, boolean withContent) {
		batches.remove(batchId);
		if (withContent) {
			for (MediaEntry m : batchMedia(batchId)) {
				deleteMedia(m.media.getMediaId());
			}
			for (RecordEntry r : batchRecords(batchId)) {
				deleteRecord(r.recordId);
			}
		}
	}

	// ---- media

	List<MediaEntry> batchMedia(long batchId) {
		return medias.values().stream().filter(m -> m.batchId == batchId).collect(Collectors.toList());
	}

	/** True when name is the media's file name, or the source file name of the batch element holding it. */
	boolean mediaNamed(MediaEntry m, String name) {
		if (name.trim().equalsIgnoreCase(m.media.getFileName())) {
			return true;
		}
		MediaBatch b = batches.get(m.batchId);
		return b != null && b.getBatchElements().stream().anyMatch(e -> e.getMedia() != null
				&& e.getMedia().getMediaId() == m.media.getMediaId() && name.trim().equalsIgnoreCase(e.getSrcFileName()));
	}

	/** Makes a media from the files listed for a batch (see the brief in EditorStandIn's routes). */
	InscribeMedia addMedia(MediaBatch b, List<ImageResFile> files, String baseUrl) {
		ImageResFile shown = null, source = null;
		for (ImageResFile f : files) {
			if (source == null && "SOURCE".equals(f.getFormat())) {
				source = f;
			}
			if (IMAGE_FORMATS.contains(f.getFormat()) && (shown == null || f.getResolutionSize() < shown.getResolutionSize())) {
				shown = f;
			}
		}
		if (shown == null) {
			shown = files.stream().filter(f -> !"SOURCE".equals(f.getFormat())).findFirst().orElse(files.get(0));
		}
		String fileName = source != null ? source.getResFileName() : null;
		for (MediaBatchElement e : b.getBatchElements()) {
			if (fileName == null && (e.getMedia() == null || e.getMedia().getMediaId() <= 0) && e.getSrcFileName() != null
					&& files.stream().anyMatch(f -> base(f.getResFileName()).equalsIgnoreCase(base(e.getSrcFileName())))) {
				fileName = e.getSrcFileName();
			}
		}
		if (fileName == null) {
			fileName = files.get(0).getResFileName();
		}
		InscribeMedia media = new InscribeMedia();
		media.setMediaId(++lastMediaId);
		media.setFileName(fileName);
		media.setFileExt(FilenameUtils.getExtension(fileName));
		media.setType(mediaType(files));
		ReceivedFile shownFile = findReceived(b.getBatchId(), shown);
		String part = shownFile != null ? shownFile.part : partName(shown);
		String name = shownFile != null ? shownFile.name : shown.getResFileName();
		media.setUrlSize0(baseUrl + "uploaderfilereceiver/files/" + b.getBatchId() + "/" + part + "/"
				+ URLEncoder.encode(name, StandardCharsets.UTF_8).replace("+", "%20"));
		medias.put(media.getMediaId(), new MediaEntry(media, b.getCollectionId(), b.getBatchId()));
		return media;
	}

	/** The first media type listed; else 2 audio, 3 video, 4 document by format; else 1 image. */
	private static int mediaType(List<ImageResFile> files) {
		for (ImageResFile f : files) {
			int byFormat = Arrays.asList("AUDIO", "VIDEO", "MISC").indexOf(f.getFormat()) + 2;
			if (f.getMediaType() > 0 || byFormat > 1) {
				return f.getMediaType() > 0 ? f.getMediaType() : byFormat;
			}
		}
		return 1;
	}

	/** The form part a listed file is uploaded under, as UploaderClient.doMediaUpload names it. */
	static String partName(ImageResFile f) {
		String format = f.getFormat();
		if ("JP2".equals(format)) {
			return "JP2K";
		}
		if ("SOURCE".equals(format) || "AUDIO".equals(format) || "VIDEO".equals(format) || "MISC".equals(format)) {
			return format;
		}
		return "Size" + f.getResolutionSize();
	}

	/** The received file for a listed file: by its part and its resFileName or local file name. */
	ReceivedFile findReceived(long batchId, ImageResFile f) {
		String local = f.getSpsUrl() == null ? null : new File(f.getSpsUrl()).getName();
		ReceivedFile any = null;
		for (ReceivedFile rf : received) {
			if (rf.batchId == batchId && (rf.name.equals(f.getResFileName()) || rf.name.equals(local))) {
				if (rf.part.equals(partName(f))) {
					return rf;
				}
				any = any == null ? rf : any;
			}
		}
		return any;
	}

	void addReceived(ReceivedFile file) {
		received.removeIf(rf -> rf.file.equals(file.file));
		received.add(file);
	}

	boolean deleteMedia(long mediaId) {
		if (medias.remove(mediaId) == null) {
			return false;
		}
		links.values().removeIf(id -> id == mediaId);
		for (MediaBatch b : batches.values()) {
			for (MediaBatchElement e : b.getBatchElements()) {
				if (e.getMedia() != null && e.getMedia().getMediaId() == mediaId) {
					e.setMedia(null);
				}
			}
		}
		return true;
	}

	// ---- records and links

	List<RecordEntry> batchRecords(long batchId) {
		return records.values().stream().filter(r -> r.batchId == batchId).collect(Collectors.toList());
	}

	List<RecordEntry> linkedRecords(long mediaId) {
		return records.values().stream().filter(r -> Long.valueOf(mediaId).equals(links.get(r.recordId))).collect(Collectors.toList());
	}

	boolean deleteRecord(String recordId) {
		links.remove(recordId);
		return records.remove(recordId) != null;
	}

	/** Links a record to a media; true when that changed anything. */
	boolean link(String recordId, long mediaId) {
		Long old = links.put(recordId, mediaId);
		return old == null || old != mediaId;
	}

	/** The key of a field named by its key or label (any case), or null. */
	static String fieldKey(CollectionInfo c, String name) {
		if (name == null) {
			return null;
		}
		return c.fields.entrySet().stream().filter(f -> f.getKey().equalsIgnoreCase(name.trim()) || f.getValue().equalsIgnoreCase(name.trim()))
				.map(Map.Entry::getKey).findFirst().orElse(null);
	}

	/** The media a link option works on: 1 the collection's media no record links to, 2 all the collection's, else the batch's. */
	List<MediaEntry> linkCandidates(String collectionId, long batchId, int option) {
		return medias.values().stream().filter(m -> option == 1 ? m.collectionId.equals(collectionId) && !links.containsValue(m.media.getMediaId())
				: option == 2 ? m.collectionId.equals(collectionId) : m.batchId == batchId).collect(Collectors.toList());
	}

	/**
	 * Links media to the collection's records whose link field value is the media's file name,
	 * with or without its extension; only media named onlyFileName when that is given. Answers the
	 * number of links made.
	 */
	int autoLink(CollectionInfo c, long batchId, int option, String fieldKey, String onlyFileName) {
		int n = 0;
		for (MediaEntry m : linkCandidates(c.collection.getCollectionIdString(), batchId, option)) {
			if (onlyFileName != null && !sameFile(onlyFileName, m.media.getFileName())) {
				continue;
			}
			for (RecordEntry r : new ArrayList<RecordEntry>(records.values())) {
				if (r.collectionId.equals(c.collection.getCollectionIdString()) && nameMatches(r.fields.get(fieldKey), m.media.getFileName())
						&& link(r.recordId, m.media.getMediaId())) {
					n++;
				}
			}
		}
		return n;
	}

	/** Applies mapping rows (link field value or record id, media file name); answers the links made. */
	int applyMappings(CollectionInfo c, long batchId, int option, String fieldKey, List<List<String>> rows) {
		List<MediaEntry> candidates = linkCandidates(c.collection.getCollectionIdString(), batchId, option);
		int n = 0;
		for (List<String> row : rows) {
			if (row.size() < 2 || row.get(0).isBlank() || row.get(1).isBlank()) {
				continue;
			}
			MediaEntry media = candidates.stream().filter(m -> sameFile(row.get(1), m.media.getFileName())).findFirst().orElse(null);
			if (media == null) {
				continue;
			}
			for (RecordEntry r : new ArrayList<RecordEntry>(records.values())) {
				boolean match = fieldKey == null ? r.recordId.equals(row.get(0).trim())
						: row.get(0).trim().equalsIgnoreCase(r.fields.get(fieldKey));
				if (match && r.collectionId.equals(c.collection.getCollectionIdString()) && link(r.recordId, media.media.getMediaId())) {
					n++;
				}
			}
		}
		return n;
	}

	static String base(String name) {
		return name == null ? "" : FilenameUtils.removeExtension(FilenameUtils.getName(name.trim()));
	}

	/** A link value names a file when it is its name with or without extension (any case). */
	static boolean nameMatches(String value, String fileName) {
		return value != null && fileName != null && !value.isBlank()
				&& (value.trim().equalsIgnoreCase(fileName) || value.trim().equalsIgnoreCase(base(fileName)));
	}

	/** Two file names name the same file when equal or when their base names are equal (any case). */
	static boolean sameFile(String a, String b) {
		return a != null && b != null && (a.trim().equalsIgnoreCase(b.trim()) || base(a).equalsIgnoreCase(base(b)));
	}

	/** A media-and-record entry; the media stays an empty media (id 0) when there is none. */
	InscribeMediaRecord entry(MediaEntry m, RecordEntry r, List<String> fieldList) {
		InscribeMediaRecord e = new InscribeMediaRecord();
		if (m != null) {
			e.setMedia(m.media);
			e.setMediaId(m.media.getMediaId());
		}
		if (r != null) {
			e.setRecordId(r.recordId);
			LinkedHashMap<String, String> values = new LinkedHashMap<String, String>();
			for (String key : fieldList == null ? r.fields.keySet() : fieldList) {
				values.put(key, r.fields.getOrDefault(key, ""));
			}
			e.setFieldValueMap(values);
		}
		e.setId((m == null ? "" : "m" + e.getMediaId()) + (m != null && r != null ? "-" : "") + (r == null ? "" : "r" + r.recordId));
		return e;
	}

	// ---- data files

	/** Imports one data file of a batch: CSV rows become records; other formats fail. */
	FileImportStatus importData(MediaBatch b, String fileName, File file) throws IOException {
		CollectionInfo c = collections.get(b.getCollectionId());
		FileImportStatus s = new FileImportStatus();
		s.setFileName(fileName);
		String ext = FilenameUtils.getExtension(fileName).toLowerCase();
		List<List<String>> rows = ext.equals("csv") ? parseCsv(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8)) : null;
		String[] keys = null;
		if (rows == null) {
			s.getMessages().add("Unsupported data file format '." + ext + "': this Editor stand-in imports CSV files only");
		} else if (rows.isEmpty()) {
			s.getMessages().add("The file has no header row");
		} else {
			List<String> header = rows.get(0);
			keys = new String[header.size()];
			boolean any = false;
			for (int i = 0; i < header.size(); i++) {
				keys[i] = fieldKey(c, header.get(i));
				any |= keys[i] != null;
				if (keys[i] == null) {
					s.getMessages().add("Column '" + header.get(i).trim() + "' is not a field of the collection; ignored");
				}
			}
			if (!any) {
				s.getMessages().add("No column of the header row names a field of collection " + b.getCollectionId());
				keys = null;
			}
		}
		for (int r = 1; keys != null && r < rows.size(); r++) {
			s.setTotalRecordCount(s.getTotalRecordCount() + 1);
			LinkedHashMap<String, String> fields = new LinkedHashMap<String, String>();
			boolean hasValue = false;
			for (String key : c.fields.keySet()) {
				for (int i = 0; i < keys.length; i++) {
					if (key.equals(keys[i])) {
						String v = i < rows.get(r).size() ? rows.get(r).get(i).trim() : "";
						fields.put(key, v);
						hasValue |= !v.isEmpty();
					}
				}
			}
			if (!hasValue) {
				s.getMessages().add("Row " + (r + 1) + " has no value for a field of the collection; skipped");
				continue;
			}
			String id = String.valueOf(++lastRecordId);
			records.put(id, new RecordEntry(id, b.getCollectionId(), b.getBatchId(), fields));
			s.setSuccessfulRecordCount(s.getSuccessfulRecordCount() + 1);
		}
		s.setStatus(keys != null && (s.getSuccessfulRecordCount() > 0 || s.getTotalRecordCount() == 0) ? "SUCCESS" : "FAILED");
		importStatuses.computeIfAbsent(b.getBatchId(), k -> new LinkedHashMap<String, FileImportStatus>()).put(fileName, s);
		File log = importLogs.computeIfAbsent(b.getBatchId(), k -> new File(dataDir, "logs/data-import-batch-" + k + ".log"));
		log.getParentFile().mkdirs();
		String line = LocalDateTime.now().withNano(0) + " " + fileName + ": " + s.getStatus() + ", " + s.getSuccessfulRecordCount()
				+ " of " + s.getTotalRecordCount() + " records imported" + (s.getMessages().isEmpty() ? "" : "; " + String.join("; ", s.getMessages()));
		Files.write(log.toPath(), (line + System.lineSeparator()).getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
		return s;
	}

	/** Adds the rows of a CSV (header row: column names) as authority records; answers how many. */
	int importAuthority(String authorityName, String csv) {
		List<List<String>> rows = parseCsv(csv);
		List<Map<String, String>> list = authorities.computeIfAbsent(authorityName, k -> new ArrayList<Map<String, String>>());
		int n = 0;
		for (int r = 1; r < rows.size(); r++) {
			Map<String, String> entry = new LinkedHashMap<String, String>();
			for (int i = 0; i < rows.get(0).size(); i++) {
				if (!rows.get(0).get(i).isBlank()) {
					entry.put(rows.get(0).get(i).trim(), i < rows.get(r).size() ? rows.get(r).get(i).trim() : "");
				}
			}
			list.add(entry);
			n++;
		}
		return n;
	}

	/** Parses CSV text (quotes, doubled quotes, line breaks in quotes); rows that are all blank are dropped. */
	static List<List<String>> parseCsv(String text) {
		List<List<String>> rows = new ArrayList<List<String>>();
		List<String> row = new ArrayList<String>();
		StringBuilder cell = new StringBuilder();
		boolean quoted = false;
		int start = text.startsWith("\uFEFF") ? 1 : 0;
		for (int i = start; i < text.length(); i++) {
			char ch = text.charAt(i);
			if (quoted) {
				if (ch != '"') {
					cell.append(ch);
				} else if (i + 1 < text.length() && text.charAt(i + 1) == '"') {
					cell.append('"');
					i++;
				} else {
					quoted = false;
				}
			} else if (ch == '"') {
				quoted = true;
			} else if (ch == ',') {
				row.add(cell.toString());
				cell.setLength(0);
			} else if (ch == '\r' || ch == '\n') {
				if (ch == '\r' && i + 1 < text.length() && text.charAt(i + 1) == '\n') {
					i++;
				}
				row.add(cell.toString());
				cell.setLength(0);
				rows.add(row);
				row = new ArrayList<String>();
			} else {
				cell.append(ch);
			}
		}
		if (cell.length() > 0 || !row.isEmpty()) {
			row.add(cell.toString());
			rows.add(row);
		}
		rows.removeIf(r -> r.stream().allMatch(String::isBlank));
		return rows;
	}
}
