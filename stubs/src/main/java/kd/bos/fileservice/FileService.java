// Stand-in of the host platform (kd.bos), not the real thing.
package kd.bos.fileservice;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/** Files by url, in memory. */
public class FileService {
    private final Map<String, byte[]> files = new HashMap<>();

    public synchronized String upload(String url, byte[] content) {
        files.put(url, content);
        return url;
    }

    public synchronized InputStream getInputStream(String url) {
        byte[] content = files.get(url);
        if (content == null) {
            throw new IllegalArgumentException("no file at " + url);
        }
        return new ByteArrayInputStream(content);
    }
}
