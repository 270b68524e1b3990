// Stand-in for the Velocity proxy's API (the host is not served from Maven Central): only what the plug-in uses,
// plus what the stand-in proxy's start needs to add servers and players.
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.command.CommandManager;
import com.velocitypowered.api.proxy.server.RegisteredServer;
import com.velocitypowered.api.proxy.server.ServerInfo;
import com.velocitypowered.api.scheduler.Scheduler;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/** The proxy: its registered servers, the players online, its scheduler and its commands. */
public final class ProxyServer {
	private final Map<String, RegisteredServer> servers = new ConcurrentHashMap<>();
	private final Map<String, Player> players = new ConcurrentHashMap<>();
	private final Scheduler scheduler = new Scheduler();
	private final CommandManager commandManager = new CommandManager();

	public RegisteredServer registerServer(ServerInfo info) {
		RegisteredServer server = new RegisteredServer(info);
		servers.put(info.getName(), server);
		return server;
	}

	public Optional<RegisteredServer> getServer(String name) {
		return Optional.ofNullable(servers.get(name));
	}

	public Collection<RegisteredServer> getAllServers() {
		return List.copyOf(servers.values());
	}

	public void addPlayer(Player player) {
		players.put(player.getUsername(), player);
	}

	public Optional<Player> removePlayer(String username) {
		return Optional.ofNullable(players.remove(username));
	}

	public Collection<Player> getAllPlayers() {
		return List.copyOf(players.values());
	}

	public Scheduler getScheduler() {
		return scheduler;
	}

	public CommandManager getCommandManager() {
		return commandManager;
	}
}
