/*
 * Persists two small RMS records: the high score in slot 0 and the vibration setting in slot 1.
 * Each record begins with the MIDlet-Version property, so a record written under another version
 * is discarded and its store deleted. saveState fills the shared buffer, and writeRecord deletes
 * the store and writes the buffer back as a single record. readRecord returns the last record
 * after checking the version. loadStrings separately reads a block of localized strings from a
 * language resource through an offset table.
 */
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class Storage {
   static boolean loaded = false;
   private static byte[] buffer;
   private static RecordStore recordStore = null;

   /**
    * Deletes a store by opening it (creating it if absent), closing it and deleting it. A
    * RecordStoreException still returns true, so only other exceptions make writeRecord skip the
    * save.
    */
   private static boolean clearRecordStore(String name) {
      recordStore = null;

      try {
         if ((recordStore = RecordStore.openRecordStore(name, true)) != null) {
            recordStore.closeRecordStore();
            RecordStore.deleteRecordStore(name);
            recordStore = null;
         }

         return true;
      } catch (RecordStoreException e) {
         return true;
      } catch (Exception e) {
         return false;
      }
   }

   /**
    * Opening without create makes a missing store throw, and the catch deletes the store and
    * returns null.
    */
   private static byte[] readRecord(String name) {
      byte[] data = null;
      recordStore = null;
      String version = MisterHachi.app.getAppProperty("MIDlet-Version");

      try {
         int numRecords;
         if ((numRecords = (recordStore = RecordStore.openRecordStore(name, false)).getNumRecords()) == 0) {
            clearRecordStore(name);
            return null;
         } else {
            // Record ids start at 1, and the loop keeps only the last record. writeRecord leaves
            // exactly one.
            for (int i = 0; i < numRecords; ++i) {
               data = recordStore.getRecord(i + 1);
            }

            recordStore.closeRecordStore();
            // a record is only accepted if it starts with the current MIDlet version
            if ((new String(data, 0, version.length())).equals(version)) {
               return data;
            }
            // On a version mismatch the store is deleted, so the next save starts clean.
            clearRecordStore(name);
            return null;
         }
      } catch (Exception e) {
         clearRecordStore(name);
         return null;
      }
   }

   private static void writeRecord(String name, int length) {
      if (clearRecordStore(name)) {
         recordStore = null;

         try {
            // When space is short the store is left empty, because clearRecordStore already
            // deleted the old record.
            if ((recordStore = RecordStore.openRecordStore(name, true)).getSizeAvailable() < length) {
               recordStore.closeRecordStore();
               return;
            }

            recordStore.addRecord(buffer, 0, length);
            recordStore.closeRecordStore();
         } catch (Exception e) {
            clearRecordStore(name);
         }
      }
   }

   static void loadState(int slot) {
      if (slot == 0) {
         byte[] data;
         if ((data = readRecord("BZP")) != null) {
            // The score starts right after the version bytes. For example, bytes 00 00 01 2C give
            // 300.
            int pos = 0 + MisterHachi.app.getAppProperty("MIDlet-Version").length();
            MainMenu.highScore = ((data[pos] & 0xff) << 24) + ((data[pos + 1] & 0xff) << 16)
                  + ((data[pos + 2] & 0xff) << 8) + (data[pos + 3] & 0xff);
         }
         return;
      }

      byte[] data;
      if (slot == 1 && (data = readRecord("BZS")) != null) {
         // Only a byte value of 1 enables vibration; any other value disables it.
         Device.vibrationEnabled = data[MisterHachi.app.getAppProperty("MIDlet-Version").length()] == 1;
      }
   }

   static void saveState(int slot) {
      int pos = 0;
      if (slot == 0) {
         // The 32 bytes hold the version plus 4 score bytes, so a version longer than 28
         // characters overflows the buffer. The catch then skips the save.
         buffer = new byte[32];

         try {
            char[] version = MisterHachi.app.getAppProperty("MIDlet-Version").toCharArray();

            for (int i = 0; i < version.length; ++i) {
               // Casting to byte keeps only the low 8 bits of each character.
               buffer[pos++] = (byte)version[i];
            }
            // the score follows the version string, big-endian
            int score = MainMenu.highScore;
            int index = pos;
            buffer[index++] = (byte)(score >>> 24);
            buffer[index++] = (byte)(score >> 16);
            buffer[index++] = (byte)(score >> 8);
            buffer[index] = (byte)score;
            writeRecord("BZP", pos + 4);
         } catch (Exception e) {
         }

         // The buffer is only needed during the write, so it is released afterwards.
         buffer = null;
         return;
      }

      if (slot == 1) {
         buffer = new byte[32];

         try {
            char[] version = MisterHachi.app.getAppProperty("MIDlet-Version").toCharArray();

            for (int i = 0; i < version.length; ++i) {
               buffer[pos++] = (byte)version[i];
            }
            // A single flag byte follows the version: 1 means on, 0 means off.
            buffer[pos] = (byte)(Device.vibrationEnabled ? 1 : 0);
            writeRecord("BZS", pos + 1);
         } catch (Exception e) {
         }

         buffer = null;
      }

   }

   static void loadStrings(int group, int part, String[] strings, short[] data) {
      // The resource starts with a table of 4-byte offsets, two per group. For example, group 2,
      // part 1 gives index 5: the first skip moves 20 bytes and the int at bytes 20 to 23 is read.
      // Because the stream then sits at index*4+4, the second skip subtracts that amount to land
      // on the block.
      int index = (group << 1) + part;
      System.gc();

      try {
         DataInputStream stream;
         (stream = new DataInputStream(MisterHachi.app.getClass().getResourceAsStream(GameCanvas.langPath[0]))).skip(index << 2);
         // jump from the offset table to the start of the block
         stream.skip(stream.readInt() - (index << 2) - 4);
         int count;
         // The block header holds the string count, then the size of the shared character buffer.
         int[] lengths = new int[count = stream.readShort()];
         char[] chars = new char[stream.readShort()];

         for (int i = 0; i < count; ++i) {
            lengths[i] = stream.readByte();
            // With the high bit set, a length takes two bytes: the low 7 bits plus the next byte
            // shifted by 7. For example, 0x85 0x02 gives 5 | 256 = 261.
            if ((lengths[i] & 128) != 0) {
               lengths[i] = (lengths[i] & 127) | (stream.readByte() << 7);
            }
         }

         for (int i = 0; i < count; ++i) {
            for (int j = 0; j < lengths[i]; ++j) {
               int value;
               if ((value = stream.readByte()) < 0) {
                  // Bytes are read as unsigned values from 0 to 255 and become chars one to one.
                  value += 256;
               }

               chars[j] = (char)value;
            }

            strings[i] = new String(chars, 0, lengths[i]);
            // In language 1, Spanish, each '~' becomes 'ñ'.
            if (GameCanvas.language == 1) {
               for (int j = 0; j < strings[i].length(); ++j) {
                  if (strings[i].charAt(j) == '~') {
                     strings[i].replace('~', '\u00f1');
                     // Each '~' is rebuilt at position j; the length is unchanged, so the loop
                     // index stays valid.
                     strings[i] = strings[i].substring(0, j) + "\u00f1" + strings[i].substring(j + 1, strings[i].length());
                  }
               }
            }

            // strings starting with a backslash hold 6-character unicode escapes
            if (strings[i].charAt(0) == '\\') {
               // Every 6-character group gives one character from hex digits at positions 2 to 5.
               // A 12-character string yields two characters, and an unparsable group gives '?'.
               int escapeCount = strings[i].length() / 6;
               String decoded = "";

               for (int k = 0; k < escapeCount; ++k) {
                  String hex = strings[i].substring(2 + k * 6, 6 + k * 6);

                  try {
                     int code = Integer.parseInt(hex, 16);
                     decoded = "" + decoded + String.valueOf((char)code);
                  } catch (Exception e) {
                     decoded = "" + decoded + "?";
                  }
               }

               strings[i] = decoded;
            }
         }

         stream.close();
         if (part == 1) {
            // Only part 1 appends the version to the fourth secondary string.
            GameCanvas.secondaryStrings[3] = "" + GameCanvas.secondaryStrings[3] + MisterHachi.app.getAppProperty("MIDlet-Version");
         }
      } catch (Exception e) {
      }

      System.gc();
   }
}
