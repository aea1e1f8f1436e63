/*
 * Drives the whole sketch through TestSketch, which runs setup() on a Java2D off-screen canvas,
 * sends mouse events through Processing's own handler and renders single frames of a chosen
 * length. Each test sends clicks, drags and wheel notches at fixed window pixels, then checks the
 * sketch's data objects, the map projection or the colour of a drawn pixel. Pixel checks need a
 * frame after the event, since the buttons are drawn only after the sketch's draw(). A new sketch
 * for each test keeps offset, zoom, filters and window state from carrying over.
 */
import static org.junit.Assert.*;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

import processing.core.PVector;
import processing.event.MouseEvent;

/** One test for each job, through the sketch as setup() joins it, on the sample in data/. */
public class JobsTest {
	TestSketch s;

	@Before
	public void start() {
		s = new TestSketch();
	}

	/**
	 * The cast is needed because get returns a plain Object here; in the sample 101 is the
	 * departing AA flight and 201 the arriving Delta flight.
	 */
	Turbulence.FlightRecord flight(int id) {
		return (Turbulence.FlightRecord) s.theData.getFlightRecords().get(id);
	}

	/**
	 * O'Hare's longitude and latitude projected with the map's current offset and scale; tests
	 * compare it before and after an action to measure how the map moved.
	 */
	PVector tower() {
		return s.myMap.geo2screen(new PVector(-87.904724f, 41.97861f));
	}

	// Brings O'Hare to the window centre and zooms in, so that the planes stand apart
	void zoomIn() {
		// Dragging the tower to (512, 384), the window centre, keeps it in place under the wheel
		// notches that follow, which zoom about the centre; 50 notches of 1.05 come to as much as
		// 1.05^50, about 11.5 times the scale.
		PVector tower = tower();
		s.mouse(MouseEvent.MOVE, (int) tower.x, (int) tower.y);
		s.mouse(MouseEvent.PRESS, (int) tower.x, (int) tower.y);
		s.mouse(MouseEvent.DRAG, 512, 384);
		s.mouse(MouseEvent.RELEASE, 512, 384);
		for (int i = 0; i < 50; i++) {
			s.mouse(MouseEvent.WHEEL, 512, 384, -1);
		}
	}

	@Test
	public void loadsTheLogsInTimeOrder() {
		Turbulence.FlightData data = s.theData;
		assertEquals(12, data.getTimestepCount());
		assertEquals(10, data.getTimestep(0).getDate().getHours());
		assertEquals(0, data.getTimestep(0).getDate().getMinutes());
		// Each timestep must be strictly later than the one before it.
		for (int t = 1; t < data.getTimestepCount(); t++) {
			assertTrue(data.getTimestep(t - 1).getDate()
					.before(data.getTimestep(t).getDate()));
		}

		// Comparing the names with a sorted copy checks that getAirlineName already returns them
		// in alphabetical order.
		String[] airlines = new String[data.getAirlineCount()];
		for (int i = 0; i < airlines.length; i++) {
			airlines[i] = data.getAirlineName(i);
		}
		assertEquals(7, airlines.length);
		String[] sorted = airlines.clone();
		Arrays.sort(sorted);
		assertArrayEquals(sorted, airlines);

		// Lufthansa 431 is missing from the logs at 10:25, 10:30 and 10:35
		Turbulence.FlightRecord lh = flight(103);
		assertEquals(10, lh.getFixationCount());
		// Fixation 4 falls in timestep 6, one of the missing logs, 4 × 0.4 degrees north of
		// O'Hare, and it is the last entry of that timestep. So a fixation made for the gap is
		// listed after the planes read from that log and still links to the same record.
		Turbulence.FlightFixation gap = lh.getFixation(4);
		assertEquals(6, gap.getFixationTimestep().getTimestepIndex());
		assertEquals(41.9786f + 4 * 0.4f, gap.getPosition().y, 0.001f);
		Turbulence.Timestep step = data.getTimestep(6);
		int j = step.getFixationCount() - 1;
		assertSame(lh, step.getFlightRecord(j));
		assertSame(gap, step.getFlightFixation(j));

		Turbulence.TimeSeries stats = data.getStats();
		// At 10:00 AA 120 departs; DL 304 and AC 7 are arriving
		assertEquals(1, stats.getIntValue(0, 0));
		assertEquals(2, stats.getIntValue(1, 0));
		for (int t = 0; t < 12; t++) {
			assertEquals(stats.getIntValue(0, t) + stats.getIntValue(1, t),
					stats.getIntValue(2, t));
		}
	}

	@Test
	public void dragAndWheelMoveTheMap() {
		PVector before = tower();
		// The pointer moves by (+30, −20), and the tower must move by exactly the same pixels.
		s.mouse(MouseEvent.MOVE, 600, 400);
		s.mouse(MouseEvent.PRESS, 600, 400);
		s.mouse(MouseEvent.DRAG, 630, 380);
		s.mouse(MouseEvent.RELEASE, 630, 380);
		PVector moved = tower();
		assertEquals(before.x + 30, moved.x, 0.01f);
		assertEquals(before.y - 20, moved.y, 0.01f);

		// Flight 101 must be drawn at the moved tower within half a pixel, so planes follow the
		// map offset.
		s.frame(0.1f);
		PVector plane = flight(101).currentPosition;
		assertEquals(moved.x, plane.x, 0.5f);
		assertEquals(moved.y, plane.y, 0.5f);

		// One notch up zooms in about the window centre, one down zooms back out
		s.mouse(MouseEvent.WHEEL, 630, 380, -1);
		PVector zoomed = tower();
		// The pointer's position plays no part: offsets from (512, 384) grow by 1.05, so a tower
		// 100 px right of centre ends 105 px right. The opposite notch divides by the same factor
		// and restores the tower.
		assertEquals(512 + (moved.x - 512) * 1.05f, zoomed.x, 0.01f);
		assertEquals(384 + (moved.y - 384) * 1.05f, zoomed.y, 0.01f);
		s.mouse(MouseEvent.WHEEL, 630, 380, 1);
		assertEquals(moved.x, tower().x, 0.01f);
	}

	@Test
	public void mapKeyAndButtonsChangeTheProvider() {
		// Zooming first lets the checks below show that changing provider keeps both zoom and
		// offset.
		s.mouse(MouseEvent.WHEEL, 500, 400, -1);
		PVector before = tower();

		// Setting key and calling keyPressed() reaches the sketch's handler directly; 'm' selects
		// the road map.
		s.key = 'm';
		s.keyPressed();
		assertEquals(s.ROAD_MAP, s.myMap.getProvider());
		assertEquals(before, tower());
		s.vis.drawPath(flight(101), 0, 1, false);
		// On the light road map paths are half-transparent black (alpha 0x80); after the satellite
		// switch below they become half-transparent white.
		assertEquals(0x80000000, s.g.strokeColor);

		s.click(880, 695);
		assertEquals(s.SATELLITE_MAP, s.myMap.getProvider());
		assertEquals(before, tower());
		s.vis.drawPath(flight(101), 0, 1, false);
		assertEquals(0x80FFFFFF, s.g.strokeColor);

		// The pointer is moved off the buttons so that the pixels show the pressed and plain
		// colours, not a hover colour.
		s.mouse(MouseEvent.MOVE, 500, 400);
		s.frame(0.1f);
		assertEquals(s.COLOR_BUTTON_PRESSED, s.get(930, 690));
		assertEquals(s.COLOR_SOLID_BLACK, s.get(845, 690));

		s.click(1000, 695);
		assertEquals(s.ROAD_MAP, s.myMap.getProvider());
		s.click(820, 695);
		assertEquals(s.HYBRID_MAP, s.myMap.getProvider());
		assertEquals(before, tower());
	}

	@Test
	public void planesStandAtTheirFixationAndShowABoxWhenHovered() {
		zoomIn();
		s.mouse(MouseEvent.MOVE, 900, 100);
		s.frame(0.1f);
		Turbulence.FlightRecord aa = flight(101);
		assertEquals(s.myMap.geo2screen(aa.getFixation(0).getPosition()),
				aa.currentPosition);
		assertNull(s.vis.flightHover);

		Turbulence.FlightRecord delta = flight(201);
		PVector pos = delta.currentPosition;
		// Five pixels below Delta's plane the pointer hovers its fixation 0; thirteen pixels below
		// it does not, so the hover distance lies between the two.
		s.mouse(MouseEvent.MOVE, Math.round(pos.x), Math.round(pos.y) + 5);
		s.frame(0.1f);
		assertSame(delta, s.vis.flightHover);
		assertEquals(0, s.vis.flightHoverFixation);
		// The orange box is drawn below right of the pointer
		int box = s.get(Math.round(pos.x) + 17, Math.round(pos.y) + 22);
		assertTrue(((box >> 16) & 0xFF) > 150);

		s.mouse(MouseEvent.MOVE, Math.round(pos.x), Math.round(pos.y) + 13);
		s.frame(0.1f);
		assertNull(s.vis.flightHover);
	}

	@Test
	public void playMovesTheStartMarkerAndStopsAtTheEnd() {
		// The first frame gives the pixel's plain colour; with the pointer over the player a 2 s
		// frame runs its animation and darkens that pixel's blue channel.
		s.frame(0.1f);
		int light = s.get(1015, 765);
		s.mouse(MouseEvent.MOVE, 700, 760);
		s.frame(2);
		assertTrue(s.player.insideAnimation);
		assertTrue((s.get(1015, 765) & 0xFF) < (light & 0xFF));

		s.click(15, 748);
		s.frame(1);
		// 1 s moves 1/0.28 timesteps of 960/12 px each
		assertEquals(3, s.player.getBeginTimestep());
		assertEquals(3, s.vis.beginT);
		// Five more seconds would carry it to about 6 × 3.57 ≈ 21 steps, past the last index, so
		// play stops at 11.
		for (int i = 0; i < 5; i++) {
			s.frame(1);
		}
		assertEquals(11, s.player.getBeginTimestep());

		s.mouse(MouseEvent.MOVE, 1010, 745);
		s.mouse(MouseEvent.PRESS, 1010, 745);
		// Dragging the start marker from x 1010 to 530 sets timestep 6 before the release, and a 1
		// s frame after it no longer advances play.
		s.mouse(MouseEvent.DRAG, 530, 745);
		assertEquals(6, s.player.getBeginTimestep());
		assertEquals(6, s.vis.beginT);
		s.mouse(MouseEvent.RELEASE, 530, 745);
		s.frame(1);
		assertEquals(6, s.player.getBeginTimestep());
		assertEquals(30, s.theData.getTimestep(6).getDate().getMinutes());
	}

	// The window's animations take a second; the state changes the frame after
	void clickAndWait(int x, int y) {
		s.click(x, y);
		s.frame(1);
		s.frame(0.1f);
	}

	@Test
	public void graphWindowMovesMinimizesAndMaximizes() {
		Turbulence.GraphVis graph = s.graphWindow;
		// Pressing and dragging by (+30, +20) moves the window to (30, 325); the clicks at y 318
		// and 308 below depend on this position.
		s.mouse(MouseEvent.MOVE, 50, 297);
		s.frame(0.1f);
		s.mouse(MouseEvent.PRESS, 50, 297);
		s.frame(0.1f);
		s.mouse(MouseEvent.DRAG, 80, 317);
		s.frame(0.1f);
		s.mouse(MouseEvent.RELEASE, 80, 317);
		assertEquals(30, graph.x, 0.01f);
		assertEquals(325, graph.y, 0.01f);

		// The window minimizes to y 728 with height 0; a click on it at (180, 720) brings back y
		// 325 and height 185.
		clickAndWait(210, 318);
		assertTrue(graph.getIsWindowMinimized());
		assertEquals(728, graph.y, 0.01f);
		assertEquals(0, graph.boxHeight);

		clickAndWait(180, 720);
		assertFalse(graph.getIsWindowMinimized());
		assertEquals(325, graph.y, 0.01f);
		assertEquals(185, graph.boxHeight);

		// A click on the map beside the status bar leaves the window as it is
		clickAndWait(300, 318);
		assertEquals(200, graph.boxWidth);

		// Maximized, the window spans x 24 to 24 + 1000 = 1024, the window's right edge; the click
		// at (1016, 308) brings back the earlier x and width.
		clickAndWait(222, 318);
		assertTrue(graph.getIsWindowMaximized());
		assertEquals(24, graph.x, 0.01f);
		assertEquals(1000, graph.boxWidth);

		clickAndWait(1016, 308);
		assertFalse(graph.getIsWindowMaximized());
		assertEquals(30, graph.x, 0.01f);
		assertEquals(200, graph.boxWidth);
	}

	@Test
	public void directionButtonsFilterTheFlights() {
		Turbulence.FlightRecord departing = flight(101);
		Turbulence.FlightRecord arriving = flight(201);

		// The buttons at x 40 select departures only at y 210, arrivals only at y 228, and both at
		// y 246.
		s.click(40, 210);
		assertTrue(s.vis.passesFilter(departing));
		assertFalse(s.vis.passesFilter(arriving));

		s.click(40, 228);
		assertFalse(s.vis.passesFilter(departing));
		assertTrue(s.vis.passesFilter(arriving));

		s.click(40, 246);
		assertTrue(s.vis.passesFilter(departing));
		assertTrue(s.vis.passesFilter(arriving));

		s.mouse(MouseEvent.MOVE, 500, 500);
		s.frame(0.1f);
		assertEquals(s.COLOR_BUTTON_PRESSED, s.get(80, 245));
		assertEquals(s.COLOR_SOLID_BLACK, s.get(80, 209));
	}

	@Test
	public void ticketOpensAndItsButtonsFilterAirlines() {
		Turbulence.FlightRecord airCanada = flight(202);
		// Ten 0.2 s frames give the ticket two seconds to open before its buttons are used.
		s.click(10, 100);
		for (int i = 0; i < 10; i++) {
			s.frame(0.2f);
		}

		// Air Canada, first in the sorted list, sits under Select None
		s.click(60, 50);
		assertFalse(s.theData.getAirlineFilter("Air Canada"));
		assertFalse(s.vis.passesFilter(airCanada));
		s.click(60, 50);
		assertTrue(s.vis.passesFilter(airCanada));

		// The click at (60, 30) toggles between none and all: the first clears every airline, the
		// second sets them again.
		s.click(60, 30);
		for (int i = 0; i < s.theData.getAirlineCount(); i++) {
			assertFalse(s.theData.getAirlineFilter(s.theData.getAirlineName(i)));
		}
		s.click(60, 30);
		assertTrue(s.theData.getAirlineFilter("United Airlines"));

		// Once the ticket is closed, a click at (60, 50) no longer reaches it, so Air Canada stays
		// selected.
		s.click(1010, 100);
		for (int i = 0; i < 10; i++) {
			s.frame(0.2f);
		}
		s.click(60, 50);
		assertTrue(s.theData.getAirlineFilter("Air Canada"));
	}

	@Test
	public void clusteringCountsTheShownPlanesInCells() throws Exception {
		s.click(940, 675);
		s.frame(0.1f);
		int[] cells = (int[]) TestSketch.field(
				TestSketch.field(s.vis, "theClustering"), "numberOfDataInEachGrid");
		// At grid size 100 the 1024 × 768 window gives ceil(10.24) = 11 columns and ceil(7.68) = 8
		// rows, 88 cells; a point's cell is row × 11 + column.
		assertEquals(88, cells.length);
		// At 10:00 three planes are in the air, all in the cell around O'Hare
		PVector tower = tower();
		assertEquals(3, cells[(int) (tower.y / 100) * 11 + (int) (tower.x / 100)]);
		assertEquals(3, Arrays.stream(cells).sum());

		// The click at (998, 675) halves the cell size to 50, and two clicks at (1013, 675) double
		// it twice, to 200.
		s.click(998, 675);
		assertEquals(50, TestSketch.field(TestSketch.field(s.vis, "theClustering"), "gridSize"));
		s.click(1013, 675);
		s.click(1013, 675);
		assertEquals(200, TestSketch.field(TestSketch.field(s.vis, "theClustering"), "gridSize"));

		// Clicking again turns clustering off, so the plane at O'Hare is drawn in the departing
		// colour once more.
		s.click(940, 675);
		s.frame(0.1f);
		assertEquals(s.COLOR_DEPARTING, s.get((int) tower.x, (int) tower.y + 2));
	}

	@Test
	public void reachMarksEachFlightAtItsFarEnd() {
		zoomIn();
		// In this mode a departing flight is hovered at its last fixation and an arriving one at
		// fixation 0.
		s.click(820, 675);
		Turbulence.FlightRecord aa = flight(101);
		PVector destination = s.myMap.geo2screen(aa.getLastFixation().getPosition());
		s.mouse(MouseEvent.MOVE, Math.round(destination.x), Math.round(destination.y));
		s.frame(0.1f);
		assertSame(aa, s.vis.flightHover);
		assertEquals(aa.getFixationCount() - 1, s.vis.flightHoverFixation);

		Turbulence.FlightRecord delta = flight(201);
		PVector origin = s.myMap.geo2screen(delta.getFixation(0).getPosition());
		s.mouse(MouseEvent.MOVE, Math.round(origin.x), Math.round(origin.y));
		s.frame(0.1f);
		assertSame(delta, s.vis.flightHover);
		assertEquals(0, s.vis.flightHoverFixation);
	}
}
