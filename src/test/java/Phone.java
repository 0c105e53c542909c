import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/**
 * Starts the game once per test JVM the way the README does, in MicroEmulator, with user.home in a
 * fresh folder, and reaches the live GameCanvas through the emulator.
 */
class Phone
{
  static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, SELECT = -5;
  private static boolean started;
  /** introStep, prevScreen and the loading bar (colIndex) when the title first showed. */
  static int[] startup;

  static synchronized void start() throws Exception
  {
    if(started)
      return;
    System.setProperty("user.home", Files.createTempDirectory("phone").toString());
    org.microemu.app.Main.main(new String[] {"Midlet"});
    started = true;
    waitFor("the title", () -> screen() == 100 && num("introStep") > 130 && num("frameBudget") <= 990);
    startup = new int[] {num("introStep"), num("prevScreen"), num("colIndex")};
  }

  /** Starts the MIDlet again the way the emulator starts it, and waits for its title. */
  static void relaunch(Object oldCanvas) throws Exception
  {
    Field launcher = org.microemu.app.Common.class.getDeclaredField("launcher");
    launcher.setAccessible(true);
    Object common = getOn(launcher.get(null), "common");
    ((org.microemu.app.CommonInterface)common).startMidlet(getOn(oldCanvas, "midlet").getClass(), null);
    waitFor("the new title", () -> canvas() != oldCanvas && screen() == 100 && num("introStep") > 130
        && num("frameBudget") <= 990);
  }

  static DisplayAccess display()
  {
    return MIDletBridge.getMIDletAccess().getDisplayAccess();
  }

  static Object canvas()
  {
    DisplayAccess display = display();
    return display == null ? null : display.getCurrent();
  }

  static void key(int code)
  {
    display().keyPressed(code);
  }

  static void keys(int... codes) throws Exception
  {
    for(int code : codes)
    {
      key(code);
      Thread.sleep(20);
    }
  }

  static Field field(Object target, String name) throws Exception
  {
    Field f = target.getClass().getDeclaredField(name);
    f.setAccessible(true);
    return f;
  }

  static Object getOn(Object target, String name) throws Exception
  {
    return field(target, name).get(target);
  }

  static void setOn(Object target, String name, Object value) throws Exception
  {
    field(target, name).set(target, value);
  }

  static Object get(String name)
  {
    try
    {
      return getOn(canvas(), name);
    } catch(Exception e)
    {
      return null;
    }
  }

  static int num(String name)
  {
    return (Integer)get(name);
  }

  static void set(String name, Object value) throws Exception
  {
    setOn(canvas(), name, value);
  }

  static Object call(String name, Object... args) throws Exception
  {
    for(Method m : canvas().getClass().getDeclaredMethods())
      if(m.getName().equals(name) && m.getParameterCount() == args.length)
      {
        m.setAccessible(true);
        return m.invoke(canvas(), args);
      }
    throw new NoSuchMethodException(name);
  }

  static int screen()
  {
    Object c = canvas();
    return c != null && c.getClass().getName().equals("GameCanvas") ? num("screenId") : -1;
  }

  static int[] board()
  {
    return (int[])get("board");
  }

  interface Check
  {
    boolean holds() throws Exception;
  }

  static void waitFor(String what, Check check) throws Exception
  {
    long end = System.currentTimeMillis() + 30000;
    while(!check.holds())
    {
      if(System.currentTimeMillis() > end)
        throw new AssertionError("timed out waiting for " + what + " on screen " + screen() + ", state "
            + get("gameState") + ", round " + get("roundCount") + ", tries " + get("triesLeft"));
      Thread.sleep(5);
      nudge();
    }
  }

  /** Waits until the game loop has finished its frame and sleeps before the next one. */
  static void idle() throws Exception
  {
    Thread game = (Thread)get("gameThread");
    waitFor("the frame to end", () -> sleepingInRun(game.getStackTrace()));
  }

  private static boolean sleepingInRun(StackTraceElement[] stack)
  {
    return stack.length > 1 && stack[0].getMethodName().startsWith("sleep") && stack[1].getMethodName().equals("run");
  }

  /**
   * The emulator wakes one thread waiting in serviceRepaints per paint, so the game loop can wait
   * there after a key from the test thread painted too; another repaint wakes it.
   */
  static void nudge()
  {
    Object c = canvas();
    if(c instanceof javax.microedition.lcdui.Canvas)
      ((javax.microedition.lcdui.Canvas)c).repaint();
  }

  /** Back on the title with a fresh record store, as on a first launch. */
  static void fresh() throws Exception
  {
    start();
    // The game loop is held in a long frame while the test thread changes screens: it has slept in
    // run() for longer than any frame, or the tally's pause, lasts.
    Thread game = (Thread)get("gameThread");
    long end = System.currentTimeMillis() + 30000;
    for(long since = System.currentTimeMillis(); System.currentTimeMillis() - since < 1200; Thread.sleep(20))
    {
      set("frameDelay", 1 << 24);
      nudge();
      StackTraceElement[] stack = game.getStackTrace();
      if(System.currentTimeMillis() > end)
        throw new AssertionError("the game loop does not sleep: " + java.util.Arrays.toString(stack));
      if(!sleepingInRun(stack))
        since = System.currentTimeMillis();
    }
    set("returnToGame", false);
    set("restartFlag", false);
    call("setScreen", 100);
    try
    {
      RecordStore.deleteRecordStore("data");
    } catch(RecordStoreNotFoundException e) { }
    call("loadRecords");
    set("stateTimer", 15);
    game.interrupt();
  }

  static byte[] record(int id) throws Exception
  {
    RecordStore store = RecordStore.openRecordStore("data", false);
    try
    {
      return store.getRecord(id);
    } finally
    {
      store.closeRecordStore();
    }
  }

  /** Int number 'index' of a big-endian record. */
  static int readInt(byte[] data, int index)
  {
    return java.nio.ByteBuffer.wrap(data).getInt(index * 4);
  }

  static void setRecord(int id, byte[] data) throws Exception
  {
    RecordStore store = RecordStore.openRecordStore("data", false);
    store.setRecord(id, data, 0, data.length);
    store.closeRecordStore();
  }

  /** From the title into puzzle mode: new game, or continue the saved round. */
  static void startPuzzle(boolean resume) throws Exception
  {
    modeScreen();
    if(resume)
      key(DOWN);
    key('5');
    waitFor("the round banner", () -> screen() == 103 && num("gameState") == 11);
    idle();
  }

  /** From a fresh title into challenge mode, at its banner. */
  static void startChallenge() throws Exception
  {
    fresh();
    keys(SELECT, SELECT);
    waitFor("the challenge banner", () -> screen() == 103 && num("gameState") == 11);
    idle();
  }

  static void modeScreen() throws Exception
  {
    keys(SELECT, DOWN, SELECT);
    waitFor("the mode screen", () -> screen() == 102);
  }

  /** Record 'round * 3 + variant' of data.1, or 'round' of data.2. */
  static String level(String file, int index) throws Exception
  {
    InputStream in = Phone.class.getResourceAsStream(file);
    byte[] data = new byte[137];
    in.skip(index * 137L);
    in.read(data);
    in.close();
    return new String(data, "ISO-8859-1");
  }

  /** The board's kinds as a level record's 136 characters, '0' for empty cells. */
  static String pieces()
  {
    int[] board = board();
    StringBuilder text = new StringBuilder();
    for(int row = 1; row <= 8; row++)
      for(int col = 2; col <= 18; col++)
      {
        int cell = board[row * 21 + col];
        text.append((cell & 0x40) == 0 ? '0' : cell == 4808 ? 'B' : (cell & 0x38) != 0 ? '#' : (char)('1' + (cell & 7)));
      }
    return text.toString();
  }

  static void moveTo(int row, int col) throws Exception
  {
    for(int step = 0; step < 60 && (num("cursorRow") != row || num("cursorCol") != col); step++)
      key(num("cursorRow") > row ? UP : num("cursorRow") < row ? DOWN : num("cursorCol") > col ? LEFT : RIGHT);
    if(num("cursorRow") != row || num("cursorCol") != col)
      throw new AssertionError("cursor cannot reach " + row + "," + col);
  }

  /** Starts play from the round banner if it shows, then picks two cells and waits for play. */
  static void pickPair(int[] first, int[] second) throws Exception
  {
    if(num("gameState") == 11)
      key(SELECT);
    waitFor("play", () -> num("gameState") == 0);
    moveTo(first[0], first[1]);
    key(SELECT);
    moveTo(second[0], second[1]);
    key(SELECT);
    waitFor("the move to settle", () -> num("gameState") != 2 && num("gameState") != 3);
  }

  /** Picks pairs until the round ends. */
  static void clearLevel() throws Exception
  {
    do
    {
      int[][] pair = findPair();
      pickPair(pair[0], pair[1]);
    }
    while(num("gameState") < 10);
  }

  /** A pickable pair of equal plain pieces, as the game's pick rule allows, or null. */
  static int[][] findPair()
  {
    int[] b = board();
    for(int i = 21; i < 189; i++)
      for(int j = i + 1; j < 189; j++)
        if((b[i] & 0x40) != 0 && (b[i] & 0x38) == 0 && (b[i] & 0x3f) == (b[j] & 0x3f) && (b[j] & 0x40) != 0
            && free(b, i) && free(b, j))
          return new int[][] {{i / 21, i % 21}, {j / 21, j % 21}};
    return null;
  }

  private static boolean free(int[] b, int i)
  {
    return !(b[i + 2] != 0 && b[i - 2] != 0 && (b[i + 21] != 0 || b[i + 20] != 0 && b[i + 22] != 0)
        && (b[i - 21] != 0 || b[i - 22] != 0 && b[i - 20] != 0));
  }
}
