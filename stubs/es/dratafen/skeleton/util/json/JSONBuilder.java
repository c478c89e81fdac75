// Replaces a class of the helper library es.dratafen.skeleton, which can't be had.
package es.dratafen.skeleton.util.json;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * An object that fills itself from JSON (the web service responses).
 */
public interface JSONBuilder {

	void buildFromJSON(String json) throws JSONException;

	void buildFromJSONObject(JSONObject jsonObject) throws JSONException;
}
