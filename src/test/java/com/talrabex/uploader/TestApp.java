/*
 * Builds one shared copy of the web application for all tests. The static block makes a temporary
 * work folder, reads uploader.properties from the classpath, starts EDITOR with that file's secret
 * and service credentials, and hands its URL, the media folders and the upload limit to the
 * application as system properties. Because the static block finishes before any static method can
 * run, those properties are always set before mvc() first builds the Spring context from AppConfig
 * with the shiroFilter in front; bean() goes through mvc() so the context exists first. Helpers
 * make PNG, PDF and MP4 content in memory, await polls for background work, and Browser carries
 * the SSOcookie from each response into the next request.
 */
package com.talrabex.uploader;

import com.talrabex.uploader.config.AppConfig;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.Properties;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;
import javax.servlet.http.Cookie;

import org.apache.http.HttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.jcodec.api.awt.AWTSequenceEncoder;
import org.springframework.core.io.FileSystemResourceLoader;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockServletContext;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.test.web.servlet.MvcResult;
import org.springframework.test.web.servlet.request.MockHttpServletRequestBuilder;
import org.springframework.test.web.servlet.request.MockMvcRequestBuilders;
import org.springframework.test.web.servlet.setup.MockMvcBuilders;
import org.springframework.web.context.support.AnnotationConfigWebApplicationContext;
import org.springframework.web.filter.DelegatingFilterProxy;

import standin.editor.EditorStandIn;

/**
 * The program as the servlet container joins it (AppConfig with the shiroFilter in front, as
 * WebAppInitializer registers them), against the Editor stand-in started in this JVM on a
 * loopback port, with its folders under a temporary folder. One of each for all tests.
 */
public final class TestApp {

	public static final File WORK;
	public static final EditorStandIn EDITOR;
	/**
	 * Given to the application as uploader.maxUploadSize; FileUploadControllerTest sends
	 * MAX_UPLOAD + 1 bytes to land one byte over it.
	 */
	public static final long MAX_UPLOAD = 400000;

	/**
	 * Both stay null until the first mvc() call builds them; bean() reads context only after
	 * calling mvc().
	 */
	private static AnnotationConfigWebApplicationContext context;
	private static MockMvc mvc;

	static {
		try {
			// Holds the "editor" and "media" folders below, and video() writes its clips here too.
			WORK = Files.createTempDirectory("uploader-test").toFile();
			Properties settings = new Properties();
			// If the resource is missing, load fails and the catch below turns that into an
			// ExceptionInInitializerError.
			try (InputStream in = TestApp.class.getResourceAsStream("/uploader.properties")) {
				settings.load(in);
			}
			// EDITOR.getUrl(), not this literal with port 0, is what the application is given
			// below.
			EDITOR = EditorStandIn.start("http://127.0.0.1:0/editor/", new File(WORK, "editor"),
					settings.getProperty("uploader.sharedSecretKey"), settings.getProperty("uploader.authUsername"),
					settings.getProperty("uploader.authPassword"));
			// No test stops EDITOR, so it is stopped when the JVM exits.
			Runtime.getRuntime().addShutdownHook(new Thread(EDITOR::stop));
			// These must be in place before mvc() refreshes the context; the queue file folder is
			// the same as the base media folder.
			System.setProperty("uploader.editorUrl", EDITOR.getUrl());
			System.setProperty("uploader.baseMediaDir", new File(WORK, "media").getPath());
			System.setProperty("mediaProcessorRunnerManager.queueFileDir", new File(WORK, "media").getPath());
			System.setProperty("uploader.maxUploadSize", String.valueOf(MAX_UPLOAD));
		} catch (Exception e) {
			// A failed static block leaves the final fields unset, so any later use of TestApp
			// fails with NoClassDefFoundError rather than running half set up.
			throw new ExceptionInInitializerError(e);
		}
	}

	private TestApp() {
	}

	/**
	 * Synchronized so that two tests calling this first at the same time still build only one
	 * context.
	 */
	public static synchronized MockMvc mvc() throws Exception {
		if (mvc == null) {
			// FileSystemResourceLoader resolves this relative path against the working folder, so
			// the tests must run from the project's root.
			MockServletContext servletContext = new MockServletContext("src/main/webapp", new FileSystemResourceLoader());
			context = new AnnotationConfigWebApplicationContext();
			context.setServletContext(servletContext);
			context.register(AppConfig.class);
			// Refreshed before the proxy is made, since DelegatingFilterProxy looks up the
			// "shiroFilter" bean in this context when initialized.
			context.refresh();
			DelegatingFilterProxy shiroFilter = new DelegatingFilterProxy("shiroFilter", context);
			// With this set the proxy also calls init and destroy on the target filter bean.
			shiroFilter.setTargetFilterLifecycle(true);
			shiroFilter.init(new MockFilterConfig(servletContext, "shiroFilter"));
			// addFilters puts the shiroFilter ahead of the dispatcher, so every request made
			// through this MockMvc passes through it.
			mvc = MockMvcBuilders.webAppContextSetup(context).addFilters(shiroFilter).build();
		}
		return mvc;
	}

	public static <T> T bean(Class<T> type) throws Exception {
		mvc();
		return context.getBean(type);
	}

	public static Object bean(String name) throws Exception {
		mvc();
		return context.getBean(name);
	}

	/** Waits up to 60 seconds for the condition, as the queue works in the background. */
	public static void await(String what, BooleanSupplier condition) throws InterruptedException {
		// The condition is checked before any sleep, so a condition already true returns at once;
		// otherwise it is polled every 100 ms until 60 seconds pass.
		long end = System.currentTimeMillis() + 60000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new AssertionError("timed out waiting for " + what);
			}
			Thread.sleep(100);
		}
	}

	public static byte[] png(int width, int height, Color color) throws Exception {
		// One flat colour over the whole image, written as PNG bytes in memory; for example
		// png(40, 30, Color.RED) gives a 40 by 30 red image.
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(color);
		g.fillRect(0, 0, width, height);
		g.dispose();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		return out.toByteArray();
	}

	/**
	 * One default-size page with a single filled rectangle, saved to memory; both the document and
	 * the stream are closed by try-with-resources.
	 */
	public static byte[] pdf() throws Exception {
		try (PDDocument document = new PDDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
			PDPage page = new PDPage();
			document.addPage(page);
			try (PDPageContentStream content = new PDPageContentStream(document, page)) {
				content.setNonStrokingColor(0.2f, 0.4f, 0.8f);
				content.addRect(50, 50, 200, 100);
				content.fill();
			}
			document.save(out);
			return out.toByteArray();
		}
	}

	/**
	 * The encoder writes to a file, so the clip is made in WORK and then read back: three 64 by 48
	 * frames at 5 per second, their green value 0, 40 and 80.
	 */
	public static byte[] video() throws Exception {
		File file = File.createTempFile("clip", ".mp4", WORK);
		AWTSequenceEncoder encoder = AWTSequenceEncoder.createSequenceEncoder(file, 5);
		for (int i = 0; i < 3; i++) {
			BufferedImage frame = new BufferedImage(64, 48, BufferedImage.TYPE_3BYTE_BGR);
			Graphics2D g = frame.createGraphics();
			g.setColor(new Color(200, 40 * i, 60));
			g.fillRect(0, 0, 64, 48);
			g.dispose();
			encoder.encodeImage(frame);
		}
		// finish must come before the file is read, or the bytes would not yet hold a complete
		// clip.
		encoder.finish();
		return Files.readAllBytes(file.toPath());
	}

	/**
	 * A browser: keeps the session cookie between requests.
	 */
	public static class Browser {
		/**
		 * Value of the SSOcookie, null until a response sets one.
		 */
		public String cookie;

		public static Browser signedIn(String username) throws Exception {
			Browser browser = new Browser();
			// Signs in with the password equal to the user name; perform keeps the session cookie
			// from the answer.
			browser.perform(MockMvcRequestBuilders.post("/login.htm").param("username", username).param("password", username));
			return browser;
		}

		public MvcResult perform(MockHttpServletRequestBuilder request) throws Exception {
			// No cookie is sent until one has been received.
			if (cookie != null) {
				request.cookie(new Cookie("SSOcookie", cookie));
			}
			MvcResult result = mvc().perform(request).andReturn();
			// The value is the text between "SSOcookie=" and the first ';', so "SSOcookie=abc;
			// Path=/" keeps "abc"; a later header overwrites an earlier one.
			for (String header : result.getResponse().getHeaders("Set-Cookie")) {
				if (header.startsWith("SSOcookie=")) {
					cookie = header.substring("SSOcookie=".length(), header.indexOf(';'));
				}
			}
			return result;
		}

		/** Puts the collection in context, creates a batch there and opens it; answers its id. */
		public String newBatch(String collectionId) throws Exception {
			get("/collection/" + collectionId);
			// The create answer redirects to the new batch, for example "/batch/17", and the id is
			// the text after the last '/', here "17".
			String location = get("/batch/create").getResponse().getRedirectedUrl();
			String batchId = location.substring(location.lastIndexOf('/') + 1);
			get("/batch/" + batchId);
			return batchId;
		}

		public MvcResult get(String url) throws Exception {
			return perform(MockMvcRequestBuilders.get(url));
		}

		/** A multipart POST as a browser's form sends it: name/value pairs, then file name/content pairs. */
		public MvcResult upload(String url, String[] params, Object... files) throws Exception {
			MultipartEntityBuilder builder = MultipartEntityBuilder.create();
			// params holds name, value, name, value in turn, so {"batchId", "17"} adds one text
			// part.
			for (int i = 0; i < params.length; i += 2) {
				builder.addTextBody(params[i], params[i + 1]);
			}
			for (int i = 0; i < files.length; i += 2) {
				// Every file goes under the part name "files" with its own file name, the way the
				// browser form sends several files in one field.
				builder.addBinaryBody("files", (byte[]) files[i + 1], ContentType.DEFAULT_BINARY, (String) files[i]);
			}
			return multipart(url, builder.build());
		}

		public MvcResult multipart(String url, HttpEntity entity) throws Exception {
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			// The entity is written out to memory, and its content type, which names the multipart
			// boundary, is sent with it so the body can be parsed.
			entity.writeTo(body);
			return perform(MockMvcRequestBuilders.post(url).contentType(entity.getContentType().getValue())
					.content(body.toByteArray()));
		}
	}
}
