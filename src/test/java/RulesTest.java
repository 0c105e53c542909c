/*
 * Forces the game into single states through its canvas fields and checks the rule results: chain
 * scores in both modes, the time earned and its cap, the level recomputed on a rise, game over at
 * the top, the tally and its life rounds, and which cells a challenge chain flags. judge() runs
 * one settled move through state 3.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RulesTest
{
  /** Runs one judged move (state 3 on a settled board) from an idle state. */
  private static void judge(int combo) throws Exception
  {
    // Both flags are cleared so the judged board counts as settled, which leaves comboCount as the
    // only input.
    Phone.set("comboCount", combo);
    Phone.set("pieceChanged", false);
    Phone.set("removalPending", false);
    Phone.set("gameState", 3);
    Phone.waitFor("the move to be judged", () -> Phone.num("gameState") != 3);
  }

  @Test
  public void puzzleChainScoresRiseByTier() throws Exception
  {
    Phone.fresh();
    Phone.startPuzzle(false);
    Phone.set("triesLeft", 1);
    int[][] tiers = {{0, 110}, {4, 550}, {5, 720}, {10, 1650}, {15, 3200}, {20, 6300}};
    for(int[] tier : tiers)
    {
      Phone.set("score", 0);
      judge(tier[0]);
      // Scores grow faster than the combo: 4 gives 550, but 20 gives 6300.
      assertEquals("combo " + tier[0], tier[1], Phone.num("score"));
    }
  }

  @Test
  public void challengeChainsEarnTimeByTierUpToTheLimitAndScoreByLevel() throws Exception
  {
    Phone.startChallenge();
    // combo, level, time before, time after, score
    int[][] cases = {{12, 0, 0, 55, 2145}, {20, 2, 100, 135, 8190}, {3, 0, 10, 15, 484}};
    for(int[] c : cases)
    {
      Phone.set("levelIndex", c[1]);
      Phone.set("timeLeft", c[2]);
      Phone.set("score", 0);
      judge(c[0]);
      assertEquals(4, Phone.num("gameState"));
      // The second case ends at 135, the level-2 limit that computeTimeLimit returns below.
      assertEquals(c[3], Phone.num("timeLeft"));
      assertEquals(c[4], Phone.num("score"));
      Phone.waitFor("play", () -> Phone.num("gameState") < 2);
      Phone.set("gameState", 11);
    }
  }

  @Test
  public void risesRecomputeTheLevelFromTheScoreAndTheLevelShortensTheTime() throws Exception
  {
    Phone.startChallenge();
    // score, level, kinds, bonus trigger, link count
    int[][] cases = {{8000, 2, 5, 6, 5}, {117000, 13, 8, 10, 4}};
    for(int[] c : cases)
    {
      Phone.set("score", c[0]);
      Phone.set("stateTimer", 2);
      // Forcing state 4 with stateTimer 2 starts a rise, which recomputes levelIndex and the
      // values that go with it from the score.
      Phone.set("gameState", 4);
      Phone.waitFor("the level-up", () -> (Boolean)Phone.get("levelUpPending"));
      assertEquals(c[1], Phone.num("levelIndex"));
      assertEquals(c[2], Phone.num("spawnMax"));
      assertEquals(c[3], Phone.num("bonusThreshold"));
      assertEquals(c[4], Phone.num("maxLinkCount"));
      Phone.waitFor("play", () -> Phone.num("gameState") < 2);
      Phone.set("gameState", 11);
    }
    Phone.set("levelIndex", 2);
    Phone.set("specialCharge", 0);
    assertEquals(135, Phone.call("computeTimeLimit"));
    Phone.set("levelIndex", 12);
    Phone.set("specialCharge", 5);
    assertEquals(75, Phone.call("computeTimeLimit"));
  }

  @Test
  public void aRiseThatReachesTheTopEndsTheChallenge() throws Exception
  {
    Phone.startChallenge();
    // The value carries the 0x40 bit that the helpers read as an occupied cell, and it is placed
    // in row 1, the top row.
    Phone.board()[1 * 21 + 4] = 1 | 0x12c0 | 0x2000;
    Phone.set("stateTimer", 2);
    Phone.set("gameState", 4);
    Phone.waitFor("game over", () -> Phone.num("gameState") == 15);
    assertEquals(0, Phone.num("topRow"));
  }

  @Test
  public void theTallyPaysEveryPuzzleBonusIntoTheScoreAndSpecialRoundsGiveALife() throws Exception
  {
    Phone.fresh();
    Phone.startPuzzle(false);
    Phone.set("roundCount", 2);
    Phone.set("carryOver", 5);
    Phone.set("triesLeft", 2);
    Phone.set("maxCombo", 3);
    Phone.set("score", 0);
    Phone.call("completeLevel");
    assertEquals(550, Phone.num("levelBonus"));
    Phone.waitFor("round four", () -> Phone.num("roundCount") == 3 && Phone.num("gameState") == 11);
    assertEquals(550 + 9 + 1100, Phone.num("score"));

    // Rounds 15, 20, 35, ... give a life, up to 3, unless a block fell early.
    int[][] cases = {{14, 2, 3}, {19, 3, 3}, {15, 2, 2}};
    for(int[] c : cases)
    {
      Phone.set("gameState", 11);
      Phone.set("roundCount", c[0]);
      Phone.set("lives", c[1]);
      Phone.call("completeLevel");
      assertEquals("round " + c[0], c[2], Phone.num("lives"));
    }
    Phone.set("gameState", 11);
    Phone.set("roundCount", 14);
    Phone.set("lives", 2);
    // With lifeBonusAllowed false, round 15 gives no life, and the tally still begins.
    Phone.set("lifeBonusAllowed", false);
    Phone.call("completeLevel");
    assertEquals(2, Phone.num("lives"));
    assertTrue(Phone.num("gameState") == 12);
  }

  @Test
  public void challengeChainsReachPiecesRightOfASpecial() throws Exception
  {
    Phone.fresh();
    Phone.set("gameMode", 1);
    int[] board = Phone.board();
    java.util.Arrays.fill(board, 0, 189, 0);
    // Row 5 is empty apart from a special at column 4, where 16 sets a bit inside 0x38 that
    // pieces() prints as '#', and a plain kind 2 at column 8.
    board[5 * 21 + 4] = 16 | 0x12c0;
    board[5 * 21 + 8] = 2 | 0x12c0;
    ((int[])Phone.get("clearCounts"))[2] = 1;
    Phone.call("flagMatches");
    assertEquals(0x40000, board[5 * 21 + 8] & 0x40000);
    assertEquals(0, board[5 * 21 + 4] & 0x40000);
  }
}
