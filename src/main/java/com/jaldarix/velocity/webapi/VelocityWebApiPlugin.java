/*
 * Serves live proxy data (players, per-server counts, a health check and an HTML page) over a JDK
 * HttpServer inside a Velocity plugin, and can check Hangar for newer plugin releases. The
 * constructor reads or creates config.cfg in the data directory and fills the settings fields.
 * onProxyInitialization then runs the first update check, starts the HTTP server with one handler
 * per path and registers the /vwapi admin command, whose reload can rebind the server. The
 * handlers share applyCorsHeaders and logHttpAccess and read proxy state and the sessionStarts
 * map, which the login and disconnect events keep up to date. httpServer, httpExecutor and
 * updateTask are swapped under serverLock by reload and shutdown.
 */
package com.jaldarix.velocity.webapi;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.command.CommandMeta;
import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.command.SimpleCommand;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.DisconnectEvent;
import com.velocitypowered.api.event.connection.PostLoginEvent;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.plugin.Plugin;
import com.velocitypowered.api.plugin.annotation.DataDirectory;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.ServerConnection;
import com.velocitypowered.api.scheduler.ScheduledTask;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.inject.Inject;

import net.kyori.adventure.text.Component;

import org.slf4j.Logger;

@Plugin(
		id = "velocity-web-api",
		name = "Velocity Web API",
		version = "${project.version}",
		authors = {"ExampleDev"}
)
public class VelocityWebApiPlugin {

	// --- Fields ---
	private final ProxyServer proxyServer;
	private final Logger logger;

	// Null until startHttpServer succeeds; reload replaces it and shutdown clears it, and the
	// status subcommand reports "NOT running" whenever it is null.
	private HttpServer httpServer;
	// Always replaced together with httpServer; the old one gets shutdownNow when its server is
	// stopped.
	private ExecutorService httpExecutor;
	// Reload and shutdown hold this while reading or swapping httpServer, httpExecutor and
	// updateTask; startHttpServer and the status subcommand touch httpServer without it.
	private final Object serverLock = new Object();
	// Repeating update check every two hours, or null while checkUpdates is off or before
	// initialization.
	private ScheduledTask updateTask;
	private final Path dataDirectory; // config location
	// Used only if config.cfg has no usable port; a value is taken from the file only when it
	// parses to a positive integer.
	private int port = 25576;
	private boolean checkUpdates = true;
	private boolean snapshotUpdates = false; // whether to notify about snapshot/prerelease versions
	private boolean debugEnabled = false; // when true, enables debug messages (including HTTP access logging)
	private String allowedOrigins = "*"; // CORS allowed origins (comma-separated, * = all)
	private String bindAddress = "0.0.0.0"; // default bind address for HTTP server
	// Login time in epoch milliseconds per player UUID, written by proxy event threads and read by
	// HTTP executor threads, hence the concurrent map.
	private final Map<UUID, Long> sessionStarts = new ConcurrentHashMap<>();
	// Latest version already handled by checkForUpdates, so the same release is warned about at
	// most once per run.
	private String lastAnnouncedVersion = null;
	private String latestVersionFromHangar = null; // latest version fetched from Hangar (may be more recent than lastAnnouncedVersion)
	private String latestDownloadUrl = null; // download URL for the latest version (if available)
	// Set together with latestDownloadUrl on each Hangar fetch; logStartupBanner and
	// checkForUpdates use it to hide unstable releases unless snapshotUpdates is on.
	private boolean latestIsSnapshot = false; // whether the last fetched latest version appears to be a snapshot/unstable build

	// Velocity injects the proxy, logger and data directory; the config is read here so port,
	// bindAddress and the flags are final before the initialize event starts the server.
	@Inject
	public VelocityWebApiPlugin(ProxyServer proxyServer, Logger logger, @DataDirectory Path dataDirectory) {
		this.proxyServer = proxyServer;
		this.logger = logger;
		this.dataDirectory = dataDirectory;

		// createDirectories does nothing if the directory already exists; an IOException there or
		// while reading an existing file falls to the outer catch and leaves every setting at its
		// field default.
		try {
			// ensure data directory exists (always present)
			Files.createDirectories(dataDirectory);

			// load or create single config.cfg
			Path cfg = dataDirectory.resolve("config.cfg");
			Properties props = new Properties();
			// First run: props holds just the six defaults, so the getProperty fallbacks and the
			// loop for extra keys below add nothing new here.
			if (!Files.exists(cfg)) {
				// create default config entries
				props.setProperty("port", Integer.toString(this.port));
				props.setProperty("checkUpdates", "true");
				props.setProperty("snapshotUpdates", "false");
				props.setProperty("debugEnabled", Boolean.toString(this.debugEnabled));
				props.setProperty("allowedOrigins", this.allowedOrigins);
				props.setProperty("bindAddress", this.bindAddress);

				// write a file with a styled header banner then entries
				try {
					// The same banner, key order and comment lines are also produced by the dirty
					// rewrite below and by saveConfig, so the file looks the same whichever path
					// wrote it.
					StringBuilder sb = new StringBuilder();
					sb.append("###########################################################################\n");
					sb.append("#    /$$      /$$ /$$$$$$$$ /$$$$$$$         /$$$$$$  /$$$$$$$  /$$$$$$   #\n");
					sb.append("#   | $$  /$ | $$| $$_____/| $$__  $$       /$$__  $$| $$__  $$|_  $$_/   #\n");
					sb.append("#   | $$ /$$$| $$| $$      | $$  \\ $$      | $$  \\ $$| $$  \\ $$  | $$     #\n");
					sb.append("#   | $$/$$ $$ $$| $$$$$   | $$$$$$$       | $$$$$$$$| $$$$$$$/  | $$     #\n");
					sb.append("#   | $$$$_  $$$$| $$__/   | $$__  $$      | $$__  $$| $$____/   | $$     #\n");
					sb.append("#   | $$$/ \\  $$$| $$      | $$  \\ $$      | $$  | $$| $$/       | $$/    #\n");
					sb.append("#   | $$/   \\  $$| $$$$$$$$| $$$$$$$/      | $$  | $$| $$       /$$$$$$   #\n");
					sb.append("#   |__/     \\__/|________/|_______/       |__/  |__/|__/      |______/   #\n");
					sb.append("###########################################################################\n\n");

					// Write config entries in a fixed order, each with a descriptive comment.
					sb.append("## Port the server will run on\n");
					sb.append("port=").append(props.getProperty("port", Integer.toString(this.port))).append("\n\n");

					sb.append("## Interface/address to bind HTTP(S) server (e.g. 127.0.0.1, 0.0.0.0)\n");
					sb.append("bindAddress=").append(props.getProperty("bindAddress", this.bindAddress)).append("\n\n");

					sb.append("## Enable or disable automatic update checks\n");
					sb.append("checkUpdates=").append(props.getProperty("checkUpdates", Boolean.toString(this.checkUpdates))).append("\n\n");

					sb.append("## Enable or disable SNAPSHOT update checks\n");
					sb.append("snapshotUpdates=").append(props.getProperty("snapshotUpdates", Boolean.toString(this.snapshotUpdates))).append("\n\n");

					sb.append("## Enable debug messages (true/false)\n");
					sb.append("debugEnabled=").append(props.getProperty("debugEnabled", Boolean.toString(this.debugEnabled))).append("\n\n");

					sb.append("## CORS: Allowed origins for HTTP API access (comma-separated, or * for all)\n");
					sb.append("## Examples: * | https://example.com | https://example.com,https://other.com\n");
					sb.append("allowedOrigins=").append(props.getProperty("allowedOrigins", this.allowedOrigins)).append("\n");

					// append any other properties not covered above
					for (String name : props.stringPropertyNames()) {
						// Keys outside the six known ones are kept as plain key=value lines after
						// allowedOrigins, in the unordered iteration order of the property name
						// set.
						if (name.equals("port") || name.equals("bindAddress") || name.equals("checkUpdates") || name.equals("snapshotUpdates") || name.equals("debugEnabled") || name.equals("allowedOrigins")) continue;
						sb.append(name).append("=").append(props.getProperty(name)).append("\n");
					}
					Files.writeString(cfg, sb.toString(), StandardCharsets.UTF_8);
				} catch (IOException ioe) {
					logger.warn("Velocity Web API: failed to write default config", ioe);
				}
			} else {
				// load existing config
				try (InputStream in = Files.newInputStream(cfg)) {
					props.load(in);
				}
				// Set when one of the five keys other than port is missing. Example: a file
				// holding only port=8080 gets four keys added and is rewritten with port=8080
				// kept; a missing port alone does not mark the file.
				boolean dirty = false;
				// override defaults with values present
				String pstr = props.getProperty("port");
				if (pstr != null) {
					try {
						// A zero, a negative or a non-number leaves the default port; the key is
						// then written back unchanged.
						int p = Integer.parseInt(pstr.trim());
						if (p > 0) this.port = p;
					} catch (NumberFormatException ignored) {}
				}
				String checkUpdatesStr = props.getProperty("checkUpdates");
				if (checkUpdatesStr == null) {
					props.setProperty("checkUpdates", Boolean.toString(this.checkUpdates));
					dirty = true;
				} else {
					// Boolean.parseBoolean gives true only for "true" in any letter case, so "yes"
					// or "1" turn the setting off.
					this.checkUpdates = Boolean.parseBoolean(checkUpdatesStr.trim());
				}
				// snapshotUpdates (whether to notify about snapshot/prerelease versions)
				String snapshotUpdatesStr = props.getProperty("snapshotUpdates");
				if (snapshotUpdatesStr == null) {
					props.setProperty("snapshotUpdates", Boolean.toString(this.snapshotUpdates));
					dirty = true;
				} else {
					this.snapshotUpdates = Boolean.parseBoolean(snapshotUpdatesStr.trim());
				}
				// debugEnabled (enable detailed HTTP access logging)
				String debugEnabledStr = props.getProperty("debugEnabled");
				if (debugEnabledStr == null) {
					props.setProperty("debugEnabled", Boolean.toString(this.debugEnabled));
					dirty = true;
				} else {
					this.debugEnabled = Boolean.parseBoolean(debugEnabledStr.trim());
				}
				// allowedOrigins (CORS configuration)
				String allowedOriginsStr = props.getProperty("allowedOrigins");
				if (allowedOriginsStr == null) {
					props.setProperty("allowedOrigins", this.allowedOrigins);
					dirty = true;
				} else {
					this.allowedOrigins = allowedOriginsStr.trim();
				}
				// bindAddress (HTTP server bind/IP)
				String bindAddressStr = props.getProperty("bindAddress");
				if (bindAddressStr == null) {
					props.setProperty("bindAddress", this.bindAddress);
					dirty = true;
				} else {
					this.bindAddress = bindAddressStr.trim();
				}

				// if anything was added, rewrite the config file with the banner pattern
				if (dirty) {
					// The file is regenerated from props, so only key/value pairs survive;
					// hand-written comment lines are replaced by the standard ones.
					try {
						StringBuilder sb = new StringBuilder();
						sb.append("###########################################################################\n");
						sb.append("#    /$$      /$$ /$$$$$$$$ /$$$$$$$         /$$$$$$  /$$$$$$$  /$$$$$$   #\n");
						sb.append("#   | $$  /$ | $$| $$_____/| $$__  $$       /$$__  $$| $$__  $$|_  $$_/   #\n");
						sb.append("#   | $$ /$$$| $$| $$      | $$  \\ $$      | $$  \\ $$| $$  \\ $$  | $$     #\n");
						sb.append("#   | $$/$$ $$ $$| $$$$$   | $$$$$$$       | $$$$$$$$| $$$$$$$/  | $$     #\n");
						sb.append("#   | $$$$_  $$$$| $$__/   | $$__  $$      | $$__  $$| $$____/   | $$     #\n");
						sb.append("#   | $$$/ \\  $$$| $$      | $$  \\ $$      | $$  | $$| $$/       | $$/    #\n");
						sb.append("#   | $$/   \\  $$| $$$$$$$$| $$$$$$$/      | $$  | $$| $$       /$$$$$$   #\n");
						sb.append("#   |__/     \\__/|________/|_______/       |__/  |__/|__/      |______/   #\n");
						sb.append("###########################################################################\n\n");

						// port (comment then entry)
						sb.append("## Port the server will run on\n");
						sb.append("port=").append(props.getProperty("port", Integer.toString(this.port))).append("\n\n");

						// bindAddress (comment then entry)
						sb.append("## Interface/address to bind HTTP(S) server (e.g. 127.0.0.1, 0.0.0.0)\n");
						sb.append("bindAddress=").append(props.getProperty("bindAddress", this.bindAddress)).append("\n\n");

						// checkUpdates (comment then entry)
						sb.append("## Enable or disable automatic update checks\n");
						sb.append("checkUpdates=").append(props.getProperty("checkUpdates", Boolean.toString(this.checkUpdates))).append("\n\n");

						// snapshotUpdates (comment then entry)
						sb.append("## Enable or disable SNAPSHOT update checks\n");
						sb.append("snapshotUpdates=").append(props.getProperty("snapshotUpdates", Boolean.toString(this.snapshotUpdates))).append("\n\n");

						// debugEnabled (comment then entry)
						sb.append("## Enable debug messages (true/false)\n");
						sb.append("debugEnabled=").append(props.getProperty("debugEnabled", Boolean.toString(this.debugEnabled))).append("\n\n");

						// allowedOrigins (comment then entry)
						sb.append("## CORS: Allowed origins for HTTP API access (comma-separated, or * for all)\n");
						sb.append("## Examples: * | https://example.com | https://example.com,https://other.com\n");
						sb.append("allowedOrigins=").append(props.getProperty("allowedOrigins", this.allowedOrigins)).append("\n");

						// append any other properties not covered above
						for (String name : props.stringPropertyNames()) {
							if (name.equals("port") || name.equals("bindAddress") || name.equals("checkUpdates") || name.equals("snapshotUpdates") || name.equals("debugEnabled") || name.equals("allowedOrigins")) continue;
							sb.append(name).append("=").append(props.getProperty(name)).append("\n");
						}
						Files.writeString(cfg, sb.toString(), StandardCharsets.UTF_8);
						logger.info("Velocity Web API: updated config with new default properties");
					} catch (IOException ioe) {
						logger.warn("Velocity Web API: failed to write updated config", ioe);
					}
				}
			}
		} catch (IOException e) {
			logger.warn("Failed to initialize config or data directory", e);
		}
	}

	/**
	 * Start HTTP server and register commands when proxy initializes.
	 */
	@Subscribe
	public void onProxyInitialization(ProxyInitializeEvent ev) {
		// Check for updates at startup if enabled
		if (this.checkUpdates) {
			// Runs synchronously on the initialize event with five-second connect and read
			// timeouts, and before startHttpServer, so the startup banner can already show an
			// available update. The first scheduled run comes two hours later.
			checkForUpdates(true);
			// schedule periodic update checks every 2 hours
			this.updateTask = proxyServer.getScheduler().buildTask(this, () -> checkForUpdates(false))
					.delay(2, TimeUnit.HOURS)
					.repeat(2, TimeUnit.HOURS)
					.schedule();
		}
		// An IOException from startHttpServer (for example, the port is already in use) skips the
		// command registration below as well, so /vwapi exists only when the server started.
		try {
			startHttpServer();
			debug("Velocity Web API HTTP server started on port {}", port);
			if (debugEnabled) {
				logger.info("Velocity Web API: debug logging is ENABLED — detailed debug messages will be shown in the console");
			}

			// Register simple admin command: /vwapi (use SimpleCommand for compatibility)
			try {
				// Two catch layers: the inner one handles failures from the builder or register,
				// the outer one also takes NoSuchMethodError raised from a Velocity API that
				// differs from the one compiled against.
				CommandManager cmd = proxyServer.getCommandManager();
				try {
					CommandMeta meta = cmd.metaBuilder("vwapi").build();
					// Build SimpleCommand via lambda
					cmd.register(meta, (SimpleCommand) invocation -> {
						CommandSource source = invocation.source();
						String[] args = invocation.arguments();

						// Permission check: allow vwapi.admin or console (console runtime class name often contains 'console')
						boolean allowed = false;
						// hasPermission is tried first; if it is false or throws, a source whose
						// class simple name contains "console" is let through. Any other source
						// gets the message and nothing runs.
						try {
							allowed = source.hasPermission("vwapi.admin");
						} catch (Throwable ignored) {}
						if (!allowed) {
							try {
								String cls = source.getClass().getSimpleName().toLowerCase();
								if (cls.contains("console")) allowed = true;
							} catch (Throwable ignored) {}
						}
						if (!allowed) {
							try { source.sendMessage(Component.text("You do not have permission to run this command (requires vwapi.admin).")); } catch (Throwable ignored) {}
							return;
						}

						// handle subcommands for vwapi
						try {
							// Subcommand names are matched after lowercasing, so "RELOAD" works;
							// no arguments at all prints the usage line.
							if (args.length >= 1) {
								String sub = args[0].toLowerCase();
								switch (sub) {
									case "reload":
										// perform a full reload and recreate the HTTP server if bind/port changed
										try { source.sendMessage(Component.text("Velocity Web API: reloading configuration...")); } catch (Exception ignored) {}
										// capture current bind/port to detect changes
										int oldPort = this.port;
										// Port and bind are captured before reloadConfig
										// overwrites the fields, both to detect a change and to
										// rebind the old address if the new one fails.
										String oldBind = this.bindAddress;
										// remember the previous server references
										HttpServer oldServer = null;
										// The current server and executor are read under the lock
										// so that the pair stopped later is the one that was
										// running at this point.
										ExecutorService oldExec = null;
										synchronized (serverLock) {
											oldServer = this.httpServer;
											oldExec = this.httpExecutor;
										}
										// perform the config reload but avoid modifying server instance while holding the lock
										reloadConfig(false);
										// determine if restart is required (bind or port changed)
										boolean needRestart = this.port != oldPort || this.bindAddress != null && !this.bindAddress.equals(oldBind);
										// handle update scheduling in a synchronized block (scheduler changes only)
										synchronized (serverLock) {
											// A restart is needed only if the port differs or
											// bindAddress is no longer equal to the old one;
											// changing just debugEnabled or allowedOrigins needs
											// none. Turning checks on creates a task whose first
											// run is two hours away, with no immediate check, and
											// turning them off cancels it.
											if (this.checkUpdates && this.updateTask == null) {
												this.updateTask = proxyServer.getScheduler().buildTask(this, () -> checkForUpdates(false))
														.delay(2, TimeUnit.HOURS)
														.repeat(2, TimeUnit.HOURS)
														.schedule();
											} else if (!this.checkUpdates && this.updateTask != null) {
												try { this.updateTask.cancel(); } catch (Exception ignored) {}
												this.updateTask = null;
											}
										}
										// if no restart needed, report and return
										if (!needRestart) {
											// Even without a restart, the new allowedOrigins,
											// debugEnabled and snapshotUpdates take effect at
											// once, because the handlers and checks read the
											// fields on each call.
											try { source.sendMessage(Component.text("Velocity Web API: configuration reloaded (no server restart required).")); } catch (Exception ignored) {}
											return;
										}
										// notify and stop old server before starting a new one (release port ASAP)
										try { source.sendMessage(Component.text("Velocity Web API: bind/port changed — restarting HTTP server (old server will be stopped)...")); } catch (Exception ignored) {}
										// stop old server and clear references while holding the lock
										synchronized (serverLock) {
											// The old server is stopped with no delay before the
											// new bind so the new socket can take the same port;
											// until a new one is installed httpServer is null and
											// status reports NOT running.
											if (oldServer != null) {
												try { oldServer.stop(0); } catch (Exception e) {}
											}
											if (oldExec != null) {
												try { oldExec.shutdownNow(); } catch (Exception e) {}
											}
											this.httpServer = null;
											this.httpExecutor = null;
										}
										// attempt to start a new server with updated bind/port
										try {
											// create a new candidate server and executor, then install atomically
											ExecutorService candidateExec = Executors.newCachedThreadPool();
											// The candidate gets the same six contexts as
											// startHttpServer and is only stored in the fields
											// after start succeeds, so a failed bind never leaves
											// a half-built server installed.
											HttpServer candidate = HttpServer.create(new InetSocketAddress(this.bindAddress, this.port), 0);
											candidate.createContext("/", new RootHandler());
											candidate.createContext("/playerlist", new PlayersHandler());
											candidate.createContext("/count", new CountHandler());
											candidate.createContext("/player", new PlayerHandler());
											candidate.createContext("/servers", new ServersHandler());
											candidate.createContext("/health", new HealthHandler());
											candidate.setExecutor(candidateExec);
											candidate.start();
											// install newly started server references
											synchronized (serverLock) {
												this.httpServer = candidate;
												this.httpExecutor = candidateExec;
											}
											logStartupBanner();
											try { source.sendMessage(Component.text("Velocity Web API: HTTP server restarted and now listening on " + this.bindAddress + ":" + this.port)); } catch (Exception ignored) {}
											logger.info("Velocity Web API: HTTP server restarted on {}:{}", this.bindAddress, this.port);
										} catch (IOException ex) {
											// log and attempt to restore the previous server if possible
											logger.warn("Velocity Web API: failed to start HTTP server on new bind: {}", ex.getMessage());
											// Rebuilds a server on the captured old address and
											// port; if that also fails httpServer stays null and
											// the HTTP API is down until another reload or a proxy
											// restart.
											try {
												// attempt to restore the previous server
												ExecutorService restoreExec = Executors.newCachedThreadPool();
												HttpServer restored = HttpServer.create(new InetSocketAddress(oldBind, oldPort), 0);
												restored.createContext("/", new RootHandler());
												restored.createContext("/playerlist", new PlayersHandler());
												restored.createContext("/count", new CountHandler());
												restored.createContext("/player", new PlayerHandler());
												restored.createContext("/servers", new ServersHandler());
												restored.createContext("/health", new HealthHandler());
												restored.setExecutor(restoreExec);
												restored.start();
												synchronized (serverLock) {
													this.httpServer = restored;
													this.httpExecutor = restoreExec;
												}
												try { source.sendMessage(Component.text("Velocity Web API: failed to restart on new bind; restored previous server on " + oldBind + ":" + oldPort)); } catch (Exception e2) {}
												logger.info("Velocity Web API: restored previous HTTP server on {}:{}", oldBind, oldPort);
											} catch (IOException e2) {
												logger.error("Velocity Web API: failed to restore previous HTTP server after restart failure", e2);
												try { source.sendMessage(Component.text("Velocity Web API: critical error - could not start HTTP server: " + e2.getMessage())); } catch (Exception ignored) {}
											}
										}
										return;
									case "version":
										// Reports whatever getCurrentPluginVersion resolves, which
										// is "unknown" when neither the annotation nor
										// pom.properties give a value.
										try { source.sendMessage(Component.text("Velocity Web API version: " + getCurrentPluginVersion())); } catch (NoClassDefFoundError | Exception ignored) {}
										return;
									case "debug":
										// subcommand handling: /vwapi debug [on|off]
										if (args.length >= 2) {
											// "on"/"true" and "off"/"false" set the flag, no
											// argument toggles it (false becomes true), and any
											// other word prints usage without saving. saveConfig
											// then writes all six in-memory values, so edits made
											// to those keys in the file but not yet reloaded are
											// overwritten.
											String val = args[1].toLowerCase();
											switch (val) {
												case "on":
												case "true":
													this.debugEnabled = true;
													break;
												case "off":
												case "false":
													this.debugEnabled = false;
													break;
												default:
													try { source.sendMessage(Component.text("Usage: /vwapi debug [on|off]")); } catch (Exception ignored) {}
													return;
											}
										} else {
											// no argument: toggle
											this.debugEnabled = !this.debugEnabled;
										}
										// persist change to disk
										saveConfig();
										try { source.sendMessage(Component.text("Velocity Web API: debugEnabled=" + this.debugEnabled)); } catch (Exception e) {}
										return;
									case "status":
										// report actual httpServer status and resolved address
										try {
											// Uses the address the running server actually bound,
											// falling back to the configured port only if that
											// address is null.
											if (this.httpServer == null) {
												source.sendMessage(Component.text("Velocity Web API HTTP server: NOT running"));
											} else {
												InetSocketAddress addr = this.httpServer.getAddress();
												String host = addr == null ? "unknown" : addr.getHostString();
												int p = addr == null ? this.port : addr.getPort();
												String displayHost = host;
												String urlHost = host;
												if ("0.0.0.0".equals(host) || "::".equals(host) || "0:0:0:0:0:0:0:0".equals(host)) {
													displayHost = host + " (all interfaces)";
													urlHost = "localhost";
												}
												String url = "http://" + urlHost + ":" + p + "/";
												source.sendMessage(Component.text("Velocity Web API HTTP server: running"));
												source.sendMessage(Component.text("Bound: " + displayHost + ":" + p));
												source.sendMessage(Component.text("URL: " + url));
											}
										} catch (NoClassDefFoundError | Exception e) {
										}
										return;
									case "help":
										try {
											source.sendMessage(Component.text("/vwapi reload — reload config.cfg"));
											source.sendMessage(Component.text("/vwapi version — show plugin version"));
											source.sendMessage(Component.text("/vwapi debug [on|off] — toggle or set debugEnabled (persists to config.cfg)"));
											source.sendMessage(Component.text("/vwapi status — show HTTP server status and access URL"));
											source.sendMessage(Component.text("/vwapi help — show this help"));
										} catch (NoClassDefFoundError | Exception e) {
										}
										return;
									default:
										try { source.sendMessage(Component.text("Usage: /vwapi <reload|version|debug|status|help>")); } catch (Exception ignored) {}
										return;
								}
							} else {
								try { source.sendMessage(Component.text("Usage: /vwapi <reload|version|debug|status|help>")); } catch (Exception ignored) {}
								return;
							}
						} catch (Exception e) {
							// Any unexpected exception from a subcommand ends in one generic
							// message to the sender rather than reaching the command manager.
							try { source.sendMessage(Component.text("/vwapi: an internal error occurred")); } catch (Exception ignored) {}
							return;
						}
					});
				} catch (Exception ex) {
					logger.warn("Failed to register /vwapi command", ex);
				}
			} catch (NoSuchMethodError | Exception e) {
				// API may differ; log and continue
				logger.warn("Failed to register /vwapi command", e);
			}
		} catch (IOException e) {
			logger.error("Failed to start HTTP server", e);
		}
	}

		// Re-reads config.cfg into the fields without touching the server or the scheduler; the
		// reload subcommand handles both. A missing key keeps the current value and nothing is
		// written back; if the file cannot be read no field changes, so the caller sees no port or
		// bind change. The log flag only controls the final info line.
		private void reloadConfig(boolean log) {
			Path cfg = dataDirectory.resolve("config.cfg");
			Properties props = new Properties();
			try (InputStream in = Files.newInputStream(cfg)) {
				props.load(in);
			} catch (IOException e) {
				logger.warn("Velocity Web API: failed to reload config", e);
				return;
			}
			// apply values
			String pstr = props.getProperty("port");
			// Same rule as in the constructor: only a positive integer replaces the current port.
			if (pstr != null) {
				try {
					int p = Integer.parseInt(pstr.trim());
					if (p > 0) this.port = p;
				} catch (NumberFormatException ignored) {}
			}
			// Each flag changes only when its key is present; a present value other than "true"
			// turns it off.
			String checkUpdatesStr = props.getProperty("checkUpdates");
			if (checkUpdatesStr != null) this.checkUpdates = Boolean.parseBoolean(checkUpdatesStr.trim());
			String snapshotUpdatesStr = props.getProperty("snapshotUpdates");
			if (snapshotUpdatesStr != null) this.snapshotUpdates = Boolean.parseBoolean(snapshotUpdatesStr.trim());
			String debugEnabledStr = props.getProperty("debugEnabled");
			if (debugEnabledStr != null) this.debugEnabled = Boolean.parseBoolean(debugEnabledStr.trim());
			String allowedOriginsStr = props.getProperty("allowedOrigins");
			if (allowedOriginsStr != null) this.allowedOrigins = allowedOriginsStr.trim();
			String bindAddressStr = props.getProperty("bindAddress");
			// A blank bindAddress is ignored here, so the previous address stays in use.
			if (bindAddressStr != null && !bindAddressStr.trim().isEmpty()) this.bindAddress = bindAddressStr.trim();
			if (log) logger.info("Velocity Web API: configuration reloaded");
		}

		// Merges the in-memory settings into config.cfg: unknown keys from the existing file are
		// loaded so they survive, the six known keys are overwritten from the fields, and the
		// whole file is rewritten in the standard layout. A missing file simply produces a new
		// one.
		private void saveConfig() {
			Path cfg = dataDirectory.resolve("config.cfg");
			Properties props = new Properties();
			// Because all six keys are set just above, the getProperty defaults below never apply.
			try {
				// load existing file to preserve any extra properties
				if (Files.exists(cfg)) {
					try (InputStream in = Files.newInputStream(cfg)) {
						props.load(in);
					}
				}
				// set updated fields
				props.setProperty("port", Integer.toString(this.port));
				props.setProperty("checkUpdates", Boolean.toString(this.checkUpdates));
				props.setProperty("snapshotUpdates", Boolean.toString(this.snapshotUpdates));
				props.setProperty("debugEnabled", Boolean.toString(this.debugEnabled));
				props.setProperty("allowedOrigins", this.allowedOrigins);
				props.setProperty("bindAddress", this.bindAddress);

				// write out in a structured, readable format with comments
				StringBuilder sb = new StringBuilder();
				sb.append("###########################################################################\n");
				sb.append("#    /$$      /$$ /$$$$$$$$ /$$$$$$$         /$$$$$$  /$$$$$$$  /$$$$$$   #\n");
				sb.append("#   | $$  /$ | $$| $$_____/| $$__  $$       /$$__  $$| $$__  $$|_  $$_/   #\n");
				sb.append("#   | $$ /$$$| $$| $$      | $$  \\ $$      | $$  \\ $$| $$  \\ $$  | $$     #\n");
				sb.append("#   | $$/$$ $$ $$| $$$$$   | $$$$$$$       | $$$$$$$$| $$$$$$$/  | $$     #\n");
				sb.append("#   | $$$$_  $$$$| $$__/   | $$__  $$      | $$__  $$| $$____/   | $$     #\n");
				sb.append("#   | $$$/ \\  $$$| $$      | $$  \\ $$      | $$  | $$| $$/       | $$/    #\n");
				sb.append("#   | $$/   \\  $$| $$$$$$$$| $$$$$$$/      | $$  | $$| $$       /$$$$$$   #\n");
				sb.append("#   |__/     \\__/|________/|_______/       |__/  |__/|__/      |______/   #\n");
				sb.append("###########################################################################\n\n");

				// Write config entries with consistent comments for all config vars
				sb.append("## Port the server will run on\n");
				sb.append("port=").append(props.getProperty("port", Integer.toString(this.port))).append("\n\n");

				sb.append("## Interface/address to bind HTTP(S) server (e.g. 127.0.0.1, 0.0.0.0)\n");
				sb.append("bindAddress=").append(props.getProperty("bindAddress", this.bindAddress)).append("\n\n");

				sb.append("## Enable or disable automatic update checks\n");
				sb.append("checkUpdates=").append(props.getProperty("checkUpdates", Boolean.toString(this.checkUpdates))).append("\n\n");

				sb.append("## Enable or disable SNAPSHOT update checks\n");
				sb.append("snapshotUpdates=").append(props.getProperty("snapshotUpdates", Boolean.toString(this.snapshotUpdates))).append("\n\n");

				sb.append("## Enable debug messages (true/false)\n");
				sb.append("debugEnabled=").append(props.getProperty("debugEnabled", Boolean.toString(this.debugEnabled))).append("\n\n");

				sb.append("## CORS: Allowed origins for HTTP API access (comma-separated, or * for all)\n");
				sb.append("## Examples: * | https://example.com | https://example.com,https://other.com\n");
				sb.append("allowedOrigins=").append(props.getProperty("allowedOrigins", this.allowedOrigins)).append("\n");

				// preserve other unknown keys if present
				for (String name : props.stringPropertyNames()) {
					if (name.equals("port") || name.equals("bindAddress") || name.equals("checkUpdates") || name.equals("snapshotUpdates") || name.equals("debugEnabled") || name.equals("allowedOrigins")) continue;
					sb.append(name).append("=").append(props.getProperty(name)).append("\n");
				}
				Files.writeString(cfg, sb.toString(), StandardCharsets.UTF_8);
				logger.info("Velocity Web API: saved configuration to disk");
			} catch (IOException e) {
				logger.warn("Velocity Web API: failed to save config", e);
			}
		}

	/**
	 * Stop HTTP server on shutdown.
	 */
	@Subscribe
	public void onProxyShutdown(ProxyShutdownEvent ev) {
		// Each step swallows its own exception so a failing stop still lets the executor shut down
		// and the update task be cancelled; all three fields end up null.
		synchronized (serverLock) {
			if (httpServer != null) {
				try {
					httpServer.stop(0);
				} catch (Exception e) {}
				httpServer = null;
			}
			if (httpExecutor != null) {
				try {
					httpExecutor.shutdownNow();
				} catch (Exception e) {}
				httpExecutor = null;
			}
			if (updateTask != null) {
				try {
					updateTask.cancel();
				} catch (Exception e) {}
				updateTask = null;
			}
			logger.info("Velocity Web API HTTP server stopped");
		}
	}

	// Stores the login time used for sessionDurationSeconds; a player who logs in again gets a
	// fresh start time.
	@Subscribe
	public void onPostLogin(PostLoginEvent ev) {
		Player p = ev.getPlayer();
		sessionStarts.put(p.getUniqueId(), System.currentTimeMillis());
	}

	// Removing the entry keeps the map limited to connected players and stops a later session from
	// inheriting an old start time.
	@Subscribe
	public void onDisconnect(DisconnectEvent ev) {
		try {
			Player p = ev.getPlayer();
			sessionStarts.remove(p.getUniqueId());
		} catch (Exception ignored) {}
	}

	// Logs a box around the banner rows, author, version and port, all centered, followed by an
	// optional update warning outside the box. It reads the Hangar fields set by the latest fetch,
	// so it must run after checkForUpdates to show a notice.
	private void logStartupBanner() {
		String[] figlet = new String[]{
				"   /$$      /$$ /$$$$$$$$ /$$$$$$$         /$$$$$$  /$$$$$$$  /$$$$$$",
				"  | $$  /$ | $$| $$_____/| $$__  $$       /$$__  $$| $$__  $$|_  $$_/",
				"| $$ /$$$| $$| $$      | $$  \\ $$      | $$  \\ $$| $$  \\ $$  | $$",
				"| $$/$$ $$ $$| $$$$$   | $$$$$$$       | $$$$$$$$| $$$$$$$/  | $$",
				"| $$$$_  $$$$| $$__/   | $$__  $$      | $$__  $$| $$____/   | $$",
				"  | $$$/ \\  $$$| $$      | $$  \\ $$      | $$  | $$| $$/       | $$/",
				"  | $$/   \\  $$| $$$$$$$$| $$$$$$$/      | $$  | $$| $$       /$$$$$$",
				"  |__/     \\__/|________/|_______/       |__/  |__/|__/      |______/",
				"                                                                    "
		};
		String authorLine = "Author: ExampleDev";
		String version = getCurrentPluginVersion();
		String versionLine = "Version: " + version;
		String portLine = "Port: " + this.port;

		// Check if an update is available (based on recently-fetched Hangar info)
		String updateLine1 = null;
		String updateLine2 = null;
		// A notice appears only when the fetched version is strictly newer by compareVersions and
		// is either stable or snapshots are enabled; with checkUpdates off the fetched value stays
		// null and nothing is shown.
		if (latestVersionFromHangar != null && compareVersions(latestVersionFromHangar, version) > 0) {
			// Suppress update notice if the latest is a snapshot/prerelease and snapshotUpdates is disabled
			if (this.snapshotUpdates || !latestIsSnapshot) {
				// prepare multi-line update notice; include download link if available
				updateLine1 = "⚠ UPDATE AVAILABLE: " + latestVersionFromHangar + " ⚠";
				if (latestDownloadUrl != null) {
					updateLine2 = "Download: " + latestDownloadUrl;
				}
			}
		}

		// compute inner width (maximum line length) so the box always fits content
		int figletWidth = 0;
		// The inner width is the longest of the banner rows and the three text lines, so nothing
		// exceeds it; the border is two characters wider for the single space on each side of each
		// row.
		for (String s : figlet) figletWidth = Math.max(figletWidth, s.length());
		int contentWidth = Math.max(figletWidth, Math.max(authorLine.length(), versionLine.length()));
		contentWidth = Math.max(contentWidth, portLine.length());
		String horiz = "═".repeat(contentWidth + 2); // 1 space padding each side

		// print centered figlet using Unicode box characters
		logger.info("╔{}╗", horiz);
		for (String s : figlet) {
			logger.info("║ {} ║", padCenter(s, contentWidth));
		}
		// empty line
		logger.info("║ {} ║", padCenter("", contentWidth));
		// author/version/port centered
		logger.info("║ {} ║", padCenter(authorLine, contentWidth));
		logger.info("║ {} ║", padCenter(versionLine, contentWidth));
		logger.info("║ {} ║", padCenter(portLine, contentWidth));
		logger.info("╚{}╝", horiz);
		if (updateLine1 != null) {
			// prominent warning (with download instructions if available)
			logger.info("\n\n\n");
			logger.warn(updateLine1);
			if (updateLine2 != null) logger.warn(updateLine2);
			else logger.warn("Download: https://hangar.papermc.io/exampledev/Velocity-Web-API");
			logger.info("\n\n\n");
		}
	}

	// Centers s in a field of the given width, with the odd spare space going right. Example: an
	// 11-character "Port: 25576" in width 20 gives pad 9, left 4, right 5.
	private String padCenter(String s, int width) {
		if (s == null) s = "";
		// Text that already fills the width comes back unpadded; null is treated as an empty line.
		if (s.length() >= width) return s;
		int pad = width - s.length();
		int left = pad / 2;
		int right = pad - left;
		return " ".repeat(left) + s + " ".repeat(right);
	}

	// Returns the version from the Plugin annotation, else from the Maven pom.properties packaged
	// in the jar, else "unknown". It is called for the banner, the version subcommand, the update
	// check and the Hangar User-Agent.
	private String getCurrentPluginVersion() {
		// prefer annotation if available and not unresolved
		try {
			Plugin ann = this.getClass().getAnnotation(Plugin.class);
			// A value still containing "${" means build filtering did not replace the placeholder,
			// so it is skipped in favor of pom.properties.
			if (ann != null && ann.version() != null && !ann.version().isEmpty() && !ann.version().contains("${")) {
				return ann.version();
			}
		} catch (Exception ignored) {}
		// fallback: try reading Maven pom.properties included in package
		try (InputStream in = this.getClass().getClassLoader().getResourceAsStream("META-INF/maven/com.exampledev/velocity-web-api/pom.properties")) {
			// A missing resource gives null and falls through to "unknown", as does a file without
			// a version key.
			if (in != null) {
				Properties p = new Properties();
				p.load(in);
				String v = p.getProperty("version");
				if (v != null && !v.isEmpty()) return v;
			}
		} catch (Exception ignored) {}
		return "unknown";
	}

	// GETs the Hangar versions list and returns the name of the first acceptable entry, or null on
	// a non-200 status, an I/O failure, or no acceptable entry. Acceptable means not flagged
	// UNSTABLE, unless snapshotUpdates is on. It also sets latestIsSnapshot and latestDownloadUrl
	// for that entry as a side effect.
	private String fetchLatestVersionFromHangar() {
		String apiUrl = "https://hangar.papermc.io/api/v1/projects/exampledev/Velocity-Web-API/versions";
		try {
			URL url = URI.create(apiUrl).toURL();
			HttpURLConnection conn = (HttpURLConnection) url.openConnection();
			conn.setRequestMethod("GET");
			conn.setConnectTimeout(5000);
			conn.setReadTimeout(5000);
			conn.setRequestProperty("Accept", "application/json");
			conn.setRequestProperty("User-Agent", "Velocity-Web-API/" + getCurrentPluginVersion());
				// reset any previous latest-metadata
				latestIsSnapshot = false;
				// The previous download URL and snapshot flag are cleared before the status is
				// read, so a failed fetch does not leave values from an older response.
				latestDownloadUrl = null;
				int code = conn.getResponseCode();
				if (code != 200) {
					debug("Velocity Web API: Hangar version check returned HTTP {}", code);
					return null;
				}
				try (InputStream in = conn.getInputStream()) {
					String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
					// parse the JSON structure:
					// - find the "result" array
					// - iterate entries and pick the first non-snapshot name (unless snapshots enabled)
					// - record isSnapshot and downloadUrl when present
					String versionName = null;
					// The body is scanned with indexOf rather than parsed; each loop takes the
					// first "name" key after position as the version name, reading the text
					// between the next two quotes after its colon.
					int resultIdx = body.indexOf("\"result\"");
					boolean found = false;
					if (resultIdx >= 0) {
						int position = resultIdx;
						while (true) {
							int nameIdx = body.indexOf("\"name\"", position);
							if (nameIdx < 0) break;
							int colon = body.indexOf(':', nameIdx);
							int q1 = body.indexOf('"', colon + 1);
							int q2 = body.indexOf('"', q1 + 1);
							if (q1 < 0 || q2 < 0) break;
							versionName = body.substring(q1 + 1, q2);
							boolean isSnapshot = false;
							// determine channel/flags and detect UNSTABLE in flags to mark snapshot
							int chanIdx = body.indexOf("\"channel\"", nameIdx);
							// The flag search starts at this entry's channel key; UNSTABLE counts
							// only if it appears before the first ']' after "flags". Example:
							// flags ["PINNED"] here and UNSTABLE in a later entry gives false,
							// because the closing bracket comes first.
							if (chanIdx > nameIdx) {
								int flagsIdx = body.indexOf("\"flags\"", chanIdx);
								if (flagsIdx > 0) {
									// only this channel's flags array counts, not a later entry's
									int unstableIdx = body.indexOf("UNSTABLE", flagsIdx);
									if (unstableIdx > 0 && unstableIdx < body.indexOf(']', flagsIdx)) {
										isSnapshot = true;
									}
								}
							}
							// Accept the first version if it's not snapshot OR if snapshots are enabled
							if (!isSnapshot || this.snapshotUpdates) {
								found = true;
								// try to find downloads.VELOCITY.downloadUrl for this versionName (best-effort)
								int downloadsIdx = body.indexOf("\"downloads\"", nameIdx);
								// Walks downloads, then VELOCITY, then downloadUrl after this
								// entry's name; if any key is missing the URL stays null and
								// callers fall back to the project page.
								if (downloadsIdx > 0) {
									int velocityIdx = body.indexOf("\"VELOCITY\"", downloadsIdx);
									if (velocityIdx > 0) {
										int dlIdx = body.indexOf("\"downloadUrl\"", velocityIdx);
										if (dlIdx > 0) {
											int dlColon = body.indexOf(':', dlIdx);
											int dlQ1 = body.indexOf('"', dlColon + 1);
											int dlQ2 = body.indexOf('"', dlQ1 + 1);
											if (dlQ1 > 0 && dlQ2 > 0) {
												this.latestDownloadUrl = body.substring(dlQ1 + 1, dlQ2);
											}
										}
									}
								}
								this.latestIsSnapshot = isSnapshot;
								break;
							}
							// else skip the rest of this version's entry, so its nested "name" keys (channel,
							// files) are not read as the next version
							int depth = 0;
							// Skips to the end of the rejected entry by bracket depth: nested
							// braces and brackets raise it, closers lower it, and quoted text is
							// stepped over with backslash escapes honored. The entry's own closing
							// brace takes depth to -1 and leaves position just past it for the
							// next search.
							for (position = q2 + 1; position < body.length() && depth >= 0; position++) {
								char c = body.charAt(position);
								if (c == '"') {
									while (++position < body.length() && body.charAt(position) != '"') {
										if (body.charAt(position) == '\\') position++;
									}
								} else if (c == '{' || c == '[') depth++;
								else if (c == '}' || c == ']') depth--;
							}
						}
					}
					// If every entry was rejected, for example only unstable releases while
					// snapshots are off, the caller sees the same null as a failed request.
					if (!found) return null;
					return versionName;
				}
		} catch (IOException ex) {
			debug("Velocity Web API: failed to fetch latest version from Hangar", ex);
			return null;
		}
	}

	// Keeps only the digits of a version segment: "3-SNAPSHOT" gives 3, "rc1" gives 1, and "beta"
	// or a digit run too large for an int gives 0.
	private int parseIntSafe(String s) {
		try {
			return Integer.parseInt(s.replaceAll("[^0-9]", ""));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	// Returns the sign of left minus right, comparing dot-separated segments numerically with
	// missing segments counted as 0. Example: "1.10.0" against "1.9" is positive at the second
	// segment (10 over 9), and "1.2" equals "1.2.0"; a null on either side counts as equal.
	private int compareVersions(String left, String right) {
		if (left == null || right == null) return 0;
		String[] a = left.split("\\.");
		String[] b = right.split("\\.");
		// A current version of "unknown" is a single segment worth 0, so any fetched numeric
		// version such as "2.1" counts as newer.
		int n = Math.max(a.length, b.length);
		for (int i = 0; i < n; i++) {
			int ai = i < a.length ? parseIntSafe(a[i]) : 0;
			int bi = i < b.length ? parseIntSafe(b[i]) : 0;
			if (ai != bi) return Integer.compare(ai, bi);
		}
		return 0;
	}

	// Fetches the latest version and records it for the banner; a failure is logged at info only
	// at startup and otherwise only as debug output.
	private void checkForUpdates(boolean startup) {
		String current = getCurrentPluginVersion();
		String latest = fetchLatestVersionFromHangar();
		if (latest == null) {
			if (startup) {
				logger.info("Velocity Web API: could not check for updates on Hangar.");
			} else {
				debug("Velocity Web API: periodic update check failed (Hangar).");
			}
			return;
		}
		// save the fetched latest so the startup banner can use it and to avoid repeated processing
		this.latestVersionFromHangar = latest;
		// Each newer release is handled once: lastAnnouncedVersion is set even at startup, where
		// the banner shows the notice, so the next periodic run does not repeat it.
		if (compareVersions(latest, current) > 0) {
			if (!latest.equals(lastAnnouncedVersion)) {
				lastAnnouncedVersion = latest;
				// Periodic runs warn in the log themselves, but skip unstable releases while
				// snapshotUpdates is off; since the version was already recorded above, that
				// release is not reconsidered later.
				if (!startup) {
					// respect snapshotUpdates: only announce snapshots when enabled
					if (!this.snapshotUpdates && this.latestIsSnapshot) {
						debug("Velocity Web API: latest available version {} is a snapshot; snapshots are disabled, skipping notification.", latest);
						return;
					}
					logger.warn("A new version of Velocity Web API is available: {} (current: {}).", latest, current);
					if (this.latestDownloadUrl != null) {
						logger.warn("Download it from {}", this.latestDownloadUrl);
					} else {
						logger.warn("Download it from https://hangar.papermc.io/exampledev/Velocity-Web-API");
					}
				}
			}
		} else {
			// A fetched version equal to or older than the current one is reported only at
			// startup.
			if (startup) {
				logger.info("Velocity Web API is up to date (version {}).", current);
			}
		}
	}

	// Binds bindAddress:port with backlog 0, which HttpServer treats as the system default.
	// Requests go to the context with the longest matching path prefix, so a path like
	// /player/Steve reaches PlayerHandler and unknown paths reach RootHandler. If create throws,
	// httpServer stays null.
	private void startHttpServer() throws IOException {
		httpServer = HttpServer.create(new InetSocketAddress(this.bindAddress, this.port), 0);
		// static index page
		httpServer.createContext("/", new RootHandler());
		httpServer.createContext("/playerlist", new PlayersHandler());
		httpServer.createContext("/count", new CountHandler());
		httpServer.createContext("/player", new PlayerHandler());
		httpServer.createContext("/servers", new ServersHandler());
		httpServer.createContext("/health", new HealthHandler());
		// use a cached thread-pool executor
		httpExecutor = Executors.newCachedThreadPool();
		// A cached pool lets requests run concurrently on their own threads instead of the
		// server's dispatcher thread.
		httpServer.setExecutor(httpExecutor);
		httpServer.start();

		// log a compact startup banner with port and figlet
		logStartupBanner();
	}

	/**
	 * Log HTTP access when debug logging is enabled. Includes source IP, method, path and User-Agent.
	 */
	private void logHttpAccess(HttpExchange exchange) {
		// Handlers call this after their CORS and method checks, so OPTIONS and rejected methods
		// are never logged; a missing address shows as "unknown" and a missing User-Agent as "-".
		if (!debugEnabled) return;
		String origin = "unknown";
		try {
			InetSocketAddress addr = exchange.getRemoteAddress();
			if (addr != null && addr.getAddress() != null) {
				origin = addr.getAddress().getHostAddress() + ":" + addr.getPort();
			}
		} catch (Exception ignored) {}
		String method = exchange.getRequestMethod();
		String path = exchange.getRequestURI().toString();
		String ua = "-";
		try {
			String agent = exchange.getRequestHeaders().getFirst("User-Agent");
			if (agent != null) ua = agent;
		} catch (Exception ignored) {}
		debug("HTTP access from {} - {} {} - UA: {}", origin, method, path, ua);
	}

	/**
	 * Apply CORS headers based on allowed origins configuration.
	 * Sets Access-Control-Allow-Origin header based on configuration.
	 * - If allowedOrigins = "*", allow all origins (without credentials)
	 * - Otherwise, check if the request origin matches any configured origin (with credentials)
	 */
	private void applyCorsHeaders(HttpExchange exchange) {
		// Only an exact allowedOrigins of "*" gives the wildcard; a list such as "*,x" is compared
		// literally. Otherwise the request's Origin must equal a comma-separated entry after
		// trimming, and the match is echoed back with credentials allowed.
		String origin = exchange.getRequestHeaders().getFirst("Origin");

		if ("*".equals(allowedOrigins)) {
			// Allow all origins - CORS spec doesn't allow credentials with wildcard
			exchange.getResponseHeaders().add("Access-Control-Allow-Origin", "*");
			exchange.getResponseHeaders().add("Access-Control-Allow-Methods", "GET, POST, OPTIONS");
			exchange.getResponseHeaders().add("Access-Control-Allow-Headers", "Content-Type");
		} else if (origin != null && !allowedOrigins.isEmpty()) {
			// Check if origin is in the allowed list
			String[] allowed = allowedOrigins.split(",");
			// Without an Origin header, with an empty setting or with no match, no CORS headers
			// are added and the handler still answers normally.
			for (String allowedOrigin : allowed) {
				if (origin.equals(allowedOrigin.trim())) {
					// Origin matches - allow with credentials
					exchange.getResponseHeaders().add("Access-Control-Allow-Origin", origin);
					exchange.getResponseHeaders().add("Access-Control-Allow-Methods", "GET, POST, OPTIONS");
					exchange.getResponseHeaders().add("Access-Control-Allow-Headers", "Content-Type");
					exchange.getResponseHeaders().add("Access-Control-Allow-Credentials", "true");
					break;
				}
			}
		}
	}

	// Builds one JSON object per player with username, UUID and current server name; double quotes
	// in the name and server are backslash-escaped, a player on no server gets "", and an empty
	// list gives "[]".
	private String playersToJsonArrayFromPlayers(List<Player> players) {
		return players.stream()
				.map(p -> {
					String serverName = "";
					try {
						Optional<ServerConnection> cur = p.getCurrentServer();
						if (cur.isPresent()) {
							serverName = cur.get().getServer().getServerInfo().getName();
						}
					} catch (Exception ignored) {
					}
					// minimal player info along with the server they are currently connected to
					return "{\"username\":\"" + p.getUsername().replace("\"", "\\\"")
							+ "\",\"uuid\":\"" + p.getUniqueId().toString()
							+ "\",\"currentServer\":\"" + serverName.replace("\"", "\\\"")
							+ "\"}";
				})
				.collect(Collectors.joining(",", "[", "]"));
	}

	// Static index page handler (serves /index.html from resources)
	private class RootHandler implements HttpHandler {
		/**
		 * Every handler follows the same order: CORS headers first so even 204 and 405 replies
		 * carry them, OPTIONS answered with 204 and no body (-1 length), any method other than GET
		 * rejected with 405, then access logging.
		 */
		@Override
		public void handle(HttpExchange exchange) throws IOException {
			applyCorsHeaders(exchange);
			if ("OPTIONS".equalsIgnoreCase(exchange.getRequestMethod())) {
				exchange.sendResponseHeaders(204, -1);
				return;
			}
			if (!"GET".equalsIgnoreCase(exchange.getRequestMethod())) {
				exchange.sendResponseHeaders(405, -1);
				return;
			}
			
			// Log HTTP access when debug enabled
			logHttpAccess(exchange);
			
			// try to load index.html from classpath resources (package root)
			InputStream in = getClass().getClassLoader().getResourceAsStream("index.html");
			// When index.html is not on the plugin's classpath a small HTML 500 page is sent
			// instead of failing the exchange.
			if (in == null) {
				String err = "<html><body><h1>500</h1><p>index.html not found in resources</p></body></html>";
				byte[] bytes = err.getBytes(StandardCharsets.UTF_8);
				exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
				exchange.sendResponseHeaders(500, bytes.length);
				try (OutputStream os = exchange.getResponseBody()) {
					os.write(bytes);
				}
				return;
			}

			byte[] bytes;
			try (in) {
				bytes = in.readAllBytes();
			}
			exchange.getResponseHeaders().add("Content-Type", "text/html; charset=utf-8");
			exchange.sendResponseHeaders(200, bytes.length);
			try (OutputStream os = exchange.getResponseBody()) {
				os.write(bytes);
			}
		}
	}

	// GET /playerlist -> returns list of connected players (minimal info)
	private class PlayersHandler implements HttpHandler {
		/**
		 * Returns the player count and player array in one object; with nobody online it is
		 * {"count":0,"players":[]}.
		 */
		@Override
		public void handle(HttpExchange exchange) throws IOException {
			applyCorsHeaders(exchange);
			if ("OPTIONS".equalsIgnoreCase(exchange.getRequestMethod())) {
				exchange.sendResponseHeaders(204, -1);
				return;
			}
			if (!"GET".equalsIgnoreCase(exchange.getRequestMethod())) {
				exchange.sendResponseHeaders(405, -1);
				return;
			}
			
			// Log HTTP access when debug enabled
			logHttpAccess(exchange);
			
			// Gather players into a list (snapshot scoped). This avoids calling multiple proxyServer methods.
			List<Player> players = proxyServer.getAllPlayers().stream().collect(Collectors.toList());
			// The count is taken from the same copied list as the array, so both parts of the
			// response always agree.
			int count = players.size();
			// build a single consistent payload that includes the overall count
			String json = "{\"count\":" + count + ",\"players\":" + playersToJsonArrayFromPlayers(players) + "}";
			byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
			exchange.sendResponseHeaders(200, bytes.length);
			try (OutputStream os = exchange.getResponseBody()) {
				os.write(bytes);
			}
		}
	}

	// GET /count -> returns {"count": N}
	private class CountHandler implements HttpHandler {
		/**
		 * Lighter than /playerlist: only the size of the proxy's player collection is read.
		 */
		@Override
		public void handle(HttpExchange exchange) throws IOException {
			applyCorsHeaders(exchange);
			if ("OPTIONS".equalsIgnoreCase(exchange.getRequestMethod())) {
				exchange.sendResponseHeaders(204, -1);
				return;
			}
			if (!"GET".equalsIgnoreCase(exchange.getRequestMethod())) {
				exchange.sendResponseHeaders(405, -1);
				return;
			}
			
			// Log HTTP access when debug enabled
			logHttpAccess(exchange);
			
			int count = proxyServer.getAllPlayers().size();
			String json = "{\"count\": " + count + "}";
			byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
			exchange.sendResponseHeaders(200, bytes.length);
			try (OutputStream os = exchange.getResponseBody()) {
				os.write(bytes);
			}
		}
	}

	// /player/{name} or /player?username=name -> returns detailed info when connected
	private class PlayerHandler implements HttpHandler {
		/**
		 * Looks up one connected player by exact, case-sensitive username and returns UUID,
		 * current server, ping and session length; 400 when no name is given, 404 when no such
		 * player is online.
		 */
		@Override
		public void handle(HttpExchange exchange) throws IOException {
			applyCorsHeaders(exchange);
			if ("OPTIONS".equalsIgnoreCase(exchange.getRequestMethod())) {
				exchange.sendResponseHeaders(204, -1);
				return;
			}
			if (!"GET".equalsIgnoreCase(exchange.getRequestMethod())) {
				exchange.sendResponseHeaders(405, -1);
				return;
			}
			
			// Log HTTP access when debug enabled
			logHttpAccess(exchange);
			String path = exchange.getRequestURI().getPath();
			String name = null;
			// URI.getPath is already percent-decoded, so /player/Steve gives "Steve"; the query
			// form decodes username itself. A bare /player or /player/ leaves no usable name and
			// ends in 400.
			if (path.startsWith("/player/")) {
				name = path.substring("/player/".length());
			} else {
				String query = exchange.getRequestURI().getQuery();
				if (query != null) {
					for (String part : query.split("&")) {
						String[] kv = part.split("=", 2);
						if (kv.length == 2 && kv[0].equalsIgnoreCase("username")) {
							name = URLDecoder.decode(kv[1], StandardCharsets.UTF_8);
							break;
						}
					}
				}
			}

			// An empty name is rejected as well as a missing one, since both come from the path
			// form.
			if (name == null || name.isEmpty()) {
				exchange.sendResponseHeaders(400, -1);
				return;
			}

			String lookupName = name;
			// The first player whose username equals the name is used.
			Player target = proxyServer.getAllPlayers().stream().filter(p -> p.getUsername().equals(lookupName)).findFirst().orElse(null);
			if (target == null) {
				exchange.sendResponseHeaders(404, -1);
				return;
			}

			UUID uuid = target.getUniqueId();
			String username = target.getUsername();
			String serverName = "";
			try {
				Optional<ServerConnection> current = target.getCurrentServer();
				if (current.isPresent()) serverName = current.get().getServer().getServerInfo().getName();
			} catch (Exception ignored) {}

			long ping = -1;
			try {
				ping = target.getPing();
			} catch (Exception ignored) {}

			// Seconds from the recorded login, rounded down: a login 90,500 ms ago gives 90.
			// Without a recorded start it stays 0, and ping stays -1 if it cannot be read.
			long sessionDurationSeconds = 0;
			Long start = sessionStarts.get(uuid);
			if (start != null) {
				sessionDurationSeconds = (System.currentTimeMillis() - start) / 1000;
			}

			String json = "{\"username\":\"" + username + "\",\"uuid\":\"" + uuid.toString() + "\",\"currentServer\":\"" + serverName + "\",\"ping\":" + ping + ",\"sessionDurationSeconds\":" + sessionDurationSeconds + "}";
			byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
			exchange.sendResponseHeaders(200, bytes.length);
			try (OutputStream os = exchange.getResponseBody()) {
				os.write(bytes);
			}
		}
	}

	// GET /health -> returns service health status
	private class HealthHandler implements HttpHandler {
		/**
		 * Answers "ok" whenever its thread can respond; it checks neither the proxy nor the
		 * backend servers.
		 */
		@Override
		public void handle(HttpExchange exchange) throws IOException {
			applyCorsHeaders(exchange);
			if ("OPTIONS".equalsIgnoreCase(exchange.getRequestMethod())) {
				exchange.sendResponseHeaders(204, -1);
				return;
			}
			if (!"GET".equalsIgnoreCase(exchange.getRequestMethod())) {
				exchange.sendResponseHeaders(405, -1);
				return;
			}
			
			// Log HTTP access when debug enabled
			logHttpAccess(exchange);
			
			// Health check: if we can respond, we're healthy.
			String json = "{\"status\":\"ok\"}";
			byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
			
			exchange.sendResponseHeaders(200, bytes.length);
			try (OutputStream os = exchange.getResponseBody()) {
				os.write(bytes);
			}
		}
	}

	// GET /servers -> returns count of players per server
	private class ServersHandler implements HttpHandler {
		/**
		 * Reports every registered backend server with its player count, including servers with
		 * nobody on them. Example: lobby with 3 players and survival with none gives
		 * {"lobby":3,"survival":0}; no registered servers gives {}.
		 */
		@Override
		public void handle(HttpExchange exchange) throws IOException {
			applyCorsHeaders(exchange);
			if ("OPTIONS".equalsIgnoreCase(exchange.getRequestMethod())) {
				exchange.sendResponseHeaders(204, -1);
				return;
			}
			if (!"GET".equalsIgnoreCase(exchange.getRequestMethod())) {
				exchange.sendResponseHeaders(405, -1);
				return;
			}
			
			// Log HTTP access when debug enabled
			logHttpAccess(exchange);
			
			// gather counts per server
			Map<String, Long> byServer = proxyServer.getAllPlayers().stream()
				.map(p -> {
					// Players on no server map to "" and are dropped by the filter, and players on
					// a server missing from the registered list never appear in the output.
					try {
						Optional<ServerConnection> cur = p.getCurrentServer();
						return cur.isPresent() ? cur.get().getServer().getServerInfo().getName() : "";
					} catch (Exception e) { return ""; }
				})
				.filter(s -> s != null && !s.isEmpty())
				.collect(Collectors.groupingBy(s -> s, Collectors.counting()));

			// build full list of registered servers so we can include servers with 0 players
			List<String> serverNames = proxyServer.getAllServers().stream()
				.map(rs -> rs.getServerInfo().getName())
				.collect(Collectors.toList());

			// build JSON with keys for every server (missing servers => 0)
			StringBuilder sb = new StringBuilder();
			sb.append('{');
			boolean first = true;
			// The first flag places commas only between entries, so the object has no trailing
			// comma.
			for (String name : serverNames) {
				if (!first) sb.append(',');
				first = false;
				long cnt = byServer.getOrDefault(name, 0L);
				sb.append('"').append(name).append('"').append(':').append(cnt);
			}
			sb.append('}');
			String json = sb.toString();
			byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
			exchange.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
			exchange.sendResponseHeaders(200, bytes.length);
			try (OutputStream os = exchange.getResponseBody()) {
				os.write(bytes);
			}
		}
	}

	/**
	 * Debug helper: log a message only when debugging is enabled. Uses debug() if available, otherwise logs at info level with a tag.
	 */
	private void debug(String msg, Object... args) {
		// Gated by the debugEnabled setting, not by the logger level: when the logger's debug
		// level is off, the message is logged at info with a [DEBUG] prefix so it still appears.
		if (!debugEnabled) return;
		try {
			if (logger.isDebugEnabled()) {
				logger.debug(msg, args);
			} else {
				logger.info("[DEBUG] " + msg, args);
			}
		} catch (Exception ignored) {
			try { logger.info("[DEBUG] " + msg, args); } catch (Exception ignored2) {}
		}
	}

	// A Throwable as second argument picks this overload over the varargs one, so the exception is
	// passed to the logger as the throwable and its stack trace is logged, as in the Hangar fetch
	// failure.
	private void debug(String msg, Throwable t) {
		if (!debugEnabled) return;
		try {
			if (logger.isDebugEnabled()) {
				logger.debug(msg, t);
			} else {
				logger.info("[DEBUG] " + msg, t);
			}
		} catch (Exception ignored) {
			try { logger.info("[DEBUG] " + msg, t); } catch (Exception ignored2) {}
		}
	}
}
