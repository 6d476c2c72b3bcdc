/**
 * Data of one scenario frame.
 */
public final class SceneFrame {
   /** Frame ID, image letter and action letter. */
   public int id, imageId, action;

   /** Number of text layers. */
   public int layerCount;

   /** Head IDs: the text layers' heads, then the replies'. */
   public int[] headIds;

   /** Where the frame goes on. */
   public int[] targets;

   /** Wrapped lines of each layer's text and reply (info frames have no replies). */
   public int[][][] texts, replies;


   /**
    * Creates an empty frame.
    * @param id frame ID
    * @param imageId image letter
    * @param action action letter
    * @param layerCount number of text layers
    * @param targetCount number of targets
    */
   public SceneFrame(int id, int imageId, int action, int layerCount, int targetCount) {
      this.id = id;
      this.imageId = imageId;
      this.action = action;
      this.layerCount = layerCount;
      headIds = new int[layerCount * 2];
      targets = new int[targetCount];
      texts = new int[layerCount][][];
      if (action != 'I') {
         replies = new int[layerCount][][];
      }
   }
}
