package com.pelvivio.endurance.spectatorapp.model.pojo;

import java.util.List;

/**
 * Module params with the course map's landmarkers: filters named "name" with an "icon" URL.
 */
public class ExtParamsEntity extends ConfigEntity.ModulesEntity.ParamsEntity {
    private List<LandmarkerEntity> landmarkers;

    public List<LandmarkerEntity> getLandmarkers() {
        return landmarkers;
    }

    public static class LandmarkerEntity {
        private String name;
        private String icon;

        public String getName() {
            return name;
        }

        public String getIcon() {
            return icon;
        }
    }
}
