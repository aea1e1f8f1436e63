/*
 * Stand-in for controlP5's ControlEvent (see ControlP5.java): the button that was clicked.
 */
package controlP5;

public class ControlEvent {
	private Controller controller;

	ControlEvent(Controller controller) {
		this.controller = controller;
	}

	public Controller controller() {
		return controller;
	}
}
