import java.io.DataInputStream;
import java.io.IOException;

/**
 * Turns strings into the character codes that the bitmap fonts draw.
 */
public final class CharsetTable {
   /** The characters in code order; code 0 is no character. */
   private String characters;

   /** How many codes each int holds. */
   private int codesPerInt;


   /**
    * Loads the charset.
    * @param resource charset file: the characters in code order (writeUTF form)
    * @param packed pack four codes in each int, the first character in the lowest byte
    */
   public CharsetTable(String resource, boolean packed) throws IOException {
      DataInputStream in = new DataInputStream(getClass().getResourceAsStream(resource));
      characters = in.readUTF();
      in.close();
      codesPerInt = packed ? 4 : 1;
   }


   /**
    * Encodes the string; characters that the table lacks are left out.
    * @param text string to encode
    * @return character codes
    */
   public int[] encode(String text) {
      int[] codes = new int[text.length()];
      int count = 0;
      for (int i = 0; i < text.length(); i++) {
         int code = characters.indexOf(text.charAt(i)) + 1;
         if (code > 0) {
            codes[count++] = code;
         }
      }

      int[] encoded = new int[(count + codesPerInt - 1) / codesPerInt];
      for (int i = 0; i < count; i++) {
         encoded[i / codesPerInt] |= codes[i] << (8 * (i % codesPerInt));
      }
      return encoded;
   }
}
