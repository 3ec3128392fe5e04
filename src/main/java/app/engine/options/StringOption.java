/*
 * Models a free-text UCI option with a default and a current value, marked specified while the two
 * differ. setValue and reset move the value, and copyValueFrom takes it from another string
 * option. toJson and the JSON constructor round-trip the name, value, default and flag.
 */
package app.engine.options;

import org.json.JSONException;
import org.json.JSONObject;

public class StringOption extends UciOption {

    /**
     * Protected, so subclasses can read or set it directly.
     */
    protected String value;

    protected String defaultValue;

    @Override
    public UciOption clone() {
        return new StringOption(this);
    }

    public String getDefaultValue() {
        return this.defaultValue;
    }

    public String getCurrentValue() {
        return this.value;
    }

    /**
     * Giving the default resets rather than stores, so specified is cleared, and giving the
     * current value does nothing. For default "x", setValue("y") marks specified, and
     * setValue("x") then clears it.
     */
    public void setValue(String value) {
        if (!this.value.equals(value)) {
            if (!value.equals(this.defaultValue)) {
                this.value = value;
                this.specified = true;
            } else {
                reset();
            }
        }
    }

    @Override
    public String getValue() {
        return value;
    }

    @Override
    public void reset() {
        this.value = this.defaultValue;
        this.specified = false;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("type", "STRING");
        obj.put("name", this.name);
        obj.put("specified", this.specified);
        obj.put("value", this.value);
        obj.put("defaultValue", this.defaultValue);
        return obj;
    }

    @Override
    public void copyValueFrom(UciOption other) {
        // Other option types are ignored, and this option's default is not overwritten.
        if (other instanceof StringOption) {
            StringOption option = (StringOption) other;
            this.value = option.value;
            this.specified = option.specified;
        }
    }

    public StringOption(String name, String defaultValue) {
        super();

        this.name = name;
        this.value = defaultValue;
        this.defaultValue = defaultValue;
        this.specified = false;
    }

    @SuppressWarnings("CopyConstructorMissesField")
    public StringOption(StringOption original) {
        this.name = original.name;
        this.specified = original.specified;
        this.value = original.value;
        this.defaultValue = original.defaultValue;
    }

    public StringOption(JSONObject jsonObject) throws JSONException {
        super();

        this.name = jsonObject.getString("name");
        this.value = jsonObject.getString("value");
        this.defaultValue = jsonObject.getString("defaultValue");
        this.specified = jsonObject.getBoolean("specified");
    }
}
