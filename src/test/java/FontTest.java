/*
 * Builds the charset and a font from resources, reads the space and break codes from one packed
 * encoding, and checks encode, wrap and subText against text encoded the same way.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The charset's packing, the font's line wrapping and subText. */
public class FontTest {
   private final CharsetTable charset;
   private final BitmapFont font;
   private final int space, lineBreak;

   public FontTest() throws Exception {
      charset = new CharsetTable("/charset.txt.JUTF", true);
      font = new BitmapFont("/ls_10.font");
      // Space and backslash are packed into one int, the space in the lowest byte and the
      // backslash as the second code; the asterisk in the same call is not used here.
      int codes = charset.encode(" \\*")[0];
      space = codes & 0xff;
      lineBreak = (codes >> 8) & 0xff;
   }


   @Test
   public void encodePacksFourCodesAnIntFirstInTheLowestByte() {
      int[] text = charset.encode("abcd\u20ace");
      assertEquals(2, text.length);
      int a = charset.encode("a")[0];
      assertEquals(a, text[0] & 0xff);
      // Four codes fill the first int, so the fourth letter sits in the top byte, which the test
      // expects to be a + 3.
      assertEquals(a + 3, text[0] >>> 24);
      // The euro sign is not in the charset: left out.
      assertEquals(a + 4, text[1]);
   }


   @Test
   public void wrapBreaksAtSpacesBreakCodesAndCutsLongWords() {
      // Width 1000 leaves only the backslash break code to split the lines.
      int[][] lines = font.wrap(charset.encode("one two\\three"), 1000, space, lineBreak);
      assertEquals(2, lines.length);
      assertArrayEquals(charset.encode("one two"), lines[0]);
      assertArrayEquals(charset.encode("three"), lines[1]);

      int[][] narrow = font.wrap(charset.encode("one two"), 30, space, lineBreak);
      assertArrayEquals(charset.encode("one"), narrow[0]);
      assertArrayEquals(charset.encode("two"), narrow[1]);

      // A word wider than the line is cut, here after every character.
      int[][] cut = font.wrap(charset.encode("mmm"), 1, space, lineBreak);
      assertEquals(3, cut.length);
      assertArrayEquals(charset.encode("m"), cut[2]);
   }


   @Test
   public void subTextDropsTheLeadingCharacters() {
      assertArrayEquals(charset.encode("Menu"), BitmapFont.subText(charset.encode("*Menu"), 1));
   }
}
