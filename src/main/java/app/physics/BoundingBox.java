/*
 * Models an axis-aligned box in 16.16 fixed point as min and max corners, plus a center and a
 * half-size extent derived from them. The constructors that take corners compute center and extent
 * once. translate then moves min, max and center in place and leaves extent alone, since the size
 * does not change. The corners array holds the same objects as min and max, so changes made in
 * place show through it.
 */
package app.physics;

public final class BoundingBox {
   public FixedVec3 center;
   public FixedVec3 extent;
   public FixedVec3 min;
   public FixedVec3 max;
   public FixedVec3[] corners;
   public int cornerCount;

   /**
    * Starts inverted: min holds the largest int, max nearly the smallest, and center and extent
    * stay zero because they are never computed here.
    */
   public BoundingBox() {
      this.min = new FixedVec3(Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE);
      this.max = new FixedVec3(-2147483647, -2147483647, -2147483647);
      this.corners = new FixedVec3[2];
      this.corners[0] = this.min;
      this.corners[1] = this.max;
      this.center = new FixedVec3();
      this.extent = new FixedVec3();
   }

   public BoundingBox(FixedVec3 minCorner, FixedVec3 maxCorner) {
      this.set(minCorner, maxCorner);
   }

   public final void set(FixedVec3 minCorner, FixedVec3 maxCorner) {
      this.min = new FixedVec3(minCorner);
      this.max = new FixedVec3(maxCorner);
      this.corners = new FixedVec3[2];
      this.corners[0] = this.min;
      this.corners[1] = this.max;
      this.center = new FixedVec3();
      this.extent = new FixedVec3();
      this.computeCenter();
      this.computeExtent();
   }

   private void computeCenter() {
      FixedVec3.add(this.max, this.min, this.center);
      // Scaling by 32768, one half in 16.16, gives the midpoint; min x 0 and max x 131072 sum to
      // 131072, which halves to a center x of 65536.
      FixedVec3.scale(32768, this.center, this.center);
   }

   private void computeExtent() {
      FixedVec3.subtract(this.max, this.min, this.extent);
      FixedVec3.scale(32768, this.extent, this.extent);
   }

   public BoundingBox(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
      this.min = new FixedVec3(minX, minY, minZ);
      this.max = new FixedVec3(maxX, maxY, maxZ);
      this.corners = new FixedVec3[2];
      this.corners[0] = this.min;
      this.corners[1] = this.max;
      this.center = new FixedVec3();
      this.extent = new FixedVec3();
      this.computeCenter();
      this.computeExtent();
   }

   /**
    * The corners array aliases min and max, so it moves along with them.
    */
   public final void translate(FixedVec3 offset) {
      FixedVec3.add(offset, this.min, this.min);
      FixedVec3.add(offset, this.max, this.max);
      FixedVec3.add(offset, this.center, this.center);
   }
}
