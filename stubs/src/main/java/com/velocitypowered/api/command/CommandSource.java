// Stand-in for the Velocity proxy's API (the host is not served from Maven Central): only what the plug-in uses.
package com.velocitypowered.api.command;

import net.kyori.adventure.text.Component;

/** Whoever runs a command: the console or a player. */
public interface CommandSource {
	boolean hasPermission(String permission);

	void sendMessage(Component message);
}
