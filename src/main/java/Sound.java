/*
 * Plays MIDI background music through MIDP Player objects, one slot per track resource.
 * scheduleTrack records a requested track and a start time. playPending does nothing while the
 * game is paused; otherwise, once that time has passed, it switches to the requested track,
 * creating and realizing its player on demand, and starts it. stopMusic cancels any pending
 * request and closes the current player. The methods share static state (currentTrack,
 * requestedTrack, pendingPlay, looping, playAt) rather than passing values.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class Sound {
   /**
    * Levels are picked by volumeIndex and passed to VolumeControl.setLevel; the default index 3
    * gives level 90.
    */
   private static int[] volumeLevels = new int[]{0, 30, 60, 90};
   private static String[] midiPaths = new String[]{"/Intro.mid", "/stg1.mid", "/stg2.mid", "/stg3.mid"};
   /**
    * Bit 1 set marks a track whose player is not kept: createPlayers skips it, and switching or
    * stopping nulls it so it is rebuilt on the next play. With all zeros, every track is
    * preloaded.
    */
   private static int[] playerFlags = new int[]{0, 0, 0, 0};
   public static boolean musicEnabled = true;
   static int volumeIndex = volumeLevels.length - 1;
   private static boolean pendingPlay;
   private static int trackCount = midiPaths.length;
   /**
    * -1 means no track has been played yet, so playPending checks it before indexing players.
    */
   private static byte currentTrack = -1;
   private static byte requestedTrack = -1;
   private static boolean looping;
   private static boolean defaultLooping;
   /**
    * Long.MAX_VALUE means nothing is scheduled, because the time check in playPending can then
    * never pass.
    */
   private static long playAt = Long.MAX_VALUE;
   private static Player[] players = new Player[trackCount];
   static boolean updating = false;

   /**
    * A failed create or realize is swallowed, leaving that slot null or unrealized for playPending
    * to retry.
    */
   static void createPlayers() {
      for (int i = 0; i < trackCount; ++i) {
         if ((playerFlags[i] & 1) == 0) {
            try {
               players[i] = Manager.createPlayer(MisterHachi.app.getClass().getResourceAsStream(midiPaths[i]), "audio/midi");
               players[i].realize();
            } catch (Exception e) {
            }
         } else {
            players[i] = null;
            playAt = Long.MAX_VALUE;
         }
      }

      pendingPlay = false;
      updating = false;
   }

   static void playPending() {
      if (!GameCanvas.paused) {
         updating = true;
         if (System.currentTimeMillis() >= playAt) {
            // The method acts only while music is enabled and either a new request is waiting or
            // the current track loops.
            if (musicEnabled && (pendingPlay || looping)) {
               // 400 is Player.STARTED
               if (currentTrack == -1 || players[currentTrack] == null || players[currentTrack].getState() != 400) {
                  if (pendingPlay) {
                     // The outgoing player is closed and dropped only for flagged tracks; others
                     // stay realized for reuse.
                     if (currentTrack != -1 && (playerFlags[currentTrack] & 1) != 0) {
                        try {
                           players[currentTrack].close();
                        } catch (Exception e) {
                        }

                        players[currentTrack] = null;
                     }

                     currentTrack = requestedTrack;
                     // looping takes the value scheduleTrack set, which is true on every call
                     // there.
                     looping = defaultLooping;
                  }

                  if (players[currentTrack] == null) {
                     try {
                        players[currentTrack] = Manager.createPlayer(MisterHachi.app.getClass().getResourceAsStream(midiPaths[currentTrack]), "audio/midi");
                     } catch (Exception e) {
                     }
                  }

                  // 200 is Player.REALIZED
                  if (players[currentTrack] != null && players[currentTrack].getState() != 200) {
                     try {
                        players[currentTrack].realize();
                     } catch (Exception e) {
                        // If realize fails, one fresh player is built from the resource and
                        // realized.
                        try {
                           players[currentTrack] = Manager.createPlayer(MisterHachi.app.getClass().getResourceAsStream(midiPaths[currentTrack]), "audio/midi");
                           players[currentTrack].realize();
                        } catch (Exception e1) {
                        }
                     }
                  }

                  // Volume is applied before each start, so a changed volumeIndex takes effect on
                  // the next start. Any failure, including a still-null player, is swallowed.
                  try {
                     ((VolumeControl)players[currentTrack].getControl("VolumeControl")).setLevel(volumeLevels[volumeIndex]);
                     players[currentTrack].start();
                  } catch (Exception e) {
                  }

               }
            }
            // The request is cleared once its time has arrived, whether or not playback started.
            // With looping set, later calls restart the track whenever it stops, because playAt
            // stays in the past.
            pendingPlay = false;
         }
         updating = false;
      }
   }

   static void scheduleTrack(byte track, boolean repeat, int delay) {
      if (musicEnabled) {
         defaultLooping = true;
         playAt = System.currentTimeMillis() + delay;
         requestedTrack = track;
         pendingPlay = true;
      }
   }

   /**
    * Clearing looping and defaultLooping stops playPending from restarting the track. A player in
    * state 200 is left open.
    */
   static void stopMusic() {
      pendingPlay = false;
      playAt = Long.MAX_VALUE;
      if (currentTrack != -1) {
         if (players[currentTrack] != null && players[currentTrack].getState() != 200) {
            try {
               players[currentTrack].close();
            } finally {
               if ((playerFlags[currentTrack] & 1) != 0) {
                  players[currentTrack] = null;
               }
            }
         }
         looping = false;
         defaultLooping = false;
      }
   }
}
