import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;

public class StartTest
{
  @Test
  public void reachesTheTitleThroughSplashAndLoadingThenAKeyOpensTheMenu() throws Exception
  {
    Phone.start();
    // The splash ran to its end and the title came from the loading screen with its bar full.
    assertArrayEquals(new int[] {100 + 31, 1, 10}, Phone.startup);
    Phone.fresh();
    Phone.key(Phone.SELECT);
    Phone.waitFor("the main menu", () -> Phone.screen() == 101);
  }
}
