// Stand-in for the Velocity proxy's API (the host is not served from Maven Central): only what the plug-in uses.
package com.velocitypowered.api.command;

/** A command that receives its source and the words after its alias. */
@FunctionalInterface
public interface SimpleCommand {
	void execute(Invocation invocation);

	record Invocation(CommandSource source, String[] arguments) {
	}
}
