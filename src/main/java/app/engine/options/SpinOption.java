/*
 * Models an integer UCI option with a range, a default, the current value and the specified flag.
 * setValue, reset and copyValueFrom change the value, while the minimum and maximum are kept for
 * callers to read. toJson and the JSON constructor use matching keys, so all six fields survive a
 * round trip.
 */
package app.engine.options;

import org.json.JSONException;
import org.json.JSONObject;

public class SpinOption extends UciOption
{

    private int value;

    private int minValue;

    private int maxValue;

    private int defaultValue;

    public SpinOption(String name, int minValue, int maxValue, int defaultValue) {
        super();

        this.name = name;
        this.value = defaultValue;
        this.minValue = minValue;
        this.maxValue = maxValue;
        this.defaultValue = defaultValue;
        this.specified = false;
    }

    @Override
    public UciOption clone() {
        return new SpinOption(this);
    }

    @Override
    public String getValue() {
        // Sent as a decimal string, for example 15 becomes "15".
        return Integer.toString(value);
    }

    public int getDefaultValue() {
        return this.defaultValue;
    }

    public int getMaxValue() {
        return this.maxValue;
    }

    public int getMinValue() {
        return this.minValue;
    }

    public int getCurrentValue() {
        return this.value;
    }

    /**
     * Passing the default resets instead of storing, which clears specified. With default 20,
     * setValue(5) stores 5 and marks specified, then setValue(20) restores 20 with specified
     * false. Passing the current value is a no-op.
     */
    public void setValue(int value) {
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
    public void reset()
    {
        this.value = this.defaultValue;
        this.specified = false;
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("type", "SPIN");
        obj.put("name", this.name);
        obj.put("specified", this.specified);
        obj.put("value", this.value);
        obj.put("minValue", this.minValue);
        obj.put("maxValue", this.maxValue);
        obj.put("defaultValue", this.defaultValue);
        return obj;
    }

    @Override
    public void copyValueFrom(UciOption other) {
        // Copies only the value and flag. This option keeps its own range and default, and other
        // option types are ignored.
        if (other instanceof SpinOption) {
            SpinOption option = (SpinOption) other;
            this.value = option.value;
            this.specified = option.specified;
        }
    }

    /**
     * Copies every field, so the clone can be changed on its own.
     */
    @SuppressWarnings("CopyConstructorMissesField")
    public SpinOption(SpinOption original)
    {
        this.name = original.name;
        this.specified = original.specified;
        this.value = original.value;
        this.minValue = original.minValue;
        this.maxValue = original.maxValue;
        this.defaultValue = original.defaultValue;
    }

    public SpinOption(JSONObject jsonObject) throws JSONException {
        super();
        this.name = jsonObject.getString("name");
        this.value = jsonObject.getInt("value");
        this.minValue = jsonObject.getInt("minValue");
        this.maxValue = jsonObject.getInt("maxValue");
        this.defaultValue = jsonObject.getInt("defaultValue");
        this.specified = jsonObject.getBoolean("specified");
    }

}
