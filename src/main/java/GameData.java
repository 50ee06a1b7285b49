/**
 * Holds the constant tables that place sprites and scale fighters, indexed the way the fighter
 * code reads them. In the mode tables, row 0 serves the player and row 1 the opponent:
 * spriteOffsetX has 15 offsets for player frames and 10 for phone frames, and poseToPhoneFrame
 * maps each of the 15 poses onto one of those 10 phone frames. levelStrength, levelAggression and
 * levelSpeed each hold ten percentages, one per character level, and initStats doubles them and
 * applies them to base power and health.
 */
public abstract class GameData {
	public static final int MAX_FRAMES = 15;
	public static final int[][] spriteOffsetX = { { 4, 13, 22, -16, 20, 8, 2,
			21, 6, 21, 19, 4, 20, 2, -9 },
			{ 4, 22, 16, 4, -1, 7, 14, 6, 4, -6 } };
	public static final int[] sideOffsetX = { -20, 20 };
	public static final int[] baseY = { 116, 117 };
	public static final int MAX_MOVE_TYPES = 10;
	public static final int HIT_STUN_FRAMES = 10;
	public static final int CRITICAL_MULTIPLIER = 3;
	public static final int NAME_COUNT = 9;
	public static final int DEFAULT_LEVEL = 1;
	public static final int WIN_ROUNDS = 3;
	public static final int ROUNDS_PER_MATCH = 3;
	public static final int BLOCK_SHIELD_LIMIT = 6;
	public static final int[] poseToPhoneFrame = { 0, 0, 1, 0, 2, 0, 3, 0, 4, 0,
			5, 6, 7, 8, 9 };
	public static final int[] levelTier = { 0, 0, 0, 1, 1, 0, 2, 2, 0, 1 };
	public static final boolean[] isSpecialLevel = { false, false, false, false,
			false, true, false, false, false, false };
	public static final int[][] blockOffsetX = { { 16, 14, 18, 32, 24, 28, -10,
			2, 18, 34 }, { -22, 0, -21, -22, -21, -17, -9, -17, -22, -22 } };
	public static final int[][] blockOffsetY = { { 0, -26, -19, -12, 16, -5,
			-17, 10, 5, -11 }, { -2, -11, -15, -29, 14, 18, -17, -22, -7, -21 } };
	public static final int[][] strikeOffset = { { 16, 19, 15, 9, 8, 20, 11,
			14, 15, 12 }, { 55, 76, 48, 55, 59, 49, 51, 50, 54, 52 } };
	public static final String[] OPPONENT_NAMES = { "JAMES", "MIKE", "JOHN",
			"SAM", "RALPH", "ROBERT", "HENRY", "THOMAS", "WALTER" };
	public static final int[] levelStrength = { 30, 30, 30, 50, 50, 50, 75, 75,
			100, 100 };
	public static final int[] levelAggression = { 40, 40, 50, 50, 60, 60, 70,
			80, 90, 100 };
	public static final int[] levelSpeed = { 40, 50, 50, 60, 60, 70, 70, 80, 90,
			100 };
}
