/*
 * Loads the small logs folder under src/test/resources through TestSketch.load and checks the
 * rules the loader and the map keep. Unreadable input is reported on the console and skipped, a
 * path crossing the date line is split at the map edge, and per-timestep and daily counts add up.
 * Zoom and cell size keep working at their limits.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Before;
import org.junit.Test;

/** The rules the jobs rest on, with the logs in src/test/resources/data/logs. */
public class RulesTest {
	TestSketch s;

	@Before
	public void start() {
		s = new TestSketch();
	}

	@Test
	public void loadingReportsWhatItCannotRead() {
		// System.out is swapped for a buffer to capture what loading prints, and it is restored in
		// finally so a failed assert cannot leave later tests printing into it.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			// README.txt is not a timestep
			assertEquals(7, s.load("logs").getTimestepCount());
			// A missing directory gives an empty data set rather than an exception; the bad Flight
			// line is reported with its file name, and the closing </Results> tag is not reported.
			assertEquals(0, s.load("nothere").getTimestepCount());
		} finally {
			System.setOut(out);
		}
		String console = printed.toString();
		assertTrue(console.contains("Non matching line: <Flight Id=\"x\" in file ORD.01-01-2009-00-00.log"));
		assertFalse(console.contains("</Results>"));
		assertTrue(console.contains("Could not open directory: nothere"));
	}

	@Test
	public void pacificCrossingIsSplitAtTheMapEdge() {
		Turbulence.FlightData data = s.load("logs");
		// JL 10 is seen at 150 W and, six steps later, at 150 E
		Turbulence.FlightRecord jal = (Turbulence.FlightRecord) data.getFlightRecords().get(301);
		assertEquals(7, jal.getFixationCount());
		// At every step the fixation's timestep and index both equal t, only fixations 3 and 4
		// break the path, and the timestep lists JL 10 exactly once, with that fixation.
		for (int t = 0; t < 7; t++) {
			Turbulence.FlightFixation fixation = jal.getFixation(t);
			assertEquals(t, fixation.getFixationTimestep().getTimestepIndex());
			assertEquals(t, fixation.getFixationIndex());
			assertEquals(t == 3 || t == 4, fixation.isBreaking());
			Turbulence.Timestep step = data.getTimestep(t);
			int found = 0;
			for (int j = 0; j < step.getFixationCount(); j++) {
				if (step.getFlightRecord(j) == jal) {
					assertSame(fixation, step.getFlightFixation(j));
					found++;
				}
			}
			assertEquals(1, found);
		}
		// The path reaches −180 at fixation 3 and resumes at +180 at fixation 4, so neither leg is
		// drawn across the map.
		assertEquals(-170f, jal.getFixation(2).getPosition().x, 0.001f);
		assertEquals(-180f, jal.getFixation(3).getPosition().x, 0.001f);
		assertEquals(180f, jal.getFixation(4).getPosition().x, 0.001f);
		assertEquals(165f, jal.getFixation(5).getPosition().x, 0.001f);
		assertEquals(150f, jal.getLastFixation().getPosition().x, 0.001f);
		assertEquals(44f, jal.getLastFixation().getPosition().y, 0.001f);

		// AA 27 crosses the date line between two logs in a row: both fixes break the path
		Turbulence.FlightRecord aa = (Turbulence.FlightRecord) data.getFlightRecords().get(303);
		assertEquals(2, aa.getFixationCount());
		assertTrue(aa.getFixation(0).isBreaking());
		assertTrue(aa.getFixation(1).isBreaking());
	}

	@Test
	public void statisticsCountPlanesPerTimestepAndDay() {
		Turbulence.TimeSeries stats = s.load("logs").getStats();
		assertEquals(7, stats.getTimestepCount());
		assertEquals(1, stats.getIntValue(0, 0));
		assertEquals(2, stats.getIntValue(1, 0));
		assertEquals(3, stats.getIntValue(2, 0));
		assertEquals(0, stats.getIntValue(1, 6));
		assertEquals(1, stats.getIntValue(2, 6));
		// The first day's counts equal those of step 0 here, and maxData is the largest total, 3.
		assertEquals(1, stats.getDailyNumberOfOutboundFlights(0));
		assertEquals(2, stats.getDailyNumberOfInboundFlights(0));
		assertEquals(3, stats.maxData, 0);
	}

	@Test
	public void wheelStillZoomsOutWhenTheScaleIsClamped() {
		com.modestmaps.InteractiveMap map = ((Turbulence.ModestMap) s.myMap).theMap;
		double sc = map.sc;
		// A notch down divides map.sc by 1.05 (0.952381) even once theScale is held at MIN_SCALE,
		// and a notch up multiplies the reduced sc by 1.05.
		s.mouseWheel(1);
		assertEquals(s.MIN_SCALE, s.theScale, 0);
		assertEquals(sc * 0.952381, map.sc, 1e-6);
		s.mouseWheel(1);
		assertEquals(s.MIN_SCALE, s.theScale, 0);
		assertEquals(sc * 0.952381 * 0.952381, map.sc, 1e-6);
		s.mouseWheel(-1);
		assertEquals(sc * 0.952381 * 0.952381 * 1.05, map.sc, 1e-6);
	}

	@Test
	public void clusteringCellsStayWithinTheirBounds() throws Exception {
		Object clustering = TestSketch.field(s.vis, "theClustering");
		// Four increases stop at 800, which leaves ceil(1.28) × ceil(0.96) = 2 cells, and eight
		// decreases stop at 6.
		for (int i = 0; i < 4; i++) {
			s.vis.increaseGridSize();
		}
		assertEquals(800, TestSketch.field(clustering, "gridSize"));
		assertEquals(2, ((int[]) TestSketch.field(clustering, "numberOfDataInEachGrid")).length);
		for (int i = 0; i < 8; i++) {
			s.vis.decreaseGridSize();
		}
		assertEquals(6, TestSketch.field(clustering, "gridSize"));
	}
}
