/*
 * Stand-in for ModestMaps' Location (see InteractiveMap.java): latitude and longitude in degrees.
 */
package com.modestmaps.geo;

public class Location {
	public float lat, lon;

	public Location(float lat, float lon) {
		this.lat = lat;
		this.lon = lon;
	}
}
