/*
 * A top-down racing game: it fills a 2048x2048 wrapping terrain with random green texels, carves a
 * winding grey track into it with a fixed-seed random walk, then each frame projects that terrain
 * in perspective into a 320x240 pixel array shown through a MemoryImageSource. processEvent
 * records arrow-key state that runGameLoop reads every frame to steer and accelerate, and
 * drawSprite scales sprite regions into the same pixel array. The trail array stores, for each
 * cell, the walk step that carved it; the loop compares the step under the player with the last
 * accepted step to detect leaving the track or skipping ahead. main builds the window and then
 * runs runGameLoop, which loops forever.
 */
import java.awt.AWTEvent;
import java.awt.Canvas;
import java.awt.DisplayMode;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.util.Arrays;
import java.util.Random;

import javax.imageio.ImageIO;

public class TerrainGame extends Canvas {

  /**
   * Indexes 0, 1 and 2 hold left, right and up; they are written on the event thread and read once
   * per frame by runGameLoop.
   */
  public boolean[] keyStates = new boolean[4];

  /**
   * Only called for key events because main enables KEY_EVENT_MASK; Escape or Q exits on press or
   * release alike.
   */
  public final void processEvent(AWTEvent event) {
    // Process keyboard events
    if (event.getID() == KeyEvent.KEY_PRESSED || event.getID() == KeyEvent.KEY_RELEASED) {
      int keyCode = ((KeyEvent)event).getKeyCode();

      // Escape or Q: exit
      if (keyCode == KeyEvent.VK_ESCAPE || keyCode == KeyEvent.VK_Q) {
        System.exit(0);
      }

      // Note the key state
      boolean pressed = event.getID() == KeyEvent.KEY_PRESSED;
      if (keyCode == KeyEvent.VK_LEFT) keyStates[0] = pressed;
      if (keyCode == KeyEvent.VK_RIGHT) keyStates[1] = pressed;
      if (keyCode == KeyEvent.VK_UP) keyStates[2] = pressed;
    }
  }

  public final void runGameLoop() throws Exception  {

    // Startup housekeeping
    int i, j;
    int xs, ys;
    int dist;
    Random random;
    int[] screen = new int[320 * 240];
    int[] misc = new int[128 * 32];
    int[] wall = new int[32 * 32];
    // Zero means never carved, a positive value is the carving step plus one, and -1 marks a
    // crossing.
    int[] trail = new int[2048 * 2048];
    int[] terrain = new int[2048 * 2048];
    MemoryImageSource source;
    Image backer = null;
    setCursor(Toolkit.getDefaultToolkit().createCustomCursor(new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB), new Point(0, 0), "Empty Cursor"));
    source = new MemoryImageSource(320, 240, screen, 0, 320);
    boolean message = false;
    backer = createImage(source);
    source.setAnimated(true);

    // Load sprites
    PixelGrabber pg;
    pg = new PixelGrabber(ImageIO.read(getClass().getResource("/wall.gif")), 0, 0, 32, 32, wall, 0, 32);
    pg.grabPixels();
    pg = new PixelGrabber(ImageIO.read(getClass().getResource("/misc.gif")), 0, 0, 128, 32, misc, 0, 128);
    pg.grabPixels();

    // Generate the terrain and the winding track
    float tx = 0;
    float ty = 0;
    float td = (float)-Math.PI/2;
    float tvd = 0.0f;
    float tvl = 4.0f;
    float tvlv = 0.0f;
    int c = 0;
    // A fixed seed gives the same terrain and track on every run.
    random = new Random(3477);
    for (i = 0; i < 2048*2048; i++) {
      // Opaque colour with red 0, green 128 to 191 and blue 0 to 63.
      terrain[i] = (0xFF << 24) + ((128+random.nextInt(64)) << 8) + random.nextInt(64);
    }
    boolean finished = false;
    int frame = 0;
    for (i = 0; i < 7000; i++) {
      tx += Math.sin(td);
      ty += Math.cos(td);
      td += tvd;
      // Multiplying a Gaussian by three uniform floats keeps most turn nudges tiny with rare sharp
      // bends, and the 0.8 damping keeps the turn rate bounded.
      tvd += (random.nextGaussian()*random.nextFloat()*random.nextFloat()*random.nextFloat())*0.09;
      tvd *= 0.8;
      float grown = tvl + tvlv;
      tvlv += random.nextGaussian()*random.nextFloat()*0.5;
      tvlv *= 0.96;
      // Width relaxes toward 32 when tvlv is zero: 0.8*32+6.4 = 32.
      tvl = grown*0.8f+8*0.8f;
      if (tvl<8) tvl = 8;
      xs = (int)tx;
      ys = (int)ty;
      dist = (int) tvl;
      // Stamps a dist-wide square centred on the walk point; for dist 9, c runs from xs-4 to xs+4.
      for (c = xs-dist/2; c < xs+(dist+1)/2; c++) {
        for (j = ys-dist/2; j < ys+(dist+1)/2; j++) {
          // Masking with 2047 wraps coordinates, negative ones included, so the map tiles.
          int p = (c & 2047) + (j & 2047) * 2048;
          int k = random.nextInt(8)+64;
          if (trail[p] == 0) {
            terrain[p] = (0xFF << 24) + (k << 16) + (k << 8) + k;
            trail[p] = i+1;
          }
          else {
            // Track crossing over an older part of itself
            if (trail[p] < i-100) {
              trail[p] = -1;
            }
          }
        }
      }
      // Every other group of four steps leaves a white (-1) centre-line dot.
      if (((i/4)&1) == 0) {
          terrain[(xs & 2047) + (ys & 2047) * 2048] = -1;
      }
    }

    // Start the main loop
    float off = 0;
    float dx = 0;
    float dy = 0;
    float dh = 0;
    float dr = 0;
    float dt = 0;
    float xv = 0;
    float yv = 0;
    int age;
    Graphics g = getGraphics();
    int lastAge = 1;
    long currentTime;
    long lastTime = System.currentTimeMillis();

    // Main loop
    int score=0;
    boolean playing = false;
    while (true) {
      requestFocus();
      float sinA = (float)Math.sin(dh);
      float cosA = (float)Math.cos(dh);
      // Sky above the horizon
      Arrays.fill(screen, 0, 61 * 320, 0xFF2080E0);
      for (i = 61; i < 240; i++) {
        // Each row's world distance is inversely proportional to i-60; the left and right ends of
        // the row are rotated by heading dh, offset by the player position, and interpolated
        // across 320 pixels.
        float dvx = ((200.0f/(i-60.0f))-1.6f)*16;
        float dvy = (-160.0f/(i-60.0f))*16;
        float dx0 = sinA*dvy-cosA*dvx+dx;
        float dy0 = sinA*dvx+cosA*dvy+dy;
        dvx = ((200.0f/(i-60.0f))-1.6f)*16;
        dvy = (160.0f/(i-60.0f))*16;
        float dx1 = sinA*dvy-cosA*dvx+dx;
        float dy1 = sinA*dvx+cosA*dvy+dy;
        float xSlide = (dx1-dx0)/320;
        float ySlide = (dy1-dy0)/320;
        int scanlinePoint = i * 320;
        for (j = 0; j < 320; j++) {
          dx0+=xSlide;
          dy0+=ySlide;
          screen[scanlinePoint++] = terrain[(((int) dx0) & 2047) + (((int) dy0) & 2047) * 2048];
        }
      }
      // Check the track under the player: near the end finishes the game,
      // off the track or skipping ahead shows the message
      age = trail[(((int) dx) & 2047) + (((int) dy) & 2047) * 2048];
      // Steps above 6960 are near the end of the 7000-step walk; once set, finished stays true.
      if (age > 6960 || finished) {
        finished = true;
      }
      else {
        // Off the track: speed and velocity bleed away and the message shows.
        if (age == 0) {
          dr *= 0.98f;
          xv *= 0.98;
          yv *= 0.98;
          message = true;
        } else if (age >= 0) {
          if (age > lastAge) {
            // Forward moves under 200 steps are accepted; bigger jumps count as shortcuts and do
            // not advance lastAge.
            if (age - lastAge < 200) {
              lastAge = age;
              message = false;
            } else {
              message = true;
            }
          } else if (age < lastAge) {
            // Falling more than 100 steps behind shows the message; a gap under 200 also resets
            // lastAge backwards.
            if (lastAge - age > 100) {
              message = true;
              if (lastAge - age < 200) {
                lastAge = age;
              }
            }
          }
        }
      }

      // Update direction, speed etc.
      dh+=dt;
      dx+=xv;
      dy+=yv;
      dt*=0.85f;
      xv*=0.975f;
      yv*=0.975f;
      if (!finished) {
        if (keyStates[0]) {
          dt -= 0.005f;
        }
        if (keyStates[1]) {
          dt += 0.005f;
        }
        if (keyStates[2]) {
            playing = true;
            dr += .1f;
        }
      }
      else {
        dr*=0.5f;
      }
      dr*=0.99f;
      // Turning harder scales the throttle down.
      dr = dr*(1-Math.abs(dt)*0.125f);
      off+=dr*0.01f;
      // Thrust is applied along the current heading.
      xv = xv - cosA * dr*0.004f;
      yv = yv + sinA * dr*0.004f;

      // Draw the sprite, mirrored on alternate phases
      if (((int) off & 1) == 0) drawSprite(128, 132, 192, 196, wall, screen, 0, 0, 32, 32, 32);
      else               drawSprite(192, 132, 128, 196, wall, screen, 0, 0, 32, 32, 32);

      // Pulsing message while the game is running
      if (message && !finished) {
        // r swings between 32 and 96, so the message grows and shrinks.
        int r = 64+(int) (Math.sin(frame/40.0f) * 32);
        drawSprite(160-r, 60-r/8, 160+r, 60+r/8, misc, screen, 0, 0, 128, 16, 128);
      }

      // Update score if playing
      currentTime = System.currentTimeMillis();
      if (!finished && playing) {
        // Elapsed milliseconds divided by ten add hundredths of a second.
        score+=(int) (currentTime-lastTime)/10;
      }
      // The remainder below 10 ms is carried into the next frame.
      lastTime=currentTime-(currentTime-lastTime)%10;

      // Draw score
      i=0;
      // Digits are drawn right to left with at least three, and a point glyph after the second
      // lowest, so 1234 shows as 12.34; once finished they are four times larger.
      int size = finished ? 4 : 1;
      int p = 320-10*size-8;
      int rest = score;
      while (i < 3 || rest != 0) {
        drawSprite(p, 8, p+10*size, 8+16*size, misc, screen, (rest%10)*10, 16, 10, 16, 128);
        p-=10*size;
        if (i==1) {
          drawSprite(p+6*size, 8, p+16*size, 8+16*size, misc, screen, 100, 16, 10, 16, 128);
          p-=4*size;
        }
        rest/=10;
        i++;
      }

      // Redraw the screen
      source.newPixels();
      g.drawImage(backer, 0, 0, null);
      frame++;
      Thread.sleep(16);
    }
  }

  /**
   * Maps each destination pixel to the source rectangle by integer scaling, and x1 greater than x2
   * mirrors horizontally; it skips zero-alpha texels, writes the rest opaque, and does not clip to
   * the 320-pixel-wide destination.
   */
  public final void drawSprite(int x1, int y1, int x2, int y2, int[] origPixels, int[] destPixels, int sx, int sy, int w, int h, int scanWidth) {
    int sigX = x2>x1?1:-1;
    for (int x = x1; x != x2; x+=sigX) {
        int sxa = sx+(x-x1)*w/(x2-x1);
        for (int y = y1; y < y2; y++) {
            int sya = sy+(y-y1)*h/(y2-y1);
            int p2 = origPixels[sxa+sya*scanWidth];
            int a = (p2>>24)&255;
            if (a > 0) {
                destPixels[x+y*320] = p2|0xFF000000;
            }
        }
    }
  }

  public static void main(String args[]) {
    try {
      Frame frame = new Frame();
      GraphicsDevice device = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
      frame.setUndecorated(true);
      TerrainGame game = new TerrainGame();
      game.enableEvents(AWTEvent.KEY_EVENT_MASK);
      game.setSize(320, 240);
      frame.add(game);
      frame.pack();
      frame.setResizable(false);
      // If fullscreen or the 320x240 display mode fails, the frame drops back to a plain window.
      try {
          device.setFullScreenWindow(frame);
          device.setDisplayMode(new DisplayMode(320, 240, 32, 60));
      } catch (Throwable t) {
          // Fall back to window mode
          device.setFullScreenWindow(null);
      }
      frame.setVisible(true);
      game.runGameLoop();
    } catch (Throwable t) {
      t.printStackTrace();
    }
  }
}
