/*
 * Stand-in for the install4j installer's context. The installer, which install4j's compiler builds
 * and no registry serves, hands AutoUpdateUtils its InstallerContext at run time; this one answers
 * from a map that its caller fills.
 */
package com.ib.tws.installer.stub;

import com.install4j.api.context.InstallerContext;

import java.lang.reflect.Proxy;
import java.util.Map;

/**
 * Makes an {@link InstallerContext} that answers variables from a map.
 */
public final class InstallerContextStub {
    /** Prevents instantiation. */
    private InstallerContextStub() {}

    /**
     * Makes an installer context. {@code getCompilerVariable} and {@code getVariable} answer from the
     * map, {@code getBooleanVariable} is {@code true} for {@code "true"}, {@code getVersion} answers
     * the entry {@code version}; every other member throws {@link UnsupportedOperationException}.
     *
     * @param variables the installer's variables.
     * @return an installer context.
     */
    public static InstallerContext create(Map<String, String> variables) {
        return (InstallerContext) Proxy.newProxyInstance(InstallerContext.class.getClassLoader(),
                new Class<?>[] {InstallerContext.class}, (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "getCompilerVariable":
                        case "getVariable":
                            return variables.get(args[0]);
                        case "getBooleanVariable":
                            return "true".equals(variables.get(args[0]));
                        case "getVersion":
                            return variables.get("version");
                        default:
                            throw new UnsupportedOperationException(method.getName());
                    }
                });
    }
}
