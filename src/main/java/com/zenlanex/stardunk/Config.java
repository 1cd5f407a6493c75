package com.zenlanex.stardunk;

/**
 * Settings shared by the glue classes.
 */
public interface Config {
	/** Base address of the game's server; it points at this machine. */
	String SERVER_URL = "http://localhost:18080";
}
