package com.pelvivio.endurance.spectatorapp.model.instagram.pojo;

import java.util.List;
import java.util.Map;

/**
 * Answer of an Instagram tag search: the media items as parsed JSON objects.
 */
public class Result {
    private List<Map<String, Object>> data;

    public List<Map<String, Object>> getData() {
        return data;
    }
}
