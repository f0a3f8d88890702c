package app.physics;

/**
 * One entry of a .map file, as TrackLoader reads it: a road tile (type 0), an element placed on a
 * tile (type 1) or an event on a tile (type 2). Map positions use 128 units per cell; angle is in
 * degrees until GameState.setRaceData shifts it into 16.16.
 */
public final class Checkpoint {
   public String name;
   // on a tile: 'A' asphalt, 'F' forest, anything else snow; events carry none
   public char kind;
   public int posX;
   public int posZ;
   public int angle;
   // the tile's ground height, 1.0 per unit; only tiles carry one
   public double height;

   /** A tile: its third int is not used by the game. */
   public Checkpoint(String label, char kind, int type, int first, int second, int third, double amount) {
      this(label, kind, type, first, second);
      this.height = amount;
   }

   /** An element placed on a tile, such as "arbol" or "metaStart". */
   public Checkpoint(String label, char kind, int type, int first, int second) {
      this(label, type, first, second);
      this.kind = kind;
   }

   /** An event on a tile, such as "Finish". */
   public Checkpoint(String label, int type, int first, int second) {
      this.name = label;
      this.posX = first;
      this.posZ = second;
   }
}
