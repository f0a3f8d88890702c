package z.playw.pureRally3d;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import app.physics.GameCanvas;

/**
 * The MIDlet: shows GameCanvas and runs its gameLoop on a thread; when the loop ends the MIDlet
 * ends. Holds the settings kept in the "sgst" record store and the values read from the
 * application properties (JAD/manifest): Server-URL, Portal-URL, MIDlet-Version, Game-Code,
 * Link-Code, User-Id, Device-Id, Session-Key and the switches Online, More-Games, Vibration and
 * Cheats ("true" turns one on).
 */
public final class Mid extends MIDlet implements Runnable {
   public static Mid instance;
   public static Display display;
   public static GameCanvas game;

   // settings, kept by saveSettings
   public static int language = -1;
   public static boolean soundEnabled = true;
   public static String nickname = "";

   public static boolean gameSoundEnabled = true;
   public static String pendingNickname = "";

   public static String serverUrl;
   public static String portalUrl;
   public static String version;
   public static String gameCode;
   public static String linkCode;
   public static String userId;
   public static String deviceId;
   public static String sessionKey;
   public static long timestamp;
   public static boolean onlineEnabled;
   public static boolean moreGamesEnabled;
   public static boolean vibrationEnabled;
   public static boolean cheatsEnabled;

   // the shipped languages; the language menu lists languageNames[languageItems[i]]
   public static final short[] languageItems = {0, 1};
   public static final String[] languageNames = {"English", "Espa\u00f1ol"};
   public static final String[] languageTitles = {"Language", "Idioma"};
   public static final String[] languageCodes = {"en", "es"};

   protected void startApp() {
      // startApp runs again when the MIDlet comes back from pauseApp
      if(game != null) {
         display.setCurrent(game);
         return;
      }

      instance = this;
      display = Display.getDisplay(this);
      serverUrl = property("Server-URL");
      portalUrl = property("Portal-URL");
      version = property("MIDlet-Version");
      gameCode = property("Game-Code");
      linkCode = property("Link-Code");
      userId = property("User-Id");
      deviceId = property("Device-Id");
      sessionKey = property("Session-Key");
      timestamp = System.currentTimeMillis();
      onlineEnabled = "true".equalsIgnoreCase(property("Online"));
      if(!onlineEnabled)
         GameCanvas.rowTableMain[0] = new short[] {1, 10, 12, 13, 14};
      moreGamesEnabled = "true".equalsIgnoreCase(property("More-Games"));
      vibrationEnabled = "true".equalsIgnoreCase(property("Vibration"));
      cheatsEnabled = "true".equalsIgnoreCase(property("Cheats"));
      loadSettings();
      game = new GameCanvas();
      display.setCurrent(game);
      new Thread(this).start();
   }

   // GameCanvas.hideNotify opens the pause menu itself
   protected void pauseApp() {
   }

   protected void destroyApp(boolean unconditional) {
      saveSettings();
   }

   public void run() {
      game.gameLoop();
      destroyApp(true);
      notifyDestroyed();
   }

   private String property(String name) {
      String value = getAppProperty(name);
      return value == null ? "" : value;
   }

   private static void loadSettings() {
      DataInputStream in = openRecord("sgst");
      if(in == null) {
         return;
      }

      try {
         language = in.readByte();
         soundEnabled = in.readBoolean();
         nickname = in.readUTF();
         in.close();
      } catch (IOException e) {
         e.printStackTrace();
      }
   }

   public static void saveSettings() {
      try {
         ByteArrayOutputStream buffer = new ByteArrayOutputStream();
         DataOutputStream out = new DataOutputStream(buffer);
         out.writeByte(language);
         out.writeBoolean(soundEnabled);
         out.writeUTF(nickname);
         saveRecord("sgst", buffer);
         out.close();
      } catch (Exception e) {
         e.printStackTrace();
      }
   }

   /** Record 1 of the named record store, or null if there is none. */
   public static DataInputStream openRecord(String name) {
      RecordStore store = null;
      try {
         store = RecordStore.openRecordStore(name, false);
         return new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
      } catch (Exception e) {
         return null;
      } finally {
         close(store);
      }
   }

   /** Writes the buffer as record 1 of the named record store. */
   public static void saveRecord(String name, ByteArrayOutputStream buffer) throws RecordStoreException {
      RecordStore store = null;
      try {
         store = RecordStore.openRecordStore(name, true);
         byte[] data = buffer.toByteArray();
         if(store.getNumRecords() == 0) {
            store.addRecord(data, 0, data.length);
         } else {
            store.setRecord(1, data, 0, data.length);
         }
      } finally {
         close(store);
      }
   }

   private static void close(RecordStore store) {
      if(store != null) {
         try {
            store.closeRecordStore();
         } catch (RecordStoreException e) {
            e.printStackTrace();
         }
      }
   }

   /**
    * Left soft key '\0', right soft key '\u0001', fire '\u0002', left '\u0003', right '\u0004', up
    * '\u0005', down '\u0006', any other key '\b'.
    */
   public static char keyToChar(int key) {
      switch(key) {
      case -6:
         return '\0';
      case -7:
         return '\u0001';
      }

      int action;
      try {
         action = game.getGameAction(key);
      } catch (IllegalArgumentException e) {
         return '\b';
      }

      switch(action) {
      case Canvas.FIRE:
         return '\u0002';
      case Canvas.LEFT:
         return '\u0003';
      case Canvas.RIGHT:
         return '\u0004';
      case Canvas.UP:
         return '\u0005';
      case Canvas.DOWN:
         return '\u0006';
      default:
         return '\b';
      }
   }

   /** The bytes as hexadecimal text, two characters per byte. */
   public static String encode(byte[] data, boolean upperCase) {
      String digits = upperCase ? "0123456789ABCDEF" : "0123456789abcdef";
      StringBuffer text = new StringBuffer();
      for(int i = 0; i < data.length; ++i) {
         text.append(digits.charAt(data[i] >> 4 & 15));
         text.append(digits.charAt(data[i] & 15));
      }

      return text.toString();
   }

   /** The packet as hexadecimal text in ASCII bytes; decode reverses it. */
   public static byte[] encode(byte[] data) {
      return encode(data, true).getBytes();
   }

   public static byte[] decode(byte[] data) {
      byte[] result = new byte[data.length / 2];
      for(int i = 0; i < result.length; ++i) {
         result[i] = (byte)(Character.digit((char)data[i * 2], 16) << 4 | Character.digit((char)data[i * 2 + 1], 16));
      }

      return result;
   }

   /** Each byte XOR 0x5A; applying it twice gives the bytes back. */
   public static byte[] scramble(byte[] data) {
      byte[] result = new byte[data.length];
      for(int i = 0; i < data.length; ++i) {
         result[i] = (byte)(data[i] ^ 0x5A);
      }

      return result;
   }

   /** The string's bytes followed by a 0. */
   public static byte[] toBytes(String s) {
      byte[] bytes = s.getBytes();
      byte[] result = new byte[bytes.length + 1];
      System.arraycopy(bytes, 0, result, 0, bytes.length);
      return result;
   }

   /** Reads bytes up to a 0 or the end of the stream. */
   public static String readString(InputStream in) throws IOException {
      ByteArrayOutputStream bytes = new ByteArrayOutputStream();
      int b;
      while((b = in.read()) > 0) {
         bytes.write(b);
      }

      return new String(bytes.toByteArray());
   }
}
