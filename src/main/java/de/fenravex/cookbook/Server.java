/*
 * Runs a local NanoHTTPD web application for editing the cookbook: it renders the index.html
 * Velocity template, serves db.js built from the in-memory Cookbook, and serves other files
 * through Velocity's resource loader. Save and delete actions sent to the page change the
 * Cookbook, persist it and, when ftp.host is set, upload the database file on a background thread.
 * main holds control by waiting on the Server's monitor; /keepalive requests extend that wait,
 * while /shutdown or 30 seconds of silence end it and stop the server. Velocity's log output is
 * routed through this class and filtered to warnings and errors.
 */
package de.fenravex.cookbook;

import de.fenravex.cookbook.dao.Cookbook;
import de.fenravex.cookbook.dao.Dao;
import de.fenravex.cookbook.dao.Recipe;
import de.fenravex.cookbook.dao.Section;
import de.fenravex.util.Files;
import de.fenravex.util.Logger;
import de.fenravex.util.Strings;

import fi.iki.elonen.NanoHTTPD;

import it.sauronsoftware.ftp4j.FTPClient;
import it.sauronsoftware.ftp4j.FTPDataTransferListener;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.io.StringWriter;
import java.net.BindException;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.velocity.Template;
import org.apache.velocity.VelocityContext;
import org.apache.velocity.app.Velocity;
import org.apache.velocity.runtime.RuntimeServices;
import org.apache.velocity.runtime.log.LogSystem;
import org.apache.velocity.runtime.resource.loader.ResourceLoader;

public class Server extends NanoHTTPD implements LogSystem {

	private Cookbook cookbook = null;
	private VelocityContext context;
	private ResourceLoader resourceLoader;
	/**
	 * Created in main only after the server has started; the shutdown path and transferDatabase
	 * hand work to it, and being single-threaded it runs the delayed notification and FTP uploads
	 * one at a time.
	 */
	private static ScheduledExecutorService executor;
	private FTPClient ftp;
	/**
	 * Time in milliseconds of the last /keepalive request; main compares it across each wait to
	 * decide whether to keep running.
	 */
	private long keepAlive = 0L;
	private Map<String, String> mimeTypes;
	/**
	 * Wakes main's wait loop; notifyAll needs the Server monitor, which serve already holds, so
	 * calling it from serve re-enters the same lock.
	 */
	private Runnable notify = () -> {
		synchronized (Server.this) {
			Server.this.notifyAll();
		}
	};

	/**
	 * Static and assigned only in the constructor, after Logger.setLogFile, so it is null until a
	 * Server has been constructed.
	 */
	private static Logger log;

	private Server(int port) throws Exception {
		super(port);
		Logger.setLogFile(getClass());
		log = Logger.getInstance();
		mimeTypes = new HashMap<>();
		mimeTypes.put(".jpg", "image/jpeg");
		mimeTypes.put(".gif", "image/gif");
		mimeTypes.put(".png", "image/png");
		mimeTypes.put(".ico", "image/x-icon");
		mimeTypes.put(".js", "text/javascript");
		mimeTypes.put(".css", "text/css");

		// Templates come from a loader named file, cached and checked for changes every 3600
		// seconds. The resource.path property selects a FileResourceLoader on that directory;
		// otherwise the URL of this class's own .class resource decides between loading from the
		// enclosing jar and from the class directory.
		Velocity.setProperty("resource.loader", "file");
		Velocity.setProperty("file.resource.loader.cache", "true");
		Velocity.setProperty("file.resource.loader.modificationCheckInterval", "3600");
		String resourcePathProp = System.getProperty("resource.path");
		if (resourcePathProp != null) {
			Velocity.setProperty("file.resource.loader.class", "org.apache.velocity.runtime.resource.loader.FileResourceLoader");
			Velocity.setProperty("file.resource.loader.path", new File(resourcePathProp).getCanonicalPath());
		} else {
			URI uri = this.getClass().getClassLoader().getResource(getClass().getName().replace('.', '/') + ".class").toURI();
			if ("jar".equals(uri.getScheme())) {
				Velocity.setProperty("file.resource.loader.class", "org.apache.velocity.runtime.resource.loader.JarResourceLoader");
				// Keeps the jar URL up to and including !/ so templates resolve from the jar root,
				// e.g. jar:file:/app/cb.jar!/de/x.class becomes jar:file:/app/cb.jar!/.
				Velocity.setProperty("file.resource.loader.path", uri.toString().substring(0, uri.toString().indexOf("!/") + 2));
			} else if ("file".equals(uri.getScheme())) {
				Velocity.setProperty("file.resource.loader.class", "org.apache.velocity.runtime.resource.loader.FileResourceLoader");
				Velocity.setProperty("file.resource.loader.path", Files.getCanonicalClassDirectory(this.getClass()));
			}
		}
		// Must be registered before Velocity.init so logVelocityMessage receives messages from
		// initialization onward.
		Velocity.setProperty(Velocity.RUNTIME_LOG_LOGSYSTEM, this);
		Velocity.init();
		// Loading index.html once here yields the resource loader that serve later uses for every
		// non-template file.
		resourceLoader = Velocity.getTemplate("index.html").getResourceLoader();

		cookbook = new Cookbook();
		context = new VelocityContext();
		// Stays set for the whole run; message and recipePath are updated per request by
		// handleRequest.
		context.put("dynamic", true);
		ftp = new FTPClient();
		log.info(this, "Server initialized");
	}

	@Override
	public synchronized Response serve(IHTTPSession session) {
		try {
			String uri = session.getUri();
			// Checks run in this order and use contains, so a path with /shutdown anywhere in it
			// wins over every other case.
			if (uri.contains("/shutdown")) {
				log.debug(this, "Received shutdown");
				// The two-second delay lets this response go out before main wakes and stops the
				// server; keepAlive is unchanged, so main's loop ends.
				executor.schedule(notify, 2L, TimeUnit.SECONDS);
				return newFixedLengthResponse(Response.Status.OK, "text/html", "<html><head></head><body>Server shutting down...</body></html>");
			} else if (uri.contains("/keepalive")) {
				log.debug(this, "Received keeyalive");
				// A newer keepAlive plus the wake-up makes main's loop condition true, so it waits
				// another 30 seconds.
				keepAlive = System.currentTimeMillis();
				notify.run();
				return newFixedLengthResponse(Response.Status.OK, "text/html", "");
			} else if ("/".equals(uri) || uri.startsWith("/cookbook")) {
				// Actions run before rendering so the page shows the resulting message and recipe
				// path.
				handleRequest(session);
				try (StringWriter sw = new StringWriter()) {
					Template template = Velocity.getTemplate("index.html");
					template.merge(context, sw);
					return newFixedLengthResponse(Response.Status.OK, "text/html", sw.toString());
				}
			} else if (uri.endsWith("/db.js")) {
				// db.js is rebuilt from the current in-memory cookbook on each request rather than
				// read from disk.
				return newChunkedResponse(
					Response.Status.OK,
					mimeTypes.getOrDefault(".js", "application/octet-stream"),
					new ByteArrayInputStream(Generator.dbJs(cookbook)));
			} else {
				// At most one registered extension can end a given path, so findAny's unordered
				// pick over the HashMap is deterministic; any other path gets
				// application/octet-stream.
				String mimeType = mimeTypes.entrySet().stream().filter(e -> uri.endsWith(e.getKey())).map(e -> e.getValue()).findAny().orElse("application/octet-stream");
				return newChunkedResponse(Response.Status.OK, mimeType, resourceLoader.getResourceStream(uri));
			}
		} catch (Exception ex) {
			// Any failure is answered with 400 and the stack trace as plain text; if building that
			// answer throws, a fixed Bad request text is sent instead.
			log.error(this, "Couldn't reply", ex);
			try {
				try (ByteArrayOutputStream os = new ByteArrayOutputStream()) {
					ex.printStackTrace(new PrintStream(os));
					return newChunkedResponse(Response.Status.BAD_REQUEST, "text/plain", new ByteArrayInputStream(os.toByteArray()));
				}
			} catch (Exception ex2) {
				return newFixedLengthResponse(Response.Status.BAD_REQUEST, "text/plain", "Bad request");
			}
		}
	}

	@SuppressWarnings("null")
	private void handleRequest(IHTTPSession session) throws Exception {
		if (session.getMethod() == Method.POST) {
			// For POST, parseBody must run before getParms so the form fields are among the
			// parameters read below.
			session.parseBody(null);
		}
		Map<String, String> params = session.getParms();
		String action = params.get("action");
		if (Strings.isEmpty(action)) {
			context.put("message", "");
			context.put("recipePath", "");
			return;
		} else if ("save".equals(action)) {
			try {
				update(params);
				log.info(this, "Recipe " + params.get("recipe.path") + " successfully saved");
				// Read after update, which replaces recipe.path with the saved recipe's actual
				// path, so a newly created recipe is reported under its assigned path.
				context.put("recipePath", Strings.preventNull(params.get("recipe.path")));
				context.put("message", "Das Rezept wurde gespeichert");
			} catch (Exception ex) {
				log.error(this, "Could not save recipe", ex);
				context.put("message", "Das Rezept konnte nicht gespeichert werden");
				return;
			}
		} else if ("delete".equals(action)) {
			String recipePath = params.get("recipe.path");
			if (Strings.isEmpty(recipePath)) {
				// Unlike a failed save, a missing path propagates to serve and becomes a 400
				// response.
				throw new IllegalArgumentException("No recipe path provided");
			}
			context.put("recipePath", "");
			try {
				deleteRecipe(cookbook.getRecipeForPath(recipePath));
				log.info(this, "Recipe " + recipePath + " successfully deleted");
				context.put("message", "Das Rezept wurde gelöscht");
			} catch (Exception ex) {
				log.error(this, "Could not delete recipe " + recipePath, ex);
				context.put("message", "Das Rezept konnte nicht gelöscht werden");
				return;
			}
		}
		transferDatabase();
	}

	/**
	 * Saving removes the recipe currently stored under recipe.path, if any, and adds a fresh one
	 * to the section titled in the form, which may differ from the old one. An old section left
	 * empty is removed before the target section is looked up or created. An existing recipe keeps
	 * its path; a new one takes the path assigned by addRecipe.
	 */
	private void update(Map<String, String> params) throws Exception {
		Recipe oldRecipe = cookbook.getRecipeForPath(params.get("recipe.path"));
		if (oldRecipe != null) {
			Section oldSection = oldRecipe.getSection();
			oldSection.removeRecipe(oldRecipe);
			if (oldSection.getRecipeCount() == 0) {
				cookbook.removeSection(oldSection);
			}
		}
		// Any recipe.* field whose value is exactly <br> is stored as an empty string; this writes
		// through the entries, so params must be a mutable map.
		params
			.entrySet()
			.stream()
			.filter(param -> param.getKey().startsWith("recipe.")
				&& param.getValue().equals("<br>")).forEach(param -> {
					param.setValue("");
				});
		String sectionTitle = params.get("section.title");
		Section section = cookbook.getSectionForTitle(sectionTitle);
		if (section == null) {
			section = cookbook.addSection(sectionTitle);
		}
		// The cookbook title is overwritten from the form on every save.
		cookbook.setTitle(params.get("cookbook.title"));
		Recipe recipe;
		if (oldRecipe == null) {
			recipe = section.addRecipe(params.get("recipe.title"));
			recipe.setShortTitle(params.get("recipe.shortTitle"));
		} else {
			recipe = section.addRecipe(params.get("recipe.title"), params.get("recipe.shortTitle"), oldRecipe.getPath());
		}
		recipe.setIngredientsAddition(params.get("recipe.ingredients.addition"));
		recipe.setIngredientsLeft(params.get("recipe.ingredients.left"));
		recipe.setIngredientsRight(params.get("recipe.ingredients.right"));
		recipe.setPreparingAddition(params.get("recipe.preparing.addition"));
		recipe.setPreparing(params.get("recipe.preparing"));
		// Writing the final path back lets handleRequest report it after this method returns.
		params.put("recipe.path", recipe.getPath());
		cookbook.save();
	}

	/**
	 * Uploads the file at Dao.DB_PATH to the ftp.host server when that property is set: connect,
	 * log in only if a username is given, switch to ftp.root if set, upload, then disconnect in
	 * the finally block. The work runs on the executor so the HTTP response is not held up; if the
	 * shared client is still connected from an earlier upload, this change is skipped with a
	 * warning.
	 */
	private void transferDatabase() throws Exception {
		String ftpHost = System.getProperty("ftp.host");
		if (Strings.isEmpty(ftpHost)) {
			return;
		}
		if (ftp.isConnected()) {
			log.warn(this, "Could not synchronize with FTP host, connection already open");
			return;
		}
		executor.execute(() -> {
			String ftpUsr = System.getProperty("ftp.username");
			String ftpPwd = System.getProperty("ftp.password");
			String ftpRoot = System.getProperty("ftp.root");
			try {
				ftp.connect(ftpHost);
				if (!Strings.isEmpty(ftpUsr)) {
					ftp.login(ftpUsr, ftpPwd);
				}
				// Passive mode and binary type are set before the upload so the file's bytes pass
				// unchanged.
				ftp.setPassive(true);
				ftp.setType(FTPClient.TYPE_BINARY);
				if (!Strings.isEmpty(ftpRoot)) {
					ftp.changeDirectory(ftpRoot);
				}
				ftp.upload(Dao.DB_PATH.toFile(), new FTPDataTransferListener() {

					@Override
					public void transferred(int length) {
						log.debug(Server.this, "Transferred " + length + " bytes");
					}

					@Override
					public void started() {
						log.info(Server.this, "File transfer started");
					}

					@Override
					public void failed() {
						log.warn(Server.this, "File transfer failed");
					}

					@Override
					public void completed() {
						log.info(Server.this, "File transfer completed");
					}

					@Override
					public void aborted() {
						log.warn(Server.this, "File transfer aborted");
					}

				});
			} catch (Exception ex) {
				log.error(this, "Could not synchronize with FTP host", ex);
			} finally {
				if (ftp != null) {
					try {
						// disconnect(true) sends QUIT before closing, and its own failure is only
						// logged so it cannot mask the upload result.
						ftp.disconnect(true);
					} catch (Exception ex) {
						log.warn(this, "Could not disconnect from FTP host");
					}
				}
			}
		});
	}

	private void deleteRecipe(Recipe recipe) throws Exception {
		// A null recipe is ignored without saving, and handleRequest then still reports the
		// deletion as successful.
		if (recipe == null) {
			return;
		}
		Section section = recipe.getSection();
		section.removeRecipe(recipe);
		// An empty section is dropped so it does not remain in the cookbook without recipes.
		if (section.getRecipeCount() == 0) {
			log.info(this, "Old section " + section.getTitle() + " is empty, going to delete it");
			cookbook.removeSection(section);
		}
		cookbook.save();
	}

	@Override
	public void init(RuntimeServices rsvc) {
		// don't want that
	}

	@Override
	public void logVelocityMessage(int level, String message) {
		switch (level) {
			case LogSystem.DEBUG_ID :
				// don't want that
				break;
			case LogSystem.INFO_ID :
				// don't want that
				break;
			case LogSystem.WARN_ID :
				log.warn(this, message);
				break;
			case LogSystem.ERROR_ID :
				log.error(this, message);
				break;
		}
	}

	public static void main(String[] args) throws Exception {
		// server.port defaults to 80; a non-numeric value throws NumberFormatException before the
		// server is built.
		int port = Optional.ofNullable(System.getProperty("server.port")).map(value -> Integer.parseInt(value)).orElse(80);
		String browser = System.getProperty("browser.exe");
		Server server = new Server(port);
		try {
			server.start();
			log.info(server, "Running! Point your browers to http://localhost:" + server.getListeningPort());
		} catch (BindException ex) {
			log.error(server, "Could not start server on port " + port, ex);
			System.exit(1);
		}

		try {
			executor = Executors.newSingleThreadScheduledExecutor();
			if (browser != null) {
				Runtime.getRuntime().exec(String.format(browser, "http://localhost:" + server.getListeningPort()));
			}
			long currentKeepAlive;
			// wait releases the monitor so serve can run; when it returns, the loop continues only
			// if a /keepalive raised keepAlive meanwhile. A timeout or the /shutdown notification
			// leaves it unchanged and ends the loop.
			do {
				synchronized (server) {
					log.debug(server, "Server stays alife");
					currentKeepAlive = server.keepAlive;
					server.wait(30000L);
				}
			} while (server.keepAlive > currentKeepAlive);
		} finally {
			// Runs even if the wait loop throws: stops HTTP handling, aborts any running FTP
			// transfer and shuts down the executor before the process exits with status 0.
			server.stop();
			server.ftp.abortCurrentDataTransfer(true);
			executor.shutdown();
		}
		log.info(server, "Application closed");
		System.exit(0);
	}

}
