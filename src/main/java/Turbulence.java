/*
 * Loads timestamped flight position logs from the data folder, turns them into per-flight paths,
 * airline groups and per-timestep counts, and animates the planes over a zoomable tile map. A time
 * slider, a graph window, a sliding airline panel and optional grid clustering sit on top of the
 * map. setup builds the parts in a fixed order, because each one reads the one built before it.
 * Each draw call passes the frame's elapsed seconds to every component. The slider's begin
 * timestep, passed through updateTimeFrame, decides which fixations FlightVis shows. Mouse, wheel,
 * key and ControlP5 events reach the applet and are routed to the map, slider, graph window or
 * panel, and several inner classes read shared fields such as mouseAction1, theScale and
 * translation.
 */
import com.modestmaps.InteractiveMap;
import com.modestmaps.core.Point2f;
import com.modestmaps.geo.Location;
import com.modestmaps.providers.Microsoft;

import controlP5.ControlEvent;
import controlP5.ControlP5;
import controlP5.Controller;

import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.media.opengl.GL;
import javax.media.opengl.GL2;

import processing.core.PApplet;
import processing.core.PConstants;
import processing.core.PFont;
import processing.core.PImage;
import processing.core.PVector;
import processing.event.MouseEvent;
import processing.opengl.PGraphicsOpenGL;
import processing.opengl.PJOGL;

public class Turbulence extends PApplet {

	// Map offsets
	PVector visOffset;
	/**
	 * visOffset and visDimensions describe the view rectangle, which setup sets to the whole
	 * window; SimpleMap.correctZoomOffset uses its centre as the fixed point when zooming.
	 */
	PVector visDimensions;

	// Scale parameters
	float scaleFactor = -0.05f;
	/**
	 * translation is the map offset in unscaled map units and theScale is the current zoom;
	 * mouseDragged divides drag deltas by theScale so a pan follows the cursor at any zoom, and
	 * SimpleMap reads both fields to place and project its image.
	 */
	PVector translation = new PVector(0, 0);
	float theScale = 1;
	boolean scaleChanged = false;
	/**
	 * mouseWheel clamps theScale to at least MIN_SCALE, while MAX_SCALE caps it only while it is
	 * positive; setup sets it to 0, which leaves the upper end open.
	 */
	float MIN_SCALE = 0.04f;
	float MAX_SCALE = 100f;

	// The data
	FlightData theData;
	/**
	 * Filled by getRandomFlights with up to 90 records taken in a row from the flight map's
	 * iteration order.
	 */
	ArrayList randomFlights = new ArrayList();

	// Animation parameters
	int beginT = -1;
	/**
	 * The range last handed to FlightVis; both start at -1 so the first updateTimeFrame call, with
	 * any real index, reaches the vis.
	 */
	int endT = -1;

	// Display objects
	FlightVis vis;
	MapManager myMap;
	AnimationControl player;

	// Airplane images
	PImage air_small_arr;
	PImage air_small_dep;

	// Interactivity variables
	boolean mouseAction1,mouseAction2;
	/**
	 * mouseAction1 is set by TimeFrame.mousePressed when a press lands within 4 px of the slider
	 * handle. AnimationControl.hasMouse reports it, mouseDragged uses it to choose the slider over
	 * the graph window, and Window.render refuses to drag while it is set. mouseReleased clears it
	 * along with the other flags.
	 */
	boolean mouseAnimDragged = false;
	// Buttons
	boolean button1, button2, button3, button4, button5, button6;
	/**
	 * Flipped by the control with id 3000; while true, FlightVis draws each flight as a dot at one
	 * endpoint instead of a moving plane, and it draws no paths.
	 */
	boolean enableReachVis = false;
	/**
	 * Handles kept so controlEvent can recolour buttons as radio groups: one of b4Con, b5Con and
	 * b6Con is shown pressed, and one of the three direction filter buttons.
	 */
	Controller b1Con, b2Con, b3Con, b4Con, b5Con, b6Con, b7Con, filterDeparting, filterArriving, filterAll;
	/**
	 * Holds FILTER_DEPARTING, FILTER_ARRIVING or FILTER_ALL; FlightVis.passesFilter reads it for
	 * every flight on every frame.
	 */
	int flightFilter;

	// The graph
	Grapher graphInAir;
	GraphVis graphWindow;

	// The ticket
	TicketControl testTicket;

	// Button engine
	ControlP5 controlP5;

	/**
	 * Millisecond time of the previous draw; it starts at 0, so the first frame's elapsed time is
	 * the whole time since the sketch started.
	 */
	int timer = 0;
	GL gl;

	// The logos
	HashMap logo;
	/**
	 * logo maps a logo file name to its index in logoImg; renderOverlay looks a flight up by its
	 * airline name plus ".gif".
	 */
	PImage[] logoImg;

	/**
	 * Builds everything once at startup, in an order that matters. FlightData must exist before
	 * FlightVis, the graph and AnimationControl read it. createGraph must run before
	 * initializeWindows, because GraphVis configures graphInAir. graphWindow must exist before
	 * AnimationControl takes it. controlP5 must exist before TicketControl and
	 * addClusteringButtons register their buttons on it.
	 */
	public void setup() {

		// A 1024 by 768 OpenGL surface; the 960 px slider span starting at x 50 and the 1024 px
		// airline panel fit inside this width.
		size(1024, 768, PApplet.OPENGL);

		// Resize stuff
		visOffset = new PVector();
		visDimensions = new PVector(width, height);

		// Register Map event handlers
		addMouseWheelListener(new MouseWheelListener() {
			public void mouseWheelMoved(MouseWheelEvent evt) {
				// Each AWT wheel notch arrives as a rotation count and is forwarded to the integer
				// mouseWheel handler.
				mouseWheel(evt.getWheelRotation());
			}
		});

		// With scaleFactor -1, each wheel notch changes theScale by exactly one unit, opposite in
		// sign to the rotation; a MAX_SCALE of 0 turns off the upper clamp in mouseWheel.
		scaleFactor = -1;
		MAX_SCALE = 0.0f;

		// The map
		myMap = new ModestMap(this);

		// The data
		theData = new FlightData("airport");

		// Needs theData already loaded, since it reads the flight count and the record map.
		getRandomFlights();

		// The Visualization
		vis = new FlightVis(theData);

		// The Graph
		createGraph();

		// The Windows
		initializeWindows();

		// The Animation controls
		player = new AnimationControl(graphWindow);
		// The slider starts at timestep 0; updateTimeFrame then narrows the vis from the full
		// range it was built with to that single timestep.
		player.setTimesteps(0, 0);
		updateTimeFrame(player.getBeginTimestep(), player.getBeginTimestep());

		controlP5 = new ControlP5(this);

		// The panel is 1024 by 196 at the top left; its constructor creates one button per
		// airline, so theData and controlP5 must already exist.
		testTicket = new TicketControl(0, 0, 1024, 196, theData);

		air_small_arr = loadImage("air_small_arr.png");
		air_small_dep = loadImage("air_small_dep.png");

		addClusteringButtons();

		this.loadLogosIntoMemory();

		// Starts with both directions shown, matching the All button that addClusteringButtons
		// shows pressed.
		flightFilter = FILTER_ALL;
	}

	/**
	 * Draws one frame back to front: map tiles, a dimming layer, the tower marker, planes and
	 * paths, the graph window, the slider, the airline panel, and finally the hover tooltip, so
	 * the tooltip lies above everything.
	 */
	public void draw() {
		int curTime = millis();
		// Elapsed seconds since the previous frame, e.g. 16 ms gives 0.016; every fade, slide and
		// plane motion below scales by it.
		float elapsedTime = (curTime - timer) / 1000.0f;
		timer = curTime;

		background(0);

		myMap.render();
		// A translucent black layer (alpha 40 of 255) over the whole window dims the tiles so
		// paths and planes stand out.
		fill(0.0f, 0.0f, 0.0f, 40.0f);
		rect(0.0f, 0.0f, width, height);

		// Show the tower
		PVector tower = myMap.geo2screen(new PVector(-87.904724f, 41.97861f));
		fill(192.0f, 0.0f, 0.0f);
		stroke(0);
		strokeWeight(2.0f);
		ellipse(tower.x, tower.y, 20.0f, 20.0f);

		vis.render(elapsedTime);
		graphWindow.render(elapsedTime);

		player.render(elapsedTime);

		// While playing, player.render has just moved the handle; updateTimeFrame passes the new
		// timestep on only when the rounded index changes, and FlightVis picks it up on the next
		// frame because it has already rendered this one.
		if (player.isAnimationPlaying()) {
			// Refresh the render list
			updateTimeFrame(player.getBeginTimestep(), player.getBeginTimestep());
		}

		testTicket.render(elapsedTime);

		// Drawn last so the tooltip covers the panel and slider.
		vis.renderOverlay();

	}

	/**
	 * Sends a drag to one of three targets: the map when the cursor is neither in the grabbed
	 * graph window nor over the slider bar, the graph window when it was grabbed and the slider
	 * handle is not held, and otherwise the slider, after which the render range is refreshed.
	 */
	public void mouseDragged() {
		if ((!graphWindow.insideWindow && !player.insideAnimation)) {

			float mdx = mouseX - pmouseX;
			float mdy = mouseY - pmouseY;

			// Dividing by theScale converts screen pixels into unscaled map units; at theScale 2 a
			// 10 px drag moves translation by 5.
			float sx = mdx / theScale;
			float sy = mdy / theScale;

			if (mouseButton == PConstants.LEFT) {

				// Translating screen coordinates to world coordinates
				translation.add(sx, sy, 0);
				// ModestMap ignores this vector and lets the map library read the mouse itself;
				// SimpleMap ignores it too and relies on translation, updated just above.
				myMap.deltaTranslation(new PVector(sx, sy));

			}
		} else {

			if (graphWindow.insideWindow && !player.hasMouse()) {
				println("dragging graph");
				graphWindow.mouseDragged();
			} else {
				// The slider moves first, so the refreshed range below uses the handle's new
				// position.
				player.mouseDragged();
				// Refresh the render list
				updateTimeFrame(player.getBeginTimestep(),
						player.getBeginTimestep());
			}
		}

	}

	// The processing-provided gl object doesn't seem to have matrices
	// initialized the way I'd expect. glPosf's assumptions about the modelview
	// and projection matrices don't hold
	// unless I do this stuff first.
	public void initGL(GL2 gl) {

		// A null argument makes it fetch the GL2 object from Processing's current OpenGL renderer.
		if (gl == null)
			gl = ((PJOGL) ((PGraphicsOpenGL) g).pgl).gl.getGL2();

		gl.glMatrixMode(GL2.GL_PROJECTION);
		gl.glLoadIdentity();

		// An orthographic projection with top 0 and bottom height, so one unit is one pixel and y
		// grows downward, the same convention as Processing's 2D drawing calls.
		gl.glOrtho(0, width, height, 0, -1, 1);

		gl.glMatrixMode(GL2.GL_MODELVIEW);
		gl.glLoadIdentity();

		gl.glClearColor(0.0f, 0.0f, 0.0f, 0.0f);
		// With depth testing off, later drawing always lands over earlier drawing, so draw order
		// alone decides what is on top.
		gl.glDisable(GL.GL_DEPTH_TEST);

	}

	public void mouseMoved() {
		// The slider updates its hover flag and handle cursor, and the panel sets the cursor for
		// its strips.
		player.mouseMoved();
		testTicket.mouseMoved();
	}

	public void mousePressed() {
		// Every press goes to all three components; each one tests its own hit area.
		graphWindow.mouseClicked();
		testTicket.mouseClicked();
		player.mousePressed();
	}

	public void mouseReleased() {
		// These flags latch true while the button is held, so the release is the one place that
		// ends a window drag or a slider grab.
		graphWindow.insideWindow = false;
		mouseAction1 = false;
		mouseAction2 = false;
		mouseAnimDragged = false;

		// Restore the cursor
		cursor(ARROW);
	}

	// Wheel event handler
	public void mouseWheel(int delta) {

		// Turns a wheel count into a zoom step with mag = scaleFactor * delta. Example at theScale
		// 1: delta -1 gives 2, so deltaDiff is +1 and the map zooms in; delta 1 gives 0, which is
		// clamped to MIN_SCALE 0.04, so deltaDiff is -0.96 and the map zooms out.
		float mag = 0.0f, deltaDiff = 0.0f;

		mag = scaleFactor * delta;

		float oldScale = theScale;
		theScale = theScale + mag;

		if (theScale < MIN_SCALE) {
			theScale = MIN_SCALE;
		} else if (MAX_SCALE > 0) {
			if (theScale > MAX_SCALE) {
				theScale = MAX_SCALE;
			}
		}

		// The change that actually happened after clamping; ModestMap looks only at its sign,
		// while SimpleMap uses the value to rebuild the old scale.
		deltaDiff = theScale - oldScale;

		// Adjust the map scale
		myMap.deltaScale(deltaDiff);

	}

	// Processing 2 hands the wheel to this handler; its count has the sign of the rotation
	public void mouseWheel(MouseEvent event) {
		mouseWheel(event.getCount());
	}

	public void initializeWindows() {
		// The graph window starts at (0, 290) and is 200 by 200, including its 15 px status bar.
		graphWindow = new GraphVis(0f, 290f, 200, 200, graphInAir);
	}

	public void createGraph() {
		// Reads the statistics FlightData compiled while loading; its maxData sets the graph's
		// vertical range.
		graphInAir = new Grapher(theData.getStats());
	}

	public void keyPressed() {
		switch (key) {
		case 'm':
			// Cycles road, aerial and hybrid tiles while keeping the current view.
			myMap.nextProvider();
			break;
		}
	}

	/**
	 * Passes a range to the vis only when it differs from the last one, so the render list is
	 * rebuilt and the interpolation timer reset only on a real index change, not on every frame
	 * while playing or dragging.
	 */
	public void updateTimeFrame(int beginT, int endT) {
		if (beginT != this.beginT || endT != this.endT) {
			vis.updateTimesteps(beginT, endT);
			this.beginT = beginT;
			this.endT = endT;
		}
	}

	/**
	 * Picks a random starting position in the flight map's iteration order and copies up to 90
	 * records from there. Example: with 1000 flights and a start of 950, only 50 remain, so 50 are
	 * taken. HashMap order is not insertion order, so the selection does not follow time.
	 */
	public void getRandomFlights() {

		// Rounding random(0, count - 1) yields a start index from 0 to count - 1.
		int beginIndex = round(random(0, theData.getFlightCount() - 1));
		Iterator it = theData.getFlightRecords().entrySet().iterator();

		for (int i = 0; i < beginIndex; i++) {
			it.next();
		}

		// Cleared first so a repeated call replaces the earlier selection instead of adding to it.
		randomFlights.clear();

		for (int i = 0; i < 90 && it.hasNext(); i++) {

			Map.Entry me = (Map.Entry) it.next();

			FlightRecord curFlight = (FlightRecord) me.getValue();

			randomFlights.add(curFlight);
		}
	}

	/**
	 * ControlP5 calls this for each button press; the switch uses the controller id set with
	 * setId, not the button value. Id -1 is select-all, 1000 to 1002 are clustering, 2001 to 2003
	 * are the tile providers, 3000 is the reach view, and 6001 to 6003 are direction filters. Any
	 * other id is an airline index.
	 */
	public void controlEvent(ControlEvent theEvent) {
		switch (theEvent.controller().id()) {
		case -1:
			testTicket.selectAll();
			break;
		case 1000:
			// button1 mirrors FlightVis's clustering state so the button colour matches it.
			button1 = !button1;
			vis.toggleClustering();
			toggleButton(theEvent.controller(), button1);
			break;
		case 1001:
			// The + button (id 1001) halves the grid cell size, giving more and smaller cells; the
			// - button doubles it.
			vis.decreaseGridSize();
			break;
		case 1002:
			vis.increaseGridSize();
			break;
		case 2001:
			// The provider buttons act as a radio group: the chosen one is shown pressed and the
			// other two released.
			myMap.setProvider(HYBRID_MAP);
			toggleButton(b6Con, false);
			toggleButton(b5Con, false);
			toggleButton(b4Con, true);
			break;
		case 2002:
			myMap.setProvider(SATELLITE_MAP);
			toggleButton(b6Con, false);
			toggleButton(b5Con, true);
			toggleButton(b4Con, false);
			break;
		case 2003:
			myMap.setProvider(ROAD_MAP);
			toggleButton(b6Con, true);
			toggleButton(b5Con, false);
			toggleButton(b4Con, false);
			break;
		case 3000:
			// Reach view flips on each press, and its button colour follows the new state.
			enableReachVis = !enableReachVis;
			toggleButton(b7Con, enableReachVis);
			break;
		case 6001:
			// Direction buttons form a radio group as well; passesFilter reads the new
			// flightFilter on the next frame.
			flightFilter = FILTER_DEPARTING;
			toggleButton(filterDeparting, true);
			toggleButton(filterArriving, false);
			toggleButton(filterAll, false);
			flightFilter = FILTER_DEPARTING;
			break;
		case 6002:
			flightFilter = FILTER_ARRIVING;
			toggleButton(filterDeparting, false);
			toggleButton(filterArriving, true);
			toggleButton(filterAll, false);
			flightFilter = FILTER_ARRIVING;
			break;
		case 6003:
			flightFilter = FILTER_DEPARTING;
			toggleButton(filterDeparting, false);
			toggleButton(filterArriving, false);
			toggleButton(filterAll, true);
			flightFilter = FILTER_ALL;
			break;
		default:
			// Airline buttons carry their index in the sorted airline list as their id, so the id
			// maps straight back to the name; the new filter state returned by the toggle picks
			// the button colours.
			String airlineName = theData.getAirlineName(theEvent.controller()
					.id());
			if (theData.toggleAirlineFilter(airlineName)) {
				setButtonActive(theEvent.controller());
			} else {
				setButtonDisable(theEvent.controller());
			}
			break;
		}
	}

	/**
	 * Creates the clustering, reach and provider buttons in the lower right and the direction
	 * buttons at the upper left, then gives them the ids controlEvent dispatches on. The second
	 * addButton argument is the button value, and setId replaces the id afterwards, which is why
	 * values and ids differ. The top row sits at y = height - 100 = 668, and the provider row at
	 * height - 80 = 688.
	 */
	public void addClusteringButtons() {
		b1Con = controlP5
				.addButton("Enable Clustering", 1000, width - 120,
						height - 40 - 40 - 20, 85, 15);
		// The + and - buttons are 10 px wide and sit side by side at the right edge of the
		// clustering row.
		b2Con = controlP5.addButton("+", 1001, width - 30, height - 40 - 40
				- 20, 10, 15);
		b3Con = controlP5.addButton("-", 1002, width - 15, height - 40 - 40
				- 20, 10, 15);
		b7Con = controlP5.addButton("Show Airline Reach", 3002, width - 30
				- 85 - 120, height - 40 - 40 - 20, 100, 15);
		b4Con = controlP5.addButton("Hybrid Map", 2000, width - 255, height
				- 40 - 20 - 20, 80, 15);
		b5Con = controlP5.addButton("Aerial Map", 2001, width - 170, height
				- 40 - 20 - 20, 80, 15);
		b6Con = controlP5.addButton("Road Map", 2002, width - 85, height - 40
				- 20 - 20, 80, 15);

		// The three direction buttons are stacked 18 px apart at x 7, below the area the closed
		// airline panel covers.
		filterDeparting = controlP5
				.addButton("From O'Hare", 2000, 7, 203, 80, 15);
		filterArriving = controlP5.addButton("To O'Hare", 2000, 7, 221, 80, 15);
		filterAll = controlP5.addButton("All", 2000, 7, 239, 80, 15);
		filterDeparting.setId(6001);
		filterArriving.setId(6002);
		filterAll.setId(6003);
		// All starts pressed, matching the FILTER_ALL that setup assigns.
		toggleButton(filterAll, true);
		toggleButton(filterDeparting, false);
		toggleButton(filterArriving, false);

		b1Con.setId(1000);
		b2Con.setId(1001);
		b3Con.setId(1002);
		toggleButton(b1Con, false);
		toggleButton(b2Con, false);
		toggleButton(b3Con, false);
		b4Con.setId(2001);
		b5Con.setId(2002);
		b6Con.setId(2003);
		b7Con.setId(3000);
		// Hybrid starts pressed, matching ModestMap's initial provider.
		toggleButton(b4Con, true);
		toggleButton(b5Con, false);
		toggleButton(b6Con, false);
		toggleButton(b7Con, false);
	}

	/**
	 * Loads each logo from data/logos and records each file name's index, so a logo can be found
	 * by airline name plus ".gif"; an airline without an entry simply shows no logo.
	 */
	public void loadLogosIntoMemory() {
		logo = new HashMap();
		logoImg = new PImage[AIRLINE_LOGOS_PIC.length];
		for (int i = 0; i < AIRLINE_LOGOS_PIC.length; i++) {
			logoImg[i] = loadImage("logos" + "/" + AIRLINE_LOGOS_PIC[i]);
			logo.put(AIRLINE_LOGOS_PIC[i], i);
		}
	}

	/**
	 * Groups the flights of one airline; it is created with the airline's first flight, so its
	 * list is never empty.
	 */
	class AirlineRecord {
		private String airlineName;
		private ArrayList listOfFlights;

		AirlineRecord(String airline, FlightRecord firstFlight) {
			airlineName = airline;

			listOfFlights = new ArrayList();
			listOfFlights.add(firstFlight);
		}

		public void addFlight(FlightRecord newFlight) {
			listOfFlights.add(newFlight);
		}

		public String getAirlineName() {
			return airlineName;
		}

		public int getFlightCount() {
			return listOfFlights.size();
		}

		/**
		 * flightIndex must lie between 0 and getFlightCount() - 1.
		 */
		public FlightRecord getFlightRecord(int flightIndex) {
			return (FlightRecord) listOfFlights.get(flightIndex);
		}
	}

	// Animation control of the time frame
	class AnimationControl {
		/**
		 * The bottom bar of the window; x and y are its top-left corner, with y = height -
		 * ANIMATION_CONTROL_HEIGHT, which is 728 in a 768 px window.
		 */
		private int x, y;
		private int animationWidth;
		private int animationHeigth = ANIMATION_CONTROL_HEIGHT;
		private int animationColor;
		private int animationLinesColor;
		public boolean insideAnimation;
		private boolean isPlayPushed;
		private PFont daysFont;
		boolean graphMaximized;
		private int playButtonPosY, stopButtonPosY;
		private TimeFrame selectedTime;
		private float timestepLength; // Slider pixels per timestep
		private GraphVis theVis;

		/**
		 * Seconds into the hover fade, kept between 0 and ANIMATION_COLOR_SPEED: it rises while
		 * the cursor is over the bar and falls after the cursor leaves.
		 */
		float interpolateTimer;
		
		AnimationControl(GraphVis theVis) {
			animationWidth = width;
			x = 0;
			y = height - ANIMATION_CONTROL_HEIGHT;
			animationColor = COLOR_BLACK_TRANSPARENT;
			insideAnimation = false;
			animationLinesColor = COLOR_WHITE_TRANSPARENT;
			isPlayPushed = false;
			playButtonPosY = height - animationHeigth + 20;
			stopButtonPosY = height - animationHeigth + 25;
			selectedTime = new TimeFrame();
			interpolateTimer = 0;

			// The slider spans 960 px (1010 - 50), so this is pixels per timestep; e.g. 1920
			// timesteps give 0.5 px each.
			timestepLength = 960.0f / theData.getTimestepCount();

			daysFont = loadFont("SansSerif-9.vlw");

			graphMaximized = false;

			this.theVis = theVis; // to know whether the graph window is
									// maximized or minimized
		}

		// To know if the time slider is being dragged
		public boolean hasMouse() {
			// Reads the applet-wide flag that TimeFrame.mousePressed sets when the handle is
			// grabbed.
			return mouseAction1;
		}

		public void setTimesteps(int beginT, int endT) {
			selectedTime.setTimeFrameIndexes(beginT, endT);
		}

		/**
		 * Fades the bar colour, draws day and hour ticks, the play or pause button and the handle,
		 * then advances the handle if playing. Fade example: 0.75 s after the cursor enters, the
		 * timer is halfway to 1.5 s, so the colour lies halfway between the translucent and the
		 * darker black.
		 */
		public void render(float elapsedTime) {
			smooth();

			noStroke();
			if (insideAnimation) {
				if (interpolateTimer < ANIMATION_COLOR_SPEED) {
					interpolateTimer += elapsedTime;
					if (interpolateTimer > ANIMATION_COLOR_SPEED) {
						interpolateTimer = ANIMATION_COLOR_SPEED;
					}
					float interValue = map(interpolateTimer, 0,
							ANIMATION_COLOR_SPEED, 0, 1);
					animationColor = lerpColor(COLOR_BLACK_TRANSPARENT,
							COLOR_BLACK, interValue);
				} else {
					// Already at the top of the fade: the timer stays pinned and the colour stays
					// solid.
					interpolateTimer = ANIMATION_COLOR_SPEED;
					animationColor = COLOR_BLACK;
				}

			} else {
				if (interpolateTimer > 0) {
					interpolateTimer -= elapsedTime;
					if (interpolateTimer < 0) {
						interpolateTimer = 0;
					}
					float interValue = map(interpolateTimer, 0,
							ANIMATION_COLOR_SPEED, 0, 1);
					animationColor = lerpColor(COLOR_BLACK_TRANSPARENT,
							COLOR_BLACK, interValue);
				} else {
					interpolateTimer = 0;
					animationColor = COLOR_BLACK_TRANSPARENT;
				}
			}

			fill(animationColor);
			rect(0, y, animationWidth, animationHeigth);

			drawDays();
			drawAnimationControlButtons();
			// The handle gets the graph window's state so it can draw a guide line up to the graph
			// only while the window is maximized.
			selectedTime.render(theVis.getIsWindowMaximized(),
					theVis.getIsWindowMinimized());
			if (isPlayPushed) {
				playAnimation(elapsedTime);
			}

		}

		private boolean isAnimationPlaying() {
			return isPlayPushed;
		}

		/**
		 * Moves the handle so that one timestep passes every ANIMATION_TIMESTEP_SPEED (0.28)
		 * seconds. Example: at 0.5 px per timestep and a 0.016 s frame, 0.016 * 0.5 / 0.28 ≈ 0.029
		 * px, which advanceSlider accumulates. Once the handle hits the end, advanceSlider returns
		 * false, and that stops playback.
		 */
		private void playAnimation(float deltaTime) {
			float timeToPass = (deltaTime * timestepLength)
					/ ANIMATION_TIMESTEP_SPEED;
			isPlayPushed = selectedTime.advanceSlider(timeToPass);
		}

		/**
		 * Draws eight day columns. step = round(960 / 8) = 120, so day lines sit at x 50, 170,
		 * ..., 890, each with its ANIMATION_DAY name underneath and hour ticks from drawTime.
		 */
		private void drawDays() {
			float posX = ANIMATION_FIRST_DAY_POS_X;
			float posY1 = height - animationHeigth + 8;
			float posY2 = height - 10;
			int step = round(
					(ANIMATION_LAST_DAY_POS_X - ANIMATION_FIRST_DAY_POS_X) / 8);
			for (int i = 0; i < 8; i++) {
				strokeWeight(2);
				stroke(animationLinesColor);
				line(round(posX), round(posY1), round(posX), round(posY2));

				drawTime(posX, step);

				noStroke();
				fill(255);
				textAlign(CENTER, TOP);
				textFont(daysFont);
				textSize(9);
				text(ANIMATION_DAY[i], round(posX), round(posY2));

				posX += step;
			}
		}

		/**
		 * width here is the day column width and hides the applet field. step = round(120 / 23)
		 * uses integer division first and gives 5, so 23 ticks are placed 5 px apart, starting 5
		 * px right of the day line.
		 */
		private void drawTime(float posX, int width) {
			strokeWeight(1);
			int step = round(width / 23);
			posX += step;
			int posY1 = height - animationHeigth + 30;
			int posY2 = height - 30;
			for (int i = 0; i < 23; i++) {
				// posY1 lies below posY2, so an ordinary tick spans height - 22 to height - 18 (4
				// px), while the twelfth of the 23 ticks spans height - 29 to height - 11 (18 px).
				if (i == 11) {
					line(round(posX), posY1 - 1, round(posX), posY2 + 1);
				} else {
					line(round(posX), posY1 - 12, round(posX), posY2 + 12);
				}
				posX += step;
			}

		}

		private void drawAnimationControlButtons() {
			// PLAY BUTTON
			pushMatrix();
			// Both buttons are drawn around the origin after this move to x 10, 10 px below the
			// bar's top; only one of play or pause is shown.
			translate(PLAY_BUTTON_POS_X, height - animationHeigth + 10);
			if (!isPlayPushed) {
				drawPlayButton();
			} else {
				drawPauseButton();
			}
			popMatrix();
		}

		/**
		 * A right-pointing triangle 15 px wide and 20 px tall.
		 */
		private void drawPlayButton() {
			noStroke();
			smooth();
			fill(animationLinesColor);
			beginShape();
			vertex(0, 0);
			vertex(0, PLAY_BUTTON_HEIGHT);
			vertex(PLAY_BUTTON_WIDTH, PLAY_BUTTON_HEIGHT / 2);
			endShape();
		};

		// TODO drawStopButton()
		private void drawStopButton() {

		};

		/**
		 * Two bars, each 5 px wide (15 / 3), at x 0 and 10, leaving a 5 px gap between them.
		 */
		private void drawPauseButton() {
			noStroke();
			smooth();
			fill(animationLinesColor);
			rect(0, 0, PAUSE_BUTTON_WIDTH / 3, PLAY_BUTTON_HEIGHT);
			rect(2 * PAUSE_BUTTON_WIDTH / 3, 0, PAUSE_BUTTON_WIDTH / 3,
					PLAY_BUTTON_HEIGHT);
		};

		public void mouseMoved() {
			// Strict bounds: a cursor exactly on the bar's top edge counts as outside. The flag
			// drives the fade and the applet's drag routing.
			if (mouseX > x && mouseX < x + animationWidth && mouseY > y
					&& mouseY < height) {
				insideAnimation = true;
			} else {
				insideAnimation = false;
			}

			selectedTime.mouseMoved();

		}

		public void mousePressed() {
			// A press within the play button's horizontal span (x 10 to 25) anywhere in the bar's
			// height toggles play and drops the fractional carry; any other press in the bar may
			// grab the handle.
			if (mouseX > PLAY_BUTTON_POS_X
					&& mouseX < PLAY_BUTTON_POS_X + PLAY_BUTTON_WIDTH
					&& mouseY > height - ANIMATION_CONTROL_HEIGHT) {
				isPlayPushed = !isPlayPushed;
				selectedTime.resetAnim();
			} else if (mouseY > height - ANIMATION_CONTROL_HEIGHT) {
				selectedTime.mousePressed();
			}
		}

		public void mouseDragged() {
			selectedTime.mouseDragged();
		}

		public int getBeginTimestep() {
			// Maps the handle position plus the fractional carry animAccum from the 50 to 1010 px
			// span onto 0 to timestepCount - 1, then rounds. Example: with 1921 timesteps, x 530
			// is halfway and gives 960. The clamp keeps the index valid when the handle sits at or
			// past 1010.
			int value = round(map(selectedTime.startingCoordX
					+ selectedTime.animAccum, ANIMATION_FIRST_DAY_POS_X,
					ANIMATION_LAST_DAY_POS_X, 0,
					theData.getTimestepCount() - 1));
			if (value > theData.getTimestepCount() - 1) {
				value = theData.getTimestepCount() - 1;
			}
			return value;

		}

		public int getEndTimestep() {
			// Same mapping for the end handle, without a fractional carry.
			int value = round(map(selectedTime.endingCoordX,
					ANIMATION_FIRST_DAY_POS_X, ANIMATION_LAST_DAY_POS_X, 0,
					theData.getTimestepCount() - 1));
			if (value > theData.getTimestepCount() - 1) {
				value = theData.getTimestepCount() - 1;
			}
			return value;
		}

	}

	/**
	 * A filled rectangle at (x, y) whose fill colour is set by subclasses; StatusBar and Window
	 * build on it.
	 */
	class Box {
		protected float x, y;
		protected int boxWidth, boxHeight;
		protected int boxColor;
		protected int boxStroke;

		Box(float x, float y, int boxWidth, int boxHeight) {
			this.x = x;
			this.y = y;
			this.boxWidth = boxWidth;
			this.boxHeight = boxHeight;
		}

		public void render() {
			noStroke();
			fill(boxColor);
			rect(x, y, boxWidth, boxHeight);
		}

		public void setX(float posX) {
			// Negative x values are clamped to 0; StatusBar overrides this so its bar can follow a
			// window past the left edge.
			if (posX >= 0) {
				x = posX;
			} else {
				x = 0;
			}
		}

		public void setY(float posY) {
			y = posY;
		}

		public void setBoxHeight(int height) {
			// Negative heights are stored as 0.
			if (height >= 0) {
				boxHeight = height;
			} else {
				boxHeight = 0;
			}
		}

		public void setBoxWidth(int width) {
			boxWidth = width;
		}

		public int getBoxWidth() {
			return boxWidth;
		}
	}

	/**
	 * Five colours from light to dark, all at alpha 187, forming the clustering heat scale.
	 */
	int[] colorSteps = { color(246, 212, 189, 187), color(239, 155, 120, 187),
			color(232, 74, 44, 187), color(143, 45, 25, 187),
			color(77, 19, 9, 187) };
	/**
	 * Built by the first Clustering and then shared: 50 interpolated colours between each pair of
	 * steps, 4 × 50 = 200 entries.
	 */
	int[] colorScale = null;

	/**
	 * Counts plane screen positions in a square grid and paints each non-empty cell with a heat
	 * colour scaled between the smallest and largest counts. FlightVis calls resetGrid, then
	 * addData for each drawn plane, then render, every frame.
	 */
	class Clustering {

		private int gridSize;
		private int numberOfGridsX;
		private int numberOfGridsY;
		private int[] numberOfDataInEachGrid;
		private boolean isGridEnabled;

		Clustering(int gridSize) {
			this.gridSize = gridSize;
			setGridSize(gridSize);
			isGridEnabled = false;
			// Build the shared color scale once, interpolating between the steps
			if (colorScale == null) {
				colorScale = new int[(colorSteps.length - 1) * 50];
				for (int i = 0; i < colorSteps.length - 1; i++) {
					for (int j = 0; j < 50; j++) {
						// Blending happens in HSB, so the hue moves around the colour wheel
						// between steps instead of mixing channels straight.
						colorScale[i * 50 + j] = lerpColor(colorSteps[i],
								colorSteps[i + 1], ((float) j) / 50f,
								HSB);
					}
				}
			}

		}

		private int calculateColor(float inter) {
			// inter 0 picks the first entry and 1 the last (index 199); e.g. 0.5 maps to 99.5,
			// which rounds to 100.
			int index = round(map(inter, 0, 1, 0, colorScale.length - 1));
			return colorScale[index];
		}

		public void setGridSize(int gridSize) {

			this.gridSize = gridSize;
			// Cells cover the whole window, rounding up. Example: size 100 on 1024 × 768 gives 10
			// + 1 columns and 7 + 1 rows, 88 cells. The count array is replaced, so earlier counts
			// are dropped.
			numberOfGridsX = width / this.gridSize;
			numberOfGridsY = height / this.gridSize;

			if (width % this.gridSize != 0) {
				numberOfGridsX++;
			}
			if (height % this.gridSize != 0) {
				numberOfGridsY++;
			}

			numberOfDataInEachGrid = new int[numberOfGridsX * numberOfGridsY];
		}

		public void increaseGridSize() {
			// Doubles while the size is below half the width: from 100 it goes to 200, 400 and
			// then 800, after which 800 is not below 512 and nothing changes.
			if (gridSize < width / 2) {
				gridSize *= 2;
				setGridSize(gridSize);
			}
		}

		public void decreaseGridSize() {
			// Halves with integer division while above 10: 100, 50, 25, 12, then 6, where it
			// stops.
			if (gridSize > CLUSTERING_DEFAULT_GRID_MIN_SIZE) {
				gridSize /= 2;
				setGridSize(gridSize);
			}
		}

		public void render() {

			if (isGridEnabled) {
				int intensity = 0;
				// Minimum and maximum come from this frame's counts, and empty cells take part, so
				// with any empty cell the minimum is 0.
				int maxValue = max(numberOfDataInEachGrid);
				int minValue = min(numberOfDataInEachGrid);
				noStroke();
				for (int i = 0; i < numberOfGridsY; i++) {
					for (int j = 0; j < numberOfGridsX; j++) {
						int dataValue = numberOfDataInEachGrid[i * numberOfGridsX
								+ j];
						intensity = calculateColor(map(dataValue, minValue,
								maxValue, 0, 1));
						fill(intensity);
						if (dataValue > 0) {
							// Empty cells are skipped, leaving the map visible there.
							rect(j * gridSize, i * gridSize, this.gridSize,
									this.gridSize);
						}
					}
				}
			}
		}

		public boolean isGridEnabled() {
			return isGridEnabled;
		}

		public void toggleGridEnabled() {
			isGridEnabled = !isGridEnabled;
		}

		public void addData(float x, float y) {

			// Only points strictly inside the window are counted. The cell index is row × columns
			// + column; e.g. (250, 130) with size 100 falls in column 2, row 1, index 13.
			if (x > 0 && y > 0 && x < width && y < height) {

				int kx = (int) (x / gridSize);
				int ky = (int) (y / gridSize);

				try {
					numberOfDataInEachGrid[ky * numberOfGridsX + kx]++;
				} catch (Exception e) {
					println("X: " + x + " Y: " + y);
				}
			}
		}

		public void resetGrid() {
			// A fresh zeroed array of the same size each frame, so counts never carry over between
			// frames.
			numberOfDataInEachGrid = new int[numberOfGridsX * numberOfGridsY];
		}
	}

	/**
	 * Matches log file names of the form ORD.NN-NN-NNNN-NN-NN.log and captures, in order, the
	 * groups parseTimestep reads as month, day, year, hour and minute.
	 */
	Pattern timestepRegex = Pattern
			.compile("ORD\\.(\\d{2}+)\\-(\\d{2}+)\\-(\\d{4}+)\\-(\\d{2}+)\\-(\\d{2}+)\\.log");

	/**
	 * Matches one flight element's attributes in this fixed order and captures the numeric id, the
	 * flight number (letters or digits, a space, digits), the airline name, latitude, longitude,
	 * an integer bearing, and a 0 or 1 departure flag. appendToFlightRecord uses matches(), so the
	 * whole piece must match.
	 */
	Pattern xmlRegex = Pattern
			.compile("<Flight\\s+Id=\"([\\d]+)\"\\s+Flight=\"([A-Z\\d]+\\s\\d+)\"\\s+Airline=\"([\\d\\w\\s\\-,\\.]+)\"\\s+Latitude=\"([-]?[\\d]+\\.[\\d]+)\"\\s+Longitude=\"([-]?[\\d]+\\.[\\d]+)\"\\s+Bearing=\"(\\d+)\"\\s+IsDep=\"([01])\"");

	// Singleton idiom for the FlightData
	static FlightData instance = null;

	// The data storage class for the flights
	class FlightData {
		/**
		 * Owns all parsed state: timesteps in file order, flightRecords keyed by numeric flight
		 * id, airlineRecords keyed by airline name, the sorted airlineList whose positions are the
		 * airline button ids, and airlineFilter mapping each name to its on or off Boolean.
		 */
		private String flightsDir;

		private ArrayList timesteps;
		private HashMap flightRecords;
		private HashMap airlineRecords;

		private ArrayList airlineList;
		private HashMap airlineFilter;

		TimeSeries stats;

		FlightData(String leFlightsDir) {
			// Registered as the shared instance before loading, because appendFixation calls
			// getDataInstance to reach timesteps while files are still being read. If the folder
			// cannot be listed, every collection stays empty and stats stays null.
			instance = this;
			timesteps = new ArrayList();
			flightRecords = new HashMap();
			airlineRecords = new HashMap();
			airlineList = new ArrayList();
			airlineFilter = new HashMap();

			// dataPath resolves against the sketch's data folder, and File.list returns null when
			// the path is not a readable directory.
			String[] fileList = new File(dataPath(leFlightsDir)).list();

			flightsDir = new String(leFlightsDir);

			if (fileList == null) {
				println("Could not open directory: " + leFlightsDir);
			}

			else {

				println("Found: " + fileList.length + " data files.");
				int startMS = millis();

				// Names are sorted as strings before loading, and timestep indexes follow that
				// order.
				loadData(sort(fileList));

				sortAirlineList();

				println("Data loading complete. Loading took: "
						+ ceil((millis() - startMS) / 1000.0f) + " seconds");
				println("Found: " + airlineList.size() + " airlines");

				int sStartMS = millis();
				println("Calculating statistics.");
				compileStatistics();
				println("Statistics calculated. Took: "
						+ (ceil((millis() - sStartMS) / 1000.0f)) + " seconds");
			}

		}

		public int getTimestepCount() {
			return timesteps.size();
		}

		public Timestep getTimestep(int index) {
			return (Timestep) timesteps.get(index);
		}

		public int getFlightCount() {
			return flightRecords.size();
		}

		public HashMap getFlightRecords() {
			return flightRecords;
		}

		public int getAirlineCount() {
			return airlineList.size();
		}

		public String getAirlineName(int index) {
			return (String) airlineList.get(index);
		}

		// To access whether a filter is enabled for an airline
		public boolean getAirlineFilter(String airline) {
			// The airline must have been seen during loading; an unknown name has no entry in the
			// map.
			return ((Boolean) airlineFilter.get(airline)).booleanValue();
		}

		public boolean toggleAirlineFilter(String airline) {
			// Flips the stored state and returns the new value, which controlEvent uses to colour
			// the button.
			boolean value = !((Boolean) airlineFilter.get(airline))
					.booleanValue();

			airlineFilter.put(airline, new Boolean(value));

			return value;

		}

		public void setAirlineFilter(String airline, boolean state) {
			airlineFilter.put(airline, new Boolean(state));
		}

		/**
		 * For each file whose name parses to a date, creates the next Timestep and feeds every
		 * flight element in it to appendToFlightRecord. Names that do not match are skipped
		 * without a timestep, so the indexes stay contiguous.
		 */
		private void loadData(String[] fileList) {
			for (int i = 0; i < fileList.length; i++) {

				Date fileDate = parseTimestep(fileList[i]);

				if (fileDate != null) {

					// A timestep's index is its position in the sorted list of names, which is time
					// order. Every later lookup by index, including the slider and the day math,
					// uses this order.
					Timestep theTimestep = new Timestep(fileDate,
							timesteps.size());

					timesteps.add(theTimestep);

					// Read relative to the data folder; a file that cannot be read yields null and
					// adds no fixations, though its timestep remains.
					String[] lines = loadStrings(flightsDir + "/"
							+ fileList[i]);

					if (lines != null) {
						for (int j = 0; j < lines.length; j++) {

							// Lines shorter than 15 characters are skipped; a longer line may hold
							// several elements, so it is cut at each " />" and each piece is
							// matched on its own.
							if (lines[j] != null && lines[j].length() >= 15) {
								String[] strSplit = split(lines[j], " />");

								// The raw line is dropped from the array once split, so only the
								// pieces stay referenced while the file is processed.
								lines[j] = null;

								for (int k = 0; k < strSplit.length; k++) {

									FlightRecord existingFlightRecord = appendToFlightRecord(
											theTimestep, strSplit[k]);

									// A null means the piece did not match; the closing results
									// tag is expected there and is not reported.
									if (existingFlightRecord == null) {
										if (!strSplit[k]
												.startsWith("</Results>")) {
											println("Non matching line: "
													+ strSplit[k]
													+ " in file " + fileList[i]);

										}

									} else {
										// Add it to the timestep
										theTimestep
												.addFixation(
														existingFlightRecord,
														existingFlightRecord
																.getLastFixation());
									}

								}
							}
						}
					}

				}
			}
		}

		/**
		 * Sorts airline names alphabetically, so airline index i, used for the button ids and the
		 * panel order, is alphabetic.
		 */
		private void sortAirlineList() {
			String[] AIRLINES = new String[airlineList.size()];

			for (int i = 0; i < airlineList.size(); i++) {
				AIRLINES[i] = (String) airlineList.get(i);
			}

			AIRLINES = sort(AIRLINES);

			airlineList.clear();
			for (int i = 0; i < AIRLINES.length; i++) {
				airlineList.add(AIRLINES[i]);
			}

		}

		private Date parseTimestep(String timeStepStr) {

			Matcher m = timestepRegex.matcher(timeStepStr);

			if (!m.matches()) {
				return null;
			}

			int month = Integer.parseInt(m.group(1));
			int day = Integer.parseInt(m.group(2));
			int year = Integer.parseInt(m.group(3));
			int hour = Integer.parseInt(m.group(4));
			int minute = Integer.parseInt(m.group(5));

			// java.util.Date's deprecated constructor treats year as an offset from 1900 and month
			// as zero-based. The year is passed as it is; the month is made zero-based, so the last
			// day of a month does not roll over into the next one.
			return new Date(year, month - 1, day, hour, minute);

		}

		/**
		 * Parses one element into a fixation and attaches it to its flight, creating the flight on
		 * first sight and registering it with its airline. Returns the record, or null when the
		 * text does not match.
		 */
		private FlightRecord appendToFlightRecord(Timestep theTimestep,
				String strData) {

			Matcher m = xmlRegex.matcher(strData);

			if (!m.matches()) {
				return null;
			}

			int IntFlightID = Integer.parseInt(m.group(1));
			String FlightID = m.group(2);
			String Airline = m.group(3);
			float Lat = Float.parseFloat(m.group(4));
			float Lng = Float.parseFloat(m.group(5));
			int Bearing = Integer.parseInt(m.group(6));
			boolean IsDep = m.group(7).startsWith("1");
			boolean isNewFlight = false;

			// Position is stored as (longitude, latitude), the x and y order every geo2screen call
			// expects.
			FlightFixation newFixation = new FlightFixation(theTimestep,
					new PVector(Lng, Lat), Bearing);
			FlightRecord theRecord = getFlightRecord(IntFlightID);

			if (theRecord == null) {
				// A new flight
				theRecord = new FlightRecord(IntFlightID, FlightID, Airline,
						IsDep, newFixation);

				addFlightRecord(IntFlightID, theRecord);
				isNewFlight = true;

			} else {
				// A provisional index; appendFixation resets it after inserting any filled-in
				// fixations.
				newFixation.updateFixationIndex(theRecord.getFixationCount());
				theRecord.appendFixation(newFixation);
			}

			// Check if airline already exists
			if (isNewFlight) {
				AirlineRecord al = lookupAirlineRecord(Airline);
				if (al == null) {
					// Create new Airline record
					AirlineRecord newAirline = new AirlineRecord(Airline,
							theRecord);
					airlineList.add(new String(Airline));
					airlineFilter.put(new String(Airline), true);
					addAirlineRecord(newAirline);
				} else {
					al.addFlight(theRecord);
				}
			}

			return theRecord;

		}

		private void addFlightRecord(int flightID, FlightRecord theRecord) {
			flightRecords.put(flightID, theRecord);
		}

		private FlightRecord getFlightRecord(int flightID) {
			return (FlightRecord) flightRecords.get(flightID);
		}

		public AirlineRecord lookupAirlineRecord(String airline) {
			return (AirlineRecord) airlineRecords.get(airline);
		}

		public void addAirlineRecord(AirlineRecord newAirline) {
			airlineRecords.put(newAirline.getAirlineName(), newAirline);
		}

		/**
		 * Builds one bucket list per timestep with three counters: departing, arriving and total
		 * in the air. A flight counts at every timestep from its first to its last fixation
		 * inclusive; e.g. a departing flight seen from timestep 10 to 14 adds 1 to buckets 0 and 2
		 * at five timesteps.
		 */
		private void compileStatistics() {
			stats = new TimeSeries();

			for (int i = 0; i < timesteps.size(); i++) {
				ArrayList theBuckets = new ArrayList();
				theBuckets.add(new Integer(0));
				theBuckets.add(new Integer(0));
				theBuckets.add(new Integer(0));

				stats.addTimestep("", theBuckets);
			}

			// Calculates the statistics
			int pNum = 0;
			for (Iterator i = getFlightRecords().entrySet().iterator(); i
					.hasNext();) {

				Map.Entry mEntry = (Map.Entry) i.next();
				FlightRecord pData = (FlightRecord) mEntry.getValue();

				int beginTimeStep = pData.getFixation(0).getFixationTimestep()
						.getTimestepIndex();
				int endTimeStep = pData.getLastFixation().getFixationTimestep()
						.getTimestepIndex();

				// The day index is (timestep + 1) / 12 / 24 with integer division, so one day
				// covers 288 timesteps; e.g. timestep 300 gives 301 / 12 = 25, then 25 / 24 = 1.
				// The daily arrays have eight slots, so the day must stay below 8.
				int beginDay = (beginTimeStep + 1) / 12;
				int endDay = (endTimeStep + 1) / 12;

				beginDay = round(beginDay / 24);
				endDay = round(endDay / 24);

				for (int j = beginTimeStep; j <= endTimeStep; j++) {
					// Departing (0) or arriving (1) planes
					stats.incrementInt(j, pData.isDeparting ? 0 : 1);
					stats.incrementInt(j, 2); // Total number of planes in the
												// sky
				}

				// For each day spanned, an arriving flight adds 1 to the inbound count and a
				// departing one adds 1 to the outbound count; the other call adds 0.
				for (int j = beginDay; j <= endDay; j++) {
					stats.incrementInDay(j, pData.isDeparting ? 0 : 1);
					stats.incrementOutDay(j, pData.isDeparting ? 1 : 0);
				}

				pNum++;
			}

			println(pNum + " went into statistics.");
		}

		public TimeSeries getStats() {
			return stats;
		}
	}

	// Interface to share data instance
	public FlightData getDataInstance() {
		// Returns the FlightData whose constructor ran last; inner classes use it to reach
		// timesteps without holding their own reference.
		return instance;
	}

	/**
	 * One position of one flight at one timestep. index is its place in the flight's path, and
	 * breakPath marks a point where the drawn line and the motion must jump instead of connecting,
	 * as at the ±180 longitude edge.
	 */
	class FlightFixation {
		private boolean breakPath;
		private int index;

		private Timestep timestep;
		private PVector position;
		private int bearing;

		FlightFixation(Timestep timestep, PVector position, int bearing) {
			this.timestep = timestep;
			this.position = position;
			this.bearing = bearing;
			index = 0;
			breakPath = false;
		}

		public Date getFixationDate() {
			return timestep.getDate();
		}

		public Timestep getFixationTimestep() {
			return timestep;
		}

		public int getFixationIndex() {
			return index;
		}

		public PVector getPosition() {
			return position;
		}

		public int getBearing() {
			return bearing;
		}

		public void updateFixationIndex(int arrayIndex) {
			index = arrayIndex;
		}

		public void setBreakPath(boolean value) {
			breakPath = value;
		}

		public boolean isBreaking() {
			return breakPath;
		}

	}

	// Implements the array of fixations
	class FlightRecord {
		/**
		 * A flight's path is an ordered list of fixations, with every timestep between two
		 * sightings filled in, and each fixation's index equal to its place in the list.
		 * currentPosition holds the screen point FlightVis computed for this frame.
		 */
		int flightId;
		String flightNumber;
		String airline;
		boolean isDeparting;
		PVector currentPosition;

		private ArrayList path; // Parejas de posiciones con indices de tiempo

		FlightRecord(int flightNum, String flightID, String airline,
				boolean isDeparting, FlightFixation firstFixation) {
			flightId = flightNum;
			path = new ArrayList();
			path.add(firstFixation);
			this.isDeparting = isDeparting;
			flightNumber = flightID;
			this.airline = airline;
			currentPosition = null;
		}

		private void interpolateAcrossPacific(int beginTime, int endTime,
				PVector oldGeoPos, PVector newGeoPos, boolean eastToWest) {
			FlightData data = getDataInstance();
			PVector oldPosition = myMap.geo2screen(oldGeoPos);
			PVector newPosition = myMap.geo2screen(newGeoPos);

			// The midpoint timestep is where the plane reaches the map edge; the next timestep
			// puts it on the opposite edge.
			int firstTime = (endTime + beginTime) / 2;

			PVector firstEdgePos = new PVector(eastToWest ? -180f : 180f, map(
					firstTime, beginTime, endTime, oldGeoPos.y, newGeoPos.y));

			PVector firstEdgeScreenPos = myMap.geo2screen(firstEdgePos);

			// Edge point on the other side of the date line
			PVector secondEdgePos = new PVector(eastToWest ? 180f : -180f, map(
					firstTime + 1, beginTime, endTime, oldGeoPos.y,
					newGeoPos.y));

			PVector secondEdgeScreenPos = myMap.geo2screen(secondEdgePos);

			// Make the computed fixations
			for (int i = beginTime + 1; i < firstTime; i++) {
				PVector geoPos = new PVector(map(i, beginTime, firstTime,
						oldGeoPos.x, firstEdgePos.x), map(i, beginTime,
						endTime, oldGeoPos.y, newGeoPos.y));

				// Heading from the screen-space slope: atan of dy/dx gives -90 to 90 degrees, then
				// 90 is added when moving toward larger longitude and subtracted otherwise,
				// covering the full circle for rotate. Flat eastward motion gives 0 + 90 = 90.
				int bearing = (int) degrees(atan((firstEdgeScreenPos.y - oldPosition.y)
						/ (firstEdgeScreenPos.x - oldPosition.x)));

				if (firstEdgePos.x > oldGeoPos.x) {
					bearing += 90;
				} else {
					bearing -= 90;
				}

				Timestep iTimestep = data.getTimestep(i);
				FlightFixation fixation = new FlightFixation(iTimestep, geoPos,
						bearing);
				fixation.updateFixationIndex(path.size());
				iTimestep.addFixation(this, fixation);
				path.add(fixation);
			}

			Timestep edgeTimestep = data.getTimestep(firstTime);
			// Both edge fixations get bearing 0 and the break flag, and each is registered with
			// its timestep so the plane shows at the edges.
			FlightFixation firstEdgeFixation = new FlightFixation(edgeTimestep,
					firstEdgePos, 0);
			firstEdgeFixation.updateFixationIndex(path.size());
			firstEdgeFixation.setBreakPath(true);
			edgeTimestep.addFixation(this, firstEdgeFixation);
			path.add(firstEdgeFixation);

			Timestep farEdgeTimestep = data.getTimestep(firstTime + 1);
			FlightFixation farEdgeFixation = new FlightFixation(farEdgeTimestep,
					secondEdgePos, 0);
			farEdgeFixation.updateFixationIndex(path.size());
			farEdgeFixation.setBreakPath(true);
			farEdgeTimestep.addFixation(this, farEdgeFixation);
			path.add(farEdgeFixation);

			// The second half starts two after the midpoint because the timestep after the
			// midpoint already holds the far-edge fixation.
			for (int i = firstTime + 2; i < endTime; i++) {
				PVector geoPos = new PVector(map(i, firstTime + 1, endTime,
						secondEdgePos.x, newGeoPos.x), map(i, beginTime,
						endTime, oldGeoPos.y, newGeoPos.y));

				int bearing = (int) degrees(atan((newPosition.y - secondEdgeScreenPos.y)
						/ (newPosition.x - secondEdgeScreenPos.x)));
				if (newGeoPos.x > secondEdgePos.x) {
					bearing += 90;
				} else {
					bearing -= 90;
				}

				Timestep iTimestep = data.getTimestep(i);
				FlightFixation fixation = new FlightFixation(iTimestep, geoPos,
						bearing);
				fixation.updateFixationIndex(path.size());
				iTimestep.addFixation(this, fixation);
				path.add(fixation);
			}

		}

		/**
		 * Appends a sighting after filling every timestep between the previous sighting and this
		 * one, so each timestep in the span holds a fixation for the animation to find. Long gaps
		 * across the ±180 line go through interpolateAcrossPacific, and other gaps are filled
		 * linearly in longitude and latitude.
		 */
		public void appendFixation(FlightFixation newFixation) {
			// Determine if we need interpolation

			int fixTimeIndex = newFixation.getFixationTimestep()
					.getTimestepIndex();
			int lastTimeIndex = getLastFixation().getFixationTimestep()
					.getTimestepIndex();

			// Geo position of the points
			PVector newGeoPos = newFixation.getPosition();
			PVector oldGeoPos = getLastFixation().getPosition();

			// Screen position of the points
			PVector newPosition = myMap.geo2screen(newGeoPos);
			PVector oldPosition = myMap.geo2screen(oldGeoPos);

			FlightData data = getDataInstance();

			// A crossing is assumed only when more than two timesteps are missing and the
			// longitudes sit far apart on opposite sides: the first test uses -90 and 90 as
			// limits, the second 60 and -90.
			if ((lastTimeIndex + 2 < fixTimeIndex)
					&& (oldGeoPos.x < -90 && newGeoPos.x > 90)) {

				interpolateAcrossPacific(lastTimeIndex, fixTimeIndex,
						oldGeoPos, newGeoPos, true); // In an East to west
														// crossing
			} else if ((lastTimeIndex + 2 < fixTimeIndex)
					&& (oldGeoPos.x > 60 && newGeoPos.x < -90)) {

				interpolateAcrossPacific(lastTimeIndex, fixTimeIndex,
						oldGeoPos, newGeoPos, false); // In a West to East
														// crossing

			} else {
				// Linear fill: with the last sighting at timestep 10 and the new one at 13,
				// fixations are added at 11 and 12, one third and two thirds of the way.
				for (int i = lastTimeIndex + 1; i < fixTimeIndex; i++) {
					Timestep iTimestep = data.getTimestep(i);
					PVector newPos = new PVector(map(i, lastTimeIndex,
							fixTimeIndex, oldGeoPos.x, newGeoPos.x), map(i,
							lastTimeIndex, fixTimeIndex, oldGeoPos.y,
							newGeoPos.y));

					// Compute the heading value
					int bearing = (int) degrees(atan((newPosition.y - oldPosition.y)
							/ (newPosition.x - oldPosition.x)));

					if (newGeoPos.x > oldGeoPos.x) {
						bearing += 90;
					} else {
						bearing -= 90;
					}

					FlightFixation fixation = new FlightFixation(iTimestep,
							newPos, bearing);

					fixation.updateFixationIndex(path.size());

					iTimestep.addFixation(this, fixation);

					path.add(fixation);
				}

				// With no gap and a jump across the line, both ends are marked so the path breaks
				// there instead of being drawn across the map.
				if (lastTimeIndex + 1 == fixTimeIndex) {

					if ((oldGeoPos.x < -90 && newGeoPos.x > 90)
							|| (oldGeoPos.x > 90 && newGeoPos.x < -90)) {

						getLastFixation().setBreakPath(true);
						newFixation.setBreakPath(true);
					}
				}
			}

			// The new sighting goes last, and its index is reset to its actual position after any
			// filled-in fixations.
			path.add(newFixation);
			newFixation.updateFixationIndex(path.size() - 1);
		}

		public FlightFixation getLastFixation() {
			// The path is never empty, because the constructor adds the first fixation.
			return (FlightFixation) path.get(path.size() - 1);
		}

		public int getFixationCount() {
			return path.size();
		}

		public FlightFixation getFixation(int fixationIndex) {
			return (FlightFixation) path.get(fixationIndex);
		}

		public Date getDepartureDate() {
			return getFixation(0).getFixationDate();
		}

		public Date getArrivalDate() {
			return getLastFixation().getFixationDate();
		}

		public String getAirline() {
			return airline;
		}

		public String getFlightNumber() {
			return flightNumber;
		}

		public void setCurrentPosition(PVector newCurrentPos) {
			currentPosition = newCurrentPos;
		}

	}

	int OVERLAY_FONT_SIZE = 15;
	PFont fontOverlay = createFont("HelveticaBold", OVERLAY_FONT_SIZE);

	class FlightVis {

		/**
		 * renderFlights and planePosition map a flight id to its record and to its fixation index
		 * for the current range, and compileRenderList rebuilds both. flightHover and
		 * flightHoverFixation name the plane under the cursor this frame. timer counts seconds
		 * since the range last changed and drives motion between fixations.
		 */
		FlightRecord flightHover;
		int flightHoverFixation;
		FlightData theData;
		float timer;
		boolean drawPath;
		int beginT, endT;
		boolean timestepsChanged;
		HashMap renderFlights;
		HashMap planePosition;
		private Clustering theClustering;
		private boolean clusteringEnabled;

		FlightVis(FlightData theData) {
			this.theData = theData;
			// Starts with the full data range; setup narrows it to one timestep right afterwards.
			beginT = MIN_TIMEFRAME_INDEX;
			endT = theData.getTimestepCount() - 1;
			drawPath = true;
			timestepsChanged = true;
			flightHover = null;
			theClustering = new Clustering(CLUSTERING_DEFAULT_GRID_SIZE);
			clusteringEnabled = false;
		}
		
		public boolean passesFilter(FlightRecord flight){
			// A flight shows only if its airline is enabled and the direction filter admits it;
			// FILTER_ALL admits both directions.
			return theData.getAirlineFilter(flight.getAirline())
					&& ((flight.isDeparting && flightFilter == FILTER_DEPARTING) 
							|| (!flight.isDeparting && flightFilter == FILTER_ARRIVING) 
							|| flightFilter == FILTER_ALL);
		}
		
		/**
		 * Each frame: rebuild the render list if the range changed, advance the timer while
		 * playing, place every visible plane and pick the nearest within 12 px of the cursor, then
		 * draw paths, planes or reach dots and feed positions to the grid. Hover is settled in the
		 * first pass because the second pass hides other flights' paths while one is hovered.
		 */
		public void render(float elapsedTime) {

			if (timestepsChanged) {
				compileRenderList();
				timestepsChanged = false;
			}

			if (player.isAnimationPlaying()) {
				timer += elapsedTime;
			}

			flightHover = null;

			float minDist = Float.MAX_VALUE;

			if (!enableReachVis) {

				// Compute the current positions and find the hovered flight
				for (Iterator i = renderFlights.entrySet().iterator(); i
						.hasNext();) {

					Map.Entry mEntry = (Map.Entry) i.next();
					FlightRecord pData = (FlightRecord) mEntry.getValue();
					
					if(passesFilter(pData)){

					int pindex = (Integer) planePosition.get(pData.flightId);

					FlightFixation fixation = pData.getFixation(pindex);
					FlightFixation nextFixation = null;

					if (pindex < pData.getFixationCount() - 1) {
						nextFixation = pData.getFixation(pindex + 1);
					}

					PVector currentPos = null;

					// Between two unbroken fixations the plane slides from one to the next as
					// timer goes from 0 to 0.28 s, e.g. halfway at 0.14. A break at either end
					// makes it sit on its fixation instead of sliding across the map.
					if (nextFixation != null && !nextFixation.isBreaking()
							&& !fixation.isBreaking()) {
						PVector animNextPos = new PVector(map(timer, 0,
								ANIMATION_TIMESTEP_SPEED,
								fixation.getPosition().x, nextFixation
										.getPosition().x), map(timer, 0,
								ANIMATION_TIMESTEP_SPEED,
								fixation.getPosition().y, nextFixation
										.getPosition().y));
						currentPos = myMap.geo2screen(animNextPos);
					} else {
						currentPos = myMap.geo2screen(fixation.getPosition());
					}

					pData.setCurrentPosition(currentPos);

					float thisDist = dist(mouseX, mouseY, currentPos.x,
							currentPos.y);

					// The closest plane within 12 px wins; minDist is kept for the hover
					// enlargement below.
					if (thisDist < 12 && thisDist < minDist) {
						minDist = thisDist;
						flightHover = pData;
						flightHoverFixation = pindex;
					}
				}
				}
			}

			theClustering.resetGrid();
			for (Iterator i = renderFlights.entrySet().iterator(); i.hasNext();) {

				Map.Entry mEntry = (Map.Entry) i.next();
				FlightRecord pData = (FlightRecord) mEntry.getValue();
				int pindex = (Integer) planePosition.get(pData.flightId);

				if (!passesFilter(pData)) {
					continue;
				}

				// Paths are drawn only with clustering and reach view off. While a flight is
				// hovered, only its own path appears: the part flown so far highlighted and the
				// rest plain.
				if (!clusteringEnabled
						&& !enableReachVis
						&& (flightHover == null || flightHover == pData)) {

					if (flightHover == null) {
						drawPath(pData, 0, pindex, false);
					} else {
						drawPath(pData, 0, pindex, true);
						drawPath(pData, pindex, pData.getFixationCount() - 1,
								false);
					}

				}

				FlightFixation f = pData.getFixation(pindex);
				// The screen point set in the first pass; it is replaced below by the endpoint in
				// reach view.
				PVector pos = pData.currentPosition;
				int bearing = f.getBearing();

				if (enableReachVis) {
					// Departing flights show their dot at the last fixation and arriving flights
					// at the first, i.e. the far end of each trip.
					PVector startPos = myMap
							.geo2screen(pData.isDeparting ? pData
									.getLastFixation().getPosition() : pData
									.getFixation(0).getPosition());

					pos = startPos;

					pushMatrix();
					translate(startPos.x, startPos.y);

					if (flightHover == null) {
						// The first flight within 12 px becomes the hover, scaled from 2 at the
						// centre down to 1 at 12 px; e.g. 6 px gives 1.5.
						float pindexMinDist = dist(mouseX, mouseY, startPos.x,
								startPos.y);
						if (pindexMinDist < 12) {
							scale(map(pindexMinDist, 0, 12, 2, 1));
							flightHover = pData;
							if (pData.isDeparting) {
								flightHoverFixation = pData.getFixationCount() - 1;
							} else {
								flightHoverFixation = 0;
							}
						}
					}

					stroke(0);
					strokeWeight(1);
					fill(pData.isDeparting ? COLOR_DEPARTING : COLOR_ARRIVING);

					if (!clusteringEnabled) {
						ellipse(0, 0, 12, 12);
					}

					popMatrix();
				} else if (!clusteringEnabled) {
					// Rotate the icon to its bearing
					pushMatrix();
					translate(pos.x, pos.y);
					rotate(radians(bearing));

					if (flightHover == pData) {
						// The hovered plane grows the same way, from 2 at the cursor to 1 at 12
						// px.
						scale(map(minDist, 0, 12, 2, 1));
					}

					drawAirplane(0, 0, pData.isDeparting, bearing);

					popMatrix();
				}
				if (theClustering.isGridEnabled) {
					// The grid counts the point where the plane or dot was placed.
					theClustering.addData(pos.x, pos.y);
				}
			}

			theClustering.render();
		}

		/**
		 * Draws a tooltip near the cursor for the hovered flight: flight number and airline, then
		 * the departure time at its first fixation, the arrival time at its last, or the remaining
		 * time at any other fixation.
		 */
		public void renderOverlay() {

			if (flightHover != null && !clusteringEnabled) {
				textFont(fontOverlay);
				textAlign(LEFT, TOP);

				String overlayStr = flightHover.getFlightNumber() + '\n'
						+ flightHover.getAirline() + '\n';

				if (flightHoverFixation == 0) {
					Date departure = flightHover.getFixation(0)
							.getFixationTimestep().getDate();
					overlayStr += "Departs: " + nf(departure.getHours(), 2)
							+ ":" + nf(departure.getMinutes(), 2);
				} else if (flightHoverFixation == flightHover
						.getFixationCount() - 1) {
					Date arrival = flightHover.getLastFixation()
							.getFixationTimestep().getDate();
					overlayStr += "Arrives: " + nf(arrival.getHours(), 2) + ":"
							+ nf(arrival.getMinutes(), 2);
				} else {
					// Remaining time runs from the hovered fixation's timestep to the last one.
					// Example: 5,400,000 ms gives 1 hour with 1,800,000 ms left over, which is 30
					// minutes, shown as 01:30.
					long diff = flightHover.getLastFixation()
							.getFixationTimestep().getDate().getTime()
							- flightHover.getFixation(flightHoverFixation)
									.getFixationTimestep().getDate().getTime();
					long hours = diff / (1000 * 60 * 60);
					long minutes = (diff - hours * 1000 * 60 * 60) / (1000 * 60);
					overlayStr += "Remaining flight time: " + nf((int) hours, 2) + ":" + nf((int) minutes, 2);
				}

				int textH = OVERLAY_FONT_SIZE;
				int numLines = split(overlayStr, '\n').length;
				// The box allows 20 px per line, so three lines give 60. A logo adds 32 px and
				// widens the box to at least 142. These local width and height hide the applet
				// fields.
				int height = (textH + 5) * numLines;

				int width = round(textWidth(overlayStr));
				if (logo.get(flightHover.getAirline() + ".gif") != null) {
					height += 32;
					width = max(width, 142);
				}

				int x, y;
				x = mouseX + 20;
				y = mouseY + 20;

				stroke(0);
				strokeWeight(1);
				fill(0xAAFFB41C);
				rect(x - 5, y - 5, width + 10, height + 5);
				noStroke();
				fill(0);
				text(overlayStr, x, y);

				// Draw the airline logo, if there is one
				if (logo.get(flightHover.getAirline() + ".gif") != null) {
					// The logo sits in the bottom 32 px band of the box, 5 px in from the left.
					image(logoImg[((Integer) logo.get(flightHover
							.getAirline() + ".gif")).intValue()], x + 5, y
							+ height - 32 - 5);
				}

			}
		}

		/**
		 * Draws fixations from startFixation to endFixation inclusive as polylines and starts a
		 * new one at each break flag or wherever longitude jumps by more than 90, e.g. from 179 to
		 * -179. Plain paths are translucent black on road tiles and translucent white on the
		 * others.
		 */
		public void drawPath(FlightRecord pData, int startFixation,
				int endFixation, boolean highlightMode) {

			if (highlightMode) {
				stroke(pData.isDeparting ? COLOR_DEPARTING : COLOR_ARRIVING);
				strokeWeight(3);
			} else {
				stroke(myMap.getProvider() == ROAD_MAP ? color(0x80000000)
						: color(0x80FFFFFF));
				strokeWeight(2);
			}

			noFill();
			FlightFixation lastP = null;
			beginShape();

			for (int j = startFixation; j <= endFixation; j++) {
				FlightFixation iFixation = pData.getFixation(j);

				PVector position = iFixation.getPosition();
				PVector screenPosition = myMap.geo2screen(position);
				PVector delta = (lastP != null ? new PVector(position.x
						- lastP.getPosition().x, 0) : new PVector(0, 0));

				// Start a new line segment where the path wraps around the map
				if (iFixation.isBreaking() || abs(delta.x) > 90) {
					endShape();
					beginShape();
				}

				vertex(screenPosition.x, screenPosition.y);

				lastP = iFixation;
			}

			endShape();
		}

		/**
		 * Scans every fixation in timesteps beginT to endT. The first record seen for an id is
		 * kept, while its position index is overwritten, so a flight present in several timesteps
		 * ends at its fixation in the latest one. With begin equal to end, as the slider passes
		 * it, the list is exactly the planes in that timestep.
		 */
		public void compileRenderList() {
			renderFlights = new HashMap();
			planePosition = new HashMap();

			for (int i = beginT; i <= endT; i++) {
				Timestep theTimestep = theData.getTimestep(i);
				for (int j = 0; j < theTimestep.getFixationCount(); j++) {
					// Adds the flight record and the position to render
					FlightFixation fix = theTimestep.getFlightFixation(j);
					FlightRecord record = theTimestep.getFlightRecord(j);
					int recordId = record.flightId;

					if (renderFlights.get(recordId) == null) {
						renderFlights.put(recordId, record);
					}

					planePosition.put(recordId, new Integer(fix
							.getFixationIndex()));

				}
			}
		}

		public void updateTimesteps(int beginT, int endT) {
			this.beginT = beginT;
			this.endT = endT;
			timestepsChanged = true;
			// The timer restarts so planes slide from their new fixations.
			timer = 0;
		}

		public void toggleClustering() {
			// The vis flag and the grid flag flip together, so the grid counts and draws only
			// while planes are hidden.
			clusteringEnabled = !clusteringEnabled;
			theClustering.toggleGridEnabled();
		}

		public void decreaseGridSize() {
			theClustering.decreaseGridSize();
		}

		public void increaseGridSize() {
			theClustering.increaseGridSize();
		}

	}

	// Colors ---------------------------------------------------------
	final int COLOR_SOLID_BLACK = color(0);
	/**
	 * Colours are ARGB ints with alpha in the top byte: 0xDD000000 is mostly opaque black and
	 * 0x4C000000 about 30 % opaque.
	 */
	final int COLOR_BLACK = 0xDD000000;
	final int COLOR_BLACK_TRANSPARENT = 0x4C000000;
	final int COLOR_ORANGE = 0xCCFFCC33;
	final int COLOR_WHITE = 0xCCFFFFFF; // white with a bit of transparency
	final int COLOR_WHITE_SOLID = 0xFFFFFFFF;
	final int COLOR_WHITE_TRANSPARENT = 0xEEFFFFFF;
	final int COLOR_TRANSPARENT = 0x00FFFFFF;
	final int COLOR_BUTTONS = 0x00FFFFFF;
	final int COLOR_GRAY = 0xCC8C8C8C;
	final int COLOR_GRAY_SOLID = 0xFF8C8C8C;
	final int COLOR_GRAY_TRANSPARENT = 0x4C8C8C8C;
	final int COLOR_BUTTON_PRESSED_TRANSPARENT = 0xAA6C6C6C;
	final int COLOR_BUTTON_UNPRESSED_TRANSPARENT = 0xAA000000;
	final int COLOR_BUTTON_PRESSED = 0xFF6C6C6C;
	final int COLOR_BUTTON_ACTIVE = 0xFF50333A;
	final int COLOR_AIRLINE_ACTIVE = 0xCCFFFFFF;
	final int COLOR_AIRLINE_FONT_ENABLE = 0xDD000000;
	final int COLOR_AIRLINE_FONT_DISABLE = 0xFFFFFFFF;
	final int COLOR_DEPARTING = 0xFFFF4B4B;
	final int COLOR_ARRIVING = 0xFF4B55FF;

	// TIME FRAME ------------------------------------------------------------
	final int MIN_TIMEFRAME_INDEX = 0;
	/**
	 * The slider's own index range, 0 to 167, mapped onto the 960 px span by TimeFrame;
	 * getBeginTimestep uses the data's timestep count instead.
	 */
	final int MAX_TIMEFRAME_INDEX = 167;

	// PLANE ----------------------------------------------------------------
	final float PLANE_TRIANGLE_H = 20;
	final float PLANE_TRIANGLE_B = 15;

	// MANAGEMENT -----------------------------------------------------------
	final String EARTH_TEXTURE_NORMAL = "earth_small.jpg";

	// ANIMATION CONTROL-----------------------------------------------------
	final int PLAY_BUTTON_WIDTH = 15;
	final int PLAY_BUTTON_HEIGHT = 20;
	final int PLAY_BUTTON_POS_X = 10;
	final int STOP_BUTTON_WIDTH = 15;
	final int STOP_BUTTON_HEIGHT = 15;
	final int STOP_BUTTON_POS_X = 30;
	final int PAUSE_BUTTON_WIDTH = 15;
	final int PAUSE_BUTTON_HEIGHT = 15;
	final int PAUSE_BUTTON_POS_X = 15;
	final int SELECT_DAY_BUTTON_WIDTH = 9;
	final int SELECT_DAY_BUTTON_HEIGHT = 6;
	final int STATUS_BAR_HEIGHT = 15;
	final int STATUS_BAR_COLOR = 0xCC8C8C8C;
	final int STATUS_BAR_ICONS_COLOR = 0xCCFFFFFF;
	final int STATUS_BAR_STROKE = 0;
	final String STATUS_BAR_MINIMIZE_IMAGE = "minimize.png";
	final String STATUS_BAR_MAXIMIZE_IMAGE = "maximize.png";

	final int ANIMATION_CONTROL_HEIGHT = 40;
	final int ANIMATION_CONTROL_TRANSPARENT = 0x4C000000;
	final int ANIMATION_CONTROL_SOLID = 0xDD000000;
	/**
	 * The slider runs from x 50 to 1010, 960 px wide; drawDays, getBeginTimestep and TimeFrame all
	 * read these bounds.
	 */
	final int ANIMATION_FIRST_DAY_POS_X = 50;
	final int ANIMATION_LAST_DAY_POS_X = 1010;
	final float ANIMATION_COLOR_SPEED = 1.5f;
	/**
	 * Seconds of playback per timestep; also the span over which a plane slides between fixations.
	 */
	final float ANIMATION_TIMESTEP_SPEED = 0.28f;
	/**
	 * Eight names, one for each column drawDays draws.
	 */
	final String[] ANIMATION_DAY = { "Friday", "Saturday", "Sunday", "Monday",
			"Tuesday", "Wednesday", "Thursday", "Friday" };

	// GRAPH ---------------------------------------------------------------
	final int GRAPH_X_OFFSET = 15;
	/**
	 * Inset of the graph inside its window, used for the horizontal and vertical margins.
	 */
	final int GRAPH_WIDTH = 840;

	// WINDOWS
	final int WINDOW_COLOR = 0xDD000000;
	final int WINDOW_STROKE = 0;
	/**
	 * One second, which matches resizeWindow's 0 to 1 lerp range, so the resize ends exactly on
	 * its target.
	 */
	final float WINDOW_MAXIMIZE_SPEED = 1f;
	final int WINDOW_MAXIMIZED_POS_X = 24;
	final int WINDOW_MAXIMIZED_POS_Y = 315;
	final int WINDOW_MINIMIZED_POS_X = 0;
	final int WINDOW_MAXIMIZED_WIDTH = 1000;
	final int WINDOW_MAXIMIZED_HEIGHT = 400;

	// Animations
	final float TICKET_ANIMATION_SPEED = 1.5f; // In seconds

	// Clustering
	final int CLUSTERING_MAX_DATA_COLOR = 0xCCDE392B;
	final int CLUSTERING_MIN_DATA_COLOR = 0x88DEBA2B;

	/**
	 * Grid cells start 100 px square; decreaseGridSize does not halve them once they are 10 px or
	 * smaller.
	 */
	final int CLUSTERING_DEFAULT_GRID_SIZE = 100;
	final int CLUSTERING_DEFAULT_GRID_MIN_SIZE = 10;

	// Filter
	final int FILTER_DEPARTING = 1;
	final int FILTER_ARRIVING = 2;
	final int FILTER_ALL = 3;

	// LOGOS ----------------------------------------------------------------
	final String AIRLINE_LOGOS_PIC[] = { "Aer Lingus.gif", "Aeromexico.gif",
			"Aerounion.gif", "Air Canada Jazz.gif", "Air Canada.gif",
			"Air France.gif", "Air India.gif", "Air Jamaica.gif",
			"Alaska Airlines.gif", "Alitalia.gif", "American Airlines.gif",
			"American Eagle.gif", "Ameristar Jet Charter.gif", "ANA.gif",
			"British Airways.gif", "Cargolux Airlines.gif",
			"Cathay Pacific Airways.gif", "Chautauqua Airlines.gif",
			"China Airlines.gif", "China Cargo.gif", "Comair.gif",
			"Continental Airlines.gif", "Delta Air Lines.gif", "EVA Air.gif",
			"Evergreen International.gif", "Expressjet.gif", "FedEx.gif",
			"Freedom Airlines.gif", "Iberia.gif", "JAL.gif",
			"JetBlue Airways.gif", "Kalitta Air.gif", "KLM.gif",
			"Korean Air Lines.gif", "LOT - Polish Airlines.gif",
			"Lufthansa.gif", "Mesa Airlines.gif", "Mesaba Aviation.gif",
			"Mexicana.gif", "Nippon Cargo.gif", "Northwest Airlines.gif",
			"Pinnacle Airline.gif", "Qantas Airways.gif",
			"Republic Airline.gif", "Royal Jordanian.gif", "SAS.gif",
			"Shuttle America.gif", "Singapore Airlines Cargo.gif",
			"SkyWest Airlines.gif", "Southern Air, Inc..gif",
			"Spirit Airlines.gif", "SWISS.gif", "TACA.gif",
			"Trans States Airlines.gif", "Turkish Airlines.gif",
			"United Airlines.gif", "UPS.gif", "US Airways.gif",
			"Virgin Atlantic Airways.gif" };

	static final float PADDING = 5.0f;
	static final float TEXT_SIZE = 12;
	static final float SCALE_TEXT_SIZE = 10;
	/**
	 * Graph styles: separate filled lines, a stack normalized to 100 %, or a stack of raw counts.
	 */
	static final int GRAPH_LINE_CHART = 1;
	static final int GRAPH_STACKED = 2;
	static final int GRAPH_STACKED_NON_NORMALIZED = 3;

	static final float LEGEND_WIDTH = 10;
	static final float LEGEND_HEIGHT = 10;

	// GRAPH VISUALIZATION INHERITS FROM WINDOW

	class GraphVis extends Window {

		private Grapher theGraph;

		/**
		 * Configures the shared graphInAir rather than the theGraph argument; initializeWindows
		 * passes that same object, so both point to one Grapher. The graph sits 15 px inside the
		 * box; the 200 × 200 window gives a 185 × 170 graph with its offset at (15, 305).
		 */
		public GraphVis(float x, float y, int boxWidth, int boxHeight,
				Grapher theGraph) {
			super(x, y, boxWidth, boxHeight);
			this.theGraph = theGraph;

			graphInAir.setDimensions(boxWidth - GRAPH_X_OFFSET,
					boxHeight - 2 * GRAPH_X_OFFSET);
			graphInAir.setOffset(x + GRAPH_X_OFFSET, y + GRAPH_X_OFFSET);

			graphInAir.setEnableLegend(true);
			graphInAir.setGraphType(GRAPH_STACKED_NON_NORMALIZED);

			graphInAir
					.addCategory(0, COLOR_DEPARTING, "int", "From O'Hare");
			graphInAir.addCategory(1, COLOR_ARRIVING, "int", "To O'Hare");
			graphInAir.setBackgroundColor(COLOR_TRANSPARENT);
			// Only every ninth timestep becomes a vertex in the stacked chart.
			graphInAir.setTimestepSkip(9);

		}

		@Override
		public void render(float elapsedTime) {
			super.render(elapsedTime);
			if (!animateMinimize && !isWindowMinimized) {
				graphInAir.setDimensions(boxWidth - GRAPH_X_OFFSET,
						boxHeight - 2 * GRAPH_X_OFFSET);
				graphInAir.setOffset(x + GRAPH_X_OFFSET, y + GRAPH_X_OFFSET);

				graphInAir.setShowCatLabels(isWindowMaximized);
				theGraph.render();
			}
		}

	}

	PFont labelFont = createFont("HelveticaBold", TEXT_SIZE);
	PFont scaleFont = createFont("Arial", SCALE_TEXT_SIZE);
	PFont catFont = createFont("HelveticaBold", 13);

	class Grapher {
		/**
		 * The four category lists are parallel: entry i gives the series field index, the colour,
		 * whether to read "int" or float values, and the legend label.
		 */
		private ArrayList categoriesIndex;
		private ArrayList categoriesColor;
		private ArrayList categoriesField;
		private ArrayList categoriesLabel;

		private int graphType;
		private int timestepSkip;
		private float scaleResolution;

		private String xLabel;
		private String yLabel;

		private PVector xLabelPos;
		private PVector yLabelPos;

		private boolean labelsChanged;

		private int leftMargin;
		private int bottomMargin;

		/**
		 * startOffset is the lower-left corner of the axes and endOffset the upper-right; since y
		 * grows downward, startOffset.y is the larger of the two.
		 */
		public PVector startOffset, endOffset;
		public PVector offset;

		public float graphWidth, graphHeight;

		private int beginTimestep;
		private int endTimestep;

		private TimeSeries series;

		/**
		 * Totals below this count as empty in the normalized chart; 0 switches the check off.
		 */
		private int minSignificant;

		private float minY, maxY;

		private boolean enableLegend;

		/**
		 * stackPercentages and stacks cache the normalized and raw stack values; each is built on
		 * first draw and cleared when a category is added.
		 */
		private ArrayList stackPercentages;

		private float[][] stacks;

		private int backgroundColor;

		private boolean showCatLabels;

		/**
		 * series.maxData must already be final, because calculateMinMax reads it here and again
		 * only when the type or resolution changes.
		 */
		Grapher(TimeSeries series) {
			this.series = series;

			beginTimestep = 0;
			endTimestep = this.series.getTimestepCount() - 1;

			offset = new PVector();
			startOffset = new PVector();
			endOffset = new PVector();

			yLabel = new String("");
			yLabelPos = null;

			xLabel = new String("");
			xLabelPos = null;

			labelsChanged = true;

			leftMargin = 0;
			bottomMargin = 0;

			enableLegend = false;
			timestepSkip = 1;

			categoriesIndex = new ArrayList();
			categoriesColor = new ArrayList();
			categoriesField = new ArrayList();
			categoriesLabel = new ArrayList();
			stackPercentages = null;

			minSignificant = 0;
			graphType = GRAPH_LINE_CHART;

			scaleResolution = 75;
			calculateMinMax();

			stacks = null;

			backgroundColor = 255;

			showCatLabels = false;
		}

		private void setMinSignificant(int minSignificant) {
			this.minSignificant = minSignificant;
		}

		private void setEnableLegend(boolean value) {
			enableLegend = value;
			labelsChanged = true;
		}

		private void calculateMinMax() {
			// The normalized chart runs from 0 to 1; the others round the largest count up to a
			// whole scale step, e.g. 310 with resolution 75 gives ceil(4.13) × 75 = 375.
			if (graphType == GRAPH_STACKED) {
				minY = 0;
				maxY = 1;
			} else {
				minY = 0;
				maxY = ceil(series.maxData / scaleResolution)
						* scaleResolution;
			}
		}

		private void setScaleResolution(float resolution) {
			scaleResolution = resolution;
			calculateMinMax();
		}

		public void setLeftMargin(int leftMargin) {
			this.leftMargin = leftMargin;
			labelsChanged = true;
		}

		public void setBottomMargin(int bottomMargin) {
			this.bottomMargin = bottomMargin;
			labelsChanged = true;
		}

		public void mouseMoved() {

		}

		public void setGraphType(int graphType) {
			this.graphType = graphType;
			calculateMinMax();
		}

		public void setOffset(float x, float y) {
			offset.set(x, y, 0);
			calculateLabelsPosition();
		}

		public void setDimensions(float graphWidth, float graphHeight) {
			this.graphWidth = graphWidth;
			this.graphHeight = graphHeight;
			labelsChanged = true;
		}

		public void setBeginTimestep(int beginTimestep) {
			this.beginTimestep = beginTimestep;
		}

		public void setEndTimestep(int endTimestep) {
			this.endTimestep = endTimestep;
		}

		public void setLabels(String xLabel, String yLabel) {
			this.xLabel = xLabel;
			this.yLabel = yLabel;
			labelsChanged = true;
			calculateLabelsPosition();
		}

		public void render() {

			renderLabels();
			renderScale();

			if (enableLegend) {
				renderLegend();
			}

			if (graphType == GRAPH_LINE_CHART) {
				renderLineChart();
			} else if (graphType == GRAPH_STACKED) {
				renderStackedChart();
			} else if (graphType == GRAPH_STACKED_NON_NORMALIZED) {
				renderStackedNonNormalized();
			}
		}

		/**
		 * Lays out the axes inside the window. With offset (15, 305), a 185 × 170 graph, no labels
		 * and the legend on: startOffset.x = 15 + 5 = 20, endOffset.x = 15 + 185 - 15 = 185,
		 * startOffset.y = 305 + 170 - 5 - 15 = 455 and endOffset.y = 310.
		 */
		private void calculateLabelsPosition() {
			// The label font is set first so textWidth measures the y label in the font it is
			// drawn with.
			textFont(labelFont);
			fill(0);
			noStroke();

			startOffset.set(offset);
			endOffset.set(offset);

			if (yLabel != "") {
				startOffset.x += max(leftMargin, PADDING + textWidth(yLabel)
						+ PADDING);
			} else {
				startOffset.x += max(leftMargin, PADDING);
			}

			endOffset.x += graphWidth - GRAPH_X_OFFSET;

			if (xLabel != "") {
				int extra = split(xLabel, '\n').length;
				startOffset.y += graphHeight - max(bottomMargin, PADDING * 2 + TEXT_SIZE * extra);
			} else {
				startOffset.y += graphHeight - max(bottomMargin, PADDING);
			}

			if (enableLegend) {
				startOffset.y -= LEGEND_HEIGHT + PADDING;
			}

			endOffset.y += PADDING;

			if (yLabel != "") {
				yLabelPos = new PVector(offset.x + PADDING,
						abs(endOffset.y + startOffset.y) / 2.0f);
			}

			if (xLabel != "") {
				xLabelPos = new PVector(
						abs(endOffset.x + startOffset.x) / 2.0f,
						startOffset.y + PADDING);
			}

			labelsChanged = false;

		}

		/**
		 * Recomputes the layout if a setter flagged it, draws any axis labels, fills the plot
		 * background, and draws the bottom and left axis lines.
		 */
		private void renderLabels() {
			if (labelsChanged) {
				calculateLabelsPosition();
			}

			textFont(labelFont);
			fill(255);
			noStroke();

			if (yLabel != "") {
				textAlign(LEFT, CENTER);
				text(yLabel, yLabelPos.x, yLabelPos.y);
			}

			if (xLabel != "") {
				textAlign(CENTER, TOP);
				text(xLabel, xLabelPos.x, xLabelPos.y);
			}

			// Draw graph background

			noStroke();
			fill(backgroundColor);
			rect(startOffset.x, startOffset.y, endOffset.x - startOffset.x,
					endOffset.y - startOffset.y);

			strokeWeight(1);
			stroke(255);

			line(startOffset.x, startOffset.y, endOffset.x, startOffset.y);
			line(startOffset.x, startOffset.y, startOffset.x, endOffset.y);
		}

		private void renderLegend() {
			// Legend squares sit in the band below the axis that the layout reserved; each next
			// entry starts 28 px plus the previous label's width further right.
			float categoryPosX = startOffset.x;

			textFont(scaleFont);

			for (int i = 0, categories = categoriesIndex.size(); i < categories; i++) {

				int color = (Integer) categoriesColor.get(i);
				String label = (String) categoriesLabel.get(i);

				float squarePosX = categoryPosX;
				float squarePosY = offset.y + graphHeight - LEGEND_HEIGHT
						- PADDING;

				stroke(255);
				strokeWeight(1);
				fill(color);
				rect(squarePosX, squarePosY, LEGEND_WIDTH, LEGEND_HEIGHT);
				textAlign(LEFT, TOP);
				noStroke();
				fill(255);
				text(label, squarePosX + LEGEND_WIDTH + 3,
						squarePosY);

				categoryPosX += 28 + textWidth(label);
			}
		}

		/**
		 * Draws the left scale. The normalized chart gets five ticks from 0 to 100 %, labelling 0,
		 * 50 and 100. The others get a tick and a gray grid line every scaleResolution up to maxY
		 * with every other one labelled, e.g. maxY 375 gives ticks at 0, 75, ..., 375 and labels
		 * 0, 150 and 300.
		 */
		private void renderScale() {
			textFont(scaleFont);
			if (graphType == GRAPH_STACKED) {
				// LEFT labels (Percentage)
				for (int i = 0; i < 5; i++) {
					boolean isLabelled = (i % 2 == 0); // Show labels every
														// other tick
					float posY = map(i, 0, 4, startOffset.y,
							endOffset.y);
					int length = isLabelled ? 4 : 2;

					stroke(255);
					strokeWeight(1);
					line(startOffset.x, posY, startOffset.x - length, posY);

					textAlign(RIGHT, CENTER);
					fill(255);
					noStroke();

					if (isLabelled) {
						text(str(i * 25) + "%", startOffset.x
								- 6, posY);
					}

				}
			} else if (graphType == GRAPH_LINE_CHART
					|| graphType == GRAPH_STACKED_NON_NORMALIZED) {
				// LEFT labels (Value)
				int label = 0;

				for (float i = 0; i <= maxY; i += scaleResolution, label++) {
					boolean isLabelled = (label % 2 == 0); // Show labels every
															// other tick
					float posY = map(i, minY, maxY, startOffset.y,
							endOffset.y);
					int length = isLabelled ? 4 : 2;

					stroke(255);
					strokeWeight(1);
					line(startOffset.x, posY, startOffset.x - length, posY);

					textAlign(RIGHT, CENTER);

					stroke(COLOR_GRAY_TRANSPARENT);
					line(startOffset.x, posY, endOffset.x, posY);

					fill(255);
					noStroke();

					if (isLabelled) {
						text(nfs(i, 1, 0), startOffset.x - 6,
								posY);
					}

				}

				if (showCatLabels) {
					renderCatLabels();
				}

			}
		}

		public void setShowCatLabels(boolean value) {
			showCatLabels = value;
		}

		/**
		 * Each category becomes a filled polygon from the baseline through every timestep's value
		 * and back to the baseline.
		 */
		private void renderLineChart() {
			for (int i = 0; i < categoriesIndex.size(); i++) {
				strokeWeight(2);
				int color = getColor(i);
				stroke(color);
				fill(color);

				beginShape();
				vertex(startOffset.x, startOffset.y);
				for (int time = beginTimestep; time <= endTimestep; time++) {
					float pointY = getFloatPoint(i, time);
					pointY = map(pointY, minY, maxY, startOffset.y,
							endOffset.y);

					float pointX = map(time, beginTimestep,
							endTimestep, startOffset.x, endOffset.x);
					vertex(pointX, pointY);
				}
				vertex(endOffset.x, startOffset.y);

				endShape();
			}

		}

		/**
		 * stacks[t][i] holds the sum of categories 0 to i at timestep t, so each layer's top is a
		 * running total; e.g. departing 4 and arriving 6 give 4 and 10.
		 */
		private void calculateStackHeight() {
			int categories = categoriesIndex.size();
			int numOfPoints = endTimestep - beginTimestep + 1;
			stacks = new float[numOfPoints][categories];

			for (int i = 0; i < numOfPoints; i++) {
				for (int j = 0; j < categories; j++) {
					stacks[i][j] = 0;
				}
			}

			for (int i = 0; i < categories; i++) {
				int dataIndex = getDataIndex(i);

				for (int j = beginTimestep; j <= endTimestep; j++) {
					if (i > 0) {
						stacks[j][i] = stacks[j][i - 1]
								+ series.getIntValue(dataIndex, j);
					} else {
						stacks[j][i] = series.getIntValue(dataIndex, j);
					}
				}
			}
		}

		// Daily flight counts, drawn at the middle of each day
		private void renderCatLabels() {
			// One pair of daily counts per day: x is timestep 144 + 288·i mapped onto the axis,
			// the middle of each 288-timestep day used by compileStatistics. Outbound counts sit
			// 10 px below the plot's top edge and inbound counts 10 px above it.
			textFont(catFont);
			textAlign(CENTER, CENTER);
			int currentSample = 144;

			text("Flights\n in Air", startOffset.x + 20, endOffset.y);

			for (int i = 0; i < 8; i++) {
				fill(COLOR_DEPARTING);
				text(series.getDailyNumberOfOutboundFlights(i), round(map(
						currentSample, beginTimestep, endTimestep,
						startOffset.x + 1, endOffset.x)), round(endOffset.y + 10));
				fill(0xFF93B5F7);
				text(series.getDailyNumberOfInboundFlights(i), round(map(
						currentSample, beginTimestep, endTimestep,
						startOffset.x + 1, endOffset.x)), round(endOffset.y - 10));
				currentSample += 288;
			}
		}

		/**
		 * Draws the largest running total first and the smaller ones over it, so each visible band
		 * shows one category. Heights use minY to maxY, the same range as the scale, so bands line
		 * up with the tick labels.
		 */
		private void renderStackedNonNormalized() {

			if (stacks == null) {
				calculateStackHeight();
			}

			for (int i = categoriesIndex.size() - 1; i >= 0; i--) {
				strokeWeight(1);
				int color = getColor(i);
				stroke(color);
				fill(color);

				beginShape();
				vertex(startOffset.x + 1, startOffset.y - 1);

				for (int time = beginTimestep; time <= endTimestep; time += timestepSkip) {

					float pointX = map(time, beginTimestep, endTimestep,
							startOffset.x + 1, endOffset.x);

					float pointY = map(stacks[time][i], minY, maxY,
							startOffset.y - 1, endOffset.y);

					vertex(pointX, pointY);
				}

				vertex(endOffset.x, startOffset.y - 1);

				endShape();
			}
		}

		/**
		 * Turns each timestep's values into running fractions of the total and stores the total in
		 * an extra last slot. Example: values 2 and 6 give total 8, fraction 0.25 for the first,
		 * and the last category gets the running value 0.25 as its lower edge, because its polygon
		 * is closed against the top at 1.
		 */
		private void calculateStackPercentages() {
			int categories = categoriesIndex.size();
			ArrayList stackPercentages = new ArrayList();
			for (int time = beginTimestep; time <= endTimestep; time++) {
				float[] stackPercentage = new float[categories + 1];
				float currentStack = 0;

				for (int i = 0; i < categories; i++) {
					float cat = getFloatPoint(i, time);
					currentStack += cat;
					stackPercentage[i] = cat;
				}

				if (minSignificant != 0) {
					if (currentStack < minSignificant) {
						currentStack = 0;
						for (int i = 0; i < categories; i++) {
							stackPercentage[i] = 0;
						}

					}
				}

				// Turn values into ranges
				if (currentStack > 0) {
					float value = 0;
					for (int i = 0; i < categories; i++) {
						if (i == categories - 1) {
							stackPercentage[i] = value;
						} else {
							stackPercentage[i] = (stackPercentage[i] / currentStack)
									+ value;
							value = stackPercentage[i];
						}
					}
					stackPercentage[categories] = currentStack;
				} else {
					stackPercentage[categories] = 0;
				}

				stackPercentages.add(stackPercentage);
			}

			this.stackPercentages = stackPercentages;
		}

		/**
		 * Draws layers from the last category down: the last is closed against the top edge and
		 * the others against the bottom, so each lower layer paints over the part below its
		 * boundary.
		 */
		private void renderStackedChart() {

			if (stackPercentages == null) {
				calculateStackPercentages();
			}

			int categories = categoriesIndex.size();

			for (int i = categories - 1; i >= 0; i--) {
				strokeWeight(0.5f);
				int color = getColor(i);
				stroke(color);
				fill(color);

				beginShape();
				for (int time = beginTimestep; time <= endTimestep; time += timestepSkip) {
					float[] stackPercentage = (float[]) stackPercentages
							.get(time - beginTimestep);
					float pointY = stackPercentage[i];
					// An empty timestep fills the top category completely
					if (stackPercentage[categories] == 0 && i == categories - 1) {
						pointY = 1;
					}
					pointY = map(pointY, 0, 1, startOffset.y, endOffset.y);

					float pointX = map(time, beginTimestep, endTimestep,
							startOffset.x, endOffset.x);

					vertex(pointX, pointY);
				}

				if (i == categories - 1) {
					vertex(endOffset.x, endOffset.y);
					vertex(startOffset.x, endOffset.y);
				} else {
					vertex(endOffset.x, startOffset.y);
					vertex(startOffset.x, startOffset.y);
				}

				endShape(PConstants.CLOSE);
			}
		}

		private float getFloatPoint(int i, int time) {
			float point = 0;
			int dataIndex = getDataIndex(i);

			// The field string picks integer or float reads from the series; GraphVis registers
			// both categories as "int".
			if (categoriesField.get(i) == "int") {
				point = series.getIntValue(dataIndex, time);
			} else {
				point = series.getFloatValue(dataIndex, time);
			}
			return point;
		}

		private void setTimestepSkip(int timestepSkip) {
			this.timestepSkip = timestepSkip;
		}

		private int getDataIndex(int i) {
			return (Integer) categoriesIndex.get(i);
		}

		private int getColor(int i) {
			return (Integer) categoriesColor.get(i);
		}

		public void setBackgroundColor(int color) {
			this.backgroundColor = color;

		}

		private void addCategory(int dataIdx, int color, String field,
				String label) {
			categoriesIndex.add(new Integer(dataIdx));
			categoriesColor.add(new Integer(color));
			categoriesField.add(field);
			categoriesLabel.add(label);

			// Any new category invalidates both cached stack tables, so they are rebuilt on the
			// next draw.
			stackPercentages = null;
			stacks = null;
		}

	}

	/**
	 * The map operations the applet needs, so ModestMap and SimpleMap can stand in for each other;
	 * geo2screen takes x as longitude and y as latitude and returns screen pixels.
	 */
	abstract class MapManager {
		public abstract void deltaScale(float deltaScale);

		public abstract void deltaTranslation(PVector delta);

		public abstract void nextProvider();

		public abstract int getProvider();

		public abstract void setProvider(int provider);

		public abstract void render();

		public abstract PVector geo2screen(PVector loc);
	}

	/**
	 * Provider ids; nextProvider cycles 1, 2, 3 and back to 1.
	 */
	final int ROAD_MAP = 1;
	final int SATELLITE_MAP = 2;
	final int HYBRID_MAP = 3;

	/**
	 * Wraps the library's InteractiveMap with road, aerial or hybrid tile providers, starting with
	 * hybrid.
	 */
	class ModestMap extends MapManager {
		Turbulence pObject;
		int provider = HYBRID_MAP;
		InteractiveMap theMap;

		ModestMap(Turbulence pObject) {
			this.pObject = pObject;

			theMap = new InteractiveMap(
					pObject,
					provider == ROAD_MAP ? new Microsoft.RoadProvider()
							: ((provider == SATELLITE_MAP) ? new Microsoft.AerialProvider()
									: new Microsoft.HybridProvider()));

			// Caps the map library's tile image cache at 64 entries.
			theMap.MAX_IMAGES_TO_KEEP = 64;

		}

		@Override
		public void render() {
			theMap.draw();
		}

		@Override
		public void deltaScale(float scale) {
			// Only the sign matters: zoom in by 5 % or out by 0.952381 (about 1 / 1.05), so one
			// step in and one step out return to nearly the same scale.
			if (scale > 0) {
				theMap.sc *= 1.05f;
			} else {
				theMap.sc *= 0.952381f;
			}

		}

		@Override
		public void deltaTranslation(PVector delta) {
			// The library handles the pan itself by reading the current and previous mouse
			// positions.
			theMap.mouseDragged();
		}

		@Override
		public void setProvider(int provider) {
			switchProvider(provider);
		}

		@Override
		public int getProvider() {
			return provider;
		}

		@Override
		public void nextProvider() {
			int newProvider = provider + 1;
			if (newProvider > HYBRID_MAP) {
				newProvider = ROAD_MAP;
			}

			switchProvider(newProvider);
		}

		/**
		 * Replaces the map with one built on the new provider and copies scale and translation
		 * across, so the view stays where it was; choosing the current provider does nothing.
		 */
		public void switchProvider(int newProvider) {
			if (provider == newProvider) {
				return;
			}

			double sc = theMap.sc;
			double tx = theMap.tx;
			double ty = theMap.ty;

			provider = newProvider;

			theMap = new InteractiveMap(
					pObject,
					provider == ROAD_MAP ? new Microsoft.RoadProvider()
							: ((provider == SATELLITE_MAP) ? new Microsoft.AerialProvider()
									: new Microsoft.HybridProvider()));

			theMap.MAX_IMAGES_TO_KEEP = 64;

			theMap.sc = sc;
			theMap.tx = tx;
			theMap.ty = ty;

		}

		@Override
		public PVector geo2screen(PVector loc) {
			// Location takes latitude first, hence y then x.
			Point2f scrPt = theMap.locationPoint(new Location(loc.y, loc.x));

			return new PVector(scrPt.x, scrPt.y, 0);

		}
	}

	/**
	 * A map drawn from a single world image in equirectangular form, scaled by theScale and
	 * shifted by the shared translation.
	 */
	class SimpleMap extends MapManager {
		float imageScale;
		int imageWidth;
		int imageHeight;

		PImage theMap;

		SimpleMap(String fileName) {

			theMap = loadImage(fileName);

			imageWidth = theMap.width;
			imageHeight = theMap.height;

			imageScale = 1;
		}

		public void render() {
			pushMatrix();
			scale(theScale);
			image(theMap, translation.x, translation.y);
			popMatrix();
		}

		public void deltaScale(float deltaScale) {
			// mouseWheel has already applied the change to theScale, so the old scale is rebuilt
			// as theScale - deltaScale.
			float oldScale = theScale;
			correctZoomOffset(oldScale - deltaScale, oldScale);
		}

		public void deltaTranslation(PVector delta) {

		}

		public void nextProvider() {

		}

		public int getProvider() {
			return 0;
		}

		public void setProvider(int provider) {

		}

		public PVector geo2screen(PVector loc) {
			// Longitude -180 to 180 spans the scaled width and latitude 90 to -90 the scaled
			// height, top to bottom; with a 2048 × 1024 image at scale 1 and no translation, (0,
			// 0) lands at (1024, 512).
			float mapX = map(loc.x, -180, 180, 0, imageWidth * theScale);
			float mapY = map(loc.y, -90, 90, imageHeight * theScale, 0);

			return new PVector(mapX + translation.x
					* theScale, mapY + translation.y
							* theScale, 0);
		}

		// Keeps the view centre fixed while zooming
		private void correctZoomOffset(float oldScale, float newScale) {

			// Finds the centre's fractional position on the image at the old scale, then picks a
			// translation that puts the same fraction under the centre at the new scale. Example:
			// centre x 512, image width 1000, translation 0; at scale 1 the fraction is 0.512, and
			// at scale 2 the offset is 512 - 2 · 1000 · 0.512 = -512, stored as -256 unscaled.
			float xCenter = (visOffset.x + visDimensions.x / 2.0f);
			float yCenter = (visOffset.y + visDimensions.y / 2.0f);

			// Scaled position of the translation
			float sTx = translation.x * oldScale;
			float sTy = translation.y * oldScale;

			// Normalized position of the point over the map
			float tx = (xCenter - sTx) / (oldScale * imageWidth);
			float ty = (yCenter - sTy) / (oldScale * imageHeight);

			float nsTx = xCenter - newScale * imageWidth * tx;
			float nsTy = yCenter - newScale * imageHeight * ty;

			translation.set(nsTx / newScale, nsTy / newScale, 0);

		}

	}

	/**
	 * The title strip of a Window, STATUS_BAR_HEIGHT tall whatever height is passed in. The
	 * minimize icon sits 25 px and the maximize icon 12 px from its right edge, matching the hit
	 * areas in Window.mouseClicked.
	 */
	class StatusBar extends Box {

		PImage minimizeImage;
		PImage maximizeImage;

		StatusBar(float x, float y, int boxWidth, int boxHeight) {
			super(x, y, boxWidth, STATUS_BAR_HEIGHT);
			boxColor = STATUS_BAR_COLOR;
			boxStroke = STATUS_BAR_STROKE;
			minimizeImage = loadImage(STATUS_BAR_MINIMIZE_IMAGE);
			maximizeImage = loadImage(STATUS_BAR_MAXIMIZE_IMAGE);

		}

		@Override
		public void setX(float posX) {
			// No clamp here, unlike Box.setX, so the bar can follow a window dragged past the left
			// edge.
			x = posX;
		}

		@Override
		public void setY(float posY) {
			y = posY;
		}

		public float getX() {
			return x;
		}

		public float getY() {
			return y;
		}

		@Override
		public void render() {
			super.render();

			fill(STATUS_BAR_ICONS_COLOR);
			image(minimizeImage, x + boxWidth - 25, y + 2, 10, 10);
			image(maximizeImage, x + boxWidth - 12, y + 2, 10, 10);

		}

	}

	/**
	 * A sliding airline panel: at rest only its right 24 px show at the left edge of the window. A
	 * click there first moves the plane image, then slides the panel open, and closing runs the
	 * same steps in reverse. Its buttons reach the airline filter through controlEvent.
	 */
	class TicketControl {
		private float x, y;
		private float airplanePosX;
		private int tWidth, tHeight;
		private int visibleWidth;
		private boolean animate;
		private boolean isExtended;
		private boolean airplaneInPosition;
		PImage airplane;

		// for the air lines list
		private FlightData airlineData;
		private int visibleArea;
		private Controller[] airlineButton;
		private Controller selectAllButton;
		private PFont font;
		private boolean selectAllEnabled;
		
		private float interpolateTimer;

		TicketControl(float x, float y, int tWidth, int tHeight,
				FlightData airlineData) {
			this.x = x;
			this.y = y;
			this.tWidth = tWidth;
			this.tHeight = tHeight;
			this.airlineData = airlineData;

			airlineButton = new Controller[airlineData.getAirlineCount()];
			initializeAirlineButtons(airlineButton.length);

			visibleWidth = 24;
			animate = false;
			airplaneInPosition = false;
			isExtended = false;

			airplanePosX = tWidth - 220;
			airplane = loadImage("airplane.png");
			selectAllEnabled = true;
			interpolateTimer = 0;

			font = loadFont("Helvetica-20.vlw");
		}

		/**
		 * With TICKET_ANIMATION_SPEED 1.5, opening moves the plane from tWidth - 220 to tWidth
		 * over 0 to 0.375 s, then widens the visible part from 24 to tWidth over 0.375 to 1.125 s.
		 * Closing narrows it over 0 to 1.125 s and brings the plane back over 1.125 to 1.5 s. The
		 * equality tests work because the timer is first clamped to exactly those limits.
		 */
		public void render(float elapsedTime) {
			if (!isExtended && animate) { // Show ticket animation
				interpolateTimer += elapsedTime;

				if (visibleWidth != tWidth) {
					if (!airplaneInPosition
							&& interpolateTimer > TICKET_ANIMATION_SPEED / 4) {
						interpolateTimer = TICKET_ANIMATION_SPEED / 4;
					} else if (interpolateTimer > TICKET_ANIMATION_SPEED * 3 / 4) {
						interpolateTimer = TICKET_ANIMATION_SPEED * 3 / 4;
						animate = false;
						isExtended = true;
					}

					if (!airplaneInPosition) {
						airplanePosX = map(interpolateTimer, 0,
								TICKET_ANIMATION_SPEED / 4, tWidth - 220,
								tWidth);
						if (interpolateTimer == TICKET_ANIMATION_SPEED / 4) {
							airplaneInPosition = true;
						}
					} else {
						visibleWidth = (int) map(interpolateTimer,
								TICKET_ANIMATION_SPEED / 4,
								TICKET_ANIMATION_SPEED * 3 / 4, WINDOW_MAXIMIZED_POS_X,
								tWidth);
						if (!animate) {
							airplaneInPosition = false;
						}
					}
				}
			} else if (isExtended && animate) {
				interpolateTimer += elapsedTime;
				if (airplaneInPosition
						&& interpolateTimer > TICKET_ANIMATION_SPEED) {
					interpolateTimer = TICKET_ANIMATION_SPEED;
				} else if (!airplaneInPosition
						&& interpolateTimer > TICKET_ANIMATION_SPEED * 3 / 4) {
					interpolateTimer = TICKET_ANIMATION_SPEED * 3 / 4;
				}

				if (airplaneInPosition) {
					airplanePosX = map(interpolateTimer,
							TICKET_ANIMATION_SPEED * 3 / 4,
							TICKET_ANIMATION_SPEED, tWidth, tWidth - 220);
					if (interpolateTimer == TICKET_ANIMATION_SPEED) {
						airplaneInPosition = false;
						animate = false;
						isExtended = false;
					}
				} else {
					visibleWidth = (int) map(interpolateTimer, 0,
							TICKET_ANIMATION_SPEED * 3 / 4, tWidth,
							WINDOW_MAXIMIZED_POS_X);
					if (interpolateTimer == TICKET_ANIMATION_SPEED * 3 / 4) {
						airplaneInPosition = true;
					}
				}
			}

			pushMatrix();

			// Shifting left by tWidth - visibleWidth hides all but the visible width; at 24 the
			// shift is -1000, so only the vertical letters near tWidth - 15 show.
			translate(-tWidth + visibleWidth, 0);

			noStroke();
			fill(COLOR_ORANGE);

			// Rounded corners of radius 25: an orange band along the top, with the gray body below
			// it.
			arc(25, 25, 50, 50, PI, 3 * PI / 2);
			arc(x + tWidth - 25, 25, 50, 50, 3 * PI / 2, 2 * PI);
			rect(x + 25, y, tWidth - 50, 25);

			fill(COLOR_GRAY);
			arc(25, tHeight - 25, 50, 50, PI / 2, PI);
			arc(x + tWidth - 25, y + tHeight - 25, 50, 50, 0, PI / 2);
			rect(x, y + 25, tWidth, tHeight - 50);
			rect(x + 25, y + tHeight - 25, tWidth - 50, 25);

			fill(COLOR_WHITE_SOLID);
			textFont(font, 20);
			textAlign(CENTER, TOP);

			text("A", tWidth - 15, 28);
			text("I", tWidth - 15, 48);
			text("R", tWidth - 15, 68);
			text("L", tWidth - 15, 88);
			text("I", tWidth - 15, 108);
			text("N", tWidth - 15, 128);
			text("E", tWidth - 15, 148);
			text("S", tWidth - 15, 168);

			image(airplane, airplanePosX, 0, 200, 200);

			popMatrix();

			drawAirlineButtons();
		}

		/**
		 * Turns every airline on or off together and recolours all airline buttons; the label then
		 * offers the opposite action.
		 */
		private void selectAll() {
			selectAllEnabled = !selectAllEnabled;
			for (int i = 0; i < airlineButton.length; i++) {
				airlineButton[i]
						.setColorBackground(selectAllEnabled ? COLOR_BUTTON_PRESSED_TRANSPARENT
								: COLOR_BUTTON_UNPRESSED_TRANSPARENT);
				theData.setAirlineFilter(theData.getAirlineName(i),
						selectAllEnabled);
				airlineButton[i]
						.setColorLabel(selectAllEnabled ? COLOR_AIRLINE_FONT_ENABLE
								: COLOR_AIRLINE_FONT_DISABLE);
				airlineButton[i].setColorActive(COLOR_BUTTON_ACTIVE);
			}
			selectAllButton
					.setColorBackground(selectAllEnabled ? COLOR_BUTTON_PRESSED_TRANSPARENT
							: COLOR_BUTTON_UNPRESSED_TRANSPARENT);
			selectAllButton
					.setColorLabel(selectAllEnabled ? COLOR_AIRLINE_FONT_ENABLE
							: COLOR_AIRLINE_FONT_DISABLE);
			selectAllButton.setColorActive(COLOR_BUTTON_ACTIVE);
			selectAllButton.setLabel(selectAllEnabled ? "Select None"
					: "Select All");
		}

		/**
		 * Creates the select-all button with id -1 and one button per airline with its list index
		 * as id, which controlEvent turns back into a name. Names over 22 characters are cut to 20
		 * plus "...". All start off-screen at (-100, -100) until drawAirlineButtons positions
		 * them.
		 */
		private void initializeAirlineButtons(int airlineCount) {

			selectAllButton = controlP5.addButton("Select None", 1, -100, -100,
					120, 19);
			selectAllButton.setId(-1);
			selectAllButton
					.setColorBackground(COLOR_BUTTON_PRESSED_TRANSPARENT);
			selectAllButton.setColorLabel(COLOR_AIRLINE_FONT_ENABLE);
			selectAllButton.setColorActive(COLOR_BUTTON_ACTIVE);

			for (int i = 0; i < airlineCount; i++) {
				String label = airlineData.getAirlineName(i);

				if (label.length() > 22) {
					label = label.substring(0, 20) + "...";
				}

				airlineButton[i] = controlP5.addButton(label, 1, -100, -100,
						120, 19);
				airlineButton[i].setId(i);
				airlineButton[i]
						.setColorBackground(COLOR_BUTTON_PRESSED_TRANSPARENT);
				airlineButton[i].setColorLabel(COLOR_AIRLINE_FONT_ENABLE);
				airlineButton[i].setColorActive(COLOR_BUTTON_ACTIVE);
			}

		}

		// 9 rows and 8 columns
		private void drawAirlineButtons() {
			// Repositions the buttons each frame so they follow the slide. Slot (column i, row j)
			// holds select-all at (0, 0) and airline i·9 + j - 1 elsewhere; e.g. column 1, row 0
			// is airline 8. That leaves 71 airline slots, and airlines beyond them stay at their
			// off-screen start.
			int totalAirlines = airlineData.getAirlineCount();
			int y = 25;

			int plusPosX = -tWidth + visibleWidth + 25;
			int plusPosY = y;

			for (int i = 0; i < 8; i++) {

				for (int j = 0; j < 9; j++) {
					if (i == 0 && j == 0) {
						selectAllButton.setPosition(plusPosX, plusPosY);
					} else {

						if ((i * 9 + j - 1) < airlineButton.length) {
							airlineButton[(i * 9 + j - 1)].setPosition(plusPosX,
									plusPosY);
						}

					}
					plusPosY += 19;

				}

				plusPosY = y;
				plusPosX += 120;
			}

		}

		public void mouseMoved() {
			// A hand cursor over the left 25 px strip when idle, or over the right 25 px strip
			// while the panel is open.
			if (!animate && mouseX < 25 && mouseY < tHeight) {
				cursor(HAND);
			} else if (!animate && isExtended && mouseX > width - 25
					&& mouseY < tHeight) {
				cursor(HAND);
			} else {
				cursor(ARROW);
			}
		}

		public void mouseClicked() {
			// The left strip starts an animation whether the panel is open or closed, and render
			// picks opening or closing from isExtended; the right strip works only while open.
			if (!animate && mouseX < 25 && mouseY < tHeight) {
				animate = true;
				interpolateTimer = 0;
			} else if (!animate && isExtended && mouseX > width - 25
					&& mouseY < tHeight) {
				animate = true;
				interpolateTimer = 0;
			}
		}

	}

	/**
	 * Shared label font, loaded when a TimeFrame is constructed.
	 */
	PFont timestepFont = null;

	/**
	 * The slider handle: startingCoordX is the handle's pixel x from 50 to 1010, and animAccum is
	 * the fraction of a pixel not yet applied; getBeginTimestep reads both. startingIndex is a
	 * separate 0 to 167 index moved along with the handle.
	 */
	class TimeFrame {

		private int startingIndex = MIN_TIMEFRAME_INDEX;
		private int endingIndex = MAX_TIMEFRAME_INDEX;
		private int startingCoordX = ANIMATION_FIRST_DAY_POS_X;
		private int endingCoordX = ANIMATION_LAST_DAY_POS_X;
		private int playingPosition = 0;
		private int playingCoordX = ANIMATION_FIRST_DAY_POS_X;
		private int lastMouseX;
		public float animAccum = 0;

		TimeFrame() {
			timestepFont = loadFont("SansSerif-9.vlw");
		}

		public void setTimeFrameIndexes(int beginT, int endT) {
			startingIndex = beginT;
			endingIndex = endT;

			// Index 0 maps to x 50 and 167 to 1010, then truncates; e.g. 84 gives 50 + 84 / 167 ·
			// 960 ≈ 532.9, stored as 532.
			startingCoordX = (int) map(startingIndex, 0, MAX_TIMEFRAME_INDEX,
					ANIMATION_FIRST_DAY_POS_X, ANIMATION_LAST_DAY_POS_X);
			endingCoordX = (int) map(endingIndex, 0, MAX_TIMEFRAME_INDEX,
					ANIMATION_FIRST_DAY_POS_X, ANIMATION_LAST_DAY_POS_X);
		}

		/**
		 * Draws the handle line, a guide line up to the maximized graph, and a date label above
		 * the handle.
		 */
		public void render(boolean isGraphMaximized, boolean isGraphMinimized) {

			strokeWeight(3);
			stroke(COLOR_BLACK);
			alpha(255);
			stroke(0xFFFF4040);
			int textY = height - ANIMATION_CONTROL_HEIGHT + 2, textX = round(startingCoordX);
			// Line to mark start time
			line(startingCoordX, height - ANIMATION_CONTROL_HEIGHT + 4, startingCoordX,
					height - 4);

			if (isGraphMaximized && !isGraphMinimized) {
				strokeWeight(1);
				line(startingCoordX, height - ANIMATION_CONTROL_HEIGHT, startingCoordX,
						WINDOW_MAXIMIZED_POS_Y);
			}

			textFont(timestepFont);
			// The label uses the same data timestep as the vis, so it names the time actually
			// shown.
			Date beginDate = theData.getTimestep(player.getBeginTimestep())
					.getDate();

			// Date.getMonth is zero-based, hence the + 1; the label reads MM/DD  HH:MM.
			String timestepStr = nf(beginDate.getMonth() + 1, 2) + "/"
					+ nf(beginDate.getDate(), 2) + "  "
					+ nf(beginDate.getHours(), 2) + ":"
					+ nf(beginDate.getMinutes(), 2);

			int bWidth = ceil(textWidth(timestepStr)) + 10;
			int bHeight = 12;
			// A label near the right edge shifts left by its overflow; e.g. textX 1010 with a 60
			// px box would end at 1040, so it moves to 994.
			if (textX + bWidth / 2 > width) {
				textX -= textX + bWidth / 2 - width;
			} else if (textX - bWidth / 2 < 0) {
				textX += textX - bWidth / 2;
			}

			stroke(0);
			strokeWeight(1);
			fill(0xFFFFB41C);
			rect(textX - bWidth / 2, textY - bHeight / 2, bWidth, bHeight);
			noStroke();
			fill(0);
			textAlign(CENTER, BOTTOM);
			text(timestepStr, textX, textY + bHeight / 2);

		}

		/**
		 * Draws a red marker and advances it one pixel per call, with the position index taken as
		 * pixels past 50 divided by 5; returns false once that index equals endingIndex.
		 */
		public boolean playAnimation() {

			if (playingPosition != endingIndex) {
				stroke(0xFFFF0000);
				line(playingCoordX, height - ANIMATION_CONTROL_HEIGHT + 10, playingCoordX,
						height - 10);
				playingCoordX += 1;
				playingPosition = (playingCoordX - ANIMATION_FIRST_DAY_POS_X) / 5;

				return true;
			} else {
				return false;
			}

		}

		/**
		 * Adds the frame's fractional movement and moves the handle by whole pixels, keeping the
		 * remainder. Example: a carry of 0.7 plus 0.5 gives 1.2, so the handle moves 1 px and 0.2
		 * is kept.
		 */
		public boolean advanceSlider(float time) {

			boolean isAdvancing = true;

			animAccum += time;

			// Move the slider by whole pixels, keeping the remainder
			if (animAccum >= 1) {

				int whole = floor(animAccum);

				startingCoordX += whole;
				animAccum -= whole;

				// Reaching 1010 pins the handle and returns false, which AnimationControl uses to
				// stop playback.
				if (startingCoordX >= ANIMATION_LAST_DAY_POS_X) {
					startingCoordX = ANIMATION_LAST_DAY_POS_X;
					isAdvancing = false;
				}

				startingIndex = round(map(startingCoordX,
						ANIMATION_FIRST_DAY_POS_X, ANIMATION_LAST_DAY_POS_X,
						MIN_TIMEFRAME_INDEX, MAX_TIMEFRAME_INDEX));

			}
			return isAdvancing;
		}

		public void mousePressed() {
			// A left press within 4 px either side of the handle grabs it; every left press first
			// clears the shared drag flags.
			if (mouseButton == PConstants.LEFT) {
				mouseAction1 = false;
				mouseAction2 = false;
				mouseAnimDragged = false;
				if (mouseX > (startingCoordX - 4) && mouseX < startingCoordX + 4) {
					mouseAction1 = true;
				}
			}
		}

		public void mouseDragged() {
			// Drag the start of the time frame
			if (mouseButton == PConstants.LEFT && mouseAction1) {
				// The handle moves only for 50 < x ≤ 1010, and outside that band it stays where it
				// last was. The index is pixels past 50 divided by 5; e.g. x 150 gives 20.
				if (mouseX > ANIMATION_FIRST_DAY_POS_X
						&& mouseX <= ANIMATION_LAST_DAY_POS_X) {

					startingCoordX = mouseX;
					startingIndex = round((startingCoordX - ANIMATION_FIRST_DAY_POS_X) / 5.0f);
					playingCoordX = startingCoordX;
					playingPosition = startingIndex;

				}
			}
		}

		public void mouseMoved() {

			// A hand cursor within 4 px of either handle, in the band 10 to 20 px below the bar's
			// top.
			if (mouseX > (startingCoordX - 4) && mouseX < startingCoordX + 4
					&& mouseY > (height - ANIMATION_CONTROL_HEIGHT) + 10
					&& mouseY < (height - ANIMATION_CONTROL_HEIGHT) + 20) {
				cursor(HAND);
			} else if (mouseX > (endingCoordX - 4) && mouseX < endingCoordX + 4
					&& mouseY > (height - ANIMATION_CONTROL_HEIGHT) + 10
					&& mouseY < (height - ANIMATION_CONTROL_HEIGHT) + 20) {
				cursor(HAND);
			} else {
				cursor(ARROW);
			}
		}

		public void resetAnim() {
			// Dropping the fraction makes playback start exactly at the handle's pixel.
			animAccum = 0;
		}
	}

	/**
	 * Stores one ArrayList of numeric fields per timestep with a label, the overall minData and
	 * maxData over the values added, and eight-day inbound and outbound counts. Mind the argument
	 * order: incrementInt takes (timestep, field), while getIntValue and getFloatValue take
	 * (field, timestep).
	 */
	class TimeSeries {
		public ArrayList theSeries;
		public ArrayList timestepLabels;
		private int[] dailyNumberOfInboundFlights;
		private int[] dailyNumberOfOutboundFlights;
		public float minData, maxData;

		TimeSeries() {
			theSeries = new ArrayList();
			timestepLabels = new ArrayList();

			minData = Float.MAX_VALUE;
			maxData = -Float.MAX_VALUE;

			dailyNumberOfInboundFlights = new int[8];
			dailyNumberOfOutboundFlights = new int[8];
		}

		/**
		 * Values may be Float or Integer: each is tried as Float first, a failed cast falls
		 * through to Integer, and any other type is ignored.
		 */
		public void addTimestep(String label, ArrayList theData) {
			theSeries.add(theData);
			timestepLabels.add(label);

			for (int i = 0; i < theData.size(); i++) {
				try {
					float val = (Float) theData.get(i);
					if (val > maxData) {
						maxData = val;
					} else if (val < minData) {
						minData = val;
					}
				} catch (Exception e) {
					try {
						int val = (Integer) theData.get(i);
						if (val > maxData) {
							maxData = val;
						} else if (val < minData) {
							minData = val;
						}
					} catch (Exception _e) {
					}
				}
			}
		}

		public int getTimestepCount() {
			return theSeries.size();
		}

		public float getFloatValue(int index, int timestep) {
			return ((Float) ((ArrayList) theSeries.get(timestep)).get(index))
					.floatValue();
		}

		public int getIntValue(int index, int timestep) {
			return ((Integer) ((ArrayList) theSeries.get(timestep)).get(index))
					.intValue();
		}

		/**
		 * Integers are immutable, so the bucket entry is replaced with a new value; maxData grows
		 * with it, and Grapher uses it for the top of its scale.
		 */
		public void incrementInt(int index, int field) {
			ArrayList theBuckets = (ArrayList) theSeries.get(index);
			int theInt = (Integer) theBuckets.get(field);
			theInt++;

			theBuckets.set(field, new Integer(theInt));
			if (theInt > maxData) {
				maxData = theInt;
			}
		}

		public void incrementInDay(int day, int field) {
			// field is added as given, so passing 0 leaves the count unchanged; day must be 0 to
			// 7.
			dailyNumberOfInboundFlights[day] += field;
		}

		public void incrementOutDay(int day, int field) {
			dailyNumberOfOutboundFlights[day] += field;
		}

		public int getDailyNumberOfInboundFlights(int day) {
			return dailyNumberOfInboundFlights[day];
		}

		public int getDailyNumberOfOutboundFlights(int day) {
			return dailyNumberOfOutboundFlights[day];
		}

		public ArrayList get(int index) {
			return ((ArrayList) theSeries.get(index));
		}

		public String getTimestepLabel(int index) {
			return (String) timestepLabels.get(index);
		}
	}

	/**
	 * One log file: its time, its position in sorted order, and parallel lists pairing each
	 * fixation with its flight, filled both by loading and by interpolation.
	 */
	class Timestep {
		private int index;
		private Date theTime;
		private ArrayList flightFixations;
		private ArrayList flightRecords;

		Timestep(Date time, int index) {
			flightFixations = new ArrayList();
			flightRecords = new ArrayList();
			theTime = time;
			this.index = index;
		}

		public void addFixation(FlightRecord parent, FlightFixation fixation) {
			flightRecords.add(parent);
			flightFixations.add(fixation);
		}

		public int getFixationCount() {
			return flightFixations.size();
		}

		public FlightFixation getFlightFixation(int i) {
			return (FlightFixation) flightFixations.get(i);
		}

		public FlightRecord getFlightRecord(int i) {
			return (FlightRecord) flightRecords.get(i);
		}

		public Date getDate() {
			return theTime;
		}

		public int getTimestepIndex() {
			return index;
		}
	}

	@SuppressWarnings("serial")
	class TurbulenceException extends Exception {
		/**
		 * A checked exception that carries only a message.
		 */
		TurbulenceException(String message) {
			super(message);
		}
	}

	/**
	 * A draggable box under a StatusBar, with animated minimize and maximize. The box starts one
	 * bar height below the given y: a window created at y 290 has its bar at 290 and its box at
	 * 305. translationW and translationS track the box and bar positions during drags.
	 */
	class Window extends Box {
		private StatusBar boxStatusBar;
		private PVector translationW;
		private PVector translationS;
		protected boolean animateMinimize;
		private boolean animateMaximize;
		protected boolean isWindowMinimized;
		protected boolean isWindowMaximized;
		private float originalX, originalY, smallX, smallY;
		private int originalHeight, originalWidth, smallWidth, smallHeight;
		public boolean insideWindow;
		
		private float interpolateTimer;

		Window(float x, float y, int boxWidth, int boxHeight) {
			super(x, y + STATUS_BAR_HEIGHT, boxWidth, boxHeight - STATUS_BAR_HEIGHT);
			boxStatusBar = new StatusBar(x, y, boxWidth, STATUS_BAR_HEIGHT);
			boxColor = WINDOW_COLOR;
			boxStroke = WINDOW_STROKE;
			translationW = new PVector(x, y + STATUS_BAR_HEIGHT);
			translationS = new PVector(x, y);

			animateMinimize = false;
			animateMaximize = false;
			insideWindow = false;
			isWindowMinimized = false;
			isWindowMaximized = false;
		}

		/**
		 * Runs any resize animation, draws box and bar, then handles dragging by polling
		 * mousePressed. A drag starts on the bar outside its right 25 px, where the icons are, and
		 * is refused while maximized, minimized or while the slider handle is held. Once started,
		 * insideWindow stays true until mouseReleased, so the window keeps following the cursor
		 * even if it slips off the bar.
		 */
		public void render(float elapsedTime) {
			if (animateMinimize) {
				minimize(elapsedTime);
			}

			if (animateMaximize) {
				maximize(elapsedTime);
			}

			super.render();
			boxStatusBar.render();
			// Drag the window by its status bar
			if (mousePressed && !isWindowMaximized && !isWindowMinimized
					&& !mouseAction1) {
				if (insideWindow
						|| (mouseX > x && mouseX < x + boxWidth
								- 25 && mouseY > (y - STATUS_BAR_HEIGHT) && mouseY < y)) {
					float dx = (mouseX - pmouseX);
					float dy = (mouseY - pmouseY);

					translationW.add(dx, dy, 0);
					translationS.add(dx, dy, 0);

					this.x = translationW.x;
					this.y = translationW.y;
					boxStatusBar.setX(translationS.x);
					boxStatusBar.setY(translationS.y);
					insideWindow = true;
				}
			}

		}

		public void mouseDragged() {
			// Only the cursor is updated; the actual move happens in render.
			mouseMoved();

		}

		public void mouseMoved() {
			if (mouseX > x && mouseX < (x + boxWidth)
					&& mouseY > (y - STATUS_BAR_HEIGHT) && mouseY < y) {
				cursor(HAND);
			} else {
				cursor(ARROW);
			}
		}

		/**
		 * The minimize icon (25 to 15 px from the right) starts a minimize or a restore; the
		 * geometry is saved only when not yet minimized, so restore returns to it. The maximize
		 * icon (last 12 px) works only when not minimized and saves the small geometry on the way
		 * up.
		 */
		public void mouseClicked() {
			if (mouseX > (x + boxWidth - 25) && mouseX < (x + boxWidth - 15)
					&& mouseY > (y - STATUS_BAR_HEIGHT) && mouseY < y) {
				if (!isWindowMinimized) {
					// Saving the original values
					originalX = x;
					originalY = y;
					originalHeight = boxHeight;
					originalWidth = boxWidth;
				}
				animateMinimize = true;
				interpolateTimer = 0;
			} else if (mouseX > (x + boxWidth - 12)
					&& mouseX < (x + boxWidth)
					&& mouseY > (y - STATUS_BAR_HEIGHT) && mouseY < y
					&& !isWindowMinimized) {
				if (!isWindowMaximized) {
					smallHeight = boxHeight;
					smallWidth = boxWidth;
					smallX = x;
					smallY = y;
				}
				animateMaximize = true;
				interpolateTimer = 0;
			}
		}

		/**
		 * Animates for WINDOW_MAXIMIZE_SPEED seconds toward the maximized rectangle (24, 315, 1000
		 * × 400) or back to the saved one; the frame after the timer reaches the limit flips the
		 * state and ends the animation.
		 */
		public void maximize(float elapsedTime) {
			if (!isWindowMaximized) {
				if (interpolateTimer < WINDOW_MAXIMIZE_SPEED) {
					interpolateTimer += elapsedTime;
					if (interpolateTimer > WINDOW_MAXIMIZE_SPEED) {
						interpolateTimer = WINDOW_MAXIMIZE_SPEED;
					}

					resizeWindow(interpolateTimer, x, WINDOW_MAXIMIZED_POS_X,
							y, WINDOW_MAXIMIZED_POS_Y, boxWidth,
							WINDOW_MAXIMIZED_WIDTH, boxHeight,
							WINDOW_MAXIMIZED_HEIGHT);

				} else {
					isWindowMaximized = true;
					animateMaximize = false;
				}
			} else {
				if (interpolateTimer < WINDOW_MAXIMIZE_SPEED) {
					interpolateTimer += elapsedTime;
					if (interpolateTimer > WINDOW_MAXIMIZE_SPEED) {
						interpolateTimer = WINDOW_MAXIMIZE_SPEED;
					}
					resizeWindow(interpolateTimer, x, smallX, y, smallY,
							boxWidth, smallWidth, boxHeight, smallHeight);

				} else {
					isWindowMaximized = false;
					animateMaximize = false;
				}
			}
		}

		/**
		 * Shrinks toward (0, height - 40) at width 200 and height 0, or grows back to the saved
		 * geometry.
		 */
		public void minimize(float elapsedTime) {
			if (!isWindowMinimized) {
				if (interpolateTimer < WINDOW_MAXIMIZE_SPEED) {
					interpolateTimer += elapsedTime;
					if (interpolateTimer > WINDOW_MAXIMIZE_SPEED) {
						interpolateTimer = WINDOW_MAXIMIZE_SPEED;

					}
					resizeWindow(interpolateTimer, x, WINDOW_MINIMIZED_POS_X, y,
							height - ANIMATION_CONTROL_HEIGHT, boxWidth, 200,
							boxHeight, 0);

				} else {
					isWindowMinimized = true;
					animateMinimize = false;
				}
			} else {
				if (interpolateTimer < WINDOW_MAXIMIZE_SPEED) {
					interpolateTimer += elapsedTime;
					if (interpolateTimer > WINDOW_MAXIMIZE_SPEED) {
						interpolateTimer = WINDOW_MAXIMIZE_SPEED;
					}

					resizeWindow(interpolateTimer, x, originalX, y, originalY,
							boxWidth, originalWidth, boxHeight, originalHeight);

				} else {
					isWindowMinimized = false;
					animateMinimize = false;
				}
			}
		}

		/**
		 * Each frame moves the fraction lerp of the remaining distance, since the current geometry
		 * is passed in, which gives an ease-out; at lerp 1 it lands exactly on the target.
		 * Example: at lerp 0.5 a box at x 0 heading for 24 moves to 12. The status bar follows,
		 * one bar height above the box.
		 */
		private void resizeWindow(float lerp, float x, float newX, float y,
				float newY, int boxWidth, int newWidth, int boxHeight,
				int newHeight) {

			this.x = map(lerp, 0, 1, x, newX);

			this.y = map(lerp, 0, 1, y, newY);

			this.boxWidth = (int) map(lerp, 0, 1, boxWidth, newWidth);
			this.boxHeight = (int) map(lerp, 0, 1, boxHeight, newHeight);

			boxStatusBar.setX(this.x);
			boxStatusBar.setY(this.y - STATUS_BAR_HEIGHT);
			boxStatusBar.setBoxWidth(this.boxWidth);

		}

		public boolean getIsWindowMaximized() {
			return isWindowMaximized;
		}

		public boolean getIsWindowMinimized() {
			return isWindowMinimized;
		}
		
		public boolean getAnimateMinimize() {
			return animateMinimize;
		}

	}

	float DIAMOND_W = 4;
	float DIAMOND_H = 8;

	/**
	 * Draws a diamond with half-width size·2 and half-height size·4 over a diamond 5 px larger on
	 * each side, filled with highlighted, which forms its border; size 1 gives an inner 4 × 8
	 * diamond.
	 */
	public void drawDiamond(float x, float y, float size, int bookmarkColor,
			int highlighted) {

		float diamondWidth = size * DIAMOND_W / 2.0f;
		float diamondHeight = size * DIAMOND_H / 2.0f;

		strokeWeight(2);
		stroke(0);
		fill(highlighted);

		beginShape();
		vertex(x, y + diamondHeight + 5);
		vertex(x + diamondWidth + 5, y);
		vertex(x, y - diamondHeight - 5);
		vertex(x - diamondWidth - 5, y);
		endShape(PConstants.CLOSE);

		stroke(bookmarkColor);
		fill(bookmarkColor);

		beginShape();
		vertex(x, y + diamondHeight);
		vertex(x + diamondWidth, y);
		vertex(x, y - diamondHeight);
		vertex(x - diamondWidth, y);
		endShape(PConstants.CLOSE);
	}

	public void drawTriangle(float x, float y, float size, float bookmarkWidth,
			int bookmarkColor, int bookmarkHeight) {
		// The shorter form outlines the triangle in black.
		drawTriangle(x, y, size, bookmarkWidth, bookmarkColor, bookmarkHeight,
				color(0));
	}

	public void drawTriangle(float x, float y, float size, float bookmarkWidth,
			int bookmarkColor, int bookmarkHeight, int outlineColor) {
		// An upward-pointing triangle centred on (x, y), bookmarkHeight·size tall and
		// bookmarkWidth wide.
		stroke(outlineColor);
		strokeWeight(1);
		fill(bookmarkColor);

		beginShape();
		vertex(x, y - ((bookmarkHeight * size) / 2.0f));
		vertex(x + (bookmarkWidth / 2.0f), y + ((bookmarkHeight * size) / 2.0f));
		vertex(x - (bookmarkWidth / 2.0f), y + ((bookmarkHeight * size) / 2.0f));
		endShape(PConstants.CLOSE);

	}

	/**
	 * Draws the departing or arriving icon centred on the current origin. x, y and bearing are not
	 * read, so callers translate and rotate first. Image mode is put back to CORNER for the
	 * drawing that follows.
	 */
	public void drawAirplane(float x, float y, boolean isDeparting, int bearing) {
		imageMode(PImage.CENTER);
		if (isDeparting) {
			image(air_small_dep, 0, 0);
		} else {
			image(air_small_arr, 0, 0);
		}
		imageMode(PImage.CORNER);


	}

	/**
	 * Colours for an airline that is on: translucent gray background with dark text.
	 */
	public void setButtonActive(Controller theCont) {
		theCont.setColorBackground(COLOR_BUTTON_PRESSED_TRANSPARENT);
		theCont.setColorLabel(COLOR_AIRLINE_FONT_ENABLE);
		theCont.setColorActive(COLOR_BUTTON_ACTIVE);
	}

	/**
	 * Colours for an airline that is off: translucent black background with white text.
	 */
	public void setButtonDisable(Controller theCont) {
		theCont.setColorBackground(COLOR_BUTTON_UNPRESSED_TRANSPARENT);
		theCont.setColorLabel(COLOR_WHITE_SOLID);
		theCont.setColorActive(COLOR_BUTTON_ACTIVE);
	}

	/**
	 * Pressed buttons get a solid gray background and released ones black, both with white labels.
	 */
	public void toggleButton(Controller theCont, boolean theFlag) {
		if (theFlag) {
			theCont.setColorBackground(color(COLOR_BUTTON_PRESSED));
			theCont.setColorLabel(color(255));
			theCont.setColorActive(COLOR_BUTTON_ACTIVE);
		} else {
			theCont.setColorBackground(COLOR_SOLID_BLACK);
			theCont.setColorLabel(color(255));
			theCont.setColorActive(COLOR_BUTTON_ACTIVE);
		}

	}

	static public void main(String[] args) {
		// Hands Processing's launcher a background colour option and this sketch's class name,
		// which is how PApplet.main finds the sketch to start.
		String[] a = { "--bgcolor=#FFFFFF", "Turbulence" };

		PApplet.main(a);
	}
}
