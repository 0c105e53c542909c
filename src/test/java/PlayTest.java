/*
 * Plays through whole situations with emulated keys: the challenge opening, a scored pair, a rise
 * and the timed-out collapse; continuing a saved puzzle round; each pause-menu entry; a host
 * pause; and low-memory play from data.2. Each test starts from Phone.fresh(), directly or through
 * startChallenge(), and checks screens, canvas fields and the record store.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayTest
{
  @Test
  public void challengeOpensWithRowsPushedUpScoresPairsRisesOnZeroAndEndsInTheCollapse() throws Exception
  {
    Phone.startChallenge();
    int[] board = Phone.board();
    int pieces = 0;
    for(int col = 2; col <= 18; col++)
      pieces += board[168 + col] & 0x40;
    assertTrue(pieces > 0);
    assertTrue(Phone.num("topRow") < 8);
    int[][] pair = Phone.findPair();
    Phone.key(Phone.SELECT);
    Phone.waitFor("play", () -> Phone.num("gameState") == 0);
    Phone.moveTo(pair[0][0], pair[0][1]);
    Phone.key(Phone.SELECT);
    Phone.moveTo(pair[1][0], pair[1][1]);
    Phone.key(Phone.SELECT);
    // Polls the board array fetched before the move, so it relies on the game writing that same
    // array in place.
    Phone.waitFor("the pair to explode", () -> (board[pair[0][0] * 21 + pair[0][1]] & 0x40000) != 0
        && (board[pair[1][0] * 21 + pair[1][1]] & 0x40000) != 0);
    assertTrue(Phone.num("score") >= 110);
    Phone.waitFor("play", () -> Phone.num("gameState") == 0);

    // Cloned so that the comparison uses the row as it was before the rise.
    int[] next = ((int[])Phone.get("newRow")).clone();
    Phone.key('0');
    Phone.waitFor("the rise", () -> Phone.num("gameState") == 4);
    Phone.waitFor("play", () -> Phone.num("gameState") < 2);
    for(int col = 2; col <= 18; col++)
      if(next[col] != 0)
        assertEquals(next[col], board[168 + col] & 0x3f);

    Phone.set("timeLeft", 1);
    Phone.waitFor("the collapse", () -> Phone.num("gameState") == 15 && Phone.num("stateTimer") > 8);
    for(int row = 1; row <= 8; row++)
      assertEquals(704, board[row * 21 + 2]);
    int score = Phone.num("score");
    Phone.key(Phone.SELECT);
    Phone.waitFor("the title", () -> Phone.screen() == 100);
    byte[] records = Phone.record(3);
    // Record 3 holds big-endian ints, and int 7 holds the final score.
    assertEquals(score, Phone.readInt(records, 7));
    assertEquals(1, Phone.readInt(records, 10));
  }

  @Test
  public void continueResumesTheSavedRoundOrSaysThereIsNone() throws Exception
  {
    Phone.fresh();
    Phone.modeScreen();
    // No save exists after fresh(), so Continue sets saveAvailable to false and the mode screen
    // stays; the right soft key sets it back to true without leaving the screen.
    Phone.keys(Phone.DOWN, '5');
    assertFalse((Boolean)Phone.get("saveAvailable"));
    assertEquals(102, Phone.screen());
    Phone.key(Phone.RIGHT_SOFT);
    assertTrue((Boolean)Phone.get("saveAvailable"));
    assertEquals(102, Phone.screen());

    // The progress record is a three-digit round, the variant, eight zeros and the lives, so this
    // resumes round 12, variant 1, with 2 lives.
    Phone.setRecord(1, "012\t1\t00000000\t2\t".getBytes());
    Phone.key('5');
    Phone.waitFor("the round banner", () -> Phone.screen() == 103 && Phone.num("gameState") == 11);
    assertEquals(12, Phone.num("roundCount"));
    assertEquals(2, Phone.num("lives"));
    // data.1 holds three variants per round, so round 12 variant 1 is record 37, whose first 136
    // characters are the board.
    assertEquals(Phone.level("/data.1", 12 * 3 + 1).substring(0, 136), Phone.pieces());
  }

  @Test
  public void pauseMenuContinuesSavesOpensScreensAndQuits() throws Exception
  {
    Phone.fresh();
    Phone.startPuzzle(false);
    Phone.key(Phone.LEFT_SOFT);
    assertEquals(109, Phone.screen());
    Phone.key(Phone.SELECT);
    assertEquals(103, Phone.screen());

    // Entry 1 saves: saveState becomes 1 and record 1 holds round 0, the current variant and 3
    // lives.
    Phone.keys(Phone.LEFT_SOFT, Phone.DOWN, Phone.SELECT);
    assertEquals(111, Phone.screen());
    assertEquals(1, Phone.num("saveState"));
    assertEquals("000\t" + Phone.num("variant") + "\t00000000\t3\t", new String(Phone.record(1)));
    Phone.key(Phone.RIGHT_SOFT);
    assertEquals(103, Phone.screen());

    Phone.keys(Phone.LEFT_SOFT, Phone.DOWN);
    // The pause menu keeps its selection after a screen closes, so each DOWN moves on by one
    // entry: help, high scores, sound.
    for(int screen : new int[] {112, 105, 114})
    {
      Phone.keys(Phone.DOWN, Phone.SELECT);
      assertEquals(screen, Phone.screen());
      Phone.key(Phone.RIGHT_SOFT);
      assertEquals(109, Phone.screen());
    }
    // The last entry quits to the title and leaves int 3 of record 3 at 1.
    Phone.keys(Phone.DOWN, Phone.SELECT);
    assertEquals(100, Phone.screen());
    assertEquals(1, Phone.readInt(Phone.record(3), 3));

    Phone.startChallenge();
    Phone.keys(Phone.LEFT_SOFT, Phone.DOWN, Phone.SELECT);
    assertEquals(111, Phone.screen());
    // In challenge mode saving gives saveState 2, and record 1 shows round 0, variant 0 and 0
    // lives.
    assertEquals(2, Phone.num("saveState"));
    assertEquals("000\t0\t00000000\t0\t", new String(Phone.record(1)));
  }

  @Test
  public void theHostPausingTheMidletDuringPlayOpensThePauseMenuAndHelpGoesBackToIt() throws Exception
  {
    Phone.fresh();
    Phone.startPuzzle(false);
    Phone.key(Phone.SELECT);
    Phone.waitFor("play", () -> Phone.num("gameState") == 0);
    // The emulator's pauseApp call on its own moves play to the pause menu with entry 0 selected.
    org.microemu.MIDletBridge.getMIDletAccess().pauseApp();
    assertEquals(109, Phone.screen());
    assertEquals(0, Phone.num("menuSelection"));
    Phone.keys(Phone.DOWN, Phone.DOWN, Phone.SELECT);
    assertEquals(112, Phone.screen());
    Phone.key(Phone.RIGHT_SOFT);
    assertEquals(109, Phone.screen());
    Phone.keys(Phone.UP, Phone.UP, Phone.SELECT);
    assertEquals(103, Phone.screen());
    assertEquals(0, Phone.num("gameState"));
  }

  @Test
  public void lowMemoryPhonesPlayFromDataTwoAndMarkOneBitARound() throws Exception
  {
    Phone.fresh();
    Phone.set("lowMemory", true);
    // The finally block puts back lowMemory as false and a 40-byte array, because the same canvas
    // serves the later tests in this JVM.
    Phone.set("progressBits", new byte[15]);
    try
    {
      Phone.setRecord(1, "001\t1\t00000000\t3\t".getBytes());
      Phone.startPuzzle(true);
      // data.2 is indexed by the round alone, so round 1 is its record 1.
      assertEquals(Phone.level("/data.2", 1).substring(0, 136), Phone.pieces());
      Phone.clearLevel();
      assertEquals(12, Phone.num("gameState"));
      byte[] bits = new byte[15];
      // Clearing round 1 sets bit 1 of byte 0 (0x02) and no other bit.
      bits[0] = 0x02;
      assertArrayEquals(bits, (byte[])Phone.get("progressBits"));
    } finally
    {
      Phone.set("lowMemory", false);
      Phone.set("progressBits", new byte[40]);
    }
  }
}
