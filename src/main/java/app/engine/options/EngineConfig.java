/*
 * Describes one installed UCI engine: its identity, origin, executable path, display data and a
 * map of its options keyed by option name. updateOptions merges options from a fresh list, the
 * typed getters look them up, resetOptions resets them together, and toJson and the JSON
 * constructor serialize them, with each option's "type" field choosing its class. Skill-level
 * queries go to a SkillLevelResolver bound to this instance, which reads the executable path and
 * options anew on every call. Equality and hashing use the id alone.
 */
package app.engine.options;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * UCI engine options store.
 */
@SuppressWarnings("WeakerAccess")
public class EngineConfig
{

    private final String id;
    private OptionSource source;
    private String name;
    private String author;
    private int version;
    private String executablePath;
    private String friendlyName;
    private boolean embedded;

    /**
     * A HashMap, so there is one option per name and no fixed order when options are listed or
     * serialized.
     */
    private final Map<String, UciOption> options = new HashMap<>();

    /**
     * Built with this instance, so a clone gets its own resolver bound to the copy through the
     * same initializer.
     */
    private final SkillLevelResolver skillLevelResolver = new SkillLevelResolver(this);

    public void setExecutablePath(String executablePath) {
        this.executablePath = executablePath;
    }

    public void setFriendlyName(String friendlyName) {
        this.friendlyName = friendlyName;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setSource(OptionSource source) {
        this.source = source;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public boolean hasSkillLevel() {
        return this.skillLevelResolver.hasSkillLevel();
    }

    public JSONObject toJson() throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put("id", id);
        // Writes the enum constant's name, which the JSON constructor turns back with valueOf.
        // source has to be non-null here.
        obj.put("source", source.name());
        obj.put("name", name);
        obj.put("author", author);
        obj.put("version", version);
        obj.put("executableFilePath", executablePath);
        obj.put("friendlyName", friendlyName);
        obj.put("embedded", embedded);
        // The index counts the array position, and options go in map iteration order.
        int index = 0;
        JSONArray array = new JSONArray();
        for (UciOption option : options.values()) {
            array.put(index, option.toJson());
            ++index;
        }
        obj.put("properties", array);
        return obj;
    }

    /**
     * Merges the given options: values of known options are copied, new options are added
     * and options missing from the list are removed.
     */
    public void updateOptions(List<UciOption> uciOptions) {
        // Starts with every current option and strikes out each one the new list names; whatever
        // is left at the end is removed. Example: current A and B, incoming A and C. The stored A
        // keeps its own default and range but takes the incoming A's value and specified flag, C
        // is stored as the given object, and B is dropped. If a name matches but the option type
        // differs, the old option stays unchanged, because copyValueFrom ignores other types.
        List<UciOption> existing = new ArrayList<>(options.values());
        for (UciOption option : uciOptions) {
            UciOption current = this.options.get(option.getName());
            if (current != null) {
                // No option class overrides equals, so this removes the exact stored object.
                existing.remove(current);
                current.copyValueFrom(option);
            } else {
                addOption(option);
            }
        }
        for (UciOption option : existing) {
            removeOption(option);
        }
    }

    public void addOption(UciOption option)
    {
        // Replaces any option already stored under the same name.
        this.options.put(option.getName(), option);
    }

    @Override
    public EngineConfig clone()
    {
        EngineConfig copy = new EngineConfig(this.id);
        copy.source = this.source;
        copy.name = this.name;
        copy.author = this.author;
        copy.version = this.version;
        copy.executablePath = this.executablePath;
        copy.friendlyName = this.friendlyName;
        copy.embedded = this.embedded;

        for (String key : this.options.keySet()) {
            // Each option is cloned, so changing values in the copy leaves this configuration
            // untouched.
            copy.options.put(key, this.options.get(key).clone());
        }

        return copy;
    }

    public boolean hasOption(String name) {
        return this.options.containsKey(name);
    }

    public ButtonOption getButtonOption(String name)
    {
        UciOption option = this.options.get(name);
        return (option instanceof ButtonOption) ? (ButtonOption) option : null;
    }

    public String getAuthor() {
        return this.author;
    }

    @Override
    public boolean equals(Object object)
    {
        if (this == object) {
            return true;
        }

        if (object == null) {
            return false;
        }

        if (!(object instanceof EngineConfig)) {
            return false;
        }

        EngineConfig other = (EngineConfig) object;
        // Only the id decides equality, matching hashCode. Two configurations with the same id but
        // different options are equal.
        return (this.id == null ? other.id == null : this.id.equals(other.id));
    }

    public CheckOption getCheckOption(String name) {
        UciOption option = this.options.get(name);
        return (option instanceof CheckOption) ? (CheckOption) option : null;
    }

    public ComboOption getComboOption(String name) {
        UciOption option = this.options.get(name);
        return (option instanceof ComboOption) ? (ComboOption) option : null;
    }

    public int getSkillLevel()
    {
        return this.skillLevelResolver.getSkillLevel();
    }

    @Override
    public int hashCode()
    {
        // A null id hashes to 31.
        return 31 + (this.id == null ? 0 : this.id.hashCode());
    }

    public SpinOption getSkillLevelOption()
    {
        return this.skillLevelResolver.getSkillLevelOption();
    }

    public String getSkillLevelName()
    {
        return this.skillLevelResolver.getSkillLevelKey();
    }

    public String getExecutablePath()
    {
        return this.executablePath;
    }

    public String getExecutableFileName()
    {
        // Example: "/data/engines/sf" gives "sf". A path with no slash is returned whole.
        char FILE_SEPARATOR = '/';
        String path = this.executablePath;
        int index = path.lastIndexOf(FILE_SEPARATOR);
        if (index != -1) {
            return path.substring(index + 1);
        } else {
            return path;
        }
    }

    public String getDisplayName()
    {
        // The path-based constructor sets the friendly name to empty, so such configurations show
        // the executable file name.
        return (this.friendlyName != null && !this.friendlyName.isEmpty()) ? this.friendlyName : this.getName();
    }

    public String getId()
    {
        return this.id;
    }

    public int getSkillLevelMax()
    {
        return this.skillLevelResolver.getSkillLevelMax();
    }

    public int getSkillLevelMin()
    {
        return this.skillLevelResolver.getSkillLevelMin();
    }

    public String getName()
    {
        return this.name;
    }

    public List<UciOption> getOptions()
    {
        // Returns a new list on each call. Adding or removing entries does not touch the map, but
        // the options inside are the live objects.
        return new ArrayList<>(this.options.values());
    }

    public OptionSource getSource()
    {
        return this.source;
    }

    public SpinOption getSpinOption(String name) {
        UciOption option = this.options.get(name);
        return (option instanceof SpinOption) ? (SpinOption) option : null;
    }

    public StringOption getStringOption(String name) {
        UciOption option = this.options.get(name);
        return (option instanceof StringOption) ? (StringOption) option : null;
    }

    public int getVersion()
    {
        return this.version;
    }

    public boolean isEmbedded() {
        return this.embedded;
    }

    public void removeOption(UciOption option)
    {
        // Removes by name, so whatever option is stored under that name goes, even if it is a
        // different object.
        this.options.remove(option.getName());
    }

    public void resetOptions()
    {
        for (UciOption option : this.options.values())
        {
            option.reset();
        }
    }

    public void setAuthor(String name)
    {
        this.author = name;
    }

    public EngineConfig(JSONObject jsonObject) throws JSONException {
        this(jsonObject.getString("id"));
        // Records with no source, or a null one, load as SD_CARD. A name not in OptionSource makes
        // valueOf throw IllegalArgumentException.
        this.source = (jsonObject.has("source") && !jsonObject.isNull("source")) ? OptionSource.valueOf(jsonObject.getString("source")) : OptionSource.SD_CARD;
        this.name = jsonObject.getString("name");
        this.author = jsonObject.getString("author");
        // isNull is also true for a missing key, so an absent version reads as 0.
        this.version = !jsonObject.isNull("version") ? jsonObject.getInt("version") : 0;
        this.executablePath = jsonObject.getString("executableFilePath");
        this.friendlyName = jsonObject.has("friendlyName") ? jsonObject.getString("friendlyName") : null;
        // An absent embedded entry reads as false.
        this.embedded = jsonObject.has("embedded") && jsonObject.getBoolean("embedded");

        JSONArray arrayObj = jsonObject.getJSONArray("properties");
        for (int i = 0; i < arrayObj.length(); ++i) {
            // Entries with an unknown type are skipped, and a later entry with the same name
            // replaces an earlier one.
            JSONObject optionObj = arrayObj.getJSONObject(i); UciOption option = null;
            String type = optionObj.getString("type");
            if (type.equals("ACTION")) {
                option = new ButtonOption(optionObj);
            } else if (type.equals("CHECK")) {
                option = new CheckOption(optionObj);
            } else if (type.equals("SPIN")) {
                option = new SpinOption(optionObj);
            } else if (type.equals("STRING")) {
                option = new StringOption(optionObj);
            } else if (type.equals("COMBO")) {
                option = new ComboOption(optionObj);
            }
            if (option != null) {
                options.put(option.getName(), option);
            }
        }
    }

    /**
     * Creates a configuration with only the id set.
     */
    public EngineConfig(String id)
    {
        this.id = id;
    }

    /**
     * The name is taken from the last path segment, and author and friendly name start empty
     * rather than null.
     */
    public EngineConfig(String id, String executablePath, boolean isEmbedded) {
        this(id);

        this.executablePath = executablePath;
        this.name = this.getExecutableFileName();
        this.author = "";
        this.friendlyName = "";
        this.embedded = isEmbedded;
    }
}
