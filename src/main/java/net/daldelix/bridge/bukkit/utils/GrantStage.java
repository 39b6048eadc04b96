/*
 * Lists the steps of a grant process, each with an index and flags telling whether it uses an
 * inventory menu or chat input.
 */
package net.daldelix.bridge.bukkit.utils;

public enum GrantStage {
    LENGTH(-2, true, false),
    NONE(-1, false, false),
    RANK(0, true, false),
    REASON(1, false, true),
    LENGTHCUSTOM(2, false, true),
    ;
    private int index;
    private boolean gui;
    private boolean chat;

    /**
     * Linear scan over all constants; an index with no match, such as 3, gives NONE rather than
     * null, which jumpStage treats as an error.
     */
    public static GrantStage getByIndex(int in) {
        for(GrantStage value:GrantStage.values()) if(value.getIndex() == in) return value;
        return GrantStage.NONE;
    }

    GrantStage(int index, boolean gui, boolean chat) {
        this.index = index;
        this.gui = gui;
        this.chat = chat;
    }

    public int getIndex() {
        return index;
    }

    public boolean isGui() {
        return gui;
    }

    public boolean isChat() {
        return chat;
    }
}
