/*
 * Models a UCI option whose value is one string from a list of choices, with a default and a
 * specified flag. setValue and reset move the current value, and getValues returns the choices
 * array itself. toJson and the JSON constructor share keys, and the choice list may be absent: it
 * is written as null and read back only when present and non-null, leaving values null otherwise.
 */
package app.engine.options;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ComboOption extends UciOption {

    protected String value;

    private String defaultValue;

    /**
     * May be null, so toJson and the copy constructor check before using it.
     */
    private String[] values;

    @Override
    public UciOption clone() {
        return new ComboOption(this);
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public String getCurrentValue() {
        return value;
    }

    public String[] getValues() {
        return values;
    }

    /**
     * Passing the default resets instead of storing, so specified is cleared. With default "a",
     * setValue("b") stores "b" and marks specified, and setValue("a") restores "a" with specified
     * false. Passing the current value does nothing.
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
        obj.put("type", "COMBO");
        obj.put("name", name);
        obj.put("specified", specified);
        obj.put("value", value);
        obj.put("defaultValue", defaultValue);
        if (values != null) {
            JSONArray arrayObj = new JSONArray();
            for (int i = 0; i < values.length; i++) {
                arrayObj.put(i, values[i]);
            }
            obj.put("values", arrayObj);
        } else {
            obj.put("values", null);
        }
        return obj;
    }

    @Override
    public void copyValueFrom(UciOption other) {
        // Copies only the chosen value and flag. This option keeps its own default and choices,
        // and other option types are ignored.
        if (other instanceof ComboOption) {
            ComboOption option = (ComboOption) other;
            this.value = option.value;
            this.specified = option.specified;
        }
    }

    public ComboOption(String name, String defaultValue, String[] values) {
        super();

        this.name = name;
        this.value = defaultValue;
        this.defaultValue = defaultValue;
        this.specified = false;
        this.values = values;
    }

    @SuppressWarnings("CopyConstructorMissesField")
    public ComboOption(ComboOption original) {
        this.name = original.name;
        this.specified = original.specified;
        this.value = original.value;
        this.defaultValue = original.defaultValue;
        if (original.values != null) {
            // The copy gets its own array, so changing an element of one option's choices does not
            // change the other's.
            this.values = original.values.clone();
        }
    }

    public ComboOption(JSONObject jsonObject) throws JSONException {
        super();

        this.name = jsonObject.getString("name");
        this.value = jsonObject.getString("value");
        this.defaultValue = jsonObject.getString("defaultValue");
        this.specified = jsonObject.getBoolean("specified");
        if (jsonObject.has("values") && !jsonObject.isNull("values")) {
            JSONArray arrayObj = jsonObject.getJSONArray("values");
            values = new String[arrayObj.length()];
            for (int i = 0; i < arrayObj.length(); i++) {
                values[i] = arrayObj.getString(i);
            }
        }
    }
}
