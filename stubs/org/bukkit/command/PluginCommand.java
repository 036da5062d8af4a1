// Part of the stand-in for the server API (stubs/, see README); not in the plug-in jar.
package org.bukkit.command;

/** A command named in plugin.yml; the server hands it to its executor. */
public class PluginCommand extends Command {
    private CommandExecutor executor;

    public PluginCommand(String name) {
        super(name);
    }

    public CommandExecutor getExecutor() {
        return executor;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }
}
