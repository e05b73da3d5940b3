package com.ib.tws.installer.example;

import com.ib.tws.installer.stub.InstallerContextStub;
import com.ib.tws.installer.util.AutoUpdateUtils;
import com.install4j.api.update.ApplicationDisplayMode;
import com.install4j.api.update.UpdateChecker;
import com.install4j.api.update.UpdateDescriptor;
import com.install4j.api.update.UpdateDescriptorEntry;

import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

/**
 * Does the installer's part: reads an update descriptor, makes the installer's context and asks
 * {@link AutoUpdateUtils#checkForUpdate} whether an update may be installed now.
 */
public final class CheckForUpdateExample {
    /** Prevents instantiation. */
    private CheckForUpdateExample() {}

    /**
     * Runs the example.
     *
     * @param args the path of an update descriptor file, then {@code name=value} pairs for the
     *      installer's variables.
     * @throws Exception if the descriptor cannot be read.
     */
    public static void main(String[] args) throws Exception {
        if (args.length == 0) {
            System.err.println("Usage: <updates.xml> [name=value ...]");
            System.exit(2);
        }
        Map<String, String> variables = new HashMap<>();
        for (int i = 1; i < args.length; i++) {
            int eq = args[i].indexOf('=');
            variables.put(args[i].substring(0, eq), args[i].substring(eq + 1));
        }
        UpdateDescriptor descriptor = UpdateChecker.getUpdateDescriptor(
                Paths.get(args[0]).toUri().toURL().toString(), ApplicationDisplayMode.UNATTENDED);
        UpdateDescriptorEntry entry =
                AutoUpdateUtils.checkForUpdate(InstallerContextStub.create(variables), descriptor);
        if (entry != null) {
            System.out.printf("Update allowed: version %s, file %s%n", entry.getNewVersion(),
                entry.getFileName());
        } else {
            System.out.println("No update is allowed now.");
        }
    }
}
