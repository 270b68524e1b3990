// Stand-in for the Velocity proxy's API (the host is not served from Maven Central): only what the plug-in uses,
// plus execute(), with which the proxy runs a command line.
package com.velocitypowered.api.command;

import java.util.Arrays;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Keeps commands by alias and runs command lines against them. */
public final class CommandManager {
	private final Map<String, SimpleCommand> commands = new ConcurrentHashMap<>();

	public CommandMeta.Builder metaBuilder(String alias) {
		return new CommandMeta.Builder(alias);
	}

	public void register(CommandMeta meta, SimpleCommand command) {
		commands.put(meta.getAlias().toLowerCase(Locale.ROOT), command);
	}

	/** Runs a line such as "vwapi status" from the source; false when no command has its first word. */
	public boolean execute(CommandSource source, String line) {
		String[] words = line.trim().split("\\s+");
		SimpleCommand command = commands.get(words[0].toLowerCase(Locale.ROOT));
		if (command == null) {
			return false;
		}
		command.execute(new SimpleCommand.Invocation(source, Arrays.copyOfRange(words, 1, words.length)));
		return true;
	}
}
