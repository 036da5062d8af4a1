// Part of the stand-in for the server API (stubs/, see README); not in the plug-in jar.
package org.bukkit.plugin.java;

import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.bukkit.Bukkit;
import org.bukkit.Server;
import org.bukkit.command.PluginCommand;

/** A plug-in, made by the server that loads it; its log lines go to standard output. */
public abstract class JavaPlugin {
    private final Server server = Bukkit.getServer();
    private final Logger logger = Logger.getAnonymousLogger();

    protected JavaPlugin() {
        logger.setUseParentHandlers(false);
        logger.addHandler(new Handler() {
            @Override
            public void publish(LogRecord record) {
                Server.print("log " + JavaPlugin.this.getClass().getSimpleName(), record.getMessage());
            }

            @Override
            public void flush() {
            }

            @Override
            public void close() {
            }
        });
    }

    public void onEnable() {
    }

    public Server getServer() {
        return server;
    }

    public PluginCommand getCommand(String name) {
        return server.getPluginCommand(name);
    }

    public Logger getLogger() {
        return logger;
    }
}
