// Stand-in for the Velocity proxy's API (the host is not served from Maven Central): only what the plug-in uses.
package com.velocitypowered.api.proxy.server;

/** A backend server that the proxy knows. */
public final class RegisteredServer {
	private final ServerInfo serverInfo;

	public RegisteredServer(ServerInfo serverInfo) {
		this.serverInfo = serverInfo;
	}

	public ServerInfo getServerInfo() {
		return serverInfo;
	}
}
