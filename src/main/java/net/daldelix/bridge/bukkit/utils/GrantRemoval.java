/*
 * Holds the data for removing one grant: the player doing it, the target's profile, the grant, a
 * ScrollerInventory and a reason. It has no logic; the constructor stores all five values and each
 * has a getter and a setter.
 */
package net.daldelix.bridge.bukkit.utils;

import net.daldelix.bridge.bukkit.profiles.Profile;
import net.daldelix.bridge.bukkit.utils.grantinv.ScrollerInventory;

import org.bukkit.entity.Player;

public class GrantRemoval {
    /**
     * The fields have package access, so classes in this package can read and change them directly
     * as well as through the accessors.
     */
    Player p;
    Profile target;
    Grant grant;
    ScrollerInventory inv;
    String reason;

    public GrantRemoval(Player p, Profile target, Grant grant, ScrollerInventory inv, String reason) {
        this.p = p;
        this.target = target;
        this.grant = grant;
        this.inv = inv;
        this.reason = reason;

    }

    public Player getP() {
        return p;
    }

    public Profile getTarget() {
        return target;
    }

    public Grant getGrant() {
        return grant;
    }

    public ScrollerInventory getInv() {
        return inv;
    }

    public String getReason() {
        return reason;
    }

    public void setP(Player p) {
        this.p = p;
    }

    public void setTarget(Profile target) {
        this.target = target;
    }

    public void setGrant(Grant grant) {
        this.grant = grant;
    }

    public void setInv(ScrollerInventory inv) {
        this.inv = inv;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }
}
