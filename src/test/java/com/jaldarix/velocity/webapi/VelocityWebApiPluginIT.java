/*
 * Integration tests that run the plug-in inside a stubbed proxy and check its config.cfg handling,
 * HTTP endpoints, vwapi command, update check and session events. Each test gets a fresh
 * ProxyServer with Alice on lobby, Bob on survival and an empty creative server, a new temporary
 * data folder and a free port. start() writes the config, constructs the plug-in and delivers
 * ProxyInitializeEvent, and tearDown() delivers ProxyShutdownEvent. The update check is answered
 * by one loopback HttpServer shared by all tests, whose status and body the static hangar() sets.
 * Log output is captured as "LEVEL message" strings in log, and command replies in each Source's
 * said list.
 */
package com.jaldarix.velocity.webapi;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.event.connection.DisconnectEvent;
import com.velocitypowered.api.event.connection.PostLoginEvent;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.server.ServerInfo;

import java.io.IOException;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.slf4j.Logger;
import org.slf4j.helpers.MessageFormatter;

/** Drives the plug-in as the proxy joins it, over loopback, from the packaged jar (run by failsafe). */
class VelocityWebApiPluginIT {
	private static final String HANGAR_PATH = "/api/v1/projects/exampledev/Velocity-Web-API/versions";
	/**
	 * Shared by every test and pinned to HTTP/1.1, so its plain-http requests carry no HTTP/2
	 * upgrade attempt.
	 */
	private static final HttpClient CLIENT = HttpClient.newBuilder().version(HttpClient.Version.HTTP_1_1).build();

	// A local Hangar: every https request of this JVM goes to it, on the same path.
	private static HttpServer hangar;
	/**
	 * Volatile because the server's handler thread and the URL stream handler read these while
	 * test threads write them; being static, values set by one test stay until the next hangar()
	 * call or port swap.
	 */
	private static volatile int hangarPort;
	private static volatile int hangarStatus;
	private static volatile String hangarBody;

	/**
	 * An instance field, so JUnit makes a new empty folder for each test and no config.cfg carries
	 * over between tests.
	 */
	@TempDir
	Path dir;
	ProxyServer proxy;
	Player alice;
	/**
	 * A thread-safe list because the plug-in may log from its HTTP or scheduler threads while the
	 * test reads it.
	 */
	final List<String> log = new CopyOnWriteArrayList<>();
	final Source console = new ConsoleSource();
	/**
	 * Null until start() runs; tearDown() shuts down whichever plug-in start() built last.
	 */
	VelocityWebApiPlugin plugin;
	int port;

	@BeforeAll
	static void startHangar() throws IOException {
		// Port 0 lets the system pick a free port; backlog 0 takes the system default.
		hangar = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		hangar.createContext("/", exchange -> {
			byte[] body = hangarBody.getBytes(StandardCharsets.UTF_8);
			// Only the versions path gets the status set by hangar(); any other path gets 404, but
			// with the same body.
			int status = exchange.getRequestURI().getPath().equals(HANGAR_PATH) ? hangarStatus : 404;
			exchange.sendResponseHeaders(status, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		hangar.start();
		hangarPort = hangar.getAddress().getPort();
		// A URL stream handler factory can be set only once per JVM, hence @BeforeAll; returning
		// null for other protocols keeps the JDK's own handlers. HttpClient does not go through
		// these handlers, so the tests' own requests are unaffected.
		URL.setURLStreamHandlerFactory(protocol -> !"https".equals(protocol) ? null : new URLStreamHandler() {
			@Override
			protected URLConnection openConnection(URL url) throws IOException {
				return URI.create("http://127.0.0.1:" + hangarPort + url.getFile()).toURL().openConnection();
			}
		});
	}

	@AfterAll
	static void stopHangar() {
		hangar.stop(0);
	}

	@BeforeEach
	void setUp() throws IOException {
		// These players and servers match what the /servers test expects: lobby 1, survival 1,
		// creative 0. Alice has ping 20 and Bob 35.
		proxy = new ProxyServer();
		alice = new Player("Alice", UUID.randomUUID(), proxy.registerServer(new ServerInfo("lobby")), 20);
		proxy.addPlayer(alice);
		proxy.addPlayer(new Player("Bob", UUID.randomUUID(), proxy.registerServer(new ServerInfo("survival")), 35));
		proxy.registerServer(new ServerInfo("creative"));
		// The port is free when probed but not reserved; each start() writes it into config.cfg.
		port = freePort();
	}

	@AfterEach
	void tearDown() {
		// Tests that already called tearDown() deliver a second ProxyShutdownEvent to the same
		// plug-in here, so its shutdown must allow repeated calls.
		if (plugin != null) {
			plugin.onProxyShutdown(new ProxyShutdownEvent());
		}
	}

	// --- config.cfg ---

	@Test
	void firstStartWritesTheSixDefaults() throws IOException {
		// Only the constructor runs, with no ProxyInitializeEvent, so the defaults must be written
		// at construction.
		new VelocityWebApiPlugin(proxy, logger(), dir);
		List<String> lines = Files.readAllLines(dir.resolve("config.cfg"));
		for (String entry : List.of("port=25576", "bindAddress=0.0.0.0", "checkUpdates=true", "snapshotUpdates=false",
				"debugEnabled=false", "allowedOrigins=*")) {
			assertTrue(lines.contains(entry), entry);
		}
	}

	@Test
	void missingKeysAreAddedAndOwnValuesAndUnknownKeysKept() throws IOException {
		Files.writeString(dir.resolve("config.cfg"), "port=" + port + "\nbindAddress=127.0.0.1\ncheckUpdates=false\nmotd=hello\n");
		new VelocityWebApiPlugin(proxy, logger(), dir);
		List<String> lines = Files.readAllLines(dir.resolve("config.cfg"));
		for (String entry : List.of("port=" + port, "bindAddress=127.0.0.1", "checkUpdates=false", "motd=hello",
				"snapshotUpdates=false", "debugEnabled=false", "allowedOrigins=*")) {
			assertTrue(lines.contains(entry), entry);
		}
	}

	@Test
	void nonNumericOrNonPositivePortKeepsTheDefault() throws IOException {
		// start("") keeps the bad config just written. Both values must fall back to 25576, so
		// this test needs that fixed port free on loopback.
		for (String bad : List.of("web", "0")) {
			Files.writeString(dir.resolve("config.cfg"), "port=" + bad + "\nbindAddress=127.0.0.1\ncheckUpdates=false\n");
			start("");
			assertTrue(vwapi(console, "status").contains("Bound: 127.0.0.1:25576"), bad);
			// Shuts the first plug-in down so the second can bind 25576 again; @AfterEach shuts
			// down the second.
			tearDown();
		}
	}

	// --- HTTP API ---

	@Test
	void playerlistListsEachPlayerWithUuidAndServer() throws Exception {
		start("");
		String body = get("/playerlist").body();
		// Player order is not fixed, so only the prefix and single entries are checked.
		assertTrue(body.startsWith("{\"count\":2,\"players\":["), body);
		assertTrue(body.contains("{\"username\":\"Alice\",\"uuid\":\"" + alice.getUniqueId() + "\",\"currentServer\":\"lobby\"}"), body);
		assertTrue(body.contains("\"username\":\"Bob\""), body);
		assertTrue(body.contains("\"currentServer\":\"survival\""), body);
	}

	@Test
	void countCountsThePlayersOnline() throws Exception {
		start("");
		// Compared exactly, including the space after the colon that the other endpoints' bodies
		// lack.
		assertEquals("{\"count\": 2}", get("/count").body());
	}

	@Test
	void playerByPathOrQueryElse400Or404() throws Exception {
		start("");
		// sessionDurationSeconds is 0 because no PostLoginEvent has been delivered for Alice in
		// this test.
		String expected = "{\"username\":\"Alice\",\"uuid\":\"" + alice.getUniqueId() + "\",\"currentServer\":\"lobby\",\"ping\":20,\"sessionDurationSeconds\":0}";
		assertEquals(expected, get("/player/Alice").body());
		assertEquals(expected, get("/player?username=Alice").body());
		// No name in either path or query gives 400; a name with no player online gives 404.
		assertEquals(400, get("/player").statusCode());
		assertEquals(404, get("/player/Carol").statusCode());
	}

	@Test
	void serversCountsEveryRegisteredServerEmptyOnesAsZero() throws Exception {
		start("");
		String body = get("/servers").body();
		for (String entry : List.of("\"lobby\":1", "\"survival\":1", "\"creative\":0")) {
			assertTrue(body.contains(entry), body);
		}
	}

	@Test
	void healthAnswersOk() throws Exception {
		start("");
		assertEquals("{\"status\":\"ok\"}", get("/health").body());
	}

	@Test
	void rootServesTheIndexPage() throws Exception {
		start("");
		HttpResponse<String> page = get("/");
		assertEquals(200, page.statusCode());
		assertTrue(page.body().contains("/playerlist"), page.body());
	}

	@Test
	void corsHeadersPreflightAndMethods() throws Exception {
		start("");
		// With the default allowedOrigins=*, any Origin gets "*" back.
		assertEquals("*", send("GET", "/count", "https://any.example").headers().firstValue("Access-Control-Allow-Origin").orElse(null));
		assertEquals(204, send("OPTIONS", "/playerlist", null).statusCode());
		assertEquals(405, send("POST", "/health", null).statusCode());
		// Frees the port so the second plug-in, which has an origin list, can bind it.
		tearDown();

		// Entries are separated by a comma and a space. A listed origin is echoed back with
		// credentials allowed, and an unlisted one gets no Allow-Origin header.
		start("allowedOrigins=https://a.example, https://b.example\n");
		HttpResponse<String> listed = send("GET", "/count", "https://b.example");
		assertEquals("https://b.example", listed.headers().firstValue("Access-Control-Allow-Origin").orElse(null));
		assertEquals("true", listed.headers().firstValue("Access-Control-Allow-Credentials").orElse(null));
		assertTrue(send("GET", "/count", "https://c.example").headers().firstValue("Access-Control-Allow-Origin").isEmpty());
	}

	// --- /vwapi ---

	@Test
	void reloadRestartsOnlyWhenThePortChangesAndRestoresOnBindFailure() throws Exception {
		start("");
		// The config is unchanged, so the reload does no restart.
		assertTrue(vwapi(console, "reload").contains("Velocity Web API: configuration reloaded (no server restart required)."));

		int oldPort = port;
		// With the new port written and reloaded, the server must answer there and refuse
		// connections on the old port.
		port = freePort();
		writeConfig("");
		vwapi(console, "reload");
		assertEquals(200, get("/health").statusCode());
		assertThrows(IOException.class, () -> CLIENT.send(request("GET", oldPort, "/health", null), HttpResponse.BodyHandlers.ofString()));

		int workingPort = port;
		// Holding a bound socket makes the plug-in's restart on this port fail; the reply must
		// name the port it fell back to.
		try (ServerSocket taken = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			port = taken.getLocalPort();
			writeConfig("");
			List<String> said = vwapi(console, "reload");
			assertTrue(said.contains("Velocity Web API: failed to restart on new bind; restored previous server on 127.0.0.1:" + workingPort), said.toString());
		}
		// Points get() back at the restored server; config.cfg still names the taken port.
		port = workingPort;
		assertEquals(200, get("/health").statusCode());
	}

	@Test
	void versionIsTheBuiltJarsVersion() throws Exception {
		start("");
		// 1.0.0 is also the version that the up-to-date case below compares against.
		assertEquals(List.of("Velocity Web API version: 1.0.0"), vwapi(console, "version"));
	}

	@Test
	void debugSetsTogglesPersistsAndLogsAccess() throws Exception {
		start("");
		assertEquals(List.of("Velocity Web API: debugEnabled=true"), vwapi(console, "debug on"));
		// "debug on" must persist to config.cfg, and each access line must carry the client
		// address and the request line.
		assertTrue(Files.readAllLines(dir.resolve("config.cfg")).contains("debugEnabled=true"));
		get("/count");
		assertTrue(log.stream().anyMatch(line -> line.contains("HTTP access from 127.0.0.1") && line.contains("GET /count")), log.toString());

		// With no argument, debug toggles the setting, here back to false.
		assertEquals(List.of("Velocity Web API: debugEnabled=false"), vwapi(console, "debug"));
		assertTrue(Files.readAllLines(dir.resolve("config.cfg")).contains("debugEnabled=false"));
		log.clear();
		get("/count");
		assertTrue(log.stream().noneMatch(line -> line.contains("HTTP access")), log.toString());

		assertEquals(List.of("Usage: /vwapi debug [on|off]"), vwapi(console, "debug maybe"));
	}

	@Test
	void statusShowsTheBoundAddressThenNotRunning() throws Exception {
		start("");
		assertEquals(List.of("Velocity Web API HTTP server: running", "Bound: 127.0.0.1:" + port,
				"URL: http://127.0.0.1:" + port + "/"), vwapi(console, "status"));
		// The command stays registered after shutdown, so status still answers, now reporting the
		// server as not running.
		tearDown();
		assertEquals(List.of("Velocity Web API HTTP server: NOT running"), vwapi(console, "status"));
	}

	@Test
	void helpUsageAndPermission() throws Exception {
		start("");
		assertEquals(5, vwapi(console, "help").size());
		String usage = "Usage: /vwapi <reload|version|debug|status|help>";
		// "vwapi " is trimmed and split to ["vwapi"], so the command gets no words and answers
		// with usage, as it does for an unknown word.
		assertEquals(List.of(usage), vwapi(console, ""));
		assertEquals(List.of(usage), vwapi(console, "launch"));
		// A non-admin Source is refused, although ConsoleSource, which also holds no permission,
		// is let in.
		assertEquals(List.of("You do not have permission to run this command (requires vwapi.admin)."), vwapi(new Source(false), "version"));
		assertEquals(List.of("Velocity Web API version: 1.0.0"), vwapi(new Source(true), "version"));
	}

	// --- update check ---

	@Test
	void newerReleaseIsAnnouncedAtStartupWithItsDownload() throws Exception {
		// One stable 9.9.9 and one UNSTABLE 9.9.8 are served; the stable one is announced with the
		// download URL built by release().
		hangar(200, release("9.9.9", "[]"), release("9.9.8", "[\"UNSTABLE\"]"));
		start("checkUpdates=true\n");
		assertTrue(log.contains("WARN ⚠ UPDATE AVAILABLE: 9.9.9 ⚠"), log.toString());
		assertTrue(log.contains("WARN Download: https://downloads.example/9.9.9.jar"), log.toString());
	}

	@Test
	void updateCheckSkipsSnapshotsReportsUpToDateAndFailures() throws Exception {
		// With only an UNSTABLE release and snapshotUpdates off, the check is expected to report
		// failure, not up to date.
		hangar(200, release("9.9.9", "[\"UNSTABLE\"]"));
		start("checkUpdates=true\n");
		assertTrue(log.contains("INFO Velocity Web API: could not check for updates on Hangar."), log.toString());
		assertTrue(log.stream().noneMatch(line -> line.contains("UPDATE AVAILABLE")), log.toString());
		tearDown();

		log.clear();
		// snapshotUpdates=true makes the same UNSTABLE 9.9.9 count.
		start("checkUpdates=true\nsnapshotUpdates=true\n");
		assertTrue(log.contains("WARN ⚠ UPDATE AVAILABLE: 9.9.9 ⚠"), log.toString());
		tearDown();

		// The same version as the jar, so the check reports up to date.
		hangar(200, release("1.0.0", "[]"));
		start("checkUpdates=true\n");
		assertTrue(log.contains("INFO Velocity Web API is up to date (version 1.0.0)."), log.toString());
		tearDown();

		// A 500 from Hangar counts as a failed check.
		hangar(500, release("9.9.9", "[]"));
		log.clear();
		start("checkUpdates=true\n");
		assertTrue(log.contains("INFO Velocity Web API: could not check for updates on Hangar."), log.toString());
		tearDown();

		int up = hangarPort;
		// A port probed free but left unbound, so the rerouted connection is refused. The finally
		// block restores the real port even if start() throws.
		hangarPort = freePort();
		log.clear();
		try {
			start("checkUpdates=true\n");
		} finally {
			hangarPort = up;
		}
		assertTrue(log.contains("INFO Velocity Web API: could not check for updates on Hangar."), log.toString());
	}

	// --- events ---

	@Test
	void sessionTimeStartsAtLoginAndEndsAtDisconnect() throws Exception {
		start("");
		plugin.onPostLogin(new PostLoginEvent(alice));
		// Sleeps 1.1 s so the whole seconds reported reach 1.
		Thread.sleep(1100);
		assertTrue(get("/player/Alice").body().endsWith("\"sessionDurationSeconds\":1}"));
		// Alice stays in the proxy's player list, so she is still found; only her session time
		// resets to 0.
		plugin.onDisconnect(new DisconnectEvent(alice));
		assertTrue(get("/player/Alice").body().endsWith("\"sessionDurationSeconds\":0}"));
	}

	@Test
	void shutdownStopsTheHttpServer() throws Exception {
		start("");
		assertEquals(200, get("/health").statusCode());
		tearDown();
		assertThrows(IOException.class, () -> get("/health"));
		// Binding the same port shows the server released it; this constructor throws if the port
		// is still held.
		new ServerSocket(port, 1, InetAddress.getByName("127.0.0.1")).close();
	}

	// --- helpers ---

	/** Writes config.cfg on this test's port and loopback, with no update check unless extra says so. */
	private void writeConfig(String extra) throws IOException {
		// checkUpdates=false is written first, so an extra checkUpdates=true repeats the key, and
		// the tests that pass it rely on the later line winning.
		Files.writeString(dir.resolve("config.cfg"), "port=" + port + "\nbindAddress=127.0.0.1\ncheckUpdates=false\n" + extra);
	}

	/**
	 * Constructs the plug-in on its data folder and delivers ProxyInitializeEvent, as the proxy does; a config.cfg
	 * already there is kept unless extra keys are given.
	 */
	private void start(String extra) throws IOException {
		// A test's first start always writes the config, since its temporary folder begins empty.
		if (!extra.isEmpty() || !Files.exists(dir.resolve("config.cfg"))) {
			writeConfig(extra);
		}
		plugin = new VelocityWebApiPlugin(proxy, logger(), dir);
		plugin.onProxyInitialization(new ProxyInitializeEvent());
	}

	/** A logger that keeps each formatted message as "LEVEL message"; no level counts as enabled. */
	private Logger logger() {
		return (Logger) Proxy.newProxyInstance(Logger.class.getClassLoader(), new Class<?>[]{Logger.class}, (self, method, args) -> {
			if (method.getReturnType() == boolean.class) {
				return false;
			}
			// Only calls whose first argument is a format String are recorded; Marker overloads
			// are not.
			if (args != null && args[0] instanceof String format) {
				// A varargs call arrives as one Object[] in args[1], e.g. warn("a {} b {}", x, y)
				// gives [format, {x, y}]. warn(format, x, y) arrives as three arguments and is
				// sliced.
				Object[] rest = args.length == 2 && args[1] instanceof Object[] array ? array : Arrays.copyOfRange(args, 1, args.length);
				// The method name gives the level, e.g. warn produces "WARN ⚠ UPDATE AVAILABLE:
				// 9.9.9 ⚠".
				log.add(method.getName().toUpperCase() + " " + MessageFormatter.arrayFormat(format, rest).getMessage());
			}
			return null;
		});
	}

	private List<String> vwapi(Source source, String arguments) {
		// The list is cleared first and copied after, so the result holds just this command's
		// replies.
		source.said.clear();
		proxy.getCommandManager().execute(source, "vwapi " + arguments);
		return List.copyOf(source.said);
	}

	private HttpResponse<String> get(String path) throws IOException, InterruptedException {
		return send("GET", path, null);
	}

	private HttpResponse<String> send(String method, String path, String origin) throws IOException, InterruptedException {
		return CLIENT.send(request(method, port, path, origin), HttpResponse.BodyHandlers.ofString());
	}

	private static HttpRequest request(String method, int port, String path, String origin) {
		HttpRequest.Builder builder = HttpRequest.newBuilder(URI.create("http://127.0.0.1:" + port + path))
				.method(method, HttpRequest.BodyPublishers.noBody());
		// The Origin header is added only when origin is non-null.
		return (origin == null ? builder : builder.header("Origin", origin)).build();
	}

	private static void hangar(int status, String... versions) {
		hangarStatus = status;
		// Wraps the releases as {"result":[...]}; e.g. hangar(500, release("9.9.9", "[]")) serves
		// one release with status 500.
		hangarBody = "{\"result\":[" + String.join(",", versions) + "]}";
	}

	private static String release(String version, String flags) {
		return "{\"name\":\"" + version + "\",\"channel\":{\"name\":\"Channel\",\"flags\":" + flags + "},"
				+ "\"downloads\":{\"VELOCITY\":{\"downloadUrl\":\"https://downloads.example/" + version + ".jar\"}}}";
	}

	private static int freePort() throws IOException {
		// The socket closes on return, so the port is only likely to stay free.
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		}
	}

	/** A player as a command source, with or without vwapi.admin. */
	static class Source implements CommandSource {
		final List<String> said = new CopyOnWriteArrayList<>();
		private final boolean admin;

		Source(boolean admin) {
			this.admin = admin;
		}

		@Override
		public boolean hasPermission(String permission) {
			// True only for an admin source, and only for vwapi.admin.
			return admin && "vwapi.admin".equals(permission);
		}

		@Override
		public void sendMessage(Component message) {
			// Assumes every reply is a TextComponent; content() is its own text, without children.
			said.add(((TextComponent) message).content());
		}
	}

	/** The console: no permission, let in by its class name. */
	static class ConsoleSource extends Source {
		ConsoleSource() {
			super(false);
		}
	}
}
