/*
 * Drives the menus with emulated keys and reads the canvas's fields after each step: main-menu
 * wraparound and the screen each entry opens, help topic and page bounds, the high-score
 * percentage, and the sound option's mute preview. menu() resets to a fresh title and opens the
 * main menu, and open() walks its selection down to an entry and waits for that entry's screen.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MenusTest
{
  private static void menu() throws Exception
  {
    Phone.fresh();
    Phone.key(Phone.SELECT);
    Phone.waitFor("the main menu", () -> Phone.screen() == 101);
  }

  /** Moves the main-menu selection down to an entry and selects it. */
  private static void open(int entry, int screen) throws Exception
  {
    // Only DOWN is pressed, which still reaches any entry because the selection wraps from 5 back
    // to 0.
    while(Phone.num("menuSelection") != entry)
      Phone.key(Phone.DOWN);
    Phone.key(Phone.SELECT);
    Phone.waitFor("screen " + screen, () -> Phone.screen() == screen);
  }

  @Test
  public void mainMenuWrapsAndOpensEachEntry() throws Exception
  {
    menu();
    // UP from entry 0 wraps to 5 and DOWN from 5 wraps to 0, so the entries run from 0 to 5.
    Phone.key(Phone.UP);
    assertEquals(5, Phone.num("menuSelection"));
    Phone.key(Phone.DOWN);
    assertEquals(0, Phone.num("menuSelection"));
    int[] screens = {102, 112, 105, 114};
    for(int entry = 1; entry <= 4; entry++)
    {
      open(entry, screens[entry - 1]);
      Phone.key(Phone.RIGHT_SOFT);
      Phone.waitFor("the main menu", () -> Phone.screen() == 101);
    }
    Phone.key(Phone.RIGHT_SOFT);
    // A stateTimer of 15 is also what fresh() leaves on the title before a test starts.
    Phone.waitFor("the title", () -> Phone.screen() == 100 && Phone.num("stateTimer") >= 15);
    Phone.key(Phone.SELECT);
    open(0, 103);
    assertEquals(1, Phone.num("gameMode"));
  }

  @Test
  public void helpHasFourTopicsWhosePagesStayWithinTheirCounts() throws Exception
  {
    menu();
    open(2, 112);
    Phone.keys(Phone.UP);
    assertEquals(3, Phone.num("colIndex"));
    Phone.keys(Phone.DOWN, Phone.DOWN);
    assertEquals(1, Phone.num("colIndex"));
    Phone.key(Phone.SELECT);
    Phone.waitFor("the help pages", () -> Phone.screen() == 104);
    // Nine presses overrun the page count, so the index stops at 6, and then at 0, instead of
    // wrapping as the topic list does.
    for(int i = 0; i < 9; i++)
      Phone.key(Phone.DOWN);
    assertEquals(6, Phone.num("pageIndex"));
    for(int i = 0; i < 9; i++)
      Phone.key(Phone.UP);
    assertEquals(0, Phone.num("pageIndex"));
    Phone.key(Phone.RIGHT_SOFT);
    Phone.waitFor("the topics", () -> Phone.screen() == 112);
    assertEquals(1, Phone.num("colIndex"));
  }

  @Test
  public void highScoresShowBothModesAndPuzzleProgress() throws Exception
  {
    menu();
    // The bits are set before the screen opens: 0x0f has four set bits and 0x03 has two, and 6 *
    // 1000 / 300 = 20.
    byte[] bits = (byte[])Phone.get("progressBits");
    bits[0] = 0x0f;
    bits[1] = 0x03;
    open(3, 105);
    // Six of 300 puzzle levels, in tenths of a percent.
    assertEquals(20, ((int[])Phone.get("records"))[2]);
    assertEquals(0, Phone.num("menuChoice"));
    Phone.key(Phone.DOWN);
    assertEquals(1, Phone.num("menuChoice"));
    Phone.key(Phone.UP);
    assertEquals(0, Phone.num("menuChoice"));
    Phone.key(Phone.RIGHT_SOFT);
    Phone.waitFor("the main menu", () -> Phone.screen() == 101);
  }

  @Test
  public void soundOptionsToggleMuteKeepItOnSelectAndRestoreItOnBack() throws Exception
  {
    menu();
    open(4, 114);
    // Moving the selection mutes or unmutes at once, as a preview.
    Phone.key(Phone.DOWN);
    assertTrue((Boolean)Phone.get("muted"));
    Phone.key(Phone.UP);
    assertFalse((Boolean)Phone.get("muted"));
    Phone.keys(Phone.DOWN, Phone.SELECT);
    Phone.waitFor("the main menu", () -> Phone.screen() == 101);
    assertEquals("1\t1\t1\t1\t0\t", new String(Phone.record(2)));
    open(4, 114);
    Phone.key(Phone.UP);
    assertFalse((Boolean)Phone.get("muted"));
    // Back undoes the preview and leaves record 2 as SELECT wrote it.
    Phone.key(Phone.RIGHT_SOFT);
    Phone.waitFor("the main menu", () -> Phone.screen() == 101);
    assertTrue((Boolean)Phone.get("muted"));
    assertEquals("1\t1\t1\t1\t0\t", new String(Phone.record(2)));
  }
}
