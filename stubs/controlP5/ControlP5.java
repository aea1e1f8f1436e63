/*
 * Stand-in for the controlP5 GUI library, which no registry reached here serves. It holds only
 * what Turbulence calls: plain buttons, drawn after the sketch's draw(), that report a click to
 * the sketch's controlEvent(ControlEvent).
 */
package controlP5;

import java.util.ArrayList;

import processing.core.PApplet;
import processing.core.PFont;
import processing.event.MouseEvent;

public class ControlP5 {
	private PApplet app;
	private PFont font;
	private ArrayList<Controller> controllers = new ArrayList<Controller>();

	public ControlP5(PApplet app) {
		this.app = app;
		font = app.createFont("SansSerif", 10);
		app.registerMethod("draw", this);
		app.registerMethod("mouseEvent", this);
	}

	public Controller addButton(String label, float value, int x, int y,
			int width, int height) {
		Controller button = new Controller(label, x, y, width, height);
		controllers.add(button);
		return button;
	}

	// Called by Processing after the sketch's draw()
	public void draw() {
		app.pushStyle();
		app.textFont(font);
		app.textAlign(PApplet.LEFT, PApplet.CENTER);
		for (Controller button : controllers) {
			button.draw(app, button.inside(app.mouseX, app.mouseY));
		}
		app.popStyle();
	}

	// Called by Processing for every mouse event; a click inside a button reaches the sketch
	public void mouseEvent(MouseEvent event) {
		if (event.getAction() != MouseEvent.CLICK) {
			return;
		}
		for (Controller button : controllers) {
			if (button.inside(event.getX(), event.getY())) {
				try {
					app.getClass().getMethod("controlEvent", ControlEvent.class)
							.invoke(app, new ControlEvent(button));
				} catch (ReflectiveOperationException e) {
					throw new RuntimeException(e);
				}
				return;
			}
		}
	}
}
