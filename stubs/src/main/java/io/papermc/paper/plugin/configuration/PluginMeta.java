// Stand-in for Paper's PluginMeta: read from plugin.yml
package io.papermc.paper.plugin.configuration;

import java.util.List;
import java.util.Map;

public class PluginMeta {
    private final Map<String, Object> description;

    public PluginMeta(Map<String, Object> description) {
        this.description = description;
    }

    public List<String> getAuthors() {
        return (List<String>) this.description.get("authors");
    }

    public String getWebsite() {
        return (String) this.description.get("website");
    }
}
