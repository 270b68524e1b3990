// Stand-in for the Velocity proxy's API (the host is not served from Maven Central): only what the plug-in uses.
package com.velocitypowered.api.proxy.server;

/** Describes a backend server by its name. */
public final class ServerInfo {
	private final String name;

	public ServerInfo(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}
}
