// Stand-in of the platform: a function that formulas can call.
package kd.bos.entity.function;

import kd.bos.dataentity.entity.LocaleString;

public class FunctionType {
    private final String id;
    private final LocaleString name;
    private final String category;
    private final String settingFormId;

    public FunctionType(String id, String name, String category, String settingFormId) {
        this.id = id;
        this.name = new LocaleString(name);
        this.category = category;
        this.settingFormId = settingFormId;
    }

    public String getId() {
        return id;
    }

    public LocaleString getName() {
        return name;
    }

    public String getCategory() {
        return category;
    }

    /** The form that sets the function up, or null. */
    public String getSettingFormId() {
        return settingFormId;
    }
}
