/*
 * Models a UCI option that triggers an action and carries no value: getValue returns null, reset
 * and copyValueFrom do nothing, and cloning copies only the name and specified flag. Its JSON form
 * holds just the type "ACTION" and the name, so an option read back from JSON has specified false.
 */
package app.engine.options;

import org.json.JSONException;
import org.json.JSONObject;

public class ButtonOption extends UciOption
{

    @Override
    public UciOption clone() {
        return new ButtonOption(this);
    }

    @Override
    public JSONObject toJson() throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("type", "ACTION");
        obj.put("name", name);
        return obj;
    }

    @Override
    public void reset()
    {
    }

    @Override
    public void copyValueFrom(UciOption other) {
    }

    @Override
    public String getValue() {
        return null;
    }

    public ButtonOption(String name)
    {
        super();

        this.name = name;
        this.specified = false;
    }

    @SuppressWarnings("CopyConstructorMissesField")
    public ButtonOption(ButtonOption original)
    {
        this.name = original.name;
        this.specified = original.specified;
    }

    public ButtonOption(JSONObject jsonObject) throws JSONException {
        super();
        this.name = jsonObject.getString("name");
    }
}
