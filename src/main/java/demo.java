/*
 * Renders a two-scene Processing demo timed by the sketch clock and synchronised to a Moonlander
 * soundtrack. Each frame, draw() sets up a centred coordinate space in which x runs from
 * -ASPECT_RATIO to ASPECT_RATIO and y from -1 to 1 with y pointing up. drawDemo then picks the
 * bouncing-balls scene or the road scene by elapsed milliseconds. The inner classes keep
 * per-object motion state and advance one step on every run() call, so their speeds are in units
 * per frame. Text is drawn after resetMatrix, in pixels, by mapping scene coordinates through
 * map().
 */
import ddf.minim.AudioPlayer;

import java.util.ArrayList;

import moonlander.library.Moonlander;

import processing.core.PApplet;
import processing.core.PFont;
import processing.core.PShape;

public class demo extends PApplet {  
  
  int CANVAS_WIDTH = 1920;    
  int CANVAS_HEIGHT = 1080;
  int SONG_SKIP_MILLISECONDS = 2000;
  /**
   * setup() recomputes this from the display size, so the 1920x1080 values hold only until then.
   */
  float ASPECT_RATIO = (float)CANVAS_WIDTH/CANVAS_HEIGHT;
  
  AudioPlayer song;  
  Moonlander moonlander;
  
  // these are for scene 1
  ArrayList<Ball> balls;
  float ellipseSize = 0;
  PFont ps2p;
  
  //these are for scene 2
  PShape turtle;
  ArrayList<FallingTurtle> turtles;
  WavyText wt;

  boolean greezShowed;
  
  /**
    class Ball
  */
  class Ball {
    /**
     * Position in scene units, centred on the origin.
     */
    float x;
    float y;
    float speedX;
    float speedY;
    float aspectratio;
    float size;
    /**
     * a is the half-width of the scene, used by bounce() as the side walls.
     */
    Ball(float x, float y, float a, float s) {
      speedX = random(-0.01f,0.01f);
      speedY = 0.002f;
      this.x = x;
      this.y = y;
      this.aspectratio = a;
      this.size = s;
    }
    public void run() {
      display();
      move();
      bounce();
      // Each frame the ball is drawn at its old position and then moved, and gravity lowers speedY
      // by 0.001.
      gravity();
    }
    public void display() {
      ellipse(x, y, size, size);
    }
    public void move() {
      x += speedX;
      y += speedY;
    }
    public void bounce() {
      // Side walls are at plus and minus aspectratio and the floor is at y = -1, compared against
      // the ball's edge rather than its centre; the ceiling is not checked.
      if (x + size/2 >= aspectratio || x - size/2 <= -aspectratio) speedX = -speedX;
      if (y - size/2 <= -1) speedY = abs(speedY);
    }
    public void gravity(){
      speedY -= 0.001f;
    }
  }
  
  /**
    class FallingTurtle
  */
  class FallingTurtle {
    float x;
    float y;
    float vx;
    float vy;
    float rot;
    float vrot;
    FallingTurtle(float x, float y, float vx, float vy, float rot, float vrot) {
      this.x = x;
      this.y = y;
      this.vx = vx;
      this.vy = vy;
      this.rot = rot;
      this.vrot = vrot;
    }
    public void display() {
      pushMatrix();
      // The rotation is applied about the canvas centre before the shape is placed at (x, y), so
      // turtles swing around the centre, not around themselves.
      rotate(rot); 
      shape(turtle,x,y, 0.6f, 0.6f);
      popMatrix();  
    }
    public void run() {
     display();
     this.x += vx;
     this.y += vy;
     this.rot += vrot;
    }
  }
  class Letter {
    char c;
    float x;
    float y;
    float ymin;
    float ymax;
    /**
     * Each letter's fill moves between these two colours as its x and the frame count change.
     */
    int col1 = color(255,255,0);
    int col2 = color(0,149,255);
    Letter(char c, float ymin, float ymax) {
      // Letters start at the right edge and travel left by 0.04 per frame, so at 16:9
      // (ASPECT_RATIO about 1.78) one crossing takes about 89 frames.
      this.x = ASPECT_RATIO; 
      this.y = 0;
      this.c = c;
      this.ymin = ymin;
      this.ymax = ymax;
    }
    public void display() {
      pushMatrix();
      resetMatrix();
      fill(lerpColor(col1,col2,sin(x*2 - frameCount*0.1f)));
      // Pixel y grows downward here, so a scene y of 0.5 maps to three quarters of the way down
      // the screen.
      text(c, map(x, -ASPECT_RATIO, ASPECT_RATIO, 0, CANVAS_WIDTH), map(y, -1, 1, 0, CANVAS_HEIGHT));
      popMatrix();
    }
    public void run() {
     this.x -= 0.04f;
     // With ymin -0.6 and ymax -0.39, y swings between 0.39 and 0.6 as x changes.
     this.y = -map(sin(x*10), -1, 1, ymin,ymax);
     display();
    }
  }
  class WavyText {
    ArrayList<Letter> letters;
    ArrayList<Letter> emitted;
    boolean remove;
    WavyText() {
     letters = new ArrayList<Letter>();
     emitted = new ArrayList<Letter>();
     remove = false;
    }
    /**
     * Only queues the characters; nothing appears until run() moves them to emitted.
     */
    public void displayText(String s, float min, float max) {
      for (int i = 0; i < s.length(); i++) {
        letters.add(new Letter(s.charAt(i), min, max));
      }
    }
    public void emitNext() {
      if (!letters.isEmpty()) {
        emitted.add(letters.remove(0));
      } 
    }
    public void run() {
      // Releases one queued letter every fourth frame, which keeps the letters spaced out.
      if (frameCount%4 == 0) emitNext();
      for (Letter l : emitted) {
        l.run();
        if (l.x < -ASPECT_RATIO) {
          remove = true;
        }
      }
      // At most one letter is dropped per frame, and always the oldest, which is the first to
      // cross the left edge.
      if (remove) {
        emitted.remove(0);
        remove = false;
      }
    }
  }
  
  public void setupAudio() {
    song = moonlander.getSoundtrack();
  }

  public void settings() {
    size(displayWidth, displayHeight, P2D);
    smooth();
  }

  public void setup() {
    CANVAS_WIDTH = displayWidth;
    CANVAS_HEIGHT = displayHeight;
    ASPECT_RATIO = (float)CANVAS_WIDTH/CANVAS_HEIGHT;
    // The returned object drives timing and exposes the red, green and blue tracks read in
    // ballsScene.
    moonlander = Moonlander.initWithSoundtrack(this,"../common/Graffathon.mp3", 150, 8);
    frameRate(60);
    noStroke();
    fill(255);
    
    // these are for scene 1
    balls = new ArrayList<Ball>();
    ps2p = loadFont("../common/PressStart2P-Regular-48.vlw");
    textFont(ps2p, 32);
    
    // these are for scene 2
    turtle = loadShape("../common/turtle_animal_lemmling.svg");
    turtles = new ArrayList<FallingTurtle>();
    wt = new WavyText();

    setupAudio();
    moonlander.start();
 }
  
  public void drawDemo(int ms) {
    // The balls scene runs for the first 39 seconds and the road scene from then on.
    if (ms < 39000 ) {
      ballsScene(ms);
    }  else { 
      roadScene(ms);  
    }
  } 
  
  
  public void ballsScene(int ms) {
    pushMatrix();
    resetMatrix();
    text("Univaje", map(0, -ASPECT_RATIO, ASPECT_RATIO, 0, CANVAS_WIDTH), map(0, -1, 1, 0, CANVAS_HEIGHT));
    popMatrix();
    
    int moonlanderR = moonlander.getIntValue("red");
    int moonlanderG = moonlander.getIntValue("green");
    int moonlanderB = moonlander.getIntValue("blue");
    ellipseMode(CENTER);
    fill(moonlanderR,moonlanderG,moonlanderB);
    // One ball is added per frame and the oldest is dropped once the list reaches 1000, so the
    // count settles there.
    balls.add(new Ball(random(-ASPECT_RATIO,ASPECT_RATIO), random(0,1), ASPECT_RATIO, 0.1f));
    for (Ball b : balls) {
      b.run(); 
    }
    if (balls.size() >= 1000) {
        balls.remove(0);
    }
    if (ms > 35000) {
      // Between 35 and 39 seconds the centred ellipse grows by 0.05 per frame, and its width is
      // scaled by ASPECT_RATIO.
      ellipseSize += 0.05f;
      ellipse(0,0,ellipseSize*ASPECT_RATIO,ellipseSize);
    }
    
  }
  public void roadScene(int ms) {
    sky(color(0,0,255),color(0));
    bg();
    road();
    turtles();
    pushMatrix();
    resetMatrix();
    text("HiddenTurnip", map(-ASPECT_RATIO, -ASPECT_RATIO, ASPECT_RATIO, 0, CANVAS_WIDTH), map(0.9f, -1, 1, CANVAS_HEIGHT, 0));
    text("Music and sync: Tonebender", map(-ASPECT_RATIO, -ASPECT_RATIO, ASPECT_RATIO, 0, CANVAS_WIDTH), map(0, -1, 1, CANVAS_HEIGHT, 0));
    text("Code: Kestrel, b7m2q", map(-ASPECT_RATIO, -ASPECT_RATIO, ASPECT_RATIO, 0, CANVAS_WIDTH), map(-0.1f, -1, 1, CANVAS_HEIGHT, 0));
    popMatrix();
    // The flag keeps the greeting from being queued again on later frames.
    if (!greezShowed) {
      wt.displayText("HiddenTurnip would like to greet these people and groups in random order: ZORBLIN  LAKO  DOT  glowmoth  fizzle  Ihan sama, joo  vecnorm  Future Crew  ASD  Kewlers  Quillvane  qrx  Tovira  Mensolu  EKK", -0.6f, -0.39f);
      greezShowed = true;
    }
    wt.run();
  }
    
  public void road() {
    float strokeLen = 0.1f;
    float gap = 0.03f;
    float yOffset = 0.5f;
    // periodic sawtooth offset that scrolls the lane markings to the left
    float roadOffset = 2*(strokeLen+gap)/PI*atan(1/tan(0.0017f*millis()*PI))+2*(strokeLen+gap);
    pushMatrix();
    translate(-ASPECT_RATIO-roadOffset, 0);
    fill(255);
    // Thirty strokes, each starting 0.13 units after the previous one, sit inside the grey band
    // that bg() draws.
    for (int i = 1; i < 31; i++) {
      rect(strokeLen*i+gap*i,-yOffset, strokeLen, 0.03f);
    }
    popMatrix();
  }
 
  public void sky(int c1, int c2) {
    float skyEnd = 0.0f; 
    for (float i = 1; i >= skyEnd; i-=0.01f) {
      // The colour goes from c1 at the top (y = 1) to c2 at the horizon (y = 0), with one line per
      // 0.01 step.
      stroke(lerpColor(c1,c2,map(i,1,0,0,1)));
      line(-ASPECT_RATIO, i, ASPECT_RATIO, i);
    }
  }
  
  public void bg() {
    // Turns off the stroke that sky() left on, so the road markings and turtles have no outline.
    noStroke();
    fill(86,173,35);
    // Negative heights draw downward: grass fills from y = 0 to -1, and the grey road from -0.33
    // to -0.63.
    rect(-ASPECT_RATIO,0, 2*ASPECT_RATIO,-1);
    fill(151);
    rect(-ASPECT_RATIO,-0.33f, 2*ASPECT_RATIO,-0.3f);
  }
  
  public void turtles() {
    // Spawning depends on a frame landing on a multiple of 10 ms, so the rate varies, and the list
    // is capped at 50.
    if (millis()%10==0) {
      turtles.add(new FallingTurtle(random(-ASPECT_RATIO, ASPECT_RATIO),0.9f,random(-0.1f,0.1f),random(-0.1f,0.0f),random(0,TWO_PI),random(-0.1f,0.1f)));
    }
    for (FallingTurtle ft : turtles) {
     ft.run();
    }
    if (turtles.size() > 50) turtles.remove(0);
  }
  
  public void drawAxes() {
      stroke(255);
      strokeWeight(0.004f);
      fill(255);
      line(-ASPECT_RATIO,0,ASPECT_RATIO,0);
      pushMatrix();
      resetMatrix();
      // Axis labels are placed in pixels after resetMatrix, with small insets so they stay on
      // screen.
      text(String.format("%.3f", -ASPECT_RATIO), 12, CANVAS_HEIGHT/2);
      text(String.format("%.3f", ASPECT_RATIO), CANVAS_WIDTH - 42, CANVAS_HEIGHT/2);
      popMatrix();
      line(0,-1,0,1);
      pushMatrix();
      resetMatrix();
      text("1", CANVAS_WIDTH/2 + 12, 12);
      text("-1", CANVAS_WIDTH/2 + 12, CANVAS_HEIGHT - 12);
      popMatrix();      
  }
  
  public void draw() {
    background(0);
    resetMatrix();
    moonlander.update();
    translate(CANVAS_WIDTH/2.0f,CANVAS_HEIGHT/2.0f);
    // Negating the y scale makes y point up, and dividing by ASPECT_RATIO keeps x and y units the
    // same size.
    scale(CANVAS_WIDTH/2.0f/ASPECT_RATIO,-CANVAS_HEIGHT/2.0f);
    background(0);
    drawDemo(millis());
  }

  public void keyPressed() {
    if (key == CODED) {
      if (keyCode == LEFT) {
        // The left and right arrow keys seek by two seconds in either direction.
        song.skip(-SONG_SKIP_MILLISECONDS);
      } else if (keyCode == RIGHT) {
        song.skip(SONG_SKIP_MILLISECONDS);
      }
    } else if (key == ' ') {
      if (song.isPlaying()) {
        song.pause();      
      } else {
        song.play();
      }
    } else if (key == '\n') {
      // Enter prints the current playback position, for use when noting sync points.
      print(song.position() + ", ");
    }
  }
  public static void main(String[] args) {
    String[] myArgs = {"--full-screen","--bgcolor=#666666","--hide-stop","demo"};
    if (args != null) {
    // Any user arguments are added after the defaults, before the sketch is launched.
    PApplet.main(concat(myArgs, args));
    } else {
        PApplet.main(myArgs);
    }
  }
}
