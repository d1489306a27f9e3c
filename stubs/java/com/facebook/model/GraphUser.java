/*
 * Stand-in for the Facebook SDK 3.x com.facebook.model.GraphUser: the user's graph fields.
 */
package com.facebook.model;

import java.util.Map;

public class GraphUser {
    private final Map<String, Object> properties;

    public GraphUser(Map<String, Object> properties) {
        this.properties = properties;
    }

    public String getId() {
        return (String) properties.get("id");
    }

    public Object getProperty(String name) {
        return properties.get(name);
    }
}
