// Stand-in of the host platform (kd.bos), not the real thing.
package kd.bos.url;

public final class UrlService {
    private UrlService() {
    }

    /** The download address of an attachment; the stand-in serves attachments by their path. */
    public static String getAttachmentFullUrl(String path) {
        return path;
    }
}
