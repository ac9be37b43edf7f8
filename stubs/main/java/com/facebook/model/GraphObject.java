// Stand-in for the Facebook SDK 3.x GraphObject: a view of the JSON body of a graph response.
package com.facebook.model;

import org.json.JSONObject;

public interface GraphObject {

    /**
     * The only method here; the SDK's GraphObject also has getProperty, setProperty, asMap and
     * cast.
     */
    JSONObject getInnerJSONObject();
}
