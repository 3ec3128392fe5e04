/*
 * Holds the tablebase settings: whether probing is active, the document-tree folder URIs to scan
 * for files, and the guiMakeMove flag. It converts them to and from JSON under the keys "active",
 * "folders" and "guiMakeMove", so toJson output can be read back by the JSON constructor.
 * Subclasses can use the protected no-argument constructor and fill fields through the setters.
 */
package tablebase;

import android.net.Uri;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TablebaseConfig {

	/**
	 * Left null by the protected constructor until set.
	 */
	private boolean active;
	/**
	 * Tablebase.findFolderFiles iterates this array directly. An empty array means no folders are
	 * scanned.
	 */
	private Uri[] folders;
	private boolean guiMakeMove;

	protected TablebaseConfig() {
		// Prevent public instantiation
	}

	public Uri[] getFolders() {
		return folders;
	}

	public boolean isActive() {
		return active;
	}

	public boolean isGuiMakeMove() {
		return guiMakeMove;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public void setFolders(Uri[] folders) {
		this.folders = folders;
	}

	public void setGuiMakeMove(boolean guiMakeMove) {
		this.guiMakeMove = guiMakeMove;
	}

	/**
	 * Requires folders to be non-null, since the loop dereferences the array.
	 */
	public JSONObject toJson() throws JSONException {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("active", this.active);
		JSONArray jsonArray = new JSONArray();
		// URIs are stored as strings in array order. The JSON constructor restores them with
		// Uri.parse in the same order.
		for (Uri uri : folders) {
			jsonArray.put(uri.toString());
		}
		jsonObject.put("folders", jsonArray);
		jsonObject.put("guiMakeMove", this.guiMakeMove);
		return jsonObject;
	}

	/**
	 * The array is stored as passed, so later changes to it by the caller show through getFolders.
	 */
	public TablebaseConfig(boolean active, Uri[] paths, boolean guiMakeMove) {
		this.active = active;
		this.folders = paths;
		this.guiMakeMove = guiMakeMove;
	}

	/**
	 * "active" and "folders" are required. A missing "guiMakeMove" reads as false.
	 */
	public TablebaseConfig(JSONObject jsonObject) throws JSONException {
		this.active = jsonObject.getBoolean("active");

		JSONArray jsonArray = jsonObject.getJSONArray("folders");
		// The array length matches the JSON array, so an empty "folders" yields an empty, non-null
		// array.
		this.folders = new Uri[jsonArray.length()];
		for (int i = 0; i < jsonArray.length(); i++) {
			this.folders[i] = Uri.parse(jsonArray.getString(i));
		}
		this.guiMakeMove = jsonObject.has("guiMakeMove") && jsonObject.getBoolean("guiMakeMove");
	}


}
