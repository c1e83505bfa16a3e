/*
 * Serializable region with an id, a name, an alias string separated by newlines and a port string
 * separated by commas. getAliases and getPorts split those strings into lists each time they are
 * called.
 */
package app.model2;

import android.text.TextUtils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ServerRegion implements Serializable {
    private int id = 0;
    private String name = "";
    private String aliases = "";
    private String ports = "";

    public ServerRegion(int id, String serverName, String host, String aliases, String ports) {
        this.id = id;
        this.name = serverName;
        this.aliases = aliases;
        this.ports = ports;
    }

    public String getName() {
        return name;
    }

    public int getId() {
        return id;
    }

    public List<String> getAliases() {
        if (TextUtils.isEmpty(aliases)) {
            return new ArrayList<>();
        }
        // Example: "a\nb" gives [a, b]. Arrays.asList returns a fixed-size list, so callers cannot
        // add or remove items.
        return Arrays.asList(aliases.split("\n"));
    }

    public List<Long> getPorts() {
        if (TextUtils.isEmpty(ports)) {
            return new ArrayList<Long>();
        }
        // Example: "80,x,443" gives [80, 443]. Parts that Long.parseLong rejects, including parts
        // with spaces, are logged and skipped.
        String[] split = ports.split(",");
        List<Long> result = new ArrayList<Long>();
        for (String part : split) {
            try {
                result.add(Long.parseLong(part));
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return result;
    }
}
