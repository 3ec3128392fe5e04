package endgameconfig;

import android.net.Uri;

import lanmenia.LanmeNiaConfig;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Settings of the Syzygy tables: only the shared fields.
 */
public class LanmeNiaConfigImpl extends LanmeNiaConfig
{
    public LanmeNiaConfigImpl()
    {
    }

    public LanmeNiaConfigImpl(boolean enabled, Uri[] folderUri, boolean guiMakeMove)
    {
        super(enabled, folderUri, guiMakeMove);
    }

    public LanmeNiaConfigImpl(JSONObject config) throws JSONException
    {
        super(config);
    }
}
