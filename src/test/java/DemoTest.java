/*
 * Runs one full-screen demo sketch for every test and checks its scenes through pixels and fields
 * read after frames are drawn. Shifted offsets the time that drawDemo receives, so a test picks a
 * scene by setting shift relative to millis(). Probe, registered as a draw hook, performs a read
 * on the sketch's thread after each draw and completes a future after n reads. The test thread
 * then blocks on that future, or polls a condition every 50 ms with waitFor. Orders 1 and 2 run
 * before the unannotated tests, and the order-2 test leaves the song playing.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import java.util.*;
import java.util.concurrent.*;

import org.junit.jupiter.api.*;

import processing.core.PApplet;
import processing.event.KeyEvent;

/** One demo for all tests, started as its main starts it, in the sketch folder demo/. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
public class DemoTest {
  /** A test only shifts the time that drawDemo gets, to pick a scene. */
  static class Shifted extends demo {
    /**
     * Written on the test thread and read on the sketch's thread, hence volatile.
     */
    volatile int shift;
    public void drawDemo(int ms) { super.drawDemo(ms + shift); }
  }
  /**
   * Started once in start() and shared by every test, so a test inherits the scene and lists the
   * previous one left.
   */
  static final Shifted sketch = new Shifted();

  /** Calls read after each of the next n frames' draw(), on the sketch's thread. */
  public static class Probe<T> {
    final int n;
    final Callable<T> read;
    final List<T> seen = new ArrayList<T>();
    /**
     * Completes with the list on the nth read, or exceptionally on the first throw, including an
     * assertion failure inside read; get then rethrows it wrapped in ExecutionException.
     */
    final CompletableFuture<List<T>> done = new CompletableFuture<List<T>>();
    Probe(int n, Callable<T> read) { this.n = n; this.read = read; }
    public void draw() {
      try {
        seen.add(read.call());
        if (seen.size() == n) done.complete(seen);
      } catch (Throwable e) {
        done.completeExceptionally(e);
      }
      // Unhooks itself after success or failure, so no read runs after the future is done.
      if (done.isDone()) sketch.unregisterMethod("draw", this);
    }
  }

  static <T> List<T> afterDraws(int n, Callable<T> read) throws Exception {
    Probe<T> probe = new Probe<T>(n, read);
    sketch.registerMethod("draw", probe);
    // Throws TimeoutException if the sketch does not draw n frames within 120 seconds.
    return probe.done.get(120, TimeUnit.SECONDS);
  }

  static <T> T afterDraw(Callable<T> read) throws Exception {
    return afterDraws(1, read).get(0);
  }

  static void waitFor(Callable<Boolean> condition) throws Exception {
    long end = System.currentTimeMillis() + 120_000;
    while (!condition.call()) {
      // Fails the test once 120 seconds pass without the condition holding.
      assertTrue(System.currentTimeMillis() < end, "timed out");
      Thread.sleep(50);
    }
  }

  /** The pixel row at height y of the demo's own coordinates (1 top, -1 bottom). */
  static int[] row(float y) {
    sketch.loadPixels();
    // map sends y = 1 to row 0 and y = -1 to row height-1, truncated before multiplying by width;
    // with height 1080, y = -0.8 gives 0.9 × 1079 = 971.1, so row 971.
    int from = (int) PApplet.map(y, 1, -1, 0, sketch.height - 1) * sketch.width;
    return Arrays.copyOfRange(sketch.pixels, from, from + sketch.width);
  }

  static long count(int[] row, int color) {
    return Arrays.stream(row).filter(p -> p == color).count();
  }

  static void press(int key, int keyCode) {
    // Arrow keys are passed with key CODED and the arrow in keyCode.
    sketch.postEvent(new KeyEvent(null, sketch.millis(), KeyEvent.PRESS, 0, (char) key, keyCode));
  }

  @BeforeAll
  static void start() throws Exception {
    PApplet.runSketch(new String[] {"--full-screen", "--bgcolor=#666666", "--hide-stop", "demo"}, sketch);
    // Waiting past the first frame ensures setup has run and drawing has begun.
    waitFor(() -> sketch.frameCount > 1);
  }

  @Test
  @Order(1)
  void startsWithFontShapePlayersAndTheSoundtrackPlaying() throws Exception {
    assertNotNull(sketch.ps2p);
    assertNotNull(sketch.turtle);
    assertNotNull(sketch.song);
    int red = afterDraw(() -> sketch.moonlander.getIntValue("red"));
    // A change in the red track shows the song's position is driving the sync values.
    waitFor(() -> afterDraw(() -> sketch.moonlander.getIntValue("red")) != red);
  }

  @Test
  void ballsSceneClearsTheFrameAddsABallEachFrameAndFillsThemFromTheTracks() throws Exception {
    // drawDemo then sees a time near 0, at the start of the balls scene.
    sketch.shift = -sketch.millis();
    int[] frame = {0};
    afterDraws(3, () -> {
      // Frame 1 empties the balls and paints over the whole frame. Frame 2 expects one new ball
      // and a black row, so the scene clears the frame, and it pads to 1000. Frame 3 expects no
      // ball added at 1000.
      if (frame[0]++ == 0) {
        sketch.balls.clear();
        sketch.resetMatrix();
        sketch.rect(0, 0, sketch.width, sketch.height);
      } else if (frame[0] == 2) {
        assertEquals(1, sketch.balls.size());
        assertEquals(sketch.width, count(row(-0.8f), sketch.color(0)), "black behind the balls");
        assertEquals(sketch.color(sketch.moonlander.getIntValue("red"), sketch.moonlander.getIntValue("green"),
            sketch.moonlander.getIntValue("blue")), sketch.g.fillColor);
        while (sketch.balls.size() < 1000) sketch.balls.add(sketch.balls.get(0));
      } else {
        assertEquals(1000, sketch.balls.size());
      }
      return null;
    });
  }

  @Test
  void ballsTurnBackAtTheWallsAndTheFloorAndGravitySlowsTheirClimb() {
    // Built without running, so only Ball's own arithmetic is exercised.
    demo d = new demo();
    demo.Ball right = d.new Ball(1.7f, 0, 1.75f, 0.1f);
    demo.Ball left = d.new Ball(-1.7f, 0, 1.75f, 0.1f);
    demo.Ball floor = d.new Ball(0, -0.96f, 1.75f, 0.1f);
    right.speedX = floor.speedX = 0.01f;
    left.speedX = floor.speedY = -0.01f;
    for (demo.Ball b : new demo.Ball[] {right, left, floor}) b.bounce();
    assertEquals(-0.01f, right.speedX);
    assertEquals(0.01f, left.speedX);
    assertEquals(0.01f, floor.speedX, "no wall near");
    assertEquals(0.01f, floor.speedY);
    floor.gravity();
    // One gravity step lowers speedY by 0.001: 0.01 becomes 0.009.
    assertEquals(0.009f, floor.speedY, 1e-6f);
  }

  @Test
  void roadSceneShowsSkyGrassRoadScrollingMarksAndAtMost50Turtles() throws Exception {
    // A drawDemo time of 39000 ms selects the road scene.
    sketch.shift = 39000 - sketch.millis();
    waitFor(() -> afterDraw(() -> sketch.turtles.size() > 0));
    int[][] rows = afterDraw(() -> new int[][] {row(0.98f), row(-0.15f), row(-0.4f), row(-0.485f)});
    // Sky: red and green zero, blue nonzero, on over half the top row.
    assertTrue(Arrays.stream(rows[0]).filter(p -> (p & 0xFFFF00) == 0 && (p & 0xFF) > 0).count() > sketch.width / 2);
    assertTrue(count(rows[1], sketch.color(86, 173, 35)) > sketch.width / 2, "grass");
    assertTrue(count(rows[2], sketch.color(151)) > sketch.width / 2, "road");
    assertTrue(count(rows[3], sketch.color(255)) > sketch.width / 4, "lane marks");
    // The lane-mark row must change between frames, so the marks scroll.
    waitFor(() -> !Arrays.equals(afterDraw(() -> row(-0.485f)), rows[3]));
    demo.FallingTurtle[] last = {null};
    afterDraws(2, () -> {
      if (last[0] == null) {
        last[0] = sketch.turtles.get(sketch.turtles.size() - 1);
        while (sketch.turtles.size() < 51) sketch.turtles.add(last[0]);
      } else {
        // Padding to 51 with the last turtle must be cut to 50, or to 51 if a new turtle was
        // appended while one was removed.
        assertEquals(sketch.turtles.get(sketch.turtles.size() - 1) == last[0] ? 50 : 51, sketch.turtles.size());
      }
      return null;
    });
  }

  @Test
  void greetingsAreQueuedOnceEmittedEveryFourthFrameAndRideLeftUntilRemoved() throws Exception {
    sketch.shift = 39000 - sketch.millis();
    waitFor(() -> afterDraw(() -> sketch.wt.emitted.size() > 0));
    int[] first = {0, 0};
    demo.Letter[] newest = {null};
    float[] x = {0};
    afterDraws(9, () -> {
      if (newest[0] == null) {
        first[0] = sketch.frameCount;
        first[1] = sketch.wt.letters.size();
        newest[0] = sketch.wt.emitted.get(sketch.wt.emitted.size() - 1);
        x[0] = newest[0].x;
      }
      // One letter leaves the queue each time frameCount reaches a multiple of 4: with first =
      // {10, 5}, frame 12 expects 5 − 3 + 2 = 4.
      assertEquals(Math.max(0, first[1] - sketch.frameCount / 4 + first[0] / 4), sketch.wt.letters.size());
      // The newest letter moves left 0.04 per frame.
      assertEquals(x[0] - 0.04f * (sketch.frameCount - first[0]), newest[0].x, 1e-4f);
      assertTrue(newest[0].y >= 0.389f && newest[0].y <= 0.601f, "on the wave");
      float toBlue = sketch.blue(sketch.g.fillColor) / 255;
      // With t = blue/255, the fill runs from yellow (255, 255, 0) toward (0, 149, 255).
      assertEquals(255 - 255 * toBlue, sketch.red(sketch.g.fillColor), 1, "between yellow and blue");
      assertEquals(255 - 106 * toBlue, sketch.green(sketch.g.fillColor), 1, "between yellow and blue");
      return null;
    });
    demo.Letter gone = afterDraw(() -> {
      // An x of -ASPECT_RATIO must get the letter dropped by the next frame.
      sketch.wt.emitted.get(0).x = -sketch.ASPECT_RATIO;
      return sketch.wt.emitted.get(0);
    });
    assertFalse(afterDraw(() -> sketch.wt.emitted.contains(gone)));
  }

  @Test
  @Order(2)
  void keysPauseSkipPrintAndPlayTheSongThatIsHeard() throws Exception {
    assertTrue(sketch.song.isPlaying(), "the soundtrack the sync follows");
    press(' ', ' ');
    waitFor(() -> !sketch.song.isPlaying());
    int at = sketch.song.position();
    // Red is taken from the second paused frame.
    int red = afterDraws(2, () -> sketch.moonlander.getIntValue("red")).get(1);
    press(PApplet.CODED, PApplet.RIGHT);
    // The right arrow skips 2000 ms, and the left arrow returns by the same amount, within 100 ms.
    waitFor(() -> Math.abs(sketch.song.position() - (at + 2000)) < 100);
    assertNotEquals(red, afterDraw(() -> sketch.moonlander.getIntValue("red")), "the sync skips with it");
    press(PApplet.CODED, PApplet.LEFT);
    waitFor(() -> Math.abs(sketch.song.position() - at) < 100);
    PrintStream out = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    // Enter prints the position followed by ", "; stdout is restored in finally even on timeout.
    System.setOut(new PrintStream(printed, true));
    try {
      press('\n', PApplet.ENTER);
      waitFor(() -> printed.toString().equals(sketch.song.position() + ", "));
    } finally {
      System.setOut(out);
    }
    // Resumes so the later tests find the song playing.
    press(' ', ' ');
    waitFor(() -> sketch.song.isPlaying());
  }
}
