package com.galmemex.schnopsn.communication.data;

import com.galmemex.schnopsn.json.JSONObject;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An achievement: a type (ELO, CREDIT, TOURNAMENT, WON) and a level, keyed "TYPExLEVEL" (e.g.
 * "ELOx3"). ConfirmLogon's archievementList registers the definitions (with title and text) in
 * archs; users then carry just the type and level. JSON keys: type, level, title, text.
 */
public class XMPPArchievement {
    public static final String ELO = "ELO";
    public static final String CREDIT = "CREDIT";
    public static final String TOURNAMENT = "TOURNAMENT";
    public static final String WON = "WON";

    public static Map<String, XMPPArchievement> archs = new ConcurrentHashMap<>();

    private final String type;
    private final int level;
    private final String title;
    private final String text;

    private XMPPArchievement(JSONObject jo) {
        type = jo.optString("type");
        level = jo.optInt("level");
        title = jo.optString("title", null);
        text = jo.optString("text", null);
    }

    /**
     * An object with a title is a definition and is registered (replacing an older one with the
     * same key). One without a title refers to the registered definition when there is one.
     */
    public static XMPPArchievement archievementFromJSON(JSONObject jo) {
        XMPPArchievement arch = new XMPPArchievement(jo);
        XMPPArchievement known = archs.get(arch.getKey());
        if (arch.title == null && known != null) {
            return known;
        }
        if (arch.title != null) {
            archs.put(arch.getKey(), arch);
        }
        return arch;
    }

    public String getKey() {
        return type + "x" + level;
    }

    public String getType() {
        return type;
    }

    public int getLevel() {
        return level;
    }

    public String getTitle() {
        return title;
    }

    public String getText() {
        return text;
    }
}
