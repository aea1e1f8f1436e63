/*
 * Stand-in for ModestMaps' Point2f (see InteractiveMap.java): a screen point.
 */
package com.modestmaps.core;

public class Point2f {
	public float x, y;

	public Point2f(float x, float y) {
		this.x = x;
		this.y = y;
	}
}
