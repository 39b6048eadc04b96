/*
 * Enumerates four system types: BUNGEE, BUKKIT, BOT and OTHER.
 */
package net.daldelix.bridge.utils;

public enum SystemType {

	BUNGEE,
	BUKKIT,
	BOT,
	OTHER
}
