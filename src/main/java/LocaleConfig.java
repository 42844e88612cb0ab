/**
 * Parses the /lang resource file which provides the language table,
 * portal/community URLs, and demo-mode configuration.
 */
public final class LocaleConfig {
    /** Language table from /lang, or null if unavailable. */
    public static String[] languages;

    /** Portal URL resolved from the lang file. */
    public static String portalUrl;

    /** Community URL. */
    public static String communityUrl;

    /** True when the lang file contains a "demo" key. */
    public static boolean demoMode;

    /** Demo message for the active locale. */
    public static String demoMessage = null;

    /** Demo URL for the active locale. */
    public static String demoUrl = null;

    /**
     * Loads the lang file, extracting the language table and known
     * configuration keys (portal URL, community URL, demo flag).
     */
    public static final void loadConfig() {
        DataReader res = Platform.openResource("/lang");
        try {
            languages = null;
            if (res != null) {
                // Parse language table.
                languages = TextUtil.readStringTable(res);

                // Scan key/value pairs for known configuration keys.
                while (!res.eof) {
                    String key = res.readString();
                    if ("portalURL".equals(key)) {
                        portalUrl = resolveUrl(res.readString());
                    } else if ("communityURL".equals(key)) {
                        communityUrl = resolveUrl(res.readString());
                    } else if ("demo".equals(key)) {
                        // The "demo" key has no value read after it; the next string is taken as a
                        // key.
                        demoMode = true;
                    }
                }
            }
        } catch (Exception e) {
            // Silently fail if lang file is missing.
        } finally {
            try {
                // If res is null, close throws and the exception is ignored here.
                res.close();
            } catch (Exception e) {
                // ignore
            }
        }
    }

    /** Loads locale-specific demoMsg / demoURL values from the lang file. */
    public static final void loadDemoStrings(int localeIdx) {
        DataReader res = Platform.openResource("/lang");
        try {
            // Skip language table.
            int i = res.readShort();
            while (i > 0) {
                res.skip(res.readShort());
                i--;
            }

            // Demo message/url keys are locale-suffixed (lowercase, double underscore).
            String demoMsgKey = "demoMsg__" + languages[localeIdx].toLowerCase();
            String demoUrlKey = "demoURL__" + languages[localeIdx].toLowerCase();

            // Scan remaining key/value pairs for locale-specific values.
            while (!res.eof) {
                String key = res.readString();
                if (demoMsgKey.equals(key)) {
                    demoMessage = res.readString();
                } else if (demoUrlKey.equals(key)) {
                    demoUrl = res.readString();
                }
            }
            res.close();
        } catch (Exception e) {
            System.out.println("error reading lang file");
        }
    }

    /**
     * Resolve a jad: URL reference against the application descriptor.
     * If the spec contains a '|', the part before is the jad key and the part
     * after is the URI path. The encoded JAD value is appended as &url= parameter.
     * If the resulting URL exceeds 128 characters, returns the raw JAD value instead.
     */
    private static String resolveUrl(String spec) {
        if (!spec.startsWith("jad:")) {
            return spec;
        }
        String jadSpec = spec.substring("jad:".length());
        // lastIndexOf, so only the last '|' splits the key from the path.
        int pipe = jadSpec.lastIndexOf(124); // '|'
        // No '|' or an empty path after it: the descriptor value is returned directly, and may be
        // null.
        if (pipe == -1 || jadSpec.substring(pipe + 1).trim().length() == 0) {
            String key = pipe == -1 ? jadSpec : jadSpec.substring(0, pipe);
            return PlatformMIDlet.instance.getAppProperty(key);
        }
        String key = jadSpec.substring(0, pipe);
        String uriPath = jadSpec.substring(pipe + 1);
        String jadValue = PlatformMIDlet.instance.getAppProperty(key);
        if (jadValue == null) {
            return null;
        }
        String resolved;
        // Fall back to the raw JAD value when the combined URL is longer than 128 characters.
        if ((resolved = uriPath + "&url=" + urlEncode(jadValue)).length() > 128) {
            return jadValue;
        }
        return resolved;
    }

    /** URL percent-encoding. */
    private static String urlEncode(String value) {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if (c == ' ') {
                buf.append("+");
            } else if ((c >= '0' && c <= '9') || (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z')) {
                buf.append(c);
            } else if (c == '-' || c == '_' || c == '.') {
                buf.append(c);
            } else {
                buf.append("%");
                // One hex digit is padded to two; chars above 0xFF still give more than two digits.
                if (c < 16) {
                    buf.append("0");
                }
                String hex = TextUtil.toRadixString(c, 16);
                buf.append(hex);
            }
        }
        return buf.toString();
    }
}
