/*
 * A BungeeCord event that carries a connected player together with their profile; both are set
 * only by the constructor and read through getters.
 */
package net.daldelix.bridge.bungee.utils;

import lombok.Getter;
import net.daldelix.bridge.bungee.profiles.Profile;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Event;

public class ProfileLoadEvent extends Event {

	@Getter
	private ProxiedPlayer player;
	@Getter
	private Profile profile;

	public ProfileLoadEvent(ProxiedPlayer player, Profile profile) {
		this.player = player;
		this.profile = profile;
	}

}
