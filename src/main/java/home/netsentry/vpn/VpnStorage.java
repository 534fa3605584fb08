package home.netsentry.vpn;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** One text value per key, kept as a file in the app's private files folder so it survives restarts. */
final class VpnStorage {
    private VpnStorage() {}

    private static File file(Context context, String key) { return new File(context.getFilesDir(), key); }

    static boolean has(Context context, String key) { return file(context, key).isFile(); }

    static void save(Context context, String key, String value) throws IOException { Files.write(file(context, key).toPath(), value.getBytes(StandardCharsets.UTF_8)); }

    /** Null when nothing was saved under the key. */
    static String read(Context context, String key) throws IOException { var file = file(context, key); return file.isFile() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : null; }
}
