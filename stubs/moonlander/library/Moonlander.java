/*
 * Stand-in for the Moonlander library (GNU Rocket sync for Processing), which no package registry
 * serves. Player mode only: it plays the soundtrack and reads the sync tracks from syncdata.rocket
 * in the sketch folder. The link to a running Rocket editor is not rebuilt.
 */
package moonlander.library;

import ddf.minim.AudioPlayer;
import ddf.minim.Minim;

import java.util.HashMap;
import java.util.Map;

import processing.core.PApplet;
import processing.data.XML;

public class Moonlander {
  private final PApplet parent;
  private final AudioPlayer soundtrack;
  private final double rowsPerSecond;
  private final Map<String, XML[]> tracks = new HashMap<String, XML[]>();
  private double row;

  Moonlander(PApplet parent, AudioPlayer soundtrack, double rowsPerSecond) {
    this.parent = parent;
    this.soundtrack = soundtrack;
    this.rowsPerSecond = rowsPerSecond;
  }

  public static Moonlander initWithSoundtrack(PApplet parent, String soundtrack, int beatsPerMinute, int rowsPerBeat) {
    return new Moonlander(parent, new Minim(parent).loadFile(soundtrack), beatsPerMinute / 60.0 * rowsPerBeat);
  }

  public AudioPlayer getSoundtrack() {
    return soundtrack;
  }

  public void start() {
    for (XML track : parent.loadXML("syncdata.rocket").getChildren("track")) {
      tracks.put(track.getString("name"), track.getChildren("key"));
    }
    soundtrack.play();
  }

  public void update() {
    row = soundtrack.position() / 1000.0 * rowsPerSecond;
  }

  public int getIntValue(String name) {
    XML[] keys = tracks.get(name);
    if (keys == null || keys.length == 0) return 0;
    int next = 0;
    while (next < keys.length && keys[next].getInt("row") <= row) next++;
    if (next == 0) return (int) keys[0].getFloat("value");
    XML key = keys[next - 1];
    float value = key.getFloat("value");
    if (next == keys.length) return (int) value;
    float t = (float) ((row - key.getInt("row")) / (keys[next].getInt("row") - key.getInt("row")));
    switch (key.getInt("interpolation")) {
      case 0: t = 0; break;
      case 2: t = t * t * (3 - 2 * t); break;
      case 3: t = t * t; break;
    }
    return (int) (value + (keys[next].getFloat("value") - value) * t);
  }
}
