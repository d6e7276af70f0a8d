/*
 * Parses the command line, loads the chosen configuration profile and runs one patching action,
 * then turns the outcome into a process exit code. Arguments are split into an optional profile, a
 * command name and the remaining command arguments. The command name is looked up in a static
 * table of action classes, a fresh instance is created, and its run result becomes the exit code.
 * Each failure is logged and mapped to 1, and TrueZIP archive changes are flushed before
 * returning.
 */
package com.liferay.tools.patching;

import com.liferay.tools.patching.actions.AgentInstallAction;
import com.liferay.tools.patching.actions.AutoDiscoveryAction;
import com.liferay.tools.patching.actions.IndexInfoAction;
import com.liferay.tools.patching.actions.InfoAction;
import com.liferay.tools.patching.actions.InstallAction;
import com.liferay.tools.patching.actions.InstallServicePackAction;
import com.liferay.tools.patching.actions.PatchingAction;
import com.liferay.tools.patching.actions.RevertAction;
import com.liferay.tools.patching.actions.ServerStatusAction;
import com.liferay.tools.patching.actions.SetupAction;
import com.liferay.tools.patching.actions.UpdatePluginsAction;
import com.liferay.tools.patching.actions.UsageAction;
import com.liferay.tools.patching.actions.VersionAction;
import com.liferay.tools.patching.configuration.Configuration;
import com.liferay.tools.patching.configuration.ConfigurationException;
import com.liferay.tools.patching.init.Init;

import de.schlichtherle.io.ArchiveDetector;
import de.schlichtherle.io.ArchiveException;
import de.schlichtherle.io.File;

import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * Entry point of the patching tool.
 *
 * <p>
 * Utilizes TrueZIP for handling archives.
 * </p>
 */
public class Patcher {
    /**
     * Raw map from command name to the PatchingAction class that implements it; it is filled once
     * in the static block, and a name missing from it is an unknown action.
     */
    private final static Map COMMANDS;
    private static Logger log;

    static {
        COMMANDS = new HashMap();

        // Set before any TrueZIP File is used, so paths that go through an archive are handled as
        // virtual directories by the default detector.
        File.setDefaultArchiveDetector(ArchiveDetector.DEFAULT);

        COMMANDS.put("agent-install", AgentInstallAction.class);
        COMMANDS.put("auto-discovery", AutoDiscoveryAction.class);
        COMMANDS.put("index-info", IndexInfoAction.class);
        COMMANDS.put("info", InfoAction.class);
        COMMANDS.put("install", InstallAction.class);
        COMMANDS.put("install-service-pack", InstallServicePackAction.class);
        COMMANDS.put("revert", RevertAction.class);
        COMMANDS.put("server-status", ServerStatusAction.class);
        COMMANDS.put("setup", SetupAction.class);
        COMMANDS.put("update-plugins", UpdatePluginsAction.class);
        COMMANDS.put("usage", UsageAction.class);
        COMMANDS.put("version", VersionAction.class);

        log = Logger.getLogger(Patcher.class);
    }

    /**
     * Entry point of the application.
     *
     * <p>
     * <strong>Main arguments</strong>: <code>[profile] command [command arguments]</code>
     * </p>
     *
     * <p>
     * Where profile (optional) points to the configuration profile which will be used --
     * default one will be used if not provided.
     * </p>
     *
     * @param args See above
     */
    public static void main(String[] args) {
        // The exit status is whatever run returns: 0 on success, 1 for handled failures, or an
        // action's own return value.
        System.exit(run(args));
    }

    private static int run(String[] args) {
        int execution;
        int argStart;
        String action;
        String profile;

        Init.init();

        if (args.length == 0) {
            try {
                // Usage gets a null profile and null arguments, and the tool still exits with 1
                // because no command was given.
                execute("usage", null, null);
            } catch (Exception e) {
                log.error("Problem during showing usage.", e);
            }

            return 1;
        }

        // A single argument, or a first argument that names a command, selects the default
        // profile; for example ["prod", "install", "x"] gives profile "prod", action "install" and
        // arguments ["x"], while ["install", "x"] uses "default". A profile whose name equals a
        // command name is therefore read as that command.
        if (args.length == 1 || COMMANDS.containsKey(args[0])) {
            profile = "default";
            action = args[0];
            argStart = 1;
        } else {
            profile = args[0];
            action = args[1];
            argStart = 2;
        }

        // argStart is 2 only when there are at least two arguments, so the length is never
        // negative; it can be zero.
        String[] newArgs = new String[args.length - argStart];

        System.arraycopy(args, argStart, newArgs, 0, newArgs.length);

        try {
            Configuration.load(profile);

            // These commands run even when the profile is not configured, because they either
            // create the configuration or need none.
            if (Configuration.isConfigured() || action.equals("auto-discovery") ||
                    action.equals("usage") || action.equals("version")) {
                execution = execute(action, profile, newArgs);
            } else {
                log.error("The '" + profile + "' profile has not been configured. Please run " +
                        Configuration.getCommandName() +
                        " with 'auto-discovery' command for automatic configuration.");
                execution = 1;
            }
        } catch (ConfigurationException e) {
            log.error("Problem with the configuration: " + e.getMessage());
            // Each handled failure maps to exit code 1, and the more specific exceptions are
            // caught before the generic Exception.
            execution = 1;
        } catch (UnknownActionException e) {
            log.error("Unknown action: '" + action + "'. Please run with 'usage' argument for details.");
            execution = 1;
        } catch (PatchNotFoundException e) {
            log.error("Please download the necessary patch(es).");
            execution = 1;
        } catch (Exception e) {
            log.error("Error: " + e.getMessage());
            log.debug("Patching tool stopped because of an exception", e);
            execution = 1;
        } finally {
            // Pending archive changes are written back and archives are unmounted on every path,
            // including failures; an error here is printed and fails the command.
            try {
                File.update();
                File.umount();
            } catch (ArchiveException e) {
                e.printStackTrace();
                execution = 1;
            }
        }

        if (execution == 0) {
            // The success message is not logged for the version command.
            if (!action.equals("version") && log.isDebugEnabled()) {
                log.debug("The '" + action + "' command has been executed successfully.");
            }
        } else {
            if (log.isDebugEnabled()) {
                log.debug("The '" + action + "' command has failed.");
            }
        }

        return execution;
    }

    private static int execute(String action, String profile, String[] args)
        throws Exception {
        // Unknown names raise UnknownActionException, which run logs with a hint to use the usage
        // command.
        if (!COMMANDS.containsKey(action)) {
            throw new UnknownActionException();
        }

        final Class cls = (Class) COMMANDS.get(action);
        // A new action instance is created reflectively on each call, which needs a no-argument
        // constructor that this class can access; instantiation failures reach run's generic
        // Exception handler.
        final PatchingAction command = (PatchingAction) cls.newInstance();

        return command.run(profile, args);
    }
}
