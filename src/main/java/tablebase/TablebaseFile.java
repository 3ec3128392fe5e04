/*
 * Holds one tablebase file entry: a fixed name, URL, size and piece count, plus mutable state for
 * its local path, document URI, download id, status and a selection flag. Entries are built either
 * from the four-argument constructor, which starts them as NOT_AVAILABLE, or from JSON written by
 * toJson, and that round trip carries only the fixed fields and the download id. Identity is the
 * name alone, so collections treat two entries with the same name as one whatever their other
 * fields hold.
 */
package tablebase;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Describes one tablebase file from the resource list, built-in storage, a user folder or a
 * download.
 */
public class TablebaseFile {
	private final String name;
	private final String url;
	private final long size;
	private final int pieces;
	/**
	 * Defaults to empty strings, not null, when a file has no local path or document URI.
	 */
	private String filePath = "";
	private String uriString = "";
	/**
	 * 0 means no tracked download. Such entries are dropped from the stored definitions.
	 */
	private long downloadId = 0;
	private DownloadStatus status;
	private boolean selected;

	/**
	 * Path and URI keep their empty defaults, the download id stays 0 and selected stays false
	 * until the setters run.
	 */
	public TablebaseFile(String name, String url, long size, int pieces) {
		this.name = name;
		this.url = url;
		this.size = size;
		this.pieces = pieces;
		this.status = DownloadStatus.NOT_AVAILABLE;
	}

	public long getDownloadId() {
		return downloadId;
	}

	public String getFilePath() {
		return filePath;
	}

	public String getName() {
		return name;
	}

	public int getPieces() {
		return pieces;
	}

	public long getSize() {
		return size;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		TablebaseFile other = (TablebaseFile) obj;
		if (name == null) {
			if (other.name != null) {
				return false;
			}
		} else if (!name.equals(other.name)) {
			return false;
		}
		return true;
	}

	public DownloadStatus getStatus() {
		return status;
	}

	public String getUriString() {
		return uriString;
	}

	public String getUrl() {
		return url;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		return result;
	}

	public boolean isSelected() {
		return selected;
	}

	public void setDownloadId(long downloadId) {
		this.downloadId = downloadId;
	}

	public void setFilePath(String absolutePath) {
		this.filePath = absolutePath;
	}

	public void setSelected(boolean selected) {
		this.selected = selected;
	}

	public void setStatus(DownloadStatus status) {
		this.status = status;
	}

	public void setUriString(String uriString) {
		this.uriString = uriString;
	}

	/**
	 * Only name, url, size, pieces and download id are persisted. Path, URI, status and selection
	 * are rebuilt at load time.
	 */
	public JSONObject toJson() throws JSONException {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("name", name);
		jsonObject.put("url", url);
		jsonObject.put("size", size);
		jsonObject.put("pieces", pieces);
		jsonObject.put("downloadId", downloadId);
		return jsonObject;
	}

	@Override
	public String toString() {
		return "TablebaseFile{name='" + name + "', url='" + url + "', size=" + size + ", pieces=" + pieces
				+ ", filepath=" + filePath + ", uriString=" + uriString + ", downloadId=" + downloadId + ", status="
				+ status + ", selected=" + selected + "}";
	}

	/**
	 * Every key is required, and a missing one throws JSONException. Status is not set here and
	 * stays null, which is why callers check getStatus() for null.
	 */
	public TablebaseFile(JSONObject jsonObject) throws JSONException {
		this.name = jsonObject.getString("name");
		this.url = jsonObject.getString("url");
		this.size = jsonObject.getLong("size");
		this.pieces = jsonObject.getInt("pieces");
		// filePath and uriString keep their empty-string defaults and selected stays false here,
		// since toJson never writes them.
		this.downloadId = jsonObject.getLong("downloadId");
	}
}
