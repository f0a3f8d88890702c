package app.physics;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A modal dialog on the 128x160 screen. While shown it is GameCanvas.dialog, so the canvas paints
 * it; the calling thread stays inside, reading GameCanvas.keypad and repainting the canvas until
 * the dialog is answered. softKeys is the label mask GameCanvas.drawSoftKeys reads.
 */
public final class PromptDialog {
   private String text;
   private String title;
   private AjoFont textFont;
   private AjoFont titleFont;
   private Image icon;
   private int softKeys;
   private boolean typing;

   private PromptDialog(char[] text, char[] title, AjoFont textFont, AjoFont titleFont, int softKeys, Image icon) {
      this.text = new String(text);
      this.title = new String(title);
      this.textFont = textFont;
      this.titleFont = titleFont;
      this.softKeys = softKeys;
      this.icon = icon;
   }

   public static int show(int question, int layout, char[] text, char[] title, AjoFont textFont, AjoFont titleFont, GameCanvas game, int softKeys) {
      return show(question, layout, text, title, textFont, titleFont, game, softKeys, null);
   }

   /**
    * Returns 1 for the left soft key and 2 for the right one. A message (question 0) also closes
    * with fire or 5, giving 1; a question (1) is answered by the soft keys only. layout is not used.
    */
   public static int show(int question, int layout, char[] text, char[] title, AjoFont textFont, AjoFont titleFont, GameCanvas game, int softKeys, Image icon) {
      PromptDialog dialog = new PromptDialog(text, title, textFont, titleFont, softKeys, icon);
      game.dialog = dialog;
      int result = 0;
      while(result == 0) {
         switch(nextKey(game)) {
         case '\0':
            result = 1;
            break;
         case '\u0001':
            result = 2;
            break;
         case '\u0002':
         case '5':
            if(question == 0) {
               result = 1;
            }
         }
      }

      close(game);
      return result;
   }

   /**
    * Multi-tap text of at most maxLength characters: the left soft key or fire accepts it once it
    * has minLength, left deletes the last character, the right soft key gives "".
    */
   public static String input(char[] text, char[] title, AjoFont textFont, AjoFont titleFont, GameCanvas game, int minLength, int maxLength) {
      PromptDialog dialog = new PromptDialog(text, title, textFont, titleFont, 5, null);
      dialog.typing = true;
      GameCanvas.keypad.setTextMode(true, maxLength);
      game.dialog = dialog;
      String result = null;
      while(result == null) {
         StringBuffer typed = GameCanvas.keypad.text;
         switch(nextKey(game)) {
         case '\0':
         case '\u0002':
            if(typed.length() >= minLength) {
               result = typed.toString();
            }
            break;
         case '\u0001':
            result = "";
            break;
         case '\u0003':
            if(typed.length() > 0) {
               typed.deleteCharAt(typed.length() - 1);
            }
         }
      }

      GameCanvas.keypad.setTextMode(false, 0);
      close(game);
      return result;
   }

   /** Shows the text, with no soft keys, until the thread ends. */
   public static void waitFor(char[] text, char[] title, AjoFont textFont, AjoFont titleFont, Thread thread, GameCanvas game) {
      game.dialog = new PromptDialog(text, title, textFont, titleFont, 0, null);
      while(thread.isAlive()) {
         nextKey(game);
      }

      close(game);
   }

   /** The next key pressed, or '\b' after repainting and a short sleep when none is queued. */
   private static char nextKey(GameCanvas game) {
      MultiTapInput keypad = GameCanvas.keypad;
      while(keypad.hasPending) {
         char ch = keypad.nextChar();
         if(keypad.keyCode == 0) {
            return ch;
         }
      }

      game.repaint();
      game.serviceRepaints();
      try {
         Thread.sleep(40L);
      } catch (InterruptedException e) {
      }

      return '\b';
   }

   // keys pressed while the dialog was up do not reach the screen below
   private static void close(GameCanvas game) {
      game.dialog = null;
      GameCanvas.keypad.clearPending();
   }

   public final void paint(Graphics g) {
      g.setClip(0, 0, 128, 160);
      g.setColor(0xFFFFFF);
      g.fillRect(0, 0, 128, 160);
      titleFont.setStyle(0);
      textFont.setStyle(0);
      titleFont.drawText(g, title, 4, 2, 100, 11, 20);
      g.setColor(0xff, 0xa2, 0x34);
      g.fillRoundRect(0, 14, 128, 2, 5, 5);
      if(icon != null) {
         g.drawImage(icon, 127, 1, 24);
      }

      if(typing) {
         textFont.drawText(g, text, 4, 20, 120, 62, 20);
         g.setColor(0);
         g.drawRect(3, 86, 121, titleFont.height + 6);
         titleFont.drawString(g, GameCanvas.keypad.text.toString() + "_", 6, 89, 20);
      } else {
         textFont.drawText(g, text, 4, 20, 120, 124, 20);
      }

      GameCanvas.drawSoftKeys(g, softKeys);
   }
}
