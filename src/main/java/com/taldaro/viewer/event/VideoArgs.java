/*
 * Collects plain payload classes for audio and video: holders for captions, flags, string arrays
 * and paths, audio state, video positions, and session, metadata and state records. Each is filled
 * by its constructors and exposes public mutable fields. VideoSession turns into a SessionSnapshot
 * that shares its path, autoplay flag and both lists. VideoState converts to and from a Bundle
 * under fixed string keys.
 */
package com.taldaro.viewer.event;

import android.os.Bundle;

import com.taldaro.viewer.panel.PanelState;
import com.taldaro.viewer.video.SubtitleTrack;
import com.taldaro.viewer.view.audio.AudioListener;
import com.taldaro.viewer.view.audio.AudioSourceInfo;
import com.taldaro.viewer.view.audio.AudioViewState;
import com.taldaro.viewer.view.audio.ScriptState;

import java.util.ArrayList;

import lib.xmlparser.LObject;

public class VideoArgs {

	public static class VideoEmpty {
	}

	public static class PlayerEmpty {
	}

	public static class EmptyHolder {
	}

	public static class AudioState {
		public boolean looping = true;
		public boolean muted = true;
		/**
		 * Field initializers run first, so the first constructor replaces looping and muted from
		 * info, while speed stays 2 unless the AudioViewState constructor sets it.
		 */
		public int speed = 2;
		public String title;
		public long offset;
		public float volume;
		public AudioListener player;
		public ScriptState listener;

		public AudioState(AudioSourceInfo info, AudioListener player, ScriptState listener) {
			title = info.title;
			offset = info.offset;
			volume = info.volume;
			looping = info.looping;
			muted = info.muted;
			this.player = player;
			this.listener = listener;
		}

		public AudioState(AudioViewState state) {
			// Delegates with the three values converted from the view state, then replaces speed
			// with its layoutMode.
			this(state.toAudioState(), state.toLoopState(), state.toScriptState());
			speed = state.layoutMode;
		}
	}

	public static class Caption {
		public String text;

		public Caption(String caption) {
			text = caption;
		}
	}

	public static class VisibilityFlag {
		public boolean visible = true;

		public VisibilityFlag() {
		}

		public VisibilityFlag(boolean visible) {
			this.visible = visible;
		}
	}

	public static class FlagHolder {
		public boolean enabled = true;

		public FlagHolder(boolean enabled) {
			this.enabled = enabled;
		}
	}

	public static class StringArray {
		public String[] values;
		public boolean flag = false;

		public StringArray(String[] values) {
			this.values = values;
			flag = false;
		}
	}

	public static class StringList {
		public String[] values;
		public boolean flag;

		public StringList(String[] values) {
			this.values = values;
			flag = false;
		}

		/**
		 * The one-argument form leaves flag false, while this form takes it from the argument.
		 */
		public StringList(String[] values, boolean enabled) {
			this.values = values;
			flag = enabled;
		}
	}

	public static class VideoPath {
		public String path;

		public VideoPath(String value) {
			path = value;
		}
	}

	public static class VideoPosition {
		/**
		 * autoPlay becomes true only through the three-argument constructor.
		 */
		public boolean autoPlay = false;
		public int position;
		public int duration;

		public VideoPosition(int pos, int dur) {
			position = pos;
			duration = dur;
			autoPlay = false;
		}

		public VideoPosition(int pos, int dur, boolean autoStart) {
			position = pos;
			duration = dur;
			autoPlay = autoStart;
		}
	}

	public static class SessionSnapshot {
		public String path;
		public boolean autoPlay;
		public ArrayList<LObject> subtitles;
		public ArrayList<SubtitleTrack> videos;

		/**
		 * This form leaves subtitles and videos null.
		 */
		public SessionSnapshot(String path, boolean autoPlay) {
			this.path = path;
			this.autoPlay = autoPlay;
		}

		public SessionSnapshot(String path, boolean autoPlay, ArrayList<LObject> subtitles, ArrayList<SubtitleTrack> videos) {
			this.path = path;
			this.autoPlay = autoPlay;
			this.subtitles = subtitles;
			this.videos = videos;
		}
	}

	public static class VideoSession {
		/**
		 * Neither constructor sets start or end, so both stay 0.
		 */
		public long start;
		public long end;
		public String path;
		public boolean autoPlay;
		public ArrayList<LObject> subtitles;
		public ArrayList<SubtitleTrack> videos;

		public VideoSession(String path, boolean autoPlay) {
			this.path = path;
			this.autoPlay = autoPlay;
		}

		public VideoSession(String path, boolean autoPlay, ArrayList<LObject> subtitles, ArrayList<SubtitleTrack> videos) {
			this.path = path;
			this.autoPlay = autoPlay;
			this.subtitles = subtitles;
			this.videos = videos;
		}

		/**
		 * The new snapshot shares this session's list objects rather than copies of them.
		 */
		public SessionSnapshot toSnapshot() {
			return new SessionSnapshot(path, autoPlay, subtitles, videos);
		}
	}

	public static class VideoMeta {

		public boolean clipped = false;
		public String path;
		public int type;
		public long position;
		public long duration;
		public boolean playing;
		public boolean animate;
		public ArrayList<SubtitleTrack> frames;

		/**
		 * The path-based constructors store a position of -1 and turn playing and animate on,
		 * while the PanelState constructor copies a real position and turns animate off.
		 */
		public VideoMeta(String path, int type, boolean isClipped) {
			this.path = path;
			this.type = type;
			position = -1;
			playing = true;
			animate = true;
			clipped = isClipped;
		}

		public VideoMeta(String path, ArrayList<SubtitleTrack> frames, int type, boolean isClipped) {
			this.path = path;
			this.type = type;
			this.frames = frames;
			position = -1;
			playing = true;
			animate = true;
			clipped = isClipped;
		}

		public VideoMeta(PanelState panel) {
			path = panel.source;
			type = panel.videoType;
			// The int casts wrap any value above Integer.MAX_VALUE before it widens back to long.
			position = (int) panel.position;
			duration = (int) panel.duration;
			playing = panel.playing;
			animate = false;
			clipped = panel.mustWatch;
		}
	}

	public static class VideoState {

		public String path;
		public int type;
		public long position;
		public long duration;
		public boolean playing;
		public boolean animate;
		public ArrayList<SubtitleTrack> frames;
		public boolean clipped;

		public VideoState(String path, int type, boolean isClipped) {
			this.path = path;
			this.type = type;
			position = -1;
			playing = true;
			animate = true;
			clipped = isClipped;
		}

		public VideoState(String path, ArrayList<SubtitleTrack> frames, int type, boolean isClipped) {
			this.path = path;
			this.frames = frames;
			this.type = type;
			position = -1;
			playing = true;
			animate = true;
			clipped = isClipped;
		}

		/**
		 * Copies source, type, position, duration and playing from the panel and turns animate
		 * off.
		 */
		public VideoState(PanelState panel) {
			path = panel.source;
			type = panel.videoType;
			position = (int) panel.position;
			duration = (int) panel.duration;
			playing = panel.playing;
			animate = false;
		}

		/**
		 * Reads the keys toBundle writes. frames and clipped are not in the bundle, so they come
		 * back null and false, and a missing key reads as null, 0 or false.
		 */
		public VideoState(Bundle bundle) {
			path = bundle.getString("path");
			type = bundle.getInt("type");
			position = bundle.getLong("position");
			duration = bundle.getLong("duration");
			playing = bundle.getBoolean("isPlaying");
			animate = bundle.getBoolean("animate");
		}

		/**
		 * Writes the argument, not the position field, so toBundle(12000) stores 12000 whatever
		 * position holds.
		 */
		public Bundle toBundle(long pos) {
			Bundle b = new Bundle();
			b.putString("path", path);
			b.putInt("type", type);
			b.putLong("position", pos);
			b.putLong("duration", duration);
			b.putBoolean("isPlaying", playing);
			b.putBoolean("animate", animate);
			return b;
		}
	}
}
