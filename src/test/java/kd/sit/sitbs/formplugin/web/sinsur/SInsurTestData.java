package kd.sit.sitbs.formplugin.web.sinsur;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.host.Host;
import kd.bos.host.Store;
import kd.sit.sitbp.business.servicehelper.SITPermissionServiceHelper;

/** Input of the social-insurance tests, put in the store as the host keeps it. */
public final class SInsurTestData {
    private SInsurTestData() {
    }

    public static DynamicObject save(String entity, Object... nameValues) {
        DynamicObject o = Store.newObject(entity);
        for (int i = 0; i < nameValues.length; i += 2) {
            o.set((String) nameValues[i], nameValues[i + 1]);
        }
        return Store.save(o);
    }

    public static DynamicObject country(long id, String number) {
        return save("bd_country", "id", id, "number", number, "name", "C" + number);
    }

    /** The app (by number) works for the country; the relation list's cache is cleared after it. */
    public static void countryApp(String app, long countryId) {
        DynamicObject bizApp = save("bos_devportal_bizapp", "id", app + "_id", "number", app);
        save("sitbs_sappcountryrel", "app", bizApp, "country", Store.load("bd_country", countryId), "status", "C", "enable", "1");
        Host.itemClick(Host.openList("sitbs_sappcountryrel"), "toolbar", "clearcache", null);
    }

    /** The current user gets the permission item on the entity in every app. */
    public static void grant(String entity, String permItem) {
        save(SITPermissionServiceHelper.GRANTS, "user", RequestContext.get().getCurrUserId(), "entity", entity, "permitem", permItem);
    }

    /** An .xlsx whose first row holds the field keys, the second the captions, then the data rows. */
    public static File xlsx(String[]... rows) throws IOException {
        File file = File.createTempFile("import", ".xlsx");
        file.deleteOnExit();
        try (XSSFWorkbook wb = new XSSFWorkbook(); FileOutputStream out = new FileOutputStream(file)) {
            Sheet sheet = wb.createSheet("sheet1");
            for (int r = 0; r < rows.length; r++) {
                Row row = sheet.createRow(r);
                for (int c = 0; c < rows[r].length; c++) {
                    row.createCell(c).setCellValue(rows[r][c]);
                }
            }
            wb.write(out);
        }
        return file;
    }
}
