/*
 * Turns payload maps into model objects. Every public method follows the same path. It reads a
 * numeric key selector and an encrypted string from the map, under keys resolved through
 * StringTable. It then picks two key byte arrays from ImageKeys using selector / 3 and selector %
 * 3, decrypts with AesCrypto, and parses the JSON text. The list parsers build one element per
 * array entry and keep what they collected if parsing stops. parseProfile and parseSettings read a
 * single object and return null when JsonWrapper reports failure. Only parseStrings writes
 * anything outside its result, to AppSettings.
 */
package app.view;

import app.keys.ImageKeys;
import app.model2.ConnectionSettings;
import app.model2.RankedServer;
import app.model2.ServerConfig;
import app.model2.ServerProfile;
import app.model2.ServerRegion;
import app.strings.StringTable;
import app.util.AesCrypto;
import app.util.JsonWrapper;
import app.util.ListUtils;
import app.settings2.AppSettings;
import ss.data.LatencyResult;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Decrypts and parses remote payloads; the stored number selects the key pair
 * used to decrypt the accompanying string.
 */
public class JsonParser {
    /**
     * Each array element becomes a ServerConfig built from two name strings, a URL string and an
     * int flag, in the order they are read. A null decrypt returns an empty list. A JSONException
     * stops the loop and returns the configs added before it.
     */
    public static ArrayList<ServerConfig> parseEntries(Map<String, Object> payload) {
        // The cast needs the selector stored as a Long. An absent value fails on unboxing with
        // NullPointerException, and an Integer fails with ClassCastException; neither is caught
        // here.
        long rawKeySelector = (Long) payload.get(StringTable.lookup(-3608897370458L));
        String encrypted = (String) payload.get(StringTable.lookup(-3617487305050L));
        ArrayList<ServerConfig> result = new ArrayList<ServerConfig>();
        // Narrowing keeps the low 32 bits before the split. For example, selector 7 picks
        // alternate key 7 / 3 = 2 and key 7 % 3 = 1. Selector -1 gives 0 and -1, because Java
        // division truncates toward zero.
        int keySelector = (int) rawKeySelector;
        String json = AesCrypto.decrypt(
                ImageKeys.getAltKeyBytes(keySelector / 3),
                ImageKeys.getKeyBytes(keySelector % 3),
                encrypted
        );
        // A null decrypt skips parsing entirely, so the caller gets the empty list.
        if (json != null) {
            try {
                JSONArray array = new JSONArray(json);
                int size = array.length();
                for (int index = 0; index < size; index++) {
                    JSONObject obj = array.getJSONObject(index);
                    String name1 = obj.getString(StringTable.lookup(-3626077239642L));
                    String name2 = obj.getString(StringTable.lookup(-3643257108826L));
                    String url = obj.getString(StringTable.lookup(-3660436978010L));
                    int flag = obj.getInt(StringTable.lookup(-3686206781786L));
                    result.add(new ServerConfig(name1, name2, url, flag));
                }
            } catch (JSONException e) {
                // The exception is only printed, so the method returns normally with the entries
                // collected so far.
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Same decrypt scheme as parseEntries. A malformed entry stops the loop and keeps the earlier
     * entries.
     */
    public static ArrayList<ServerRegion> parseRecords(Map<String, Object> payload) {
        long rawKeySelector = (Long) payload.get(StringTable.lookup(-3467163449690L));
        String encrypted = (String) payload.get(StringTable.lookup(-3475753384282L));
        int keySelector = (int) rawKeySelector;
        String json = AesCrypto.decrypt(
                ImageKeys.getAltKeyBytes(keySelector / 3),
                ImageKeys.getKeyBytes(keySelector % 3),
                encrypted
        );
        ArrayList<ServerRegion> result = new ArrayList<ServerRegion>();
        if (json != null) {
            try {
                JSONArray array = new JSONArray(json);
                int size = array.length();
                for (int index = 0; index < size; index++) {
                    JSONObject obj = array.getJSONObject(index);
                    int mode = obj.getInt(StringTable.lookup(-3484343318874L));
                    String name = obj.getString(StringTable.lookup(-3497228220762L));
                    String aliases = obj.getString(StringTable.lookup(-3531587959130L));
                    String ipsStr = obj.getString(StringTable.lookup(-3553062795610L));
                    String portsStr = obj.getString(StringTable.lookup(-3574537632090L));
                    // Argument order differs from read order: the ServerRegion constructor takes
                    // the ips string before the aliases string.
                    result.add(new ServerRegion(mode, name, ipsStr, aliases, portsStr));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Same decrypt scheme as parseEntries; an empty list results when decryption returns null.
     */
    public static ArrayList<RankedServer> parseNumberedRecords(Map<String, Object> payload) {
        long rawKeySelector = (Long) payload.get(StringTable.lookup(-3806465866074L));
        String encrypted = (String) payload.get(StringTable.lookup(-3815055800666L));
        ArrayList<RankedServer> result = new ArrayList<RankedServer>();
        int keySelector = (int) rawKeySelector;
        String json = AesCrypto.decrypt(
                ImageKeys.getAltKeyBytes(keySelector / 3),
                ImageKeys.getKeyBytes(keySelector % 3),
                encrypted
        );
        if (json != null) {
            try {
                JSONArray array = new JSONArray(json);
                int size = array.length();
                for (int index = 0; index < size; index++) {
                    JSONObject obj = array.getJSONObject(index);
                    // id, ping and flag are read with getInt. A non-numeric value throws
                    // JSONException and ends the loop, keeping earlier servers.
                    int id = obj.getInt(StringTable.lookup(-3823645735258L));
                    String host = obj.getString(StringTable.lookup(-3836530637146L));
                    String name = obj.getString(StringTable.lookup(-3858005473626L));
                    String type = obj.getString(StringTable.lookup(-3879480310106L));
                    // port is kept as a string here, while parseNotices reads its port field as an
                    // int.
                    String port = obj.getString(StringTable.lookup(-3913840048474L));
                    int ping = obj.getInt(StringTable.lookup(-3935314884954L));
                    int flag = obj.getInt(StringTable.lookup(-3956789721434L));
                    // The constructor order is id, name, host, type, port, flag, ping. That puts
                    // name before host and flag before ping, unlike the read order, so keep both
                    // in step when adding a field.
                    result.add(new RankedServer(id, name, host, type, port, flag, ping));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Same decrypt scheme as parseEntries; ping is read as a string and port as an int.
     */
    public static ArrayList<ServerProfile> parseNotices(Map<String, Object> payload) {
        long rawKeySelector = (Long) payload.get(StringTable.lookup(-3720566520154L));
        String encrypted = (String) payload.get(StringTable.lookup(-3729156454746L));
        ArrayList<ServerProfile> result = new ArrayList<ServerProfile>();
        int keySelector = (int) rawKeySelector;
        String json = AesCrypto.decrypt(
                ImageKeys.getAltKeyBytes(keySelector / 3),
                ImageKeys.getKeyBytes(keySelector % 3),
                encrypted
        );
        if (json != null) {
            try {
                JSONArray array = new JSONArray(json);
                int size = array.length();
                for (int index = 0; index < size; index++) {
                    JSONObject obj = array.getJSONObject(index);
                    String countryCode = obj.getString(StringTable.lookup(-3737746389338L));
                    String ping = obj.getString(StringTable.lookup(-3754926258522L));
                    int port = obj.getInt(StringTable.lookup(-3772106127706L));
                    // Each profile takes the country code, ping and port in read order. A missing
                    // key throws JSONException and ends the loop, keeping the profiles already
                    // added.
                    result.add(new ServerProfile(countryCode, ping, port));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Reads one JSON object into a ConnectionSettings: ip, port, host, retry count and remote id.
     * Callers see three outcomes. A null decrypt gives default settings, a JsonWrapper failure
     * gives null, and anything else gives filled-in settings.
     */
    public static ConnectionSettings parseProfile(Map<String, Object> payload) {
        long rawKeySelector = (Long) payload.get(StringTable.lookup(-4029804165466L));
        String encrypted = (String) payload.get(StringTable.lookup(-4038394100058L));
        // Created before decryption, so the null-decrypt path still returns a non-null object
        // holding ConnectionSettings defaults.
        ConnectionSettings settings = new ConnectionSettings();
        int keySelector = (int) rawKeySelector;
        String json = AesCrypto.decrypt(
                ImageKeys.getAltKeyBytes(keySelector / 3),
                ImageKeys.getKeyBytes(keySelector % 3),
                encrypted
        );
        if (json != null) {
            JsonWrapper wrapper = new JsonWrapper(json);
            if (wrapper.hasFailed()) {
                return null;
            }
            // Each getter's result is stored without checks, so whatever JsonWrapper yields for an
            // absent key reaches the settings as is.
            String ignoreValue = wrapper.getString(StringTable.lookup(-4046984034650L));
            settings.setIp(ignoreValue);
            int port = wrapper.getInt(StringTable.lookup(-4064163903834L));
            settings.setPort(port);
            String host = wrapper.getString(StringTable.lookup(-4081343773018L));
            settings.setHost(host);
            int retryCount = wrapper.getInt(StringTable.lookup(-4102818609498L));
            settings.setRetryCount(retryCount);
            String remoteId = wrapper.getString(StringTable.lookup(-4141473315162L));
            settings.setRemoteId(remoteId);
        }
        return settings;
    }

    /**
     * Like parseProfile, this returns null on a parse failure and a default LatencyResult on a null
     * decrypt.
     */
    public static LatencyResult parseSettings(Map<String, Object> payload) {
        long rawKeySelector = (Long) payload.get(StringTable.lookup(-4167243118938L));
        String encrypted = (String) payload.get(StringTable.lookup(-4175833053530L));
        LatencyResult result = new LatencyResult();
        int keySelector = (int) rawKeySelector;
        String json = AesCrypto.decrypt(
                ImageKeys.getAltKeyBytes(keySelector / 3),
                ImageKeys.getKeyBytes(keySelector % 3),
                encrypted
        );
        if (json != null) {
            JsonWrapper wrapper = new JsonWrapper(json);
            if (wrapper.hasFailed()) {
                return null;
            }
            int ping = wrapper.getInt(StringTable.lookup(-4184422988122L));
            result.setPing(ping);
            String host = wrapper.getString(StringTable.lookup(-4197307890010L));
            result.setHost(host);
            // The URL is a fixed base string from StringTable with the result's current index
            // appended in decimal; nothing from the payload goes into it. For index 3, the URL is
            // the base followed by "3".
            String urlBase = StringTable.lookup(-4210192791898L);
            int index = result.getIndex();
            result.setUrl(urlBase + index);
            int statusCode = wrapper.getInt(StringTable.lookup(-4257437432154L));
            int status = 0;
            // Only a status code of 2 yields status 1; codes 1, 0 and any other value leave status
            // at 0. For example, code 2 gives 1 and code 1 gives 0.
            if (statusCode != 1 && statusCode == 2) {
                status = 1;
            }
            result.setStatus(status);
            int timeout = wrapper.getInt(StringTable.lookup(-4283207235930L));
            result.setTimeout(timeout);
            String name = wrapper.getString(StringTable.lookup(-4326156908890L));
            result.setName(name);
            int rank = wrapper.getInt(StringTable.lookup(-4351926712666L));
            result.setRank(rank);
            String country = wrapper.getString(StringTable.lookup(-4386286451034L));
            result.setCountry(country);
            String address = wrapper.getString(StringTable.lookup(-4433531091290L));
            result.setAddress(address);
            int code = wrapper.getInt(StringTable.lookup(-4476480764250L));
            result.setCode(code);
            String region = wrapper.getString(StringTable.lookup(-4536610306394L));
            result.setRegion(region);
            // Lowercased with Locale.US so the stored code does not change with the device locale;
            // a Turkish locale, for example, would map "I" to a dotless i. A null from getString
            // here would throw NullPointerException.
            String countryCode = wrapper.getString(StringTable.lookup(-4588149913946L)).toLowerCase(Locale.US);
            result.setCountryCode(countryCode);
            int enabledFlag = wrapper.getInt(StringTable.lookup(-4609624750426L));
            // Only the exact value 1 enables the result; 0, 2 or any other value stores false.
            result.setEnabled(enabledFlag == 1);
            int loss = wrapper.getInt(StringTable.lookup(-4631099586906L));
            result.setLoss(loss);
            // The last two fields are read as long, so values beyond the int range are kept
            // intact.
            long lastUpdate = wrapper.getLong(StringTable.lookup(-4669754292570L));
            result.setLastUpdate(lastUpdate);
            long duration = wrapper.getLong(StringTable.lookup(-4682639194458L));
            result.setDuration(duration);
        }
        return result;
    }

    /**
     * Besides returning the list, this stores the first element as the selected server id when the
     * list is non-empty.
     */
    public static ArrayList<String> parseStrings(Map<String, Object> payload) {
        long rawKeySelector = (Long) payload.get(StringTable.lookup(-4012624296282L));
        String encrypted = (String) payload.get(StringTable.lookup(-4021214230874L));
        ArrayList<String> result = new ArrayList<String>();
        int keySelector = (int) rawKeySelector;
        String json = AesCrypto.decrypt(
                ImageKeys.getAltKeyBytes(keySelector / 3),
                ImageKeys.getKeyBytes(keySelector % 3),
                encrypted
        );
        if (json != null) {
            try {
                JSONArray array = new JSONArray(json);
                int size = array.length();
                for (int index = 0; index < size; index++) {
                    // Elements are added in array order, so the first JSON entry becomes the
                    // selected server id stored below.
                    result.add(array.getString(index));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        // An empty result, from a failed decrypt or from no entries, leaves the stored server id
        // unchanged.
        if (!ListUtils.isEmpty(result)) {
            String serverId = result.get(0);
            AppSettings.setSelectedServerId(serverId);
        }
        return result;
    }
}
