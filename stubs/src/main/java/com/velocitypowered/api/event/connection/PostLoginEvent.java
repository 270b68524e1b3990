// Stand-in for the Velocity proxy's API (the host is not served from Maven Central): only what the plug-in uses.
package com.velocitypowered.api.event.connection;

import com.velocitypowered.api.proxy.Player;

/** Delivered when a player has logged in. */
public final class PostLoginEvent {
	private final Player player;

	public PostLoginEvent(Player player) {
		this.player = player;
	}

	public Player getPlayer() {
		return player;
	}
}
