/*
 * Models a boolean UCI option with a fixed default and tracks whether the current value differs
 * from it. setChecked, reset and copyValueFrom change the value. toJson and the JSON constructor
 * use the same keys, so an option written and read back keeps its name, value, default and
 * specified flag.
 */
package app.engine.options;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckOption extends UciOption
{

    private boolean value;

    public boolean isDefaultChecked() {
        return defaultValue;
    }

    private boolean defaultValue;

    public boolean isChecked() {
        return value;
    }

    @Override
    public UciOption clone() {
        return new CheckOption(this);
    }

    /**
     * Setting the default value resets rather than stores, so specified is cleared. For example,
     * with default false, setChecked(true) gives value true and specified true, and a later
     * setChecked(false) returns to false with specified false. Passing the current value changes
     * nothing.
     */
    public void setChecked(boolean value)
    {
        if (this.value != value)
        {
            if (value != this.defaultValue) {
                this.value = value;
                this.specified = true;
            }
            else {
                reset();
            }
        }
    }

    @Override
    public String getValue() {
        // Rendered as the lowercase text true or false.
        return value ? "true" : "false";
    }

    @Override
    public void reset()
    {
        this.value = this.defaultValue;
        this.specified = false;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("type", "CHECK");
        obj.put("name", name);
        obj.put("specified", specified);
        obj.put("value", this.value);
        obj.put("defaultValue", this.defaultValue);
        return obj;
    }

    @Override
    public void copyValueFrom(UciOption other) {
        // Options of another type are ignored. This option keeps its own default.
        if (other instanceof CheckOption) {
            CheckOption option = (CheckOption) other;
            this.value = option.value;
            this.specified = option.specified;
        }
    }

    public CheckOption(String name, boolean defaultValue)
    {
        super();

        this.name = name;
        this.value = defaultValue;
        this.defaultValue = defaultValue;
        this.specified = false;
    }

    @SuppressWarnings("CopyConstructorMissesField")
    public CheckOption(CheckOption original)
    {
        this.name = original.name;
        this.specified = original.specified;
        this.value = original.value;
        this.defaultValue = original.defaultValue;
    }

    public CheckOption(JSONObject jsonObject) throws JSONException {
        super();
        this.name = jsonObject.getString("name");
        this.value = jsonObject.getBoolean("value");
        this.defaultValue = jsonObject.getBoolean("defaultValue");
        this.specified = jsonObject.getBoolean("specified");
    }
}
