// Stand-in of the platform: a form rule action type and the events it can be raised by.
package kd.bos.metadata.form.rule;

public class FormRuleActionType {
    private final String id;
    private final String name;
    private final boolean supportFieldChanged;
    private final boolean supportInitialized;
    private final boolean supportItemAdded;

    public FormRuleActionType(String id, String name, boolean fieldChanged, boolean initialized, boolean itemAdded) {
        this.id = id;
        this.name = name;
        this.supportFieldChanged = fieldChanged;
        this.supportInitialized = initialized;
        this.supportItemAdded = itemAdded;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public boolean isSupportFieldChanged() {
        return supportFieldChanged;
    }

    public boolean isSupportInitialized() {
        return supportInitialized;
    }

    public boolean isSupportItemAdded() {
        return supportItemAdded;
    }
}
