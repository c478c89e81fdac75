// Replaces a class of the helper library es.dratafen.skeleton, which can't be had.
package es.dratafen.skeleton.util.json;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An object that writes itself as JSON (the web service requests).
 */
public interface JSONExporter {

	String exportToJSON() throws JSONException;

	JSONObject exportToJSONObject() throws JSONException;
}
