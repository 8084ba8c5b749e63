/*
 * Holds the app's configuration as a tree of plain objects. The top level carries product and
 * event identifiers, two feature switches, a theme, a block of push keys, and three lists that
 * describe tiles, live bars and modules. Each nested static class mirrors one object shape in the
 * configuration JSON, and the Gson @SerializedName annotations mark where a JSON key differs from
 * the Java field name. There is no logic or validation: getters return whatever was parsed or last
 * set, and any object or list is null when its key is absent.
 */
package com.pelvivio.endurance.spectatorapp.model.pojo;

import com.google.gson.annotations.SerializedName;

import java.util.List;

public class ConfigEntity {

    private String productID;
    private String eventID;
    /**
     * These switches are primitives, so when the configuration never supplies them they keep
     * Java's default of false rather than null.
     */
    private boolean enableLiveResults;
    private boolean enableCourseTracking;
    /**
     * Nested objects have no initializer, so theme and xtify are null when the configuration has
     * no such object, and callers must check before reading their fields.
     */
    private ThemeEntity theme;
    private XtifyEntity xtify;
    /**
     * The setters store the list reference they are given, so the caller and this object share one
     * list, and each list is null when its key is absent.
     */
    private List<TilesEntity> tiles;
    private List<LivebarsEntity> livebars;
    private List<ModulesEntity> modules;


    public void setProductID(String productID) {
        this.productID = productID;
    }

    public void setEventID(String eventID) {
        this.eventID = eventID;
    }

    public void setEnableLiveResults(boolean enableLiveResults) {
        this.enableLiveResults = enableLiveResults;
    }

    public void setEnableCourseTracking(boolean enableCourseTracking) {
        this.enableCourseTracking = enableCourseTracking;
    }

    public void setTheme(ThemeEntity theme) {
        this.theme = theme;
    }

    public void setXtify(XtifyEntity xtify) {
        this.xtify = xtify;
    }

    public void setTiles(List<TilesEntity> tiles) {
        this.tiles = tiles;
    }

    public void setLivebars(List<LivebarsEntity> livebars) {
        this.livebars = livebars;
    }

    public void setModules(List<ModulesEntity> modules) {
        this.modules = modules;
    }

    public String getProductID() {
        return productID;
    }

    public String getEventID() {
        return eventID;
    }

    /**
     * Returns the primitive, so an unset switch reads as false; the get prefix rather than is does
     * not affect how the field is stored.
     */
    public boolean getEnableLiveResults() {
        return enableLiveResults;
    }

    public boolean getEnableCourseTracking() {
        return enableCourseTracking;
    }

    public ThemeEntity getTheme() {
        return theme;
    }

    public XtifyEntity getXtify() {
        return xtify;
    }

    public List<TilesEntity> getTiles() {
        return tiles;
    }

    public List<LivebarsEntity> getLivebars() {
        return livebars;
    }

    public List<ModulesEntity> getModules() {
        return modules;
    }

    /**
     * Groups the colour, font, splash-screen and logo settings as strings, with no parsing of
     * colour or image values here.
     */
    public static class ThemeEntity {

        private String colorStyle;
        private String backgroudColor;
        /**
         * The JSON key "fontColor" is read into fontStyle, so getFontStyle and setFontStyle carry
         * the value the configuration calls fontColor; renaming the field keeps that mapping, but
         * removing the annotation would make the field look for a key named fontStyle.
         */
        @SerializedName("fontColor")
        private String fontStyle;
        private String splashScreen;
        private String logo;

        public void setSplashScreen(String splashScreen) {
            this.splashScreen = splashScreen;
        }

        public void setLogo(String logo) {
            this.logo = logo;
        }

        public void setColorStyle(String colorStyle) {
            this.colorStyle = colorStyle;
        }

        public void setFontStyle(String fontStyle) {
            this.fontStyle = fontStyle;
        }

        public void setBackgroudColor(String backgroudColor) {
            this.backgroudColor = backgroudColor;
        }

        public String getSplashScreen() {
            return splashScreen;
        }

        public String getLogo() {
            return logo;
        }

        public String getColorStyle() {
            return colorStyle;
        }

        public String getFontStyle() {
            return fontStyle;
        }

        public String getBackgroudColor() {
            return backgroudColor;
        }
    }

    /**
     * Holds three string keys, one for iPhone and two for GCM, stored exactly as received; the
     * underscored field names are also the JSON keys.
     */
    public static class XtifyEntity {

        private String key_iPhone;
        private String senderID_GCM;
        private String key_GCM;

        public void setKey_iPhone(String key_iPhone) {
            this.key_iPhone = key_iPhone;
        }

        public void setSenderID_GCM(String senderID_GCM) {
            this.senderID_GCM = senderID_GCM;
        }

        public void setKey_GCM(String key_GCM) {
            this.key_GCM = key_GCM;
        }

        public String getKey_iPhone() {
            return key_iPhone;
        }

        public String getSenderID_GCM() {
            return senderID_GCM;
        }

        public String getKey_GCM() {
            return key_GCM;
        }
    }

    /**
     * Describes one tile by type, target, title, icon and size, all kept as strings; size is text,
     * not a number, so any sizing logic must parse it elsewhere.
     */
    public static class TilesEntity {

        private String type;
        private String target;
        private String title;
        private String icon;
        private String size;


        public void setType(String type) {
            this.type = type;
        }

        public void setTarget(String target) {
            this.target = target;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setIcon(String icon) {
            this.icon = icon;
        }

        public void setSize(String size) {
            this.size = size;
        }

        public String getType() {
            return type;
        }

        public String getTarget() {
            return target;
        }

        public String getTitle() {
            return title;
        }

        public String getIcon() {
            return icon;
        }

        public String getSize() {
            return size;
        }
    }

    /**
     * Has the same type, target, title and icon fields as TilesEntity but no size, and is a
     * separate class, so a change to one shape does not affect the other.
     */
    public static class LivebarsEntity {

        private String type;
        private String target;
        private String title;
        private String icon;

        public void setType(String type) {
            this.type = type;
        }

        public void setTarget(String target) {
            this.target = target;
        }

        public void setTitle(String title) {
            this.title = title;
        }

        public void setIcon(String icon) {
            this.icon = icon;
        }

        public String getType() {
            return type;
        }

        public String getTarget() {
            return target;
        }

        public String getTitle() {
            return title;
        }

        public String getIcon() {
            return icon;
        }
    }

    /**
     * Describes one module by id, the class name given in the configuration, and a params object.
     */
    public static class ModulesEntity {

        private String id;
        @SerializedName("class")
        private String classX;
        private ExtParamsEntity params;

        public void setId(String id) {
            this.id = id;
        }

        public void setClassX(String classX) {
            this.classX = classX;
        }

        public void setParams(ExtParamsEntity params) {
            this.params = params;
        }

        public String getId() {
            return id;
        }

        public String getClassX() {
            return classX;
        }

        public ExtParamsEntity getParams() {
            return params;
        }

        /**
         * Holds per-module settings: a title, a list of hashtags, kml, url and offline-map
         * strings, and three feature switches.
         */
        public static class ParamsEntity {

            private String title;
            /**
             * Gson reads fields directly, so the JSON key is "hashtag" from this field name, and
             * the differently cased getHashTag and setHashTag accessors have no effect on parsing.
             */
            private List<String> hashtag;
            private String kml;
            private String url;
            /**
             * These switches are primitives and read as false when absent; their accessors use the
             * is prefix.
             */
            private boolean hideActiveLogo;
            private boolean enableFriendFinder;
            private boolean enableParticipantList;
            private String offlineMap;

            public void setTitle(String title) {
                this.title = title;
            }

            public void setHashTag(List<String> hashTag) {
                this.hashtag = hashTag;
            }

            public String getTitle() {
                return title;
            }

            public List<String> getHashTag() {
                return hashtag;
            }

            public String getKml() {
                return kml;
            }

            public void setKml(String kml) {
                this.kml = kml;
            }

            public String getUrl() {
                return url;
            }

            public void setUrl(String url) {
                this.url = url;
            }

            public boolean isEnableFriendFinder() {
                return enableFriendFinder;
            }

            public boolean isHideActiveLogo() {
                return hideActiveLogo;
            }

            public void setHideActiveLogo(boolean hideActiveLogo) {
                this.hideActiveLogo = hideActiveLogo;
            }

            public void setEnableFriendFinder(boolean enableFriendFinder) {
                this.enableFriendFinder = enableFriendFinder;
            }

            public boolean isEnableParticipantList() {
                return enableParticipantList;
            }

            public void setEnableParticipantList(boolean enableParticipantList) {
                this.enableParticipantList = enableParticipantList;
            }

            public String getOfflineMap() {
                return offlineMap;
            }

            public void setOfflineMap(String offlineMap) {
                this.offlineMap = offlineMap;
            }
        }
    }
}
