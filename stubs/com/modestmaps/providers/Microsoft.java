/*
 * Stand-in for ModestMaps' Microsoft providers (see InteractiveMap.java): the road, aerial and
 * hybrid maps, told apart by their class.
 */
package com.modestmaps.providers;

public class Microsoft {
	public static class RoadProvider extends AbstractMapProvider {
	}

	public static class AerialProvider extends AbstractMapProvider {
	}

	public static class HybridProvider extends AbstractMapProvider {
	}
}
