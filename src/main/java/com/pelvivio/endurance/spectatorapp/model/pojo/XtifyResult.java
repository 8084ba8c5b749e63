package com.pelvivio.endurance.spectatorapp.model.pojo;

/**
 * Answer of the Xtify registration: the id Xtify gave this install.
 */
public class XtifyResult {
    private String xid;

    public String getXid() {
        return xid;
    }
}
