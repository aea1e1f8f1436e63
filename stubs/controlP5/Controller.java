/*
 * Stand-in for controlP5's Controller (see ControlP5.java): a button with a label, an id, a
 * position and the three colours the sketch sets.
 */
package controlP5;

import processing.core.PApplet;

public class Controller {
	private String label;
	private float x, y;
	private int width, height;
	private int id;
	private int colorBackground = 0xFF000000;
	private int colorLabel = 0xFFFFFFFF;
	private int colorActive = 0xFF808080;

	Controller(String label, float x, float y, int width, int height) {
		this.label = label;
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int id() {
		return id;
	}

	public void setColorBackground(int color) {
		colorBackground = color;
	}

	public void setColorLabel(int color) {
		colorLabel = color;
	}

	public void setColorActive(int color) {
		colorActive = color;
	}

	public void setPosition(float x, float y) {
		this.x = x;
		this.y = y;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	boolean inside(int px, int py) {
		return px >= x && px < x + width && py >= y && py < y + height;
	}

	// The active colour shows while the pointer is over the button
	void draw(PApplet app, boolean over) {
		app.noStroke();
		app.fill(over ? colorActive : colorBackground);
		app.rect(x, y, width, height);
		app.fill(colorLabel);
		app.text(label, x + 4, y + height / 2.0f);
	}
}
