// Stand-in of the host platform (kd.bos), not the real thing.
package kd.bos.form.plugin.impt;

import java.io.File;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.api.ApiResult;
import kd.bos.entity.plugin.ImportLogger;

/** What an import runs on: the bill form, the apps of the start form, its options, the file and the log. */
public class ImportContext {
    private final String billFormId;
    private final String formShowParameterAppId;
    private final String checkRightAppId;
    private final Map<String, Object> option = new HashMap<>();
    private final Set<String> allUrls = new LinkedHashSet<>();
    private final ImportLogger logger = new ImportLogger();
    private ApiResult result;

    public ImportContext(String billFormId, String formShowParameterAppId, String checkRightAppId, File file) {
        this.billFormId = billFormId;
        this.formShowParameterAppId = formShowParameterAppId;
        this.checkRightAppId = checkRightAppId;
        allUrls.add(file.getPath());
    }

    public String getBillFormId() {
        return billFormId;
    }

    public String getFormShowParameterAppId() {
        return formShowParameterAppId;
    }

    public String getCheckRightAppId() {
        return checkRightAppId;
    }

    public void addOption(String key, Object value) {
        option.put(key, value);
    }

    public Map<String, Object> getOption() {
        return option;
    }

    /** The uploaded files. */
    public Set<String> getAllUrls() {
        return allUrls;
    }

    public ImportLogger getLogger() {
        return logger;
    }

    /** The result of the import, once it ran. */
    public ApiResult getResult() {
        return result;
    }

    public void setResult(ApiResult result) {
        this.result = result;
    }
}
