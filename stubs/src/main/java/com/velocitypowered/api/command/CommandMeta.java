// Stand-in for the Velocity proxy's API (the host is not served from Maven Central): only what the plug-in uses.
package com.velocitypowered.api.command;

/** The alias a command is registered under. */
public final class CommandMeta {
	private final String alias;

	private CommandMeta(String alias) {
		this.alias = alias;
	}

	public String getAlias() {
		return alias;
	}

	public static final class Builder {
		private final String alias;

		Builder(String alias) {
			this.alias = alias;
		}

		public CommandMeta build() {
			return new CommandMeta(alias);
		}
	}
}
