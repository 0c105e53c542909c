import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;

import javax.microedition.rms.RecordStore;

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

  static synchronized void start() throws Exception
  {
    if(started)
      return;
    System.setProperty("user.home", Files.createTempDirectory("phone").toString());
    org.microemu.app.Main.main(new String[] {"Midlet"});
    started = true;
    waitFor("the title", () -> screen() == 100 && num("introStep") > 130 && num("frameBudget") <= 990);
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

  static Field field(String name) throws Exception
  {
    Field f = canvas().getClass().getDeclaredField(name);
    f.setAccessible(true);
    return f;
  }

  static Object get(String name)
  {
    try
    {
      return field(name).get(canvas());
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
    field(name).set(canvas(), value);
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
        throw new AssertionError("timed out waiting for " + what);
      Thread.sleep(5);
    }
  }

  /** Back on the title with a fresh record store, as on a first launch. */
  static void fresh() throws Exception
  {
    start();
    set("returnToGame", false);
    set("restartFlag", false);
    call("setScreen", 100);
    for(String name : RecordStore.listRecordStores() == null ? new String[0] : RecordStore.listRecordStores())
      RecordStore.deleteRecordStore(name);
    call("loadRecords");
    set("stateTimer", 15);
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

  static void setRecord(int id, byte[] data) throws Exception
  {
    RecordStore store = RecordStore.openRecordStore("data", false);
    store.setRecord(id, data, 0, data.length);
    store.closeRecordStore();
  }
}
