// Stand-in of the host platform (kd.bos), not the real thing.
package kd.bos.mvc.export;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.poi.xssf.streaming.SXSSFWorkbook;

import kd.bos.entity.MainEntityType;
import kd.bos.fileservice.FileServiceFactory;

/** Writes a workbook as an .xlsx attachment. */
public class ExcelWriter {
    protected SXSSFWorkbook wb;

    /** Stores the workbook in the attachment file service; returns its path "/NUMBER/fileName.xlsx". */
    public String flush(MainEntityType type, String fileName) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        wb.write(out);
        return FileServiceFactory.getAttachmentFileService().upload("/" + type.getName() + "/" + fileName + ".xlsx", out.toByteArray());
    }
}
