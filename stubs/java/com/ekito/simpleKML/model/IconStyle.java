// Stand-in for simpleKML's IconStyle model (com.ekito.simpleKML.model): a KML <IconStyle>.
package com.ekito.simpleKML.model;

public class IconStyle {

    private Icon mIcon;
    private HotSpot mHotSpot;

    public Icon getIcon() {
        return mIcon;
    }

    public void setIcon(Icon icon) {
        mIcon = icon;
    }

    public HotSpot getHotSpot() {
        return mHotSpot;
    }

    public void setHotSpot(HotSpot hotSpot) {
        mHotSpot = hotSpot;
    }
}
