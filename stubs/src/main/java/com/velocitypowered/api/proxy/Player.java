// Stand-in for the Velocity proxy's API (the host is not served from Maven Central): only what the plug-in uses.
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.proxy.server.RegisteredServer;

import java.util.Optional;
import java.util.UUID;

/** A player connected to the proxy, on a backend server (or none) with a ping in milliseconds. */
public final class Player {
	private final String username;
	private final UUID uniqueId;
	private final ServerConnection currentServer;
	private final long ping;

	public Player(String username, UUID uniqueId, RegisteredServer server, long ping) {
		this.username = username;
		this.uniqueId = uniqueId;
		this.currentServer = server == null ? null : new ServerConnection(server);
		this.ping = ping;
	}

	public String getUsername() {
		return username;
	}

	public UUID getUniqueId() {
		return uniqueId;
	}

	public Optional<ServerConnection> getCurrentServer() {
		return Optional.ofNullable(currentServer);
	}

	public long getPing() {
		return ping;
	}
}
