/*
 * Pairs an M3G Camera and Transform with a Frustum and keeps them in step. lookAt builds the view
 * matrix, hands it to the M3G transform and passes its fixed-point values to the frustum.
 * setPerspective and setProjection store near, far and field of view as 16.16 ints, convert them
 * to floats for M3G, and forward them to the frustum.
 */
package app.physics;

import javax.microedition.m3g.Camera;
import javax.microedition.m3g.Transform;

public final class CameraRig {
   public CameraRig.CameraHolder cameraHolder;
   public Frustum frustum;
   public Matrix viewTransform;
   /**
    * Static scratch shared by every rig; each lookAt fills it and reads it back within the same
    * call.
    */
   private static int[] matrixBuffer = new int[16];
   public int nearClip;
   public int farClip;
   public int fov;
   public int width;
   public int height;

   public CameraRig(int width, int height) {
      this.viewTransform = new Matrix();
      this.cameraHolder = new CameraRig.CameraHolder();
      this.cameraHolder.camera = new Camera();
      this.cameraHolder.transform = new Transform();
      this.width = width;
      this.height = height;
      this.frustum = new Frustum();
   }

   public final void lookAt(FixedVec3 eye, FixedVec3 target, FixedVec3 up) {
      this.viewTransform.lookAt(eye, target, up);
      this.cameraHolder.transform.set(this.viewTransform.t);
      this.viewTransform.toFixed(matrixBuffer);
      // Elements go in strides of four: 0, 4, 8, then 1, 5, 9, up to 3, 7, 11. Elements 12 to 15
      // are not passed.
      this.frustum.buildFrustum(
         matrixBuffer[0],
         matrixBuffer[4],
         matrixBuffer[8],
         matrixBuffer[1],
         matrixBuffer[5],
         matrixBuffer[9],
         matrixBuffer[2],
         matrixBuffer[6],
         matrixBuffer[10],
         matrixBuffer[3],
         matrixBuffer[7],
         matrixBuffer[11]
      );
   }

   public final void setPerspective(int near, int far, int fieldOfView) {
      this.nearClip = near;
      this.farClip = far;
      this.fov = fieldOfView;
      // Dividing by 65536 turns 16.16 into float, so a fov of 3932160 becomes 60.0; the frustum
      // gets width and height shifted into 16.16.
      this.cameraHolder
         .camera
         .setPerspective(
            (float)this.fov / 6.5536E4F, (float)this.width / (float)this.height, (float)this.nearClip / 6.5536E4F, (float)this.farClip / 6.5536E4F
         );
      this.frustum.setProjection(this.fov, this.nearClip, this.farClip, this.width << 16, this.height << 16);
   }

   public final void setProjection(int near, int far, int fieldOfView, boolean updateFrustum) {
      this.nearClip = near;
      this.farClip = far;
      this.fov = fieldOfView;
      // M3G setParallel takes its first argument as the height of the view volume. The frustum
      // changes only when updateFrustum is set and otherwise keeps its previous projection.
      this.cameraHolder
         .camera
         .setParallel(
            (float)this.fov / 6.5536E4F, (float)this.width / (float)this.height, (float)this.nearClip / 6.5536E4F, (float)this.farClip / 6.5536E4F
         );
      if(updateFrustum) {
         this.frustum.setProjection(this.fov, near, far, this.width << 16, this.height << 16);
      }

   }

   public static final class CameraHolder {
      public Camera camera;
      public Transform transform;
   }
}
