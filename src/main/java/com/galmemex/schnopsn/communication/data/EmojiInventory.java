package com.galmemex.schnopsn.communication.data;

import com.galmemex.schnopsn.json.JSONObject;

/**
 * One emoji the player can use in games: how many are left, the price of a pack and the pack size.
 * JSON keys: emoji, inventory, price, packetSize.
 */
public class EmojiInventory {
    private String emoji;
    private int inventory;
    private int price;
    private int packetSize;

    public EmojiInventory() {
    }

    public EmojiInventory(JSONObject jo) {
        emoji = jo.optString("emoji");
        updateFromJSON(jo);
    }

    /**
     * Keys that are absent keep the current values.
     */
    public void updateFromJSON(JSONObject jo) {
        inventory = jo.optInt("inventory", inventory);
        price = jo.optInt("price", price);
        packetSize = jo.optInt("packetSize", packetSize);
    }

    public JSONObject toJSON() {
        JSONObject jo = new JSONObject();
        jo.put("emoji", emoji);
        jo.put("inventory", inventory);
        jo.put("price", price);
        jo.put("packetSize", packetSize);
        return jo;
    }

    public String getEmoji() {
        return emoji;
    }

    public void setEmoji(String emoji) {
        this.emoji = emoji;
    }

    public int getInventory() {
        return inventory;
    }

    public void setInventory(int inventory) {
        this.inventory = inventory;
    }

    public int getPrice() {
        return price;
    }

    public int getPacketSize() {
        return packetSize;
    }
}
