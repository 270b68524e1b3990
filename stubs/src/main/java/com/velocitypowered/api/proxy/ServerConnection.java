// Stand-in for the Velocity proxy's API (the host is not served from Maven Central): only what the plug-in uses.
package com.velocitypowered.api.proxy;

import com.velocitypowered.api.proxy.server.RegisteredServer;

/** A player's connection to one backend server. */
public final class ServerConnection {
	private final RegisteredServer server;

	public ServerConnection(RegisteredServer server) {
		this.server = server;
	}

	public RegisteredServer getServer() {
		return server;
	}
}
