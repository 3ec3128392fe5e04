/*
 * Syzygy tablebase settings that add nothing to TablebaseConfig; each constructor passes its
 * arguments unchanged to the matching superclass constructor, and the JSON one lets JSONException
 * through.
 */
package endgameconfig;

import android.net.Uri;

import tablebase.TablebaseConfig;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Settings of the Syzygy tables: only the shared fields.
 */
public class SyzygyConfig extends TablebaseConfig
{
    public SyzygyConfig()
    {
    }

    public SyzygyConfig(boolean enabled, Uri[] folderUri, boolean guiMakeMove)
    {
        super(enabled, folderUri, guiMakeMove);
    }

    public SyzygyConfig(JSONObject config) throws JSONException
    {
        super(config);
    }
}
