/*
 * Holds the outcome of one parse: metadata strings, error flags, and tables of tracks, chapters
 * and caption frames keyed by integer. Each access method builds a fresh helper object and passes
 * it this whole result to get names, bytes or log lines back.
 */
package com.taldaro.viewer.video.subtitle;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.TreeMap;

public class ParseResult {
  public int version = 0;

  public boolean hasErrors = false;
  public String nonFatalErrorsHeader = "List of non fatal errors produced during parsing:\n\n";

  // Metadata
  public String title = "";
  public String artist = "";
  public String album = "";
  public String genre = "";
  public String year = "";
  public String comment = "";

  // Usage
  public boolean valid = true;

  // Tracks go here
  public Hashtable<String, Track> tracks = new Hashtable<String, Track>();

  // Chapters go here
  public Hashtable<String, Chapter> chapters = new Hashtable<String, Chapter>();

  // Frames go here
  public TreeMap<Integer, SubtitleCue> captions = new TreeMap<Integer, SubtitleCue>();

  // Rebuilds the track table from the tracks the frames refer to, one per name.
  protected void removeDuplicateTracks() {
    Hashtable<String, Track> fixedTracks = new Hashtable<String, Track>();

    Iterator<SubtitleCue> iter = captions.values().iterator();

    while (iter.hasNext()) {
      SubtitleCue frame = iter.next();

      // Frames without a track add nothing to the rebuilt table.
      if (frame.track == null) {
        continue;
      }

      String trackKey = frame.track.name;

      // Captions is a TreeMap, so frames are visited in ascending key order and the first frame's
      // track wins for each name. Tracks that no frame refers to are dropped.
      if (!fixedTracks.containsKey(trackKey)) {
        fixedTracks.put(trackKey, frame.track);
      }
    }

    tracks = fixedTracks;
  }

  /**
   * Protected, so instances come only from this package or from subclasses.
   */
  protected ParseResult() {
  }

  // Access
  public String[] getTrackNames() {
    return (new TrackNameList()).collect(this);
  }

  public String[] getChapterNames() {
    return (new ChapterNameList()).collect(this);
  }

  public String[] getFrameNames() {
    return (new SrtParser()).collect(this);
  }

  public byte[] serialize() {
    return (new ResultSerializer()).serialize(this);
  }

  public String[] getLog() {
    return (new LogCollector()).collect(this);
  }
}
