/*
 * Does three-component vector arithmetic in 16.16 fixed point, where 65536 is 1.0. Each product is
 * formed in long and shifted right 16 to return to 16.16 before it is cut to int. Static forms
 * write into an out argument, and instance forms change the vector itself. faceNormal works
 * through two private static scratch vectors, so every call to it shares that state.
 */
package app.physics;

public final class FixedVec3 {
   public int x;
   public int y;
   public int z;
   private static FixedVec3 scratchA = new FixedVec3();
   private static FixedVec3 scratchB = new FixedVec3();

   public FixedVec3() {
      this.x = 0;
      this.y = 0;
      this.z = 0;
   }

   public FixedVec3(FixedVec3 other) {
      this.x = other.x;
      this.y = other.y;
      this.z = other.z;
   }

   public FixedVec3(int x, int y, int z) {
      this.x = x;
      this.y = y;
      this.z = z;
   }

   public final void set(int x, int y, int z) {
      this.x = x;
      this.y = y;
      this.z = z;
   }

   public final void set(FixedVec3 other) {
      this.x = other.x;
      this.y = other.y;
      this.z = other.z;
   }

   public final void setFrom(Quaternion quat) {
      this.x = quat.x;
      this.y = quat.y;
      this.z = quat.z;
   }

   public final int normalize() {
      int len;
      if((len = this.length()) == 0) {
         return 0;
      } else {
         // reciprocal of the length in 16.16 fixed point (2^48 / len >> 16)
         long inverse = 281474976710656L / (long)len >> 16;
         // Example: a length of 131072 (2.0) gives an inverse of 2^31 >> 16 = 32768 (0.5), which
         // halves each component. The length before normalizing is returned; a zero vector is left
         // unchanged and returns 0.
         this.x = (int)(((long)this.x * inverse) >> 16);
         this.y = (int)(((long)this.y * inverse) >> 16);
         this.z = (int)(((long)this.z * inverse) >> 16);
         return len;
      }
   }

   public final int length() {
      long lx = (long)this.x;
      long ly = (long)this.y;
      long lz = (long)this.z;
      // Each square is shifted back to 16.16 before summing in long, and the sum goes to
      // FixedMath.sqrtFixed.
      return FixedMath.sqrtFixed((lx * lx >> 16) + (ly * ly >> 16) + (lz * lz >> 16));
   }

   /**
    * Length of the x and z components only, 16.16, computed as length does.
    */
   public final int horizontalLength() {
      long lx = (long)this.x;
      long lz = (long)this.z;
      return FixedMath.sqrtFixed((lx * lx >> 16) + (lz * lz >> 16));
   }

   /**
    * Same sum as length without the root, kept in long so it is not cut to int range.
    */
   public final long lengthSquared() {
      long lx = (long)this.x;
      long ly = (long)this.y;
      long lz = (long)this.z;
      return (lx * lx >> 16) + (ly * ly >> 16) + (lz * lz >> 16);
   }

   public static void cross(FixedVec3 left, FixedVec3 right, FixedVec3 out) {
      // All six components are copied to locals before any write, so out may be the same object as
      // left or right.
      long ax = (long)left.x;
      long ay = (long)left.y;
      long az = (long)left.z;
      long bx = (long)right.x;
      long by = (long)right.y;
      long bz = (long)right.z;
      out.x = (int)((ay * bz) >> 16) - (int)((az * by) >> 16);
      out.y = (int)((az * bx) >> 16) - (int)((ax * bz) >> 16);
      out.z = (int)((ax * by) >> 16) - (int)((ay * bx) >> 16);
   }

   public static int dot(FixedVec3 left, FixedVec3 right) {
      // Each product is cut to int before the three are added, so the sum is int arithmetic and
      // wraps past the int range.
      return ((int)(((long)left.x * (long)right.x) >> 16) + (int)(((long)left.y * (long)right.y) >> 16) + (int)(((long)left.z * (long)right.z) >> 16));
   }

   public static void subtract(FixedVec3 left, FixedVec3 right, FixedVec3 out) {
      out.x = left.x - right.x;
      out.y = left.y - right.y;
      out.z = left.z - right.z;
   }

   public final void subtract(FixedVec3 other) {
      this.x -= other.x;
      this.y -= other.y;
      this.z -= other.z;
   }

   public static void add(FixedVec3 left, FixedVec3 right, FixedVec3 out) {
      out.x = left.x + right.x;
      out.y = left.y + right.y;
      out.z = left.z + right.z;
   }

   public final void add(FixedVec3 other) {
      this.x += other.x;
      this.y += other.y;
      this.z += other.z;
   }

   /**
    * Each source component is read before the matching out component is written, so source and out
    * may be the same vector; a factor of 32768 halves each component.
    */
   public static void scale(int factor, FixedVec3 source, FixedVec3 out) {
      long f = (long)factor;
      out.x = (int)((f * (long)source.x) >> 16);
      out.y = (int)((f * (long)source.y) >> 16);
      out.z = (int)((f * (long)source.z) >> 16);
   }

   public final void scale(int factor) {
      long f = (long)factor;
      this.x = (int)((f * (long)this.x) >> 16);
      this.y = (int)((f * (long)this.y) >> 16);
      this.z = (int)((f * (long)this.z) >> 16);
   }

   public static void faceNormal(FixedVec3 p0, FixedVec3 p1, FixedVec3 p2, FixedVec3 out) {
      // Edges p1 - p0 and p2 - p1 are crossed, so the winding order of the points decides which
      // way the normal faces. Collinear points give a zero cross product, which normalize leaves
      // at zero.
      subtract(p1, p0, scratchA);
      subtract(p2, p1, scratchB);
      cross(scratchA, scratchB, out);
      out.normalize();
   }

   public static void multiplyComponents(FixedVec3 left, FixedVec3 right, FixedVec3 out) {
      out.x = (int)(((long)left.x * (long)right.x) >> 16);
      out.y = (int)(((long)left.y * (long)right.y) >> 16);
      out.z = (int)(((long)left.z * (long)right.z) >> 16);
   }
}
