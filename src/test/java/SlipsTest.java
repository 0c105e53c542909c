import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Random;

import org.junit.Test;

public class SlipsTest
{
  @Test
  public void challengeChainsReachPiecesRightOfASpecial() throws Exception
  {
    Phone.fresh();
    Phone.set("gameMode", 1);
    int[] board = Phone.board();
    java.util.Arrays.fill(board, 0, 189, 0);
    board[5 * 21 + 4] = 16 | 0x12c0;
    board[5 * 21 + 8] = 2 | 0x12c0;
    ((int[])Phone.get("clearCounts"))[2] = 1;
    Phone.call("flagMatches");
    assertEquals(0x40000, board[5 * 21 + 8] & 0x40000);
    assertEquals(0, board[5 * 21 + 4] & 0x40000);
  }

  @Test
  public void theDefaultSettingsRecordHoldsTheFirstLaunchDefaults() throws Exception
  {
    Phone.fresh();
    // A second launch reads record 2 back.
    Phone.call("loadRecords");
    assertArrayEquals(new boolean[] {true, true, true, false}, (boolean[])Phone.get("unlocked"));
    assertEquals("0\t1\t1\t1\t0\t", new String(Phone.record(2)));
    // So the first puzzle all-clear still shows the congratulation screen.
    Phone.startPuzzle(false);
    Phone.set("gameState", 13);
    Phone.set("stateTimer", 50);
    Phone.waitFor("the congratulation screen", () -> Phone.screen() == 116);
  }

  @Test
  public void theNextRoundDrawsFromAllThreeVariants() throws Exception
  {
    Phone.fresh();
    Phone.startPuzzle(false);
    Object random = Phone.get("random");
    Phone.set("random", new Random()
    {
      public int nextInt()
      {
        return 2;
      }
    });
    try
    {
      for(String bonus : new String[] {"levelBonus", "chainBonus", "sparePoints", "triesBonus", "pendingScore"})
        Phone.set(bonus, 0);
      Phone.set("stateTimer", 20);
      Phone.set("gameState", 12);
      Phone.waitFor("round two", () -> Phone.num("roundCount") == 1 && Phone.num("gameState") == 11);
    } finally
    {
      Phone.set("random", random);
    }
    assertEquals(2, Phone.num("variant"));
    assertEquals(Phone.level("/data.1", 1 * 3 + 2).substring(0, 136), Phone.pieces());
  }
}
