// Stand-in for K-9 Mail's com.fsck.k9.mail.internet.BinaryTempFileBody (not served): the body of a
// single part, its bytes kept as they came (still transfer-encoded) in a file in the temp directory.
package com.fsck.k9.mail.internet;

import com.fsck.k9.mail.Body;
import com.fsck.k9.mail.MessagingException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Locale;

public class BinaryTempFileBody implements Body, RawDataBody {
    private static File tempDirectory;

    private final String encoding;
    private final File file;

    public static void setTempDirectory(File directory) {
        tempDirectory = directory;
    }

    public BinaryTempFileBody(String encoding, InputStream raw) throws IOException {
        this.encoding = encoding == null ? null : encoding.toLowerCase(Locale.ROOT);
        file = File.createTempFile("body", null, tempDirectory);
        file.deleteOnExit();
        try (InputStream in = raw) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
    }

    @Override
    public InputStream getInputStream() throws MessagingException {
        return MessagingException.call(() -> new FileInputStream(file));
    }

    @Override
    public String getEncoding() {
        return encoding;
    }
}
