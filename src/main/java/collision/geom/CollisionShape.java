package collision.geom;

import collision.geom.query.CollisionQuery;

import common.MathUtils;

import java.util.ArrayList;

/**
 * An abstract definition of a body's shape that can be used in collision resolution.
 * Every subclass of CollisionShape must implement the surface and the test for points inside.
 */
public abstract class CollisionShape {

   /**
    * ID of this CollisionShape which can be used as a hash key.
    */
   public final long ID = CollisionShapeID.getNextID();

   /**
    * The centroid of this shape. Assumes a uniform mass distribution.
    */
   public MathUtils.Vec3 centroid = new MathUtils.Vec3(0.0f, 0.0f, 0.0f);

   /**
    * Surface points of this shape in local space.
    */
   public final ArrayList<MathUtils.Vec3> localSurface = new ArrayList<>();


   /**
    * Points inside this shape in local space.
    */
   public ArrayList<MathUtils.Vec3> localVolume = new ArrayList<>();

   /**
    * Creates this shape's geometrical representation.
    *
    * @param vResolution the resolution to use when getting the inertial volume of the shape.
    * @param geomSpec    parameters needed to create the surface model.
    */
   public void buildGeometry(int vResolution, Object... geomSpec) {
      // computeSurface must run first, because computeVolume reads localSurface for both the
      // bounding box and the centroid.
      this.computeSurface(geomSpec, localSurface);
      this.computeVolume(vResolution);
   }

   /**
    * Creates a local mesh representation of the surface of the shape centered around the origin.
    */
   protected abstract void computeSurface(Object[] geomSpec, ArrayList<MathUtils.Vec3> surface);

   /**
    * Creates a 3d "pixel" representation of this shape's volume.
    */
   private void computeVolume(int vResolution) {
      // Resolutions below 4 skip voxelisation. localVolume is left empty, so computeInertialTensor
      // falls back to the surface points, and the centroid becomes the mean of the surface points.
      // With an empty surface, k is infinite.
      if (vResolution < 4) {
         this.localVolume.clear();
         this.centroid.set(0.0f, 0.0f, 0.0f);
         for (MathUtils.Vec3 p : this.localSurface) {
            this.centroid.add(p);
         }
         final float k = 1.0f / this.localSurface.size();
         this.centroid.mul(k);
         return;
      }
      // The bounds start at opposite extremes so that the first surface point sets both the
      // minimum and the maximum on each axis.
      float minX, maxX, minY, maxY, minZ, maxZ;
      minX = minY = minZ = Float.MAX_VALUE;
      maxX = maxY = maxZ = -Float.MAX_VALUE;
      for (MathUtils.Vec3 v : this.localSurface) {
         if (minX > v.x)
            minX = v.x;
         if (maxX < v.x)
            maxX = v.x;
         if (minY > v.y)
            minY = v.y;
         if (maxY < v.y)
            maxY = v.y;
         if (minZ > v.z)
            minZ = v.z;
         if (maxZ < v.z)
            maxZ = v.z;
      }
      float dw, dh, dd;
      // Step per axis. For example, an extent of 2 at resolution 4 gives a step of 0.5, so samples
      // fall at 0, 0.5, 1, 1.5 and 2; float accumulation can drop the last one. A zero extent
      // takes a step of 1, so that axis is sampled once, at its only value.
      dw = maxX > minX ? (maxX - minX) / vResolution : 1.0f;
      dh = maxY > minY ? (maxY - minY) / vResolution : 1.0f;
      dd = maxZ > minZ ? (maxZ - minZ) / vResolution : 1.0f;
      // The loop order (y, then z, then x innermost) fixes the order of the points in localVolume.
      for (float y = minY; y <= maxY; y += dh) {
         for (float z = minZ; z <= maxZ; z += dd) {
            for (float x = minX; x <= maxX; x += dw) {
               if (this.isPointInside(x, y, z)) {
                  MathUtils.Vec3 v = new MathUtils.Vec3(x, y, z);
                  this.localVolume.add(v);
               }
            }
         }
      }
      // The centroid is the plain mean of the inside samples, which matches a uniform mass
      // distribution. With no sample inside, it is the mean of the surface points, as below
      // resolution 4.
      final ArrayList<MathUtils.Vec3> points = this.localVolume.isEmpty() ? this.localSurface : this.localVolume;
      this.centroid.set(0.0f, 0.0f, 0.0f);
      for (MathUtils.Vec3 p : points) {
         this.centroid.add(p);
      }
      final float k = 1.0f / points.size();
      this.centroid.mul(k);
   }

   /**
    * Defines whether a point in the local space of this shape is inside the shape or not.
    *
    * @param px x position of the point in this shape's local space.
    * @param py y position of the point in this shape's local space.
    * @param pz z position of the point in this shape's local space.
    * @return true if the point is located inside this shape.
    */
   protected abstract boolean isPointInside(float px, float py, float pz);

   /**
    * Computes the inertial tensor of the shape at the current geometry without taking into account rotation
    * relative to the centroid.
    *
    * @param mass the total mass of the shape.
    * @return the 3x3 inertial tensor matrix.
    */
   public MathUtils.Mat33 computeInertialTensor(float mass) {
      // Attempt to use volume if possible
      if (this.localVolume.isEmpty() && this.localSurface.isEmpty()) return this.altInertialTensor(mass);
      // Prefer the volume samples. Otherwise use the surface points, so a shape built with a low
      // resolution still yields a tensor.
      final ArrayList<MathUtils.Vec3> points = this.localVolume.isEmpty() ? this.localSurface : this.localVolume;
      float Ixx = 0.0f;
      float Iyy = 0.0f;
      float Izz = 0.0f;
      float Ixy = 0.0f;
      float Ixz = 0.0f;
      float Iyz = 0.0f;
      // Each point carries an equal share of the mass; for example, a mass of 2 over 4 points
      // gives 0.5 each.
      float mi = mass / points.size();
      for (MathUtils.Vec3 p : points) {
         // Moments are taken about the local origin, not the centroid, so the result matches a
         // centroid-based tensor only when the centroid is at the origin.
         Ixx += mi * (p.y * p.y + p.z * p.z);
         Iyy += mi * (p.z * p.z + p.x * p.x);
         Izz += mi * (p.x * p.x + p.y * p.y);
         Ixy += mi * (p.x * p.y);
         Ixz += mi * (p.x * p.z);
         Iyz += mi * (p.y * p.z);
      }
      // Products of inertia enter the tensor with a negative sign.
      Ixy = -Ixy;
      Ixz = -Ixz;
      Iyz = -Iyz;
      // The matrix is symmetric: each off-diagonal value is written to both of its mirrored slots,
      // column by column.
      MathUtils.Mat33 Igeom = new MathUtils.Mat33();
      Igeom.col1.x = Ixx;
      Igeom.col1.y = Ixy;
      Igeom.col1.z = Ixz;
      Igeom.col2.x = Ixy;
      Igeom.col2.y = Iyy;
      Igeom.col2.z = Iyz;
      Igeom.col3.x = Ixz;
      Igeom.col3.y = Iyz;
      Igeom.col3.z = Izz;
      return Igeom;
   }

   /**
    * Alternative inertial tensor method, used when the shape has no surface or volume points.
    *
    * @param mass the total mass of the shape.
    * @return the 3x3 inertial tensor matrix.
    */
   public abstract MathUtils.Mat33 altInertialTensor(float mass);

   /**
    * Applies a transform onto the shape.
    *
    * @param pos the translation vector of this transform.
    * @param rot the rotation matrix of this transform.
    */
   public abstract void transform(MathUtils.Vec3 pos, MathUtils.Mat33 rot);

   /**
    * Check if this shape intersects with another shape.
    *
    * @param cs the shape to check against.
    * @return a collision query object.
    */
   public abstract CollisionQuery overlap(CollisionShape cs);

   /**
    * Compute the contact points of 2 colliding objects.
    *
    * @param cs the shape to check against.
    * @return a collision query object.
    */
   public abstract CollisionQuery collide(CollisionShape cs);
}
