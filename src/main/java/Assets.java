/*
 * Loads the game's images and MIDI sound players into public fields that other classes read
 * directly. loadAssets fills the single images first and then the numbered player and phone
 * frames, bumping loadedCount after each so a caller can show progress against assetCount. Sounds
 * follow as prefetched MIDI players in the order of the sound file list, so a sound's array index
 * is its position in that list.
 */
import java.io.InputStream;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class Assets {
	public Image background;
	public Image ringImage;
	public Image menuTopImage;
	public Image placeholderImage;
	public Image menuBottomImage;
	public Image facesImage;
	public Image healthImage;
	public Image progressHealthImage;
	public Image progressPowerImage;
	public Image digitsImage;
	public Image roundImage;
	public Image extraImage;
	/**
	 * Fifteen player frames, one per pose, loaded from player0.png through player14.png.
	 */
	public Image[] playerImages = new Image[15];
	public Image[] phoneImages = new Image[10];
	public Image[][] hitEffectImages = new Image[6][3];
	public Image[][] sideImages = new Image[3][10];
	public Image[][] portraitImages = new Image[3][10];
	public static final int SAMPLE_RATE = 8000;
	private static final String[] SOUND_FILES = { "round.mid", "gong.mid",
			"win_fight.mid", "win_round.mid", "lose_fight.mid", "lose_round.mid",
			"move.mid", "block.mid", "upper.mid", "hit_left.mid", "hit_right.mid",
			"head1.mid", "head2.mid", "body1.mid", "body2.mid" };
	/**
	 * One player per sound file at the same index; an entry stays null if loading stops before
	 * reaching it.
	 */
	public Player[] players = new Player[SOUND_FILES.length];
	/**
	 * Counts images only; sound loading never increments it.
	 */
	public int loadedCount = 0;
	/**
	 * Overwritten in the constructor with the number of images loadAssets counts.
	 */
	public int assetCount = 115 + SOUND_FILES.length;

	public Assets() {
		// Sets the progress total used against loadedCount: nine single images and the frames.
		assetCount = 9 + playerImages.length + phoneImages.length;
	}

	public void loadAssets() {
		try {
			ringImage = Image.createImage("/images/ring.png");
			loadedCount++;
			menuTopImage = Image.createImage("/images/menu_top.png");
			loadedCount++;
			menuBottomImage = Image.createImage("/images/menu_bottom.png");
			loadedCount++;
			facesImage = Image.createImage("/images/faces.png");
			loadedCount++;
			healthImage = Image.createImage("/images/health.png");
			loadedCount++;
			progressHealthImage = Image.createImage("/images/progress_health.png");
			loadedCount++;
			progressPowerImage = Image.createImage("/images/progress_power.png");
			loadedCount++;
			digitsImage = Image.createImage("/images/digits.png");
			loadedCount++;
			roundImage = Image.createImage("/images/round.png");
			loadedCount++;
			// A failure here or in any single image above skips every remaining image and leaves
			// those fields null, but the sound loop below still runs.
			for (int i = 0; i < playerImages.length; i++) {
				playerImages[i] = Image.createImage("/images/player" + i + ".png");
				loadedCount++;
			}
			for (int i = 0; i < phoneImages.length; i++) {
				// Each phone frame fails on its own: a missing one stays null but is still
				// counted, so progress can still reach assetCount.
				try {
					phoneImages[i] = Image.createImage("/images/phone" + i + ".png");
				} catch (Exception e) {
				}
				loadedCount++;
			}
		} catch (Exception e) {
			System.out.println(e);
		}
		try {
			for (int i = 0; i < SOUND_FILES.length; i++) {
				InputStream is = getClass().getResourceAsStream("/sounds/" + SOUND_FILES[i]);
				players[i] = Manager.createPlayer(is, "audio/midi");
				// Each sound plays once per start, and prefetching acquires its resources now
				// rather than when it is first played.
				players[i].setLoopCount(1);
				players[i].prefetch();
				is = null;
				System.gc();
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
