/*
 * Plays short sound effects through one lazily created shared instance. The constructor loads nine
 * clips from classpath resources, each with a fixed decibel offset. A volume from 0 to 10, first
 * read from the global settings, becomes a base gain that is applied to every clip. The play
 * methods do nothing while muted, and each one replays its clip from the start.
 */
package utilities.gui;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.FloatControl;

import settings.GlobalSettings;

public class SoundController {

	private static SoundController singleton;
	
	private final SoundEffect click1,click2, click3,bloop,boop, blubup,pop,zoop, footstep;
	
	private boolean isMuted = false;
	private final List<SoundEffect> effects = new ArrayList<>();
	
	/**
	 * Field initialisers run before the constructor body, so the constructor's calculateGain call
	 * already sees the stored setting.
	 */
	private int volume = GlobalSettings.getInstance().getVolume();
	
	private class SoundEffect{
		Clip soundClip;
		URL clipURL;
		private final int gainAdjust;
		
		/**
		 * Load failures are logged and swallowed, which leaves soundClip null or unopened;
		 * setVolume skips such clips, and playSoundOnce checks for null and catches errors.
		 */
		private SoundEffect(String name, int gainAdjust, float startingGain) {
			this.gainAdjust = gainAdjust;
			try {
				soundClip = AudioSystem.getClip();
				clipURL = SoundController.class.getResource(name);
				try (AudioInputStream ais = AudioSystem.getAudioInputStream(clipURL)) {
					soundClip.open(ais);
				}
				setVolume(startingGain);
				

			} catch(Exception e) {
				Logger.getLogger("log").log(Level.WARNING, "Failed to init sound clip. ", e);
				e.printStackTrace();
			}

		}
		
		public void setVolume(float baseGain) {
			// soundClip is null when AudioSystem.getClip failed, and not open when loading failed.
			if (soundClip == null || !soundClip.isOpen()) return;
		
			// Adjust the gain to the effect by gainAdjust
			float gain = baseGain + gainAdjust;
			
			FloatControl gainControl = (FloatControl) soundClip.getControl(FloatControl.Type.MASTER_GAIN);
			// The sum is clamped to the control's own range, so a large volume or offset never
			// sets a value the line rejects.
			gain = Math.max(gainControl.getMinimum(), Math.min(gain, gainControl.getMaximum()));
			gainControl.setValue(gain);
			
		}
		public void playSoundOnce() {
			if (soundClip == null) return;
		
			try{
				// Stopping and rewinding first makes a repeated call restart the clip from its
				// first frame.
				if (soundClip.isActive())
					soundClip.stop();
				soundClip.setFramePosition(0);
				soundClip.start();
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}
	
	private SoundController() {
		float baseGain = calculateGain(volume);
		click1 = new SoundEffect("/resource/sound/click1.wav", -1, baseGain);
		click2 = new SoundEffect("/resource/sound/click2.wav", 0, baseGain);
		click3 = new SoundEffect("/resource/sound/doubleclick.wav", 5, baseGain);
		bloop = new SoundEffect("/resource/sound/bloop.wav", -7, baseGain);
		boop = new SoundEffect("/resource/sound/boop.wav", -5, baseGain);
		blubup = new SoundEffect("/resource/sound/blubup.wav", 0, baseGain);
		pop = new SoundEffect("/resource/sound/pop.wav", -7, baseGain);
		zoop = new SoundEffect("/resource/sound/zoop.wav", -5, baseGain);
		footstep = new SoundEffect("/resource/sound/footstep.wav", 5, baseGain);
		
		effects.add(click1);
		effects.add(click2);
		effects.add(click3);
		effects.add(bloop);
		effects.add(boop);
		effects.add(blubup);
		effects.add(pop);
		effects.add(zoop);
		effects.add(footstep);
	}
	
	/**
	 * Linear decibel mapping: volume 0 gives -50, 6 gives -50 + 27 = -23, and 10 gives -5. Each
	 * clip's offset is added later, so click3 at volume 6 plays at -18.
	 */
	private float calculateGain(int volume) {
		return -50.0f + volume * 4.5f;
	}
	
	public void setVolume(int num0to10) {
		// An unchanged volume returns here and leaves the mute flag as it is; any other value
		// unmutes unless it is 0.
		if (num0to10 == volume) return;
		
		volume = num0to10;
		
		isMuted = volume == 0;

		float baseGain = calculateGain(num0to10);
		for (SoundEffect se : effects) {
			se.setVolume(baseGain);
		}
	}
	
	public int getVolume() { return volume; }
	
	public void mute() { isMuted = true; }
	public void unmute() { isMuted = false; }
	public boolean isMuted() { return isMuted; }
	
	public void playClick1() {
		if (!isMuted)
			click1.playSoundOnce();
	}
	
	public void playClick2() {
		if (!isMuted)
			click2.playSoundOnce();
	}
	
	public void playClick3() {
		if (!isMuted)
			click3.playSoundOnce();
	}
	
	public void playBloop() {
		if (!isMuted)
			bloop.playSoundOnce();
	}
	
	public void playBoop() {
		if (!isMuted)
			boop.playSoundOnce();
	}
	
	public void playPop() {
		if (!isMuted)
			pop.playSoundOnce();
	}
	
	public void playZoop() {
		if (!isMuted)
			zoop.playSoundOnce();
	}
	
	public void playFootstep() {
		if (!isMuted)
			footstep.playSoundOnce();
	}
	
	/**
	 * The error sound is the blubup clip.
	 */
	public void playError() {
		if (!isMuted)
			blubup.playSoundOnce();
	}
	
	/**
	 * The first call builds the instance and so loads every clip.
	 */
	public static SoundController getInstance() {
		if (singleton != null)
			return singleton;
		
		singleton = new SoundController();
		return singleton;
	}
}
