import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest
{
  @Test
  public void reachesTheTitleThroughSplashAndLoadingThenAKeyOpensTheMenu() throws Exception
  {
    Phone.start();
    assertEquals(100, Phone.screen());
    // The splash ran to its end and the title came from the loading screen with its bar full.
    assertEquals(100 + 31, Phone.num("introStep"));
    assertEquals(1, Phone.num("prevScreen"));
    assertEquals(10, Phone.num("colIndex"));
    Phone.waitFor("the banner to settle", () -> Phone.num("stateTimer") >= 15);
    Phone.key(Phone.SELECT);
    Phone.waitFor("the main menu", () -> Phone.screen() == 101);
  }
}
