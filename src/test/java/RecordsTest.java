/*
 * Checks the record store: scores and progress surviving an exit and relaunch, the text format of
 * saved rounds in record 1, best-value merging and the byte layout of the stats in record 3, and
 * the defaults written on a first launch in record 2.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class RecordsTest
{
  @Test
  public void scoresAndProgressSavedOnQuitAreReadBackAfterExitAndRelaunch() throws Exception
  {
    Phone.fresh();
    Phone.startPuzzle(false);
    int variant = Phone.num("variant");
    Phone.clearLevel();
    Phone.waitFor("round two", () -> Phone.num("roundCount") == 1 && Phone.num("gameState") == 11);
    Phone.idle();
    // UP from pause entry 0 wraps to the last entry, which quits to the title.
    Phone.keys(Phone.LEFT_SOFT, Phone.UP, Phone.SELECT);
    Phone.waitFor("the title", () -> Phone.screen() == 100 && Phone.num("stateTimer") >= 15);
    int[] records = ((int[])Phone.get("records")).clone();
    byte[] progress = ((byte[])Phone.get("progressBits")).clone();
    assertTrue(records[0] > 0);
    assertEquals(1, records[2]);
    assertEquals(1, records[3]);
    // Clearing round 0 sets the bit numbered 'variant' in byte 0.
    assertEquals(1 << variant, progress[0]);

    Object canvas = Phone.canvas();
    // UP from main-menu entry 0 wraps to entry 5, which exits the MIDlet, so the display no longer
    // shows a Canvas.
    Phone.keys(Phone.SELECT, Phone.UP, Phone.SELECT);
    assertFalse(Phone.canvas() instanceof javax.microedition.lcdui.Canvas);
    Phone.relaunch(canvas);
    Phone.setOn(canvas, "hidden", false);
    // The relaunched canvas has read the same values back from the store.
    assertArrayEquals(records, (int[])Phone.get("records"));
    assertArrayEquals(progress, (byte[])Phone.get("progressBits"));
  }

  @Test
  public void savedRoundsAndRecordsAreWrittenAndParsedBack() throws Exception
  {
    Phone.fresh();
    Phone.set("roundCount", 7);
    Phone.set("variant", 2);
    Phone.set("lives", 1);
    Phone.call("writeProgress");
    // The round is written as three zero-padded digits: 7 becomes 007 and 42 becomes 042.
    assertEquals("007\t2\t00000000\t1\t", new String(Phone.record(1)));
    Phone.set("roundCount", 42);
    Phone.call("writeProgress");
    assertEquals("042\t2\t00000000\t1\t", new String(Phone.record(1)));
    Phone.set("roundCount", 0);
    // hasSavedGame parses the round back into roundCount, and it is false when that round is 0.
    assertTrue((Boolean)Phone.call("hasSavedGame"));
    assertEquals(42, Phone.num("roundCount"));
    Phone.setRecord(1, "000\t1\t00000000\t3\t".getBytes());
    assertFalse((Boolean)Phone.call("hasSavedGame"));

    // Each stat keeps its best; ints are big-endian.
    int[] records = (int[])Phone.get("records");
    records[0] = 300;
    records[1] = 4;
    Phone.set("gameMode", 0);
    Phone.set("bestScore", 200);
    Phone.set("bestCombo", 9);
    Phone.set("roundCount", 5);
    Phone.call("saveRecords");
    byte[] saved = Phone.record(3);
    // The stored 300 beats the new 200 and is written 00 00 01 2c; the new combo 9 beats the
    // stored 4; round 5 is written as given.
    assertArrayEquals(new byte[] {0, 0, 1, 0x2c, 0, 0, 0, 9, 0, 0, 0, 5}, java.util.Arrays.copyOf(saved, 12));
    java.util.Arrays.fill(records, 0);
    Phone.call("loadRecords");
    assertEquals(300, ((int[])Phone.get("records"))[0]);
    assertEquals(9, ((int[])Phone.get("records"))[1]);
    assertEquals(5, ((int[])Phone.get("records"))[2]);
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
}
