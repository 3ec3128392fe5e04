/*
 * Base of the UCI option types: a name, used as the EngineConfig map key, and a specified flag.
 * Subclasses supply the text value, reset, cloning, JSON form and value copying.
 */
package app.engine.options;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class UciOption
{
    protected String name;
    protected boolean specified;

    public String getName() {
        return this.name;
    }

    public boolean isSpecified() {
        return this.specified;
    }

    public abstract String getValue();
    public abstract void reset();
    @Override
    public abstract UciOption clone();
    public abstract JSONObject toJson() throws JSONException;
    public abstract void copyValueFrom(UciOption other);
}
