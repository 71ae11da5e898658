// Stand-in of the host platform (kd.bos), not the real thing.
package kd.bos.form.events;

import java.io.File;
import java.util.EventObject;

/** The list's export file was written. */
public class ExportFileEvent extends EventObject {
    private final File file;

    public ExportFileEvent(Object source, File file) {
        super(source);
        this.file = file;
    }

    public File getFile() {
        return file;
    }
}
