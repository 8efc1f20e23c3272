package edu.cmu.pocketsphinx;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;

/**
 * Stand-in for pocketsphinx's asset copier (the library is not served): copies the app's assets
 * named in assets/assets.lst (one path a line) to the app's external files folder, where the
 * decoder reads them by path.
 */
public class Assets {

    private final AssetManager assets;
    private final File externalDir;

    public Assets(Context context) throws IOException {
        File dir = context.getExternalFilesDir(null);
        if (dir == null)
            throw new IOException("no external files folder");
        assets = context.getAssets();
        externalDir = new File(dir, "sync");
    }

    /** Copies the listed assets and returns the folder that holds them. */
    public File syncAssets() throws IOException {
        try (BufferedReader list = new BufferedReader(new InputStreamReader(assets.open("assets.lst"), "UTF-8"))) {
            for (String line; (line = list.readLine()) != null; ) {
                String path = line.trim();
                if (path.isEmpty())
                    continue;
                File to = new File(externalDir, path);
                to.getParentFile().mkdirs();
                try (InputStream in = assets.open(path); OutputStream out = new FileOutputStream(to)) {
                    byte[] buf = new byte[8192];
                    for (int n; (n = in.read(buf)) > 0; )
                        out.write(buf, 0, n);
                }
            }
        }
        return externalDir;
    }
}
