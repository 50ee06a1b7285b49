/*
 * Drives one boxer, either the player or the computer opponent, through a per-update state machine
 * of wind-up, strike, block and hit poses. Odd actions are wind-ups that charge power each update,
 * and the even action after each one is its strike, which lands through the other fighter's
 * applyHit when the two stand within 10 units. update runs once per tick, with the opponent
 * sometimes choosing a move in decideAction, and setAction and the move methods do nothing while
 * hitStun runs. Stats come from the opponent's level entries in GameData, so loadCharacter on the
 * opponent must run before initStats on either fighter.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Fighter {
	private FightCanvas game;
	private Image[] charImages;

	public static final int MODE_PLAYER = 0;
	public static final int MODE_OPPONENT = 1;
	private int mode;
	/**
	 * Charge of the current wind-up, capped at maxPower; reset sets it to -4 and idling sets -3,
	 * so a few charging updates pass before it turns positive.
	 */
	private int power;
	private int maxPower;
	public static final int POSE_IDLE = 0;
	public static final int POSE_HEAD_LEFT_WINDUP = 1;
	public static final int POSE_HEAD_LEFT = 2;
	public static final int POSE_BODY_LEFT_WINDUP = 3;
	public static final int POSE_BODY_LEFT = 4;
	public static final int POSE_UPPERCUT_LEFT_WINDUP = 5;
	public static final int POSE_UPPERCUT_LEFT = 6;
	public static final int POSE_HEAD_RIGHT_WINDUP = 7;
	public static final int POSE_HEAD_RIGHT = 8;
	public static final int POSE_BODY_RIGHT_WINDUP = 9;
	public static final int POSE_BODY_RIGHT = 10;
	public static final int POSE_UPPERCUT_RIGHT_WINDUP = 11;
	public static final int POSE_UPPERCUT_RIGHT = 12;
	public static final int POSE_BLOCK = 13;
	public static final int POSE_HIT = 14;

	private int displayFrame;
	public static final int FRAME_IDLE = 0;
	public static final int FRAME_HEAD_LEFT_WINDUP = 1;
	public static final int FRAME_HEAD_LEFT = 2;
	public static final int FRAME_BODY_LEFT_WINDUP = 3;
	public static final int FRAME_BODY_LEFT = 4;
	public static final int FRAME_UPPERCUT_LEFT_WINDUP = 5;
	public static final int FRAME_UPPERCUT_LEFT = 6;
	public static final int FRAME_HEAD_RIGHT_WINDUP = 7;
	public static final int FRAME_HEAD_RIGHT = 8;
	public static final int FRAME_BODY_RIGHT_WINDUP = 9;
	public static final int FRAME_BODY_RIGHT = 10;
	public static final int FRAME_UPPERCUT_RIGHT_WINDUP = 11;
	public static final int FRAME_UPPERCUT_RIGHT = 12;
	public static final int FRAME_BLOCK = 13;
	public static final int FRAME_HIT = 14;
	/**
	 * Current pose: odd values 1 to 11 are wind-ups, even values 2 to 12 their strikes, then block
	 * and hit.
	 */
	private int action;
	public static final int COMBO_LIMIT = 5;
	/**
	 * Updates left before the fighter can act again; while it is positive, update only counts it
	 * down.
	 */
	private int hitStun;
	private int previousAction;
	public static final int GUARD_FRAMES = 5;
	private int counterWindow; // frames left in which repeating the previous attack makes it critical
	private static final String[] SPRITE_PREFIXES = {"player", "phone"};
	public Image[] sprites;
	private int position;
	private int randomChance;
	private int attackThreshold;
	private int health;
	private int maxHealth;
	private boolean locked;
	/**
	 * Damage and score weight per strike, indexed by strike pose / 2 - 1: head left, body left,
	 * uppercut left, head right, body right, uppercut right.
	 */
	public static final int[] attackPower = {2, 1, 3, 2, 1, 3};
	private int score;
	private int bonus;
	private boolean critical;
	private int characterIndex;
	private Image[] phoneImages;
	private Image[] extraImages;
	private Image[] effectImages;

	/**
	 * Only MODE_PLAYER copies the fifteen player frames here; MODE_OPPONENT gets its frames from
	 * loadCharacter.
	 */
	public Fighter(FightCanvas game, int mode) {
		this.game = game;
		this.mode = mode;
		if (mode == MODE_PLAYER) {
			try {
				charImages = new Image[GameData.MAX_FRAMES];
				for (int i = 0; i < charImages.length; i++) {
					charImages[i] = game.game.loader.playerImages[i];
				}
			} catch (Exception e) {
				System.out.println(e);
			}
		}
		reset();
	}

	public void reset() {
		action = POSE_IDLE;
		displayFrame = FRAME_IDLE;
		previousAction = action;
		power = -4;
		position = 0;
		critical = false;
		displayFrame = FRAME_IDLE;
		bonus = 0;
	}

	public void initStats() {
		score = 0;
		randomChance = 6;
		maxPower = 10;
		maxHealth = 1000;
		if (mode == MODE_OPPONENT) {
			if (game.game.getDifficulty() == 1)
				randomChance /= 2;
			// Stats scale by doubled level percentages: level index 3 gives maxPower 10 * 2 * 50 /
			// 100 = 10 and maxHealth 1000 * 2 * 60 / 100 = 1200.
			maxPower = maxPower * 2 * GameData.levelStrength[characterIndex] / 100;
			maxHealth = maxHealth * 2 * GameData.levelSpeed[characterIndex] / 100;
		} else {
			// The player's stats also follow the opponent's level, so the opponent's character
			// must be loaded first.
			int index = game.opponent.getCharacterIndex();
			if (GameData.levelAggression[index] > 50)
				randomChance /= 2;
			maxPower = maxPower * 2 * GameData.levelStrength[index] / 100;
			maxHealth = maxHealth * 2 * GameData.levelSpeed[index] / 100;
		}
		health = maxHealth;
		locked = false;
	}

	/**
	 * Must run before paint in MODE_OPPONENT, which reads phoneImages.
	 */
	public void loadCharacter(int characterIndex) {
		this.characterIndex = characterIndex;
		if (phoneImages == null)
			phoneImages = new Image[10];
		for (int i = 0; i < phoneImages.length; i++) {
			phoneImages[i] = game.game.loader.phoneImages[i];
		}
	}

	public void toggleLock() {
		locked = !locked;
	}

	public boolean isLocked() {
		return locked;
	}

	public void setDisplayFrame(int displayFrame) {
		this.displayFrame = displayFrame;
	}

	public void setAction(int newAction) {
		if (hitStun > 0)
			return;
		action = newAction;
		// Odd actions, block included, pass through here; repeating the previous attack while
		// counterWindow is open restarts power at 1 but marks it critical, which doubles its
		// score.
		if (newAction % 2 == 1) {
			if (counterWindow > 0 && newAction == previousAction) {
				power = 1;
				critical = true;
			} else {
				critical = false;
			}
		}
		// Chooses the sound for the new pose: critical head and body strikes and critical
		// uppercuts get their own sounds, and plain uppercuts differ by side.
		if (newAction == POSE_BLOCK) {
			game.playMusic(7);
		} else if (newAction == POSE_HEAD_LEFT || newAction == POSE_HEAD_RIGHT) {
			if (critical) {
				game.playMusic(12);
			} else {
				game.playMusic(11);
			}
		} else if (newAction == POSE_BODY_LEFT || newAction == POSE_BODY_RIGHT) {
			if (critical) {
				game.playMusic(14);
			} else {
				game.playMusic(13);
			}
		} else if (newAction == POSE_UPPERCUT_LEFT || newAction == POSE_UPPERCUT_RIGHT) {
			if (!critical) {
				if (newAction == POSE_UPPERCUT_LEFT)
					game.playMusic(9);
				else
					game.playMusic(10);
			} else {
				game.playMusic(8);
			}
		}
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public int getAction() {
		return action;
	}

	public int getCharacterIndex() {
		return characterIndex;
	}

	public int getScore() {
		return score;
	}

	public int getBonus() {
		return bonus;
	}

	public int getPower() {
		return power;
	}

	public int getMaxPower() {
		return maxPower;
	}

	public int getHealth() {
		return health;
	}

	public int getMaxHealth() {
		return maxHealth;
	}

	public int getPosition() {
		return position;
	}

	/**
	 * Stores the pose just used so that repeating it within the next 5 idle updates counts as a
	 * counter; the window only shrinks while idle.
	 */
	public void beginCounterWindow() {
		previousAction = action;
		counterWindow = 5;
		action = POSE_IDLE;
	}

	public void moveLeft() {
		if (hitStun > 0)
			return;
		game.playMusic(6);
		// Each step is 4 units, clamped to the range -28 to 28.
		position -= 4;
		if (position < -28)
			position = -28;
	}

	public void moveRight() {
		if (hitStun > 0)
			return;
		game.playMusic(6);
		position += 4;
		if (position > 28)
			position = 28;
	}

	public void decideAction() {
		if (action == POSE_IDLE) {
			// Math.abs folds negative remainders, so rand falls in 0 to 6: block, step left, step
			// right, or on 3 to 6 attack when near and otherwise close in.
			int rand = Math.abs(game.random.nextInt() % 7);
			if (rand == 0)
				setAction(POSE_BLOCK);
			else if (rand == 1)
				moveLeft();
			else if (rand == 2)
				moveRight();
			else if (Math.abs(position - game.player.getPosition()) < 10) {
				// A random index from 0 to 5, times 2 plus 1, gives an odd wind-up from 1 to 11;
				// the threshold from 1 to 10 sets how much power it charges before striking.
				setAction(Math.abs(game.random.nextInt() % 6) * 2 + 1);
				attackThreshold = Math.abs(game.random.nextInt() % 10) + 1;
			} else if (position < game.player.getPosition()) {
				moveRight();
			} else {
				moveLeft();
			}
		} else {
			// Advances a wind-up to its strike once power reaches the threshold or maxPower; even
			// actions also satisfy the range and step on.
			if (action > POSE_IDLE && action < POSE_BLOCK)
				if (power >= attackThreshold || power == maxPower)
					setAction(getAction() + 1);
		}
	}

	public void update() {
		if (hitStun > 0) {
			hitStun--;
			if (hitStun > 0)
				return;
			// The stun has just ended, so any counter window closes and the fighter returns to
			// idle, which setAction now allows because hitStun is 0.
			counterWindow = 0;
			setAction(POSE_IDLE);
		}
		if (mode == MODE_OPPONENT && Math.abs(game.random.nextInt() % randomChance) == 0)
			decideAction();
		if (action == POSE_IDLE) {
			displayFrame = FRAME_IDLE;
			power = -3;
			if (counterWindow > 0)
				counterWindow--;
			return;
		}
		// Wind-ups charge 1 per update, plus 1 more against high-aggression levels (above 60 for
		// the player's opponent, above 50 for the opponent itself).
		if (action % 2 == 1) {
			if (++power > maxPower)
				power = maxPower;
			if (mode == MODE_PLAYER) {
				int index = game.opponent.getCharacterIndex();
				if (GameData.levelAggression[index] > 60) {
					if (++power > maxPower)
						power = maxPower;
				}
			}
			if (mode == MODE_OPPONENT && GameData.levelAggression[characterIndex] > 50) {
				if (++power > maxPower)
					power = maxPower;
			}
		}
		// Wind-up frames show only during a counter window; otherwise the previous frame stays on
		// screen.
		if (action % 2 == 0 || counterWindow > 0)
			displayFrame = action;
		// A strike resolves in the update it is reached and then holds the fighter for 5 updates;
		// head right (8) at power 6 without a critical uses index 3 and scores 2 * 1 * 6 = 12.
		if (action > POSE_IDLE && action % 2 == 0) {
			hitStun = 5;
			if (Math.abs(game.opponent.getPosition() - game.player.getPosition()) < 10) {
				if (mode == MODE_OPPONENT) {
					if (game.player.applyHit(action / 2 - 1, power)) {
						int hitScore = attackPower[action / 2 - 1] * (critical ? 2 : 1) * power;
						score += hitScore;
						bonus += hitScore;
					}
				} else {
					if (game.opponent.applyHit(action / 2 - 1, power)) {
						int hitScore = attackPower[action / 2 - 1] * (critical ? 2 : 1) * power;
						score += hitScore;
						bonus += hitScore;
					}
				}
			}
		}
		if (action == POSE_BLOCK) {
			displayFrame = action;
			hitStun = GameData.HIT_STUN_FRAMES;
		}
	}

	public boolean applyHit(int hitType, int strength) {
		if (locked)
			return false;
		// Hits land only on an idle or winding-up fighter; a fighter who is blocking, striking or
		// already hit takes nothing, and the attacker scores nothing.
		if ((action == POSE_BLOCK || action % 2 != 1) && action != POSE_IDLE)
			return false;
		// An uppercut left (index 2) at strength 8 removes 3 * 8 = 24 health.
		health -= attackPower[hitType] * strength;
		if (health < 0)
			health = 0;
		if (health == 0)
			game.surrender();
		action = POSE_HIT;
		displayFrame = action;
		hitStun = GameData.HIT_STUN_FRAMES;
		return true;
	}

	public void paint(Graphics g) {
		if (mode == MODE_PLAYER) {
			// Player frames are anchored bottom-centre on the base line and shifted right by half
			// the frame's offset.
			g.drawImage(charImages[displayFrame], game.getWidth() / 2 + GameData.sideOffsetX[mode]
					+ GameData.spriteOffsetX[mode][displayFrame] / 2 + position,
					GameData.baseY[mode], Graphics.BOTTOM | Graphics.HCENTER);
		} else {
			// Opponent poses share 10 phone frames, with the offset subtracted and the top-left
			// corner computed by hand; hit pose 14 uses frame 9, whose offset of -6 adds 3 before
			// centring.
			int f = GameData.poseToPhoneFrame[displayFrame];
			int x = game.getWidth() / 2 + GameData.sideOffsetX[mode]
					- GameData.spriteOffsetX[mode][f] / 2 + position - phoneImages[f].getWidth() / 2;
			int y = GameData.baseY[mode] - phoneImages[f].getHeight();
			g.drawImage(phoneImages[f], x, y, Graphics.TOP | Graphics.LEFT);
		}
	}
}
