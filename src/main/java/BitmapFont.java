import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Bitmap font that draws packed character codes (four per int, the first in the lowest byte).
 */
public final class BitmapFont {
   /** Line height in pixels. */
   public int height;

   /** Glyph widths, by code - 1. */
   private int[] widths;

   /** Glyph rows, height per glyph, the leftmost pixel in the highest bit. */
   private short[] rows;


   /**
    * Loads the font: the height, the glyph count, then a width and the rows of each glyph.
    * @param resource font file
    */
   public BitmapFont(String resource) throws IOException {
      // File layout: height byte, glyph count byte, then per glyph a width byte and height
      // big-endian shorts.
      DataInputStream in = new DataInputStream(getClass().getResourceAsStream(resource));
      height = in.readUnsignedByte();
      widths = new int[in.readUnsignedByte()];
      rows = new short[widths.length * height];
      for (int i = 0; i < widths.length; i++) {
         widths[i] = in.readUnsignedByte();
         for (int row = 0; row < height; row++) {
            rows[i * height + row] = in.readShort();
         }
      }
      in.close();
   }


   /**
    * Draws the text in the current color.
    * @param anchor HCENTER centers the text on x, BOTTOM puts its bottom on y
    */
   public void drawText(Graphics g, int[] text, int x, int y, int anchor) {
      int[] codes = unpack(text);
      if ((anchor & Graphics.HCENTER) != 0) {
         x -= width(codes, 0, codes.length) / 2;
      }
      if ((anchor & Graphics.BOTTOM) != 0) {
         y -= height;
      }

      for (int i = 0; i < codes.length; i++) {
         // Code 0 is padding that unpack drops, so code 1 is glyph 0. Codes past the table draw
         // nothing and add no width.
         int glyph = codes[i] - 1;
         if (glyph >= widths.length) {
            continue;
         }
         for (int row = 0; row < height; row++) {
            int bits = rows[glyph * height + row] & 0xffff;
            // Shifts the row left until no pixels remain, so blank trailing columns cost nothing.
            // The mask keeps the row to 16 bits.
            for (int column = 0; bits != 0; column++, bits = (bits << 1) & 0xffff) {
               if ((bits & 0x8000) != 0) {
                  g.fillRect(x + column, y + row, 1, 1);
               }
            }
         }
         x += widths[glyph];
      }
   }


   /**
    * Cuts the text into lines no wider than maxWidth, at spaces and at every break code.
    * A word longer than the line is cut where the line ends.
    * @return packed lines
    */
   public int[][] wrap(int[] text, int maxWidth, int spaceCode, int breakCode) {
      int[] codes = unpack(text);
      Vector lines = new Vector();
      int start = 0, space = -1;

      for (int i = 0; i < codes.length; i++) {
         if (codes[i] == breakCode) {
            lines.addElement(pack(codes, start, i));
            start = i + 1;
            space = -1;
         } else if (width(codes, start, i + 1) > maxWidth && i > start) {
            // Break at the last space, or cut the word.
            int end = (codes[i] == spaceCode) ? i : ((space > start) ? space : -1);
            // end is this space, the last space after start, or -1 to cut before the overflowing
            // character. The i > start test keeps at least one character per line.
            lines.addElement(pack(codes, start, (end >= 0) ? end : i));
            // A breaking space is dropped. A cut character starts the next line.
            start = (end >= 0) ? end + 1 : i;
            space = -1;
         } else if (codes[i] == spaceCode) {
            space = i;
         }
      }
      // Always added, so empty text or a trailing break gives an empty last line.
      lines.addElement(pack(codes, start, codes.length));

      int[][] wrapped = new int[lines.size()][];
      lines.copyInto(wrapped);
      return wrapped;
   }


   /**
    * Gets the text from the character from on.
    */
   public static int[] subText(int[] text, int from) {
      // from counts characters after the padding is removed.
      int[] codes = unpack(text);
      return pack(codes, from, codes.length);
   }


   /**
    * Gets the width of the codes from..to - 1 in pixels.
    */
   private int width(int[] codes, int from, int to) {
      int width = 0;
      for (int i = from; i < to; i++) {
         if (codes[i] <= widths.length) {
            width += widths[codes[i] - 1];
         }
      }
      return width;
   }


   /**
    * Unpacks the text into one code per int, leaving out the padding.
    */
   private static int[] unpack(int[] text) {
      int[] codes = new int[text.length * 4];
      int count = 0;
      for (int i = 0; i < codes.length; i++) {
         // Byte i % 4 of int i / 4. Zero bytes are padding, so code 0 is never a character.
         int code = (text[i / 4] >> (8 * (i % 4))) & 0xff;
         if (code != 0) {
            codes[count++] = code;
         }
      }
      int[] result = new int[count];
      System.arraycopy(codes, 0, result, 0, count);
      return result;
   }


   /**
    * Packs the codes from..to - 1, four per int.
    */
   private static int[] pack(int[] codes, int from, int to) {
      // Rounds up: 5 codes take 2 ints, and the unused high bytes stay zero.
      int[] packed = new int[(to - from + 3) / 4];
      for (int i = from; i < to; i++) {
         packed[(i - from) / 4] |= codes[i] << (8 * ((i - from) % 4));
      }
      return packed;
   }
}
