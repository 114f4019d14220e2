// Stand-in for the OpenVPN engine (de.blinkt.openvpn), which is not served anywhere: reads the
// text of an OpenVPN config, its options one a line and its inline <tag> blocks, into a profile.
package de.blinkt.openvpn.core;

import de.blinkt.openvpn.VpnProfile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ConfigParser {
    public static class ConfigParseError extends Exception {
        public ConfigParseError(String message) {
            super(message);
        }
    }

    // Each option name with the arguments of each line that gives it; a block's text is its one
    // argument.
    private final Map<String, List<List<String>>> mOptions = new HashMap<>();

    public void parseConfig(Reader reader) throws IOException, ConfigParseError {
        BufferedReader lines = new BufferedReader(reader);
        String line;
        while ((line = lines.readLine()) != null) {
            line = line.trim();
            if (line.isEmpty() || line.startsWith("#") || line.startsWith(";")) {
                continue;
            }
            if (line.matches("<[\\w-]+>")) {
                String tag = line.substring(1, line.length() - 1);
                StringBuilder block = new StringBuilder();
                while (!("</" + tag + ">").equals(line = lines.readLine())) {
                    if (line == null) {
                        throw new ConfigParseError("No closing tag for <" + tag + ">");
                    }
                    block.append(line).append('\n');
                }
                addOption(tag, Arrays.asList(block.toString()));
            } else {
                List<String> words = Arrays.asList(line.split("\\s+"));
                addOption(words.get(0), words.subList(1, words.size()));
            }
        }
    }

    private void addOption(String name, List<String> arguments) {
        mOptions.computeIfAbsent(name, key -> new ArrayList<>()).add(arguments);
    }

    /**
     * The first remote is the server; a config without one can't be used.
     */
    public VpnProfile convertProfile() throws ConfigParseError {
        List<List<String>> remotes = mOptions.get("remote");
        if (remotes == null || remotes.get(0).isEmpty()) {
            throw new ConfigParseError("No remote in the config");
        }
        VpnProfile profile = new VpnProfile();
        profile.mServerName = remotes.get(0).get(0);
        if (remotes.get(0).size() > 1) {
            profile.mServerPort = remotes.get(0).get(1);
        } else if (mOptions.containsKey("port")) {
            profile.mServerPort = mOptions.get("port").get(0).get(0);
        }
        return profile;
    }
}
