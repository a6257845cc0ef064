/*
 * Checks the game end to end: each screen test launches it as a separate JVM from target/classes,
 * presses keys with java.awt.Robot and compares single screen pixels, masked to 24-bit RGB,
 * against fixed colours. start() must run before any pixel helper, because it creates the Robot,
 * and it first waits for the previous window to vanish. end() kills the process after every test.
 * The sprite test instead calls drawSprite on an in-memory 320x240 buffer and needs no window.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.KeyEvent;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;

// Starts the game as its users do, types with Robot and reads the screen; needs a display (xvfb-run -a)
public class TerrainGameTest {

  static final int SKY = 0x2080E0;
  static final int WHITE = 0xFFFFFF;
  Robot robot;
  /**
   * The escape test reassigns this for each key, so end() destroys only the latest process.
   */
  Process game;

  void start() throws Exception {
    robot = new Robot();
    assertTrue("the last game's window is gone", waitFor(() -> pixel(10, 30) != SKY, 5000));
    // Uses the running JVM's own java binary, so the game runs on the same Java as the tests.
    game = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", "target/classes", "TerrainGame").inheritIO().start();
    assertTrue("the game shows its sky", waitFor(() -> pixel(10, 30) == SKY, 30000));
  }

  @After
  public void end() throws Exception {
    if (game != null) {
      // Waiting for the exit lets the next test's start() see the window disappear.
      game.destroyForcibly().waitFor();
    }
  }

  int pixel(int x, int y) {
    // getRGB puts alpha in the top byte, so opaque sky 0xFF2080E0 becomes 0x2080E0 here.
    return robot.getPixelColor(x, y).getRGB() & 0xFFFFFF;
  }

  /**
   * Checks the condition before the first sleep, so a true condition returns at once; otherwise it
   * polls every 20 ms until millis have passed.
   */
  boolean waitFor(BooleanSupplier condition, long millis) throws Exception {
    long end = System.currentTimeMillis() + millis;
    while (!condition.getAsBoolean()) {
      if (System.currentTimeMillis() > end) return false;
      Thread.sleep(20);
    }
    return true;
  }

  void hold(int key, long millis) throws Exception {
    robot.keyPress(key);
    Thread.sleep(millis);
    robot.keyRelease(key);
    // Gives the game time to redraw after the release.
    Thread.sleep(500);
  }

  // Grey track or its white centre line: red equals green, unlike grass and sky
  boolean track(int p) {
    // For 24-bit p, p >> 16 is red: grey 0x808080 gives 128 == 128, while sky gives 0x20 against
    // 0x80.
    return (p >> 16) == ((p >> 8) & 255);
  }

  // Mean x of the track's pixels on row 100
  double trackX() {
    double sum = 0;
    int n = 0;
    for (int x = 0; x < 320; x++) {
      if (track(pixel(x, 100))) {
        sum += x;
        n++;
      }
    }
    // If row 100 has no track pixel, n is 0 and this is NaN, so every comparison on it is false.
    return sum / n;
  }

  int[] view() {
    // Returns rows 80 to 239 as packed ARGB, 320 ints per row.
    return robot.createScreenCapture(new Rectangle(0, 80, 320, 160)).getRGB(0, 0, 320, 160, null, 0, 320);
  }

  @Test
  public void startShowsSkyTrackAndCar() throws Exception {
    start();
    assertEquals(SKY, pixel(50, 0));
    assertEquals(SKY, pixel(50, 60));
    assertTrue(track(pixel(120, 200)));
    assertEquals(WHITE, pixel(128, 132));
    assertEquals(WHITE, pixel(191, 195));
  }

  @Test
  public void upDrivesAlongTrackAndLeftRightTurnOppositeWays() throws Exception {
    start();
    double x0 = trackX();
    hold(KeyEvent.VK_LEFT, 100);
    double left = trackX();
    hold(KeyEvent.VK_RIGHT, 200);
    double right = trackX();
    // Right is held twice as long as left, so it must carry the track more than 10 px back past
    // its left-turn position.
    assertTrue("Left turns the view", left > x0 + 10);
    assertTrue("Right turns it back", right < left - 10);
    int[] before = view();
    robot.keyPress(KeyEvent.VK_UP);
    Thread.sleep(1000);
    assertEquals("still on the track: no message", SKY, pixel(160, 59));
    robot.keyRelease(KeyEvent.VK_UP);
    assertFalse("the view moves", Arrays.equals(before, view()));
  }

  @Test
  public void leavingTheTrackShowsTheMessage() throws Exception {
    start();
    assertEquals("none on the track", SKY, pixel(160, 59));
    // A longer turn than in the driving test, so driving forward leaves the track.
    hold(KeyEvent.VK_LEFT, 400);
    robot.keyPress(KeyEvent.VK_UP);
    assertTrue(waitFor(() -> pixel(160, 59) == WHITE, 10000));
    robot.keyRelease(KeyEvent.VK_UP);
    assertEquals(WHITE, pixel(130, 59));
    assertEquals(WHITE, pixel(190, 59));
    assertEquals(SKY, pixel(20, 59));
  }

  @Test
  public void timerCountsPlayTimeOnlyFromTheFirstUp() throws Exception {
    start();
    Thread.sleep(3000);
    hold(KeyEvent.VK_UP, 50);
    // hold() returns about 550 ms after the press and 500 ms after the release, so this
    // approximates the release.
    long upAt = System.currentTimeMillis() - 500;
    // The fourth digit shows once 10 s of play have passed
    assertTrue(waitFor(() -> pixel(272, 15) == WHITE, 15000));
    long played = System.currentTimeMillis() - upAt;
    // Had the 3 s idle counted, the digit would appear about 7 s after UP, below 9500.
    assertTrue("counted " + played + " ms", played > 9500 && played < 11000);
  }

  @Test
  public void escapeAndQQuitWithExitCodeZero() throws Exception {
    for (int key : new int[] {KeyEvent.VK_ESCAPE, KeyEvent.VK_Q}) {
      start();
      robot.keyPress(key);
      robot.keyRelease(key);
      assertTrue(game.waitFor(10, TimeUnit.SECONDS));
      assertEquals(0, game.exitValue());
    }
  }

  @Test
  public void drawSpriteScalesMirrorsAndSkipsClearPixels() {
    int[] sprite = {0xFF000001, 0x00FFFFFF, 0x80000003, 0xFF000004};
    int[] screen = new int[320 * 240];
    TerrainGame game = new TerrainGame();
    // 2x2 scaled to 4x4: each source pixel covers 2x2, clear ones are skipped, the rest drawn opaque
    game.drawSprite(0, 0, 4, 4, sprite, screen, 0, 0, 2, 2, 2);
    // Index is x + 320 * y: (1,1) lies in the first pixel's 2x2 block, (2,0) in the clear one, and
    // (4,0) and (0,4) outside.
    assertEquals(0xFF000001, screen[1 + 320]);
    assertEquals(0, screen[2]);
    assertEquals(0xFF000003, screen[1 + 2 * 320]);
    assertEquals(0xFF000004, screen[3 + 3 * 320]);
    assertEquals(0, screen[4]);
    assertEquals(0, screen[4 * 320]);
    // x2 < x1: drawn mirrored, from x 14 down to 11
    game.drawSprite(14, 0, 10, 4, sprite, screen, 0, 0, 2, 2, 2);
    // Columns 14 and 13 take the first source column, 12 and 11 the second, so row 0 at x 11 is
    // clear.
    assertEquals(0xFF000001, screen[14]);
    assertEquals(0, screen[11]);
    assertEquals(0xFF000004, screen[11 + 3 * 320]);
    assertEquals(0, screen[10]);
  }
}
