// Stand-in for the phone's Nokia UI API tone player (com.nokia.mid.sound.Sound), which no package
// registry serves. It takes the tune and drives no speaker.
package com.nokia.mid.sound;

public class Sound
{
  public static final int FORMAT_TONE = 1;

  public Sound(byte[] data, int type)
  {
  }

  public void play(int loop)
  {
  }

  public void stop()
  {
  }
}
