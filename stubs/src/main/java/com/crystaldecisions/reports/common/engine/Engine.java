// Stand-in of the Crystal Reports Java runtime (stubs/): the engine's configuration, which only records what is set.
package com.crystaldecisions.reports.common.engine;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Engine {

    private static final Engine DEFAULT = new Engine();

    private final ConfigurationManager configurationManager = new ConfigurationManager();

    public static Engine getDefault() {
        return DEFAULT;
    }

    public ConfigurationManager getConfigurationManager() {
        return configurationManager;
    }

    public static final class ConfigurationManager {

        private final Map<String, String> properties = new ConcurrentHashMap<>();

        public void setProperty(String name, String value) {
            properties.put(name, value);
        }
    }
}
