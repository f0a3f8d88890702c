/*
 * Collects phone key input in two modes. Normally each press and release is queued as a type byte
 * (0 press, 1 release) and a character in a 60-slot ring buffer, which a reader drains with
 * nextChar. In text mode, digit presses edit the text buffer directly, cycling through the letters
 * mapped to each digit; releases are ignored, and other keys still queue as presses.
 * setTextMode(true, n) must run before text-mode input, because text starts null.
 */
package app.physics;

import z.playw.pureRally3d.Mid;

public final class MultiTapInput {
   public byte keyCode;
   public char currentChar;
   /**
    * Starts at -1 so the first text-mode press never counts as a repeat.
    */
   private int lastIndex = -1;
   public boolean pressEnabled = true;
   public boolean releaseEnabled = true;
   public boolean hasPending = false;
   public StringBuffer text;
   private char[][] keyLabels;
   private short readPos;
   private short writePos;
   private byte[] keyCodes;
   private char[] keyChars;
   private boolean textMode;
   private int maxLength;
   private int cycleIndex;
   private long lastPressTime;

   public MultiTapInput(String keyMap) {
      this.textMode = false;
      this.maxLength = 0;
      this.cycleIndex = 0;
      this.loadKeyMap(keyMap);
   }

   private void loadKeyMap(String keyMap) {
      // Ten label arrays, one per digit 0 to 9, split from the key map on '^'. A null part leaves
      // that digit with no letters, so it does nothing in text mode.
      char[][] labels = new char[10][];
      String[] parts = GameCanvas.splitString(keyMap, '^');

      for(int i = 0; i < labels.length; ++i) {
         String part;
         if((part = parts[i]) != null) {
            labels[i] = new char[part.length()];

            for(int j = 0; j < part.length(); ++j) {
               labels[i][j] = part.charAt(j);
            }
         } else {
            labels[i] = new char[0];
         }
      }

      this.initBuffers(labels, 60);
      this.textMode = false;
      this.cycleIndex = 0;
      this.text = null;
   }

   public final synchronized void clearPending() {
      // Discards unread events by moving the read position up to the write position.
      this.readPos = this.writePos;
      this.hasPending = false;
   }

   private void initBuffers(char[][] labels, int capacity) {
      this.keyLabels = labels;
      this.writePos = 0;
      this.readPos = 0;
      this.keyCodes = new byte[capacity];
      this.keyChars = new char[capacity];
      this.hasPending = false;
   }

   public final synchronized char nextChar() {
      // Returns '\b' when nothing is queued; otherwise it also exposes the event type through
      // keyCode.
      if(!this.hasPending) {
         return '\b';
      } else {
         this.keyCode = this.keyCodes[this.readPos];
         this.currentChar = this.keyChars[this.readPos];
         this.advance();
         return this.currentChar;
      }
   }

   public final synchronized void onKeyPress(int key) {
      if(!this.pressEnabled) {
         return;
      }

      if(this.textMode) {
         this.pressMultiTap(key);
      } else {
         char ch;
         int digit;
         if((digit = keyToDigit(key)) != -1) {
            // keyToDigit maps 42 and 35 to 10 and 11, which index '*' and '#' in this string; the
            // other keys index the digit characters.
            ch = "0123456789*#".charAt(digit);
            this.enqueue((byte)0, ch);
         } else {
            // A '\b' from Mid.keyToChar means the key has no character, so nothing is queued.
            if((ch = Mid.keyToChar(key)) == '\b') {
               return;
            }

            this.enqueue((byte)0, ch);
         }

      }
   }

   public final synchronized void onKeyRelease(int key) {
      if(!this.releaseEnabled | this.textMode) {
         return;
      }

      char ch;
      int digit;
      if((digit = keyToDigit(key)) != -1) {
         ch = "0123456789*#".charAt(digit);
         this.enqueue((byte)1, ch);
      } else {
         if((ch = Mid.keyToChar(key)) == '\b') {
            return;
         }

         this.enqueue((byte)1, ch);
      }

   }

   private synchronized void pressMultiTap(int key) {
      int digit;
      if((digit = keyToDigit(key)) != -1) {
         this.cycleMultiTap(digit);
      } else {
         char ch;
         if((ch = Mid.keyToChar(key)) != '\b') {
            this.enqueue((byte)0, ch);
         }

      }
   }

   private void cycleMultiTap(int index) {
      long now = System.currentTimeMillis();
      // Indices 10 and 11 fail this bounds check because only ten label arrays exist, so those two
      // keys do nothing in text mode.
      if(index >= 0 && index < this.keyLabels.length && this.keyLabels[index].length > 0) {
         // repeated press of the same key within a second cycles through its letters
         if(index == this.lastIndex && this.lastPressTime + 1000L > now && this.keyLabels[index].length > 1) {
            // Example with labels "abc": the first press appends 'a'. A second press within 1000
            // ms removes it and appends 'b', and after 'c' the index wraps back to 'a'. A key with
            // a single label always appends a new character.
            this.deleteLast();
            this.cycleIndex = (this.cycleIndex + 1) % this.keyLabels[index].length;
         } else {
            this.cycleIndex = 0;
            // When the text is full, its last character is replaced instead of the text growing
            // past maxLength.
            if(this.text.length() >= this.maxLength) {
               this.text.deleteCharAt(this.maxLength - 1);
            }
         }

         this.text.append(this.keyLabels[index][this.cycleIndex]);
         this.lastPressTime = now;
         this.lastIndex = index;
      }
   }

   private static int keyToDigit(int key) {
      switch(key) {
      case 35:
         return 11;
      case 42:
         return 10;
      case 48:
         return 0;
      case 49:
         return 1;
      case 50:
         return 2;
      case 51:
         return 3;
      case 52:
         return 4;
      case 53:
         return 5;
      case 54:
         return 6;
      case 55:
         return 7;
      case 56:
         return 8;
      case 57:
         return 9;
      default:
         return -1;
      }
   }

   private void deleteLast() {
      if(this.text.length() > 0) {
         this.text.deleteCharAt(this.text.length() - 1);
      }

   }

   private void enqueue(byte type, char ch) {
      // There is no fullness check: once the writer laps the reader, the oldest unread slots are
      // overwritten.
      this.keyCodes[this.writePos] = type;
      this.keyChars[this.writePos] = ch;
      ++this.writePos;
      if(this.writePos == this.keyChars.length) {
         this.writePos = 0;
      }

      this.hasPending = true;
   }

   private void advance() {
      ++this.readPos;
      if(this.readPos == this.keyChars.length) {
         this.readPos = 0;
      }

      // hasPending turns false once the reader catches up to the write position.
      this.hasPending = this.readPos != this.writePos;
   }

   public final void setTextMode(boolean enabled, int length) {
      this.textMode = enabled;
      this.maxLength = length;
      // Each enable starts an empty buffer; disabling keeps the previous text.
      if(this.textMode) {
         this.text = new StringBuffer();
      }

   }
}
