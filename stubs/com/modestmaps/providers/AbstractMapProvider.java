/*
 * Stand-in for ModestMaps' AbstractMapProvider (see InteractiveMap.java): the kind of map whose
 * tiles would be drawn.
 */
package com.modestmaps.providers;

public abstract class AbstractMapProvider {
}
