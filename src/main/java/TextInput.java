/*
 * Implements a single-line text box driven by a phone-style numeric keypad with multi-tap entry.
 * Each update() call reads keys from the owning GameManager and advances the blink and idle
 * counters by its frame delay. A key press picks a character from keyTable into pending, and
 * pending is added to text when a different key is pressed, after an idle period, or while certain
 * other keys are held. paint() draws the box, the text (or one asterisk per character when
 * masked), and either the pending character in inverse video or a blinking bar.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

//              TextInput Component                                          //

public final class TextInput {
 private int screenWidth, screenHeight;
 private GameManager owner;

 // GUI properties

 public int posX = 0, posY = 0;                    // TextBox X-Position on the screen
 public int width, height;              // size in pixels
 /**
  * Key code passed to owner.consumeKey; each press drops pending or, if none, removes the last
  * character of text.
  */
 private byte clearKey = 2;
 public int maxLength = 16;                        // maximum text length
 /**
  * Mode 0 cycles every entry of a key's row, mode 1 takes the middle entry (the digit), and mode 2
  * cycles the row but skips that middle digit.
  */
 public byte inputMode = 0;                        // input mode
 public boolean enabled = true;
 public boolean editable = true;
 public boolean masked = false;
 private boolean showCaret = false;
 public boolean showCursor = true;
 public Font font = null;

 // Variables
 private String[][] keyTable = new String[][] {
 { "0", "_" },
 { "1" },
 { "a", "b", "c", "2", "A", "B", "C" },
 { "d", "e", "f", "3", "D", "E", "F" },
 { "g", "h", "i", "4", "G", "H", "I" },
 { "j", "k", "l", "5", "J", "K", "L" },
 { "m", "n", "o", "6", "M", "N", "O" },
 { "p", "q", "r", "s", "7", "P", "Q", "R", "S" },
 { "t", "u", "v", "8", "T", "U", "V"},
 { "w", "x", "y", "z", "9", "W", "X", "Y", "Z" } };
 /**
  * keyIndex is the row of keyTable for the last digit key; lastKeyIndex of -1 means no key is in
  * progress, so the next press starts a new character.
  */
 private int keyIndex = 0, lastKeyIndex = -1;
 private int charIndex;
 private int idleTicks = 0, blinkTicks = 0;
 public String text = "";
 /**
  * Character picked by multi-tap but not yet added to text; repeated presses of the same key
  * replace it.
  */
 private String pending = "";                   // pressed or held down key
 private String maskedText = "";

 // Constructor
 //----------------------------------------------------------------------------------------------------------------------------------------------------------
 public TextInput(GameManager owner) {
  this.owner = owner;
  this.screenWidth = GameUtil.screenWidth;        // get current screen size
  this.screenHeight = GameUtil.screenHeight;
  inputMode = 0;                                  // default multi-tap mode
 }

 // User functions
 //----------------------------------------------------------------------------------------------------------------------------------------------------------

 public final void setClearKey(int value) { clearKey = (byte)value; }   // key for deleting characters

 // Stores text input
 public final void setText(String value) {
  if (value == null) { text = ""; }
  else { text = value; }
  charIndex = 0;
  // Resetting lastKeyIndex makes the next key press start a fresh character rather than continue
  // the previous cycle.
  lastKeyIndex = -1;
 }

 // Clears text input
 public final void clear() {
  pending = "";
  maskedText = "";
  text = "";
  charIndex = 0;
  lastKeyIndex = -1;
 }

 // Sets the GUI size
 public final void setSize(int w, int h) {
  width = w;
  height = h;
 }

 // Sets the GUI position
 public final void setPosition(int x, int y) {
  posX = x;
  posY = y;
 }
 
 // Draw everything
 public final void paint(Graphics g) {
  if (enabled == false) { return; }                // GUI is not enabled

  if (font == null) { font = Font.getDefaultFont(); }
  int fontHeight = font.getHeight();
  int offsetX = posX, offsetY = posY;              // relative positions
  // Centres the text vertically, e.g. height 30 and font height 14 give y1 = posY + 8.
  int x1, y1 = offsetY + (height - fontHeight)/2;

  g.setClip(0, 0, screenWidth, screenHeight);
  g.setFont(font);
  // Draw background..
  g.setColor(255, 255, 255);
  g.fillRect(offsetX, offsetY, width, height);
  g.setColor(0, 0, 0);
  g.drawRect(offsetX, offsetY, width, height);

  // ..and text
  g.setClip(offsetX, offsetY, width-1, height);
  if (masked == false) { g.drawString(text, offsetX+1, y1, Graphics.TOP | Graphics.LEFT); }
  else { g.drawString(maskedText, offsetX+1, y1, Graphics.TOP | Graphics.LEFT); }
  // showCaret is set by update() when text has reached maxLength, so only a plain bar is drawn, at
  // the top of the box.
  if (showCaret == true) {
   if (masked == false) { x1 = offsetX + font.stringWidth(text); }
   else { x1 = offsetX + font.stringWidth(maskedText); }
   // The bar shows while blinkTicks is at most 200; the first paint past that skips it and resets
   // the counter, restarting the cycle.
   if (blinkTicks <= 200) { g.drawString("|", x1+1, offsetY, Graphics.TOP | Graphics.LEFT); }
   else { blinkTicks = 0; }
  }
  else if (pending.length() > 0) {
   if (showCursor) {
    if (masked == false) { x1 = offsetX + font.stringWidth(text); }
    else { x1 = offsetX + font.stringWidth(maskedText); }
    // Inverse video on the blink phase: black box with white text; otherwise pending is drawn in
    // black on the white background.
    if (blinkTicks <= 200) {
     g.setColor(0, 0, 0);
     g.fillRect(x1, y1, font.stringWidth(pending)+1, fontHeight+1);
     g.setColor(255, 255, 255);
    }
    else { blinkTicks = 0; }
    g.drawString(pending, x1+1, y1, Graphics.TOP | Graphics.LEFT);
   }
  }
  else {
   g.setColor(0, 0, 0);
   if (blinkTicks <= 200) {
    if (showCursor) {
     if (masked == false) { x1 = offsetX + font.stringWidth(text); }
     else { x1 = offsetX + font.stringWidth(maskedText); }
     g.drawString("|", x1+1, y1, Graphics.TOP | Graphics.LEFT);
    }
   }
   else { blinkTicks = 0; }
  }
  // Restores full-screen clipping and black so later drawing by the caller is unaffected.
  g.setClip(0, 0, screenWidth, screenHeight);
  g.setColor(0, 0, 0);
 }

 // User input
 public final void update() {
  if (enabled == false) { return; }

  boolean keyChanged = false;
  // Text at or above maxLength blocks all key entry below and switches paint() to the caret
  // display.
  if (maxLength > text.length()) { showCaret = false; }
  else { showCaret = true; }

  if (owner.consumeKey(clearKey)) {
   if (editable) {
    if (pending.length() > 0) { pending = ""; }
    else {
     if (text.length() > 0) { text = text.substring(0, text.length()-1); }
     else { text = ""; }
    }
    lastKeyIndex = -1;
   }
  }

  blinkTicks += owner.frameDelay;
  idleTicks += owner.frameDelay;

  if ((showCaret == false) && (editable == true)) {
   // Append pending
   if ((idleTicks > 600) || owner.isKeyDown(0) || owner.isKeyDown(1) ||
       owner.isKeyDown(15) || owner.isKeyDown(16) || owner.isKeyDown(17)) {
    idleTicks = 0;
    blinkTicks = 0;
    text += pending;
    pending = "";
    lastKeyIndex = -1;
   }
   // Key events
   if (owner.consumeKey(3)) { keyIndex = 0; keyChanged = true; }           // digit key changed?
   else if (owner.consumeKey(4)) { keyIndex = 1; keyChanged = true; }
   else if (owner.consumeKey(5)) { keyIndex = 2; keyChanged = true; }
   else if (owner.consumeKey(6)) { keyIndex = 3; keyChanged = true; }
   else if (owner.consumeKey(7)) { keyIndex = 4; keyChanged = true; }
   else if (owner.consumeKey(8)) { keyIndex = 5; keyChanged = true; }
   else if (owner.consumeKey(9)) { keyIndex = 6; keyChanged = true; }
   else if (owner.consumeKey(10)) { keyIndex = 7; keyChanged = true; }
   else if (owner.consumeKey(11)) { keyIndex = 8; keyChanged = true; }
   else if (owner.consumeKey(12)) { keyIndex = 9; keyChanged = true; }
   // Key has changed?
   if ((lastKeyIndex != keyIndex) && keyChanged) {
    lastKeyIndex = keyIndex;
    idleTicks = 0;
    charIndex = 0;
    text += pending;
    if (inputMode == 2) {
     if ((keyIndex != 0) && (keyIndex != 1)) {
      // Skip the digit
      if (charIndex == (keyTable[keyIndex].length/2)) { charIndex++; }
      pending = keyTable[keyIndex][charIndex];
     }
     else { pending = ""; }
    }
    else if (inputMode == 1) {
     if (keyIndex == 0) { charIndex = 0; }
     else { charIndex = keyTable[keyIndex].length/2; }
     pending = keyTable[keyIndex][charIndex];
    }
    else { pending = keyTable[keyIndex][charIndex]; }
   }
   else if (keyChanged) {
    idleTicks = 0;
    if (inputMode == 2) {
     if ((keyIndex != 0) && (keyIndex != 1)) {
      // Change character
      charIndex = ++charIndex % keyTable[keyIndex].length;
      if (charIndex == (keyTable[keyIndex].length/2)) { charIndex++; }
      pending = keyTable[keyIndex][charIndex];
     }
    }
    else if (inputMode == 1) {
     idleTicks = 0;
     // In mode 1 each press of the same key commits the previous digit, so pressing 5 twice types
     // 55.
     text += pending;
     if (keyIndex == 0) { charIndex = 0; }
     else { charIndex = keyTable[keyIndex].length/2; }
     pending = keyTable[keyIndex][charIndex];
    }
    else {
     // Next character
     charIndex = ++charIndex % keyTable[keyIndex].length;
     pending = keyTable[keyIndex][charIndex];
    }
   }
   
   // Masked character
   if (masked == true) {
    // Rebuilt as one asterisk per character of text; pending is not included and is drawn
    // unmasked.
    maskedText = "";
    int index = 0;
    while ((index < text.length()) && (text.length() > 0)) {
     maskedText += "*";
     index++;
    }
   }
  }
 }

}
