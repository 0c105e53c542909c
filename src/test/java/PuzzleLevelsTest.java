/*
 * Checks how puzzle rounds come from data.1, whose record index is round * 3 + variant: the first
 * round and the one after a tally, losing lives to spent tries, and forcing the variant through a
 * fixed Random.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Random;

import org.junit.Test;

public class PuzzleLevelsTest
{
  @Test
  public void roundOneLoadsFromDataOneAndClearingItTalliesIntoRoundTwo() throws Exception
  {
    Phone.fresh();
    Phone.startPuzzle(false);
    assertEquals(0, Phone.num("roundCount"));
    String level = Phone.level("/data.1", Phone.num("variant"));
    assertEquals(level.substring(0, 136), Phone.pieces());
    // Character 136, after the 136 board cells, is the round's try count written as a digit.
    assertEquals(level.charAt(136) - '0', Phone.num("triesLeft"));
    Phone.clearLevel();
    Phone.waitFor("the tally", () -> Phone.num("gameState") == 12);
    Phone.waitFor("round two", () -> Phone.num("roundCount") == 1 && Phone.num("gameState") == 11);
    assertTrue(Phone.num("score") > 100);
    assertEquals(Phone.level("/data.1", 3 + Phone.num("variant")).substring(0, 136), Phone.pieces());
  }

  @Test
  public void usingUpTheTriesCostsALifeAndRestartsTheRoundUntilTheLastLife() throws Exception
  {
    Phone.fresh();
    Phone.setRecord(1, "004\t0\t00000000\t2\t".getBytes());
    Phone.startPuzzle(true);
    String level = Phone.pieces();
    Phone.set("triesLeft", 1);
    // With one try left, this pick uses up the last try, so the round restarts on the same board
    // with one life fewer.
    Phone.pickPair(Phone.findPair()[0], Phone.findPair()[1]);
    Phone.waitFor("the round to restart", () -> Phone.num("gameState") == 11);
    assertEquals(1, Phone.num("lives"));
    assertEquals(4, Phone.num("roundCount"));
    assertEquals(level, Phone.pieces());
    Phone.set("triesLeft", 1);
    Phone.pickPair(Phone.findPair()[0], Phone.findPair()[1]);
    // On the last life the same step ends the game in state 15 instead.
    assertEquals(15, Phone.num("gameState"));
    assertEquals(0, Phone.num("lives"));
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
        // Only the no-argument nextInt is fixed, so the test depends on the game drawing the
        // variant through it.
        return 2;
      }
    });
    try
    {
      // Zeroing every bonus leaves the forced tally with nothing to pay.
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
