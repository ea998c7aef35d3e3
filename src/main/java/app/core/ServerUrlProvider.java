/*
 * Chooses and remembers the server base URL, probing candidates with GET /api/ping and keeping a
 * short-lived list of URLs that recently failed. The chosen address, port, scheme and save time
 * live in preferences; saveServer writes them, sets the in-memory cachedBaseUrl and wipes the
 * failure list. resolveBaseUrl tries the stored server first and then the defaults in order.
 * onRequestFailed and markRecovered let request code report outcomes, so the provider can switch
 * away from a failing server or back to the first default. Failure marks are persisted as a set of
 * URLs and reloaded once per process by loadFailedUrls.
 */
package app.core;

import android.content.Context;
import android.content.SharedPreferences;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class ServerUrlProvider {
    private static final String PREFS_NAME = "server_config";
    private static final String KEY_SERVER_ADDRESS = "server_address";
    private static final String KEY_SERVER_PORT = "server_port";
    private static final String KEY_SERVER_SCHEME = "server_scheme";
    private static final String KEY_FAILED_URLS = "failed_urls";
    /**
     * A failed URL is skipped for ten minutes after its mark: marked at time T, it is tried again
     * from T + 10 min.
     */
    private static final long FAILED_URL_TTL_MS = 10L * 60L * 1000L;
    /**
     * A saved server stays fresh for six hours from server_cache_time; after that loadCachedUrl
     * returns null and resolveBaseUrl pings the stored server again.
     */
    private static final long CACHE_TTL_MS = 6L * 60L * 60L * 1000L;
    private static final long FALLBACK_CHECK_COOLDOWN = 60L * 1000L;

    public static ServerUrlProvider instance;

    public static final String[] defaultUrls = {
        "https://server.example:443",
    };

    public final SharedPreferences prefs;
    public final Set<String> failedUrls = new HashSet<>();
    /**
     * Failure times keyed by URL; failedUrls doubles as the lock that guards both collections.
     */
    public final Map<String, Long> failedTimes = new HashMap<>();
    /**
     * Set once the persisted failure set has been merged into memory, or by saveServer after it
     * clears that set, so preferences are read at most once.
     */
    public volatile boolean loaded = false;
    public volatile String cachedBaseUrl;
    public volatile long lastFallbackCheck = 0L;

    public ServerUrlProvider(Context context) {
        this.prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static synchronized ServerUrlProvider getInstance(Context context) {
        if (instance == null) {
            instance = new ServerUrlProvider(context.getApplicationContext());
        }
        return instance;
    }

    public String resolveBaseUrl() {
        loadFailedUrls();

        boolean hasStoredAddr = hasStoredAddress();
        if (hasStoredAddr) {
            String cached = loadCachedUrl();
            // A null cache means the stored URL is stale or recently failed. If it is not in its
            // failure window it is pinged again, and on success it is re-saved, which restarts the
            // six-hour window and clears failures.
            if (cached == null) {
                String storedAddr = prefs.getString(KEY_SERVER_ADDRESS, "");
                int storedPort = prefs.getInt(KEY_SERVER_PORT, 443);
                String storedScheme = prefs.getString(KEY_SERVER_SCHEME, "https");
                String storedUrl = storedScheme + "://" + storedAddr + ":" + storedPort;
                if (!isRecentlyFailed(storedUrl) && pingUrl(storedUrl)) {
                    saveServer(storedAddr, storedPort, storedScheme);
                    return storedUrl;
                }
            } else {
                // A fresh cached URL is still pinged on every call; if it is unreachable it is
                // marked failed before the defaults are tried.
                if (pingUrl(cached)) return cached;
                markFailed(cached);
            }
        }

        // Defaults are tried in array order, and the first reachable one is saved, with a missing
        // port taken as 443. If parsing fails the URL is still returned but not saved.
        for (String url : defaultUrls) {
            if (!isRecentlyFailed(url)) {
                if (pingUrl(url)) {
                    try {
                        URL parsedUrl = new URL(url);
                        int defPort = parsedUrl.getPort() > 0 ? parsedUrl.getPort() : 443;
                        saveServer(parsedUrl.getHost(), defPort, parsedUrl.getProtocol());
                    } catch (Exception ignored) {}
                    return url;
                }
            }
        }

        // Null means no candidate answered the ping with status 200.
        return null;
    }

    public String loadCachedUrl() {
        // The in-memory value is trusted only while the saved time is under six hours old; this
        // early return does not consult the failure list.
        if (cachedBaseUrl != null && !isCacheExpired()) {
            return cachedBaseUrl;
        }

        String addr = prefs.getString(KEY_SERVER_ADDRESS, "");
        int port = prefs.getInt(KEY_SERVER_PORT, 443);
        String scheme = prefs.getString(KEY_SERVER_SCHEME, "https");

        if (!addr.isEmpty()) {
            String url = scheme + "://" + addr + ":" + port;
            // A stale or recently failed stored URL clears the in-memory copy and yields null.
            if (!isCacheExpired() && !isRecentlyFailed(url)) {
                cachedBaseUrl = url;
                return cachedBaseUrl;
            }
            cachedBaseUrl = null;
        }
        return null;
    }

    public void onRequestFailed(String failedUrl) {
        loadFailedUrls();
        markFailed(failedUrl);
        String current = cachedBaseUrl;
        // A failure on a URL other than the current one only records the mark; switching happens
        // only when the current URL failed or none is set.
        if (current != null && !current.equals(failedUrl)) return;

        String newUrl = findReachableDefault();
        if (newUrl == null) return;

        try {
            URL parsedUrl = new URL(newUrl);
            int port = parsedUrl.getPort() > 0 ? parsedUrl.getPort() : 443;
            // Saving the reachable default also clears all failure marks, including the one just
            // added.
            saveServer(parsedUrl.getHost(), port, parsedUrl.getProtocol());
        } catch (Exception e) {
            // An unparsable URL is used for this process but not persisted.
            cachedBaseUrl = newUrl;
        }
    }

    public void markRecovered(String url) {
        boolean shouldSave;
        loadFailedUrls();
        if (url == null) return;

        // remove reports whether the URL was marked, so preferences are rewritten only when
        // something changed.
        synchronized (failedUrls) {
            shouldSave = failedUrls.remove(url);
            if (shouldSave) failedTimes.remove(url);
        }
        if (shouldSave) saveFailedUrls();

        // The first default needs no re-probe. For any other recovered URL the code checks whether
        // the first default answers again and, if it does, switches to it.
        if (isDefaultUrl(url)) return;
        // Re-probe the default server at most once per cooldown period
        long now = System.currentTimeMillis();
        // Example: with the last check at T, calls before T + 60 s return here. The timestamp is
        // set before pinging, so a failed ping also waits out the cooldown.
        if (now - lastFallbackCheck < FALLBACK_CHECK_COOLDOWN) return;
        lastFallbackCheck = now;
        String primaryUrl = defaultUrls[0];
        if (pingUrl(primaryUrl)) {
            try {
                URL parsedUrl = new URL(primaryUrl);
                int port = parsedUrl.getPort() > 0 ? parsedUrl.getPort() : 443;
                saveServer(parsedUrl.getHost(), port, parsedUrl.getProtocol());
            } catch (Exception ignored) {}
        }
    }

    public boolean isDefaultUrl(String url) {
        if (url == null) return false;
        // Only the first entry counts as the default here.
        return url.equals(defaultUrls[0]);
    }

    public void saveServer(String address, int port, String scheme) {
        prefs.edit()
                .putString(KEY_SERVER_ADDRESS, address)
                .putInt(KEY_SERVER_PORT, port)
                .putString(KEY_SERVER_SCHEME, scheme)
                .putLong("server_cache_time", System.currentTimeMillis())
                .remove(KEY_FAILED_URLS)
                .apply();
        cachedBaseUrl = scheme + "://" + address + ":" + port;
        synchronized (failedUrls) {
            failedUrls.clear();
            failedTimes.clear();
        }
        loaded = true;
    }

    public boolean hasStoredAddress() {
        return !prefs.getString(KEY_SERVER_ADDRESS, "").isEmpty();
    }

    public boolean isCacheExpired() {
        long cacheTime = prefs.getLong("server_cache_time", 0L);
        // A missing save time counts as expired.
        if (cacheTime <= 0L) return true;
        long elapsed = System.currentTimeMillis() - cacheTime;
        return elapsed > CACHE_TTL_MS;
    }

    public boolean isRecentlyFailed(String url) {
        if (url == null) return false;
        loadFailedUrls();
        Long failTime;
        synchronized (failedUrls) {
            failTime = failedTimes.get(url);
        }
        if (failTime == null) return false;
        long elapsed = System.currentTimeMillis() - failTime;
        return elapsed < FAILED_URL_TTL_MS;
    }

    /**
     * Marks the URL with the current time and persists the set; marking the same URL again
     * restarts its ten-minute window. The nested lock taken in saveFailedUrls is reentrant.
     */
    public final void markFailed(String url) {
        if (url == null) return;
        synchronized (failedUrls) {
            failedUrls.add(url);
            failedTimes.put(url, System.currentTimeMillis());
            saveFailedUrls();
        }
    }

    /**
     * Same probing as the default loop in resolveBaseUrl, but the result is not saved.
     */
    public final String findReachableDefault() {
        loadFailedUrls();
        for (String url : defaultUrls) {
            if (!isRecentlyFailed(url) && pingUrl(url)) return url;
        }
        return null;
    }

    /**
     * A URL is reachable only if the ping answers exactly 200 within a 3 s connect and a 3 s read
     * timeout; any exception or other status gives false. The access token is sent when one is
     * stored.
     */
    public final boolean pingUrl(String url) {
        try {
            URL u = new URL(url + "/api/ping");
            HttpURLConnection conn = (HttpURLConnection) u.openConnection();
            conn.setRequestMethod("GET");
            conn.setConnectTimeout(3000);
            conn.setReadTimeout(3000);
            String token = AuthSession.getAccessToken();
            if (token != null && !token.isEmpty()) {
                conn.setRequestProperty("Authorization", "Bearer " + token);
            }
            int responseCode = conn.getResponseCode();
            conn.disconnect();
            return responseCode == 200;
        } catch (Exception e) {
            return false;
        }
    }

    // Persisted failures are restored as if they had just failed
    public final void loadFailedUrls() {
        // Double-checked on the volatile flag, so only the first caller reads preferences.
        if (loaded) return;
        synchronized (failedUrls) {
            if (loaded) return;
            // Because each restored URL gets the load time, it stays skipped for ten minutes after
            // this load.
            Set<String> saved = prefs.getStringSet(KEY_FAILED_URLS, new HashSet<>());
            long now = System.currentTimeMillis();
            for (String url : saved) {
                failedUrls.add(url);
                failedTimes.put(url, now);
            }
            loaded = true;
        }
    }

    public final void saveFailedUrls() {
        Set<String> failedCopy;
        synchronized (failedUrls) {
            // The set is copied under the lock and written outside it, and apply writes
            // asynchronously.
            failedCopy = new HashSet<>(failedUrls);
        }
        prefs.edit().putStringSet(KEY_FAILED_URLS, failedCopy).apply();
    }
}
