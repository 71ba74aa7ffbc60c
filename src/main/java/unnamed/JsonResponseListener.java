/*
 * Callback with a single method that receives a response as a JSONObject.
 */
package unnamed;

import org.json.JSONObject;

public interface JsonResponseListener {
    public void onResponse(JSONObject response);
}
