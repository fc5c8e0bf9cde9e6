/*
 * Runs Server as a separate JVM on a free port with a temporary db folder and talks to it over
 * HTTP. start must come first, because it sets port and output, which get, save and log read. The
 * child's standard output and error land in one file that log() polls for markers such as
 * "Running!". Two tests also start an embedded FTP server so a save's upload can be checked or
 * made to fail, and stop kills both after each test.
 */
package de.fenravex.cookbook;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * Starts the server as the README does, as a java process of its own.
 */
public class ServerTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private Process server;
	private File output;
	private int port;
	private FtpServer ftpServer;

	@After
	public void stop() {
		if (server != null) {
			// A test may fail before it reaches /shutdown, so the child process is killed here in
			// every case.
			server.destroyForcibly();
		}
		if (ftpServer != null) {
			ftpServer.stop();
		}
	}

	@Test
	public void servesDbJsAndShutsDown() throws Exception {
		start();
		assertTrue(get("/db.js").startsWith("var db = {createdOn:'"));
		// The db folder and server.out share the temporary root, so output's parent leads to the
		// saved database.
		assertTrue(new File(output.getParentFile(), "db/cb.db").exists());
		get("/shutdown");
		// waitFor returns false if the process still runs after 20 s, which fails the test before
		// exitValue could throw.
		assertTrue(server.waitFor(20, TimeUnit.SECONDS));
		assertEquals(0, server.exitValue());
	}

	@Test
	public void saveRendersPageWithMessageAndRecipePath() throws Exception {
		start();
		String page = save();
		assertTrue(page.contains("<p id=\"message\">Das Rezept wurde gespeichert</p>"));
		// (?s) lets .* span line breaks; the page must call show with a path such as 'r_0_0'.
		assertTrue(page.matches("(?s).*show\\('r_\\d+_\\d+'\\);.*"));
		assertTrue(get("/db.js").contains("title:'K\u00e4sesp\u00e4tzle'"));
	}

	@Test
	public void saveUploadsDatabaseToFtpHost() throws Exception {
		File root = startFtpServer();
		// The FTP settings reach the child as -D system properties, added after the port and
		// db.dir.
		start("-Dftp.host=localhost", "-Dftp.username=cook", "-Dftp.password=secret", "-Dftp.root=upload");
		save();
		File uploaded = new File(root, "upload/cb.db");
		// The upload ends after the response has been sent, so the log is polled up to 100 times
		// at 100 ms, about 10 s.
		for (int i = 0; i < 100 && !log().contains("File transfer completed"); i++) {
			Thread.sleep(100);
		}
		// If the upload never finished, reading the missing file throws and the test fails.
		assertArrayEquals(Files.readAllBytes(new File(output.getParentFile(), "db/cb.db").toPath()), Files.readAllBytes(uploaded.toPath()));
	}

	@Test
	public void failedFtpLoginIsLoggedAndServerKeepsServing() throws Exception {
		startFtpServer();
		// The wrong password makes the login fail; the server must log it and still answer /db.js.
		start("-Dftp.host=localhost", "-Dftp.username=cook", "-Dftp.password=wrong", "-Dftp.root=upload");
		save();
		for (int i = 0; i < 100 && !log().contains("Could not synchronize with FTP host"); i++) {
			Thread.sleep(100);
		}
		assertTrue(log().contains("Could not synchronize with FTP host"));
		assertTrue(get("/db.js").contains("K\u00e4sesp\u00e4tzle"));
	}

	private void start(String... properties) throws Exception {
		// Port 0 lets the system pick a free port, and the socket is closed again so the child can
		// bind that port.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		// TemporaryFolder is a per-test rule, so each test gets a fresh "db" folder as long as it
		// calls start only once.
		File db = tmp.newFolder("db");
		output = tmp.newFile("server.out");
		List<String> command = new ArrayList<>(Arrays.asList(
			new File(System.getProperty("java.home"), "bin/java").getPath(),
			"-Dserver.port=" + port, "-Ddb.dir=" + db.getPath()));
		command.addAll(Arrays.asList(properties));
		command.addAll(Arrays.asList("-cp", System.getProperty("java.class.path"), Server.class.getName()));
		// Merging the error stream puts the child's stack traces into server.out as well.
		server = new ProcessBuilder(command).redirectErrorStream(true).redirectOutput(output).start();
		// Waits up to 300 × 100 ms, about 30 s, for startup; the log is the assertion message, so
		// a failure shows the child's output.
		for (int i = 0; i < 300 && !log().contains("Running!"); i++) {
			Thread.sleep(100);
		}
		assertTrue(log(), log().contains("Running!"));
	}

	private File startFtpServer() throws Exception {
		File home = tmp.newFolder("ftp");
		new File(home, "upload").mkdir();
		FtpServerFactory factory = new FtpServerFactory();
		ListenerFactory listener = new ListenerFactory();
		listener.setServerAddress("127.0.0.1");
		// The FTPClient's connect always uses FTP.DEFAULT_PORT, 21, so the listener must use that
		// port.
		listener.setPort(21);
		factory.addListener("default", listener.createListener());
		BaseUser user = new BaseUser();
		user.setName("cook");
		user.setPassword("secret");
		user.setHomeDirectory(home.getPath());
		// WritePermission lets the user store files under its home, where the test created
		// "upload".
		user.setAuthorities(Arrays.asList(new WritePermission()));
		factory.setUserManager(new PropertiesUserManagerFactory().createUserManager());
		factory.getUserManager().save(user);
		ftpServer = factory.createServer();
		ftpServer.start();
		return home;
	}

	private String log() throws Exception {
		return new String(Files.readAllBytes(output.toPath()), StandardCharsets.UTF_8);
	}

	/**
	 * An empty recipe.path submits the recipe as a new one.
	 */
	private String save() throws Exception {
		String[][] fields = {
			{"action", "save"}, {"cookbook.title", "Kochbuch"}, {"section.title", "Hauptgerichte"},
			{"recipe.path", ""}, {"recipe.title", "K\u00e4sesp\u00e4tzle"}, {"recipe.shortTitle", "Sp\u00e4tzle"},
			{"recipe.ingredients.left", "500 g Sp\u00e4tzle"}, {"recipe.ingredients.right", "200 g K\u00e4se"},
			{"recipe.ingredients.addition", "<br>"}, {"recipe.preparing", "Schichten"}, {"recipe.preparing.addition", ""}};
		StringBuilder body = new StringBuilder();
		for (String[] field : fields) {
			// Builds key=value pairs joined by &, with UTF-8 URL encoding, so "Käsespätzle" is
			// sent as K%C3%A4sesp%C3%A4tzle.
			body.append(body.length() == 0 ? "" : "&").append(URLEncoder.encode(field[0], "UTF-8")).append('=').append(URLEncoder.encode(field[1], "UTF-8"));
		}
		HttpURLConnection connection = (HttpURLConnection) new URL("http://localhost:" + port + "/cookbook").openConnection();
		connection.setRequestMethod("POST");
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		try (OutputStream out = connection.getOutputStream()) {
			out.write(body.toString().getBytes(StandardCharsets.UTF_8));
		}
		return read(connection);
	}

	private String get(String path) throws Exception {
		return read((HttpURLConnection) new URL("http://localhost:" + port + path).openConnection());
	}

	private static String read(HttpURLConnection connection) throws Exception {
		// Any status other than 200 fails the test before the body is read.
		assertEquals(200, connection.getResponseCode());
		try (InputStream in = connection.getInputStream(); ByteArrayOutputStream bytes = new ByteArrayOutputStream()) {
			in.transferTo(bytes);
			return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
		}
	}

}
