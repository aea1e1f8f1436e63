import java.lang.reflect.Field;

import processing.core.PGraphicsJava2D;
import processing.event.MouseEvent;

/**
 * The sketch as PApplet.main starts it, but drawn off screen with Java2D, so that no test needs
 * OpenGL: setup() runs unchanged, and events and frames go through Processing's own handlers.
 */
public class TestSketch extends Turbulence {

	TestSketch() {
		// The working directory holds data/, which setup() reads.
		sketchPath = System.getProperty("user.dir");
		setup();
		// With frameCount above 0, Processing's handleDraw runs draw() rather than setup() again.
		frameCount = 1;
		loop();
	}

	@Override
	public void size(int w, int h, String renderer) {
		PGraphicsJava2D offscreen = new PGraphicsJava2D();
		offscreen.setParent(this);
		// Not primary, so no window or screen surface is made.
		offscreen.setPrimary(false);
		offscreen.setSize(w, h);
		g = offscreen;
		width = w;
		height = h;
		// Opened once here so the tests can draw before any frame.
		offscreen.beginDraw();
	}

	void mouse(int action, int x, int y) {
		mouse(action, x, y, 1);
	}

	// The count is the wheel's rotation, in notches
	void mouse(int action, int x, int y, int count) {
		handleMouseEvent(new MouseEvent(null, 0, action, 0, x, y, LEFT, count));
	}

	void click(int x, int y) {
		mouse(MouseEvent.MOVE, x, y);
		mouse(MouseEvent.PRESS, x, y);
		mouse(MouseEvent.RELEASE, x, y);
		// ControlP5 acts only on CLICK, while the sketch acts on press and release.
		mouse(MouseEvent.CLICK, x, y);
	}

	// One frame that lasts the given seconds, the buttons drawn after it
	void frame(float seconds) {
		// Moving timer back makes millis() − timer equal the frame's length.
		timer = millis() - (int) (seconds * 1000);
		handleDraw();
	}

	// Reads a private field of one of the sketch's parts
	static Object field(Object part, String name) throws Exception {
		Field field = part.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(part);
	}

	// Loads a folder of logs from src/test/resources/data
	FlightData load(String folder) {
		// This changes the sketch path for good, so later loads also read from src/test/resources.
		sketchPath = "src/test/resources";
		return new FlightData(folder);
	}
}
