// Stand-in for the Velocity proxy itself (the host program, which is not rebuilt): it loads one plug-in jar,
// delivers the proxy's events to it and runs console lines as commands, and does nothing else.
package standin;

import com.velocitypowered.api.command.CommandSource;
import com.velocitypowered.api.event.Subscribe;
import com.velocitypowered.api.event.connection.DisconnectEvent;
import com.velocitypowered.api.event.connection.PostLoginEvent;
import com.velocitypowered.api.event.proxy.ProxyInitializeEvent;
import com.velocitypowered.api.event.proxy.ProxyShutdownEvent;
import com.velocitypowered.api.plugin.Plugin;
import com.velocitypowered.api.proxy.Player;
import com.velocitypowered.api.proxy.ProxyServer;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import com.velocitypowered.api.proxy.server.ServerInfo;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.Optional;
import java.util.UUID;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.TextComponent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Usage: java -jar PROXY.jar PLUGIN.jar SERVER... then, on standard input: join NAME SERVER [PING], quit NAME,
 * shutdown, or any command line (run from the console).
 */
public final class StandInProxy {
	private static final String USAGE = "Lines: join NAME SERVER [PING] | quit NAME | shutdown | a command such as vwapi status";

	/** The console: it holds no permission, the plug-in lets it in by its class name. */
	static final class ConsoleCommandSource implements CommandSource {
		@Override
		public boolean hasPermission(String permission) {
			return false;
		}

		@Override
		public void sendMessage(Component message) {
			System.out.println(message instanceof TextComponent text ? text.content() : message.toString());
		}
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 1) {
			System.err.println("Usage: java -jar PROXY.jar PLUGIN.jar [SERVER...]");
			System.exit(2);
		}
		ProxyServer proxy = new ProxyServer();
		for (int i = 1; i < args.length; i++) {
			proxy.registerServer(new ServerInfo(args[i]));
		}
		Object plugin = load(Path.of(args[0]), proxy);
		fire(plugin, new ProxyInitializeEvent());

		CommandSource console = new ConsoleCommandSource();
		BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		String line;
		while ((line = in.readLine()) != null) {
			String[] words = line.trim().split("\\s+");
			if (words[0].isEmpty()) {
				continue;
			}
			if (words[0].equals("shutdown")) {
				break;
			} else if (words[0].equals("join") && (words.length == 3 || words.length == 4)) {
				Optional<RegisteredServer> server = proxy.getServer(words[2]);
				if (server.isEmpty()) {
					System.out.println("No server named " + words[2] + " is registered");
					continue;
				}
				long ping;
				try {
					ping = words.length == 4 ? Long.parseLong(words[3]) : 0;
				} catch (NumberFormatException e) {
					System.out.println(USAGE);
					continue;
				}
				Player player = new Player(words[1], UUID.randomUUID(), server.get(), ping);
				proxy.addPlayer(player);
				fire(plugin, new PostLoginEvent(player));
			} else if (words[0].equals("quit") && words.length == 2) {
				Optional<Player> player = proxy.removePlayer(words[1]);
				if (player.isEmpty()) {
					System.out.println(words[1] + " is not online");
				} else {
					fire(plugin, new DisconnectEvent(player.get()));
				}
			} else if (words[0].equals("join") || words[0].equals("quit")) {
				System.out.println(USAGE);
			} else if (!proxy.getCommandManager().execute(console, line)) {
				System.out.println("Unknown command: " + words[0] + ". " + USAGE);
			}
		}
		fire(plugin, new ProxyShutdownEvent());
	}

	/** Finds the jar's class that carries @Plugin and constructs it with the proxy, a logger and its data folder. */
	private static Object load(Path jar, ProxyServer proxy) throws Exception {
		URLClassLoader loader = new URLClassLoader(new URL[]{jar.toUri().toURL()}, StandInProxy.class.getClassLoader());
		try (JarFile file = new JarFile(jar.toFile())) {
			for (Enumeration<JarEntry> entries = file.entries(); entries.hasMoreElements(); ) {
				String name = entries.nextElement().getName();
				if (!name.endsWith(".class")) {
					continue;
				}
				Class<?> type = Class.forName(name.substring(0, name.length() - 6).replace('/', '.'), false, loader);
				Plugin meta = type.getAnnotation(Plugin.class);
				if (meta == null) {
					continue;
				}
				Path dataDirectory = Path.of("plugins", meta.id());
				Files.createDirectories(dataDirectory);
				// Takes the first public constructor and fills only ProxyServer, Logger and Path
				// parameters, leaving any others null, unlike Velocity, which builds the main
				// class through Guice injection.
				Constructor<?> constructor = type.getConstructors()[0];
				Class<?>[] types = constructor.getParameterTypes();
				Object[] values = new Object[types.length];
				for (int i = 0; i < types.length; i++) {
					if (types[i] == ProxyServer.class) {
						values[i] = proxy;
					} else if (types[i] == Logger.class) {
						values[i] = LoggerFactory.getLogger(meta.id());
					} else if (types[i] == Path.class) {
						values[i] = dataDirectory;
					}
				}
				return constructor.newInstance(values);
			}
		}
		throw new IllegalArgumentException("No class with @Plugin in " + jar);
	}

	/** Delivers the event to each @Subscribe method whose parameter is the event's type. */
	private static void fire(Object plugin, Object event) throws Exception {
		for (Method method : plugin.getClass().getMethods()) {
			if (method.isAnnotationPresent(Subscribe.class) && method.getParameterCount() == 1
					&& method.getParameterTypes()[0] == event.getClass()) {
				method.invoke(plugin, event);
			}
		}
	}
}
