/*
 * Stand-in for ModestMaps' InteractiveMap, which no registry reached here serves, with only what
 * Turbulence calls. The projection is real: spherical Web Mercator on a 256 x 256 world at
 * sc = 1, screen point = window centre + (world point + (tx, ty)) * sc. draw() stands in for
 * the tile servers, which can't be reached: it paints the window in a plain colour of its
 * provider, light for the road map and dark for the others.
 */
package com.modestmaps;

import processing.core.PApplet;

import com.modestmaps.core.Point2f;
import com.modestmaps.geo.Location;
import com.modestmaps.providers.AbstractMapProvider;
import com.modestmaps.providers.Microsoft;

public class InteractiveMap {
	public double sc, tx, ty;
	public int MAX_IMAGES_TO_KEEP;

	private PApplet app;
	private AbstractMapProvider provider;

	public InteractiveMap(PApplet app, AbstractMapProvider provider) {
		this.app = app;
		this.provider = provider;
		// The whole world, centred in the window
		sc = Math.min(app.width, app.height) / 256.0;
		tx = -128;
		ty = -128;
	}

	public void draw() {
		app.background(provider instanceof Microsoft.RoadProvider ? 0xFFE9E5DC
				: 0xFF1E2B3A);
	}

	// Moves the map with the pointer
	public void mouseDragged() {
		tx += (app.mouseX - app.pmouseX) / sc;
		ty += (app.mouseY - app.pmouseY) / sc;
	}

	public Point2f locationPoint(Location location) {
		double lat = Math.toRadians(location.lat);
		double worldX = (location.lon + 180) / 360 * 256;
		double worldY = (1 - Math.log(Math.tan(lat) + 1 / Math.cos(lat)) / Math.PI) / 2 * 256;
		return new Point2f((float) (app.width / 2.0 + (worldX + tx) * sc),
				(float) (app.height / 2.0 + (worldY + ty) * sc));
	}
}
