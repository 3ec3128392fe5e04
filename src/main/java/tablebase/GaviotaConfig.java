/*
 * Tablebase configuration that adds a cache size in kilobytes, a WDL fraction and a path flag to
 * the base settings, and round-trips them through JSON. toJson writes the base object first and
 * then adds these three keys. The JSON constructor lets the base class parse its part and then
 * reads the same three keys back.
 */
package tablebase;

import android.net.Uri;

import tablebase.TablebaseConfig;

import org.json.JSONException;
import org.json.JSONObject;

public class GaviotaConfig extends TablebaseConfig
{
    private int cacheSizeKb;
    private int wdlFraction;
    private boolean setGaviotaPath;

    /**
     * Leaves the three fields at their Java defaults: 0, 0 and false.
     */
    public GaviotaConfig()
    {
    }

    @Override
    public JSONObject toJson() throws JSONException
    {
        JSONObject config = super.toJson();
        config.put("cacheSizeKb", cacheSizeKb);
        config.put("wdlFraction", wdlFraction);
        config.put("setGaviotaPath", setGaviotaPath);
        return config;
    }

    public int getCacheSizeKb() { return cacheSizeKb; }
    public int getWdlFraction() { return wdlFraction; }
    public boolean isSetGaviotaPath () { return setGaviotaPath; }

    public void setCacheSizeKb(int cacheSizeKb) { this.cacheSizeKb = cacheSizeKb; }
    public void setSetGaviotaPath (boolean setGaviotaPath) { this.setGaviotaPath = setGaviotaPath; }
    public void setWdlFraction(int wdlFraction) { this.wdlFraction = wdlFraction; }

    public GaviotaConfig(boolean enabled, Uri[] folderUri, int cacheSizeKb, int wdlFraction, boolean filesAsUris, boolean setGaviotaPath)
    {
        super(enabled, folderUri, filesAsUris);
        this.cacheSizeKb = cacheSizeKb;
        this.wdlFraction = wdlFraction;
        this.setGaviotaPath = setGaviotaPath;
    }

    public GaviotaConfig(JSONObject config) throws JSONException
    {
        super(config);
        // getInt throws JSONException when cacheSizeKb or wdlFraction is missing. setGaviotaPath
        // is optional and reads as false when absent, so configs saved without that key still
        // load.
        this.cacheSizeKb = config.getInt("cacheSizeKb");
        this.wdlFraction = config.getInt("wdlFraction");
        this.setGaviotaPath = config.has("setGaviotaPath") && config.getBoolean("setGaviotaPath");
    }
}
