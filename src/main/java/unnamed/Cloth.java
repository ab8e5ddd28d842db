/*
 * Models a closed polygon of particles joined by constraints, with positions in fixed point where
 * a shift by 10 (1024) is one unit. Particles and springs are first queued with addParticle,
 * addParticles, addSpring and connectParticles; build then copies the queues into the particles
 * and constraints arrays and, by the option bits, fills area, perimeter, the spring buffer, render
 * snapshots and the center. getBounds, getCentroid and getExtent cache their results until
 * boundsDirty is set or invalidateCache runs, while containsPoint, draw and getDisplacement read
 * the built arrays directly. finish moves anything still queued into the final arrays and drops
 * the queues, so no add or build call may follow it.
 */
package unnamed;

import java.util.Vector;

import app.gfx.render.Graphics;

public final class Cloth {
   /**
    * kind holds the constructor's context value, flags holds the option bits described on the
    * constructor, and mode bit 0x2 switches getExtent to particles flagged 0x2.
    */
   public int kind, flags, mode, generation;
   public int unit, repeat;
   public Vec2 center;
   public Object owner;

   public Particle[] particles;
   public Constraint[] constraints;
   /**
    * Holds minX, minY, maxX, maxY. getBounds rebuilds it only while boundsDirty is true, and
    * nothing in this class sets that flag again, so callers must set it after moving particles;
    * applyOffset reads the array directly without refreshing it.
    */
   public int[] bounds = new int[4];
   public boolean boundsDirty = true;

   public int revision = 0;

   public Vector pendingParticles = new Vector();
   public Vector pendingSprings = new Vector();
   private Vector childList = new Vector();

   public Particle[] finalParticles;
   public Constraint[] finalConstraints;

   /**
    * Copies of the positions taken at build time, each with mass Integer.MAX_VALUE; when present,
    * draw and getRenderParticles use them instead of the live particles.
    */
   public Particle[] snapshots;
   public int area, perimeter;

   public Vec2 centroidCache, extentCache;

   /**
    * Fixed-capacity buffer sized to the particle count by build when bit 0x8 is set; tryAddSpring
    * fills it, flushSprings empties it, and bufferCount entries are in use.
    */
   public Constraint[] springBuffer;
   public int bufferCount;

   public Cloth[] children;

   /**
    * Option bits: keepArea sets 0x4 (area and perimeter in build), keepSprings sets 0x8 (spring
    * buffer), keepSnapshots sets 0x40 (render snapshots), keepCenter sets 0x80 (center). Note that
    * keepCenter and keepSnapshots map to the bits in crossed order.
    */
   public Cloth(int context, boolean keepArea, boolean keepSprings, boolean keepCenter, boolean keepSnapshots) {
      kind = context;
      flags = 0;
      if (keepArea) flags |= 0x4;
      if (keepSprings) flags |= 0x8;
      if (keepSnapshots) flags |= 0x40;
      if (keepCenter) flags |= 0x80;
      unit = 1024;
      repeat = 1;
   }

   public final void addParticle(Particle particle) {
      pendingParticles.addElement(particle);
   }

   public final void addSpring(Constraint spring) {
      pendingSprings.addElement(spring);
   }

   /**
    * Each vector becomes its own Particle with the same mass, queued in array order, which later
    * becomes the vertex order used by area, perimeter, containsPoint and draw.
    */
   public final void addParticles(Vec2[] vectors, int mass) {
      for (int i = 0; i < vectors.length; i++) {
         pendingParticles.addElement(new Particle(vectors[i], mass));
      }
   }

   /**
    * Requires build first since it reads particles. Starts from extreme values so any position
    * replaces them; with zero particles the array stays at MAX_VALUE and MIN_VALUE. For positions
    * (0,2048) and (1024,-512) the result is [0, -512, 1024, 2048].
    */
   public final int[] getBounds() {
      if (boundsDirty) {
         bounds[0] = bounds[1] = Integer.MAX_VALUE;
         bounds[2] = bounds[3] = Integer.MIN_VALUE;
         for (int i = 0, length = particles.length; i < length; i++) {
            Vec2 vector = particles[i].position;
            if (vector.x < bounds[0]) bounds[0] = vector.x;
            if (vector.x > bounds[2]) bounds[2] = vector.x;
            if (vector.y < bounds[1]) bounds[1] = vector.y;
            if (vector.y > bounds[3]) bounds[3] = vector.y;
         }
         boundsDirty = false;
      }
      return bounds;
   }

   public final void build() {
      // Each call replaces particles and constraints with whatever is queued and empties the
      // queues, so a second build with nothing queued yields empty arrays.
      particles = new Particle[pendingParticles.size()];
      for (int i = 0; i < particles.length; i++) {
         particles[i] = (Particle)pendingParticles.elementAt(i);
      }

      pendingParticles.removeAllElements();
      constraints = new Constraint[pendingSprings.size()];
      for (int i = 0; i < constraints.length; i++) {
         constraints[i] = (Constraint)pendingSprings.elementAt(i);
      }

      pendingSprings.removeAllElements();
      if ((flags & 0x4) != 0) {
         // computeArea's sign follows the vertex winding, so it is made positive here.
         area = computeArea();
         if (area < 0) area = -area;
         int perimeter = 0;
         // j trails i by one and starts at the last index, so the first pass measures the closing
         // edge from the last particle back to the first and every edge is counted once.
         for (int i = 0, length = particles.length, j = length - 1; i < length; j = i++) {
            perimeter += particles[i].position.difference(particles[j].position).length();
         }
         this.perimeter = perimeter;
      }
      if ((flags & 0x8) != 0) {
         springBuffer = new Constraint[particles.length];
         bufferCount = 0;
      }
      if ((flags & 0x40) != 0) {
         snapshots = new Particle[particles.length];
         for (int i = 0; i < snapshots.length; i++) {
            // Mass Integer.MAX_VALUE is the same value translateUnpinned treats as pinned.
            snapshots[i] = new Particle(new Vec2(particles[i].position), Integer.MAX_VALUE);
         }
      }
      if ((flags & 0x80) != 0) {
         // The center is the plain average of all positions, summed and then divided by the
         // particle count.
         center = new Vec2();
         for (int i = 0; i < particles.length; i++) {
            center.add(particles[i].position);
         }
         center.divide(particles.length);
      }
   }

   public final void translate(Vec2 vector) {
      for (int i = 0; i < particles.length; i++) {
         particles[i].translate(vector);
      }
   }

   /**
    * Adds to velocity rather than position, and skips particles whose mass is Integer.MAX_VALUE.
    */
   public final void translateUnpinned(Vec2 vector) {
      for (int i = 0; i < particles.length; i++) {
         if (particles[i].mass != Integer.MAX_VALUE) {
            particles[i].velocity.x += vector.x;
            particles[i].velocity.y += vector.y;
         }
      }
   }

   /**
    * Needs bit 0x8 at construction and a prior build, since springBuffer is null otherwise; once
    * bufferCount reaches the particle count it returns false without storing.
    */
   public final boolean tryAddSpring(Constraint spring) {
      if (bufferCount == springBuffer.length) return false;
      springBuffer[bufferCount++] = spring;
      return true;
   }

   /**
    * Converts whatever is still queued into finalConstraints, finalParticles and children, leaving
    * each null when its queue is empty. The queues are then set to null, so addParticle,
    * addSpring, addChild, connectParticles or build called afterwards throw NullPointerException.
    */
   public final void finish() {
      int size = pendingSprings.size();
      if (size == 0) {
         finalConstraints = null;
      } else {
         finalConstraints = new Constraint[size];
         for (int i = 0; i < size; i++) {
            finalConstraints[i] = (Constraint)pendingSprings.elementAt(i);
         }

         pendingSprings.removeAllElements();
      }

      pendingSprings = null;
      int particleCount = pendingParticles.size();
      if (particleCount == 0) {
         finalParticles = null;
      } else {
         finalParticles = new Particle[particleCount];
         for (int i = 0; i < particleCount; i++) {
            finalParticles[i] = (Particle)pendingParticles.elementAt(i);
         }

         pendingParticles.removeAllElements();
      }

      pendingParticles = null;

      int childCount = childList.size();
      if (childCount == 0) {
         children = null;
      } else {
         children = new Cloth[childCount];
         for (int i = 0; i < childCount; i++) {
            children[i] = (Cloth)childList.elementAt(i);
         }

         childList.removeAllElements();
      }

      childList = null;
   }

   public final void addChild(Cloth cloth) {
      // Skips null and any cloth already listed, as judged by Vector.contains, so each child
      // appears once in children.
      if (cloth != null && !childList.contains(cloth)) {
         childList.addElement(cloth);
      }
   }

   /**
    * Even-odd ray test: each edge from a to b that straddles the point's y flips the result when
    * it crosses at or to the right of the point. Comparing two cross products, each computed in
    * long and shifted by 10, avoids a division; the check is reversed for downward edges because
    * dividing by a negative b.y - a.y would flip the inequality. Example: edge (0,0) to (0,2048)
    * with point (-1024,1024) gives deltaX 0 and deltaY -2048, so 0 >= -2048 toggles; point
    * (1024,1024) gives deltaY 2048 and does not.
    */
   public final boolean containsPoint(Vec2 vector) {
      boolean out = false;
      int i = 0;
      for (int j = particles.length - 1; i < particles.length; j = i++) {
         Vec2 a = particles[j].position;
         Vec2 b = particles[i].position;
         if (a.y <= vector.y && b.y > vector.y || a.y > vector.y && b.y <= vector.y) {
            int deltaX = (int)((long)(b.x - a.x) * (vector.y - a.y) >> 10);
            int deltaY = (int)((long)(b.y - a.y) * (vector.x - a.x) >> 10);
            if (b.y >= a.y && deltaX >= deltaY || b.y < a.y && deltaX <= deltaY) {
               out = !out;
            }
         }
      }
      return out;
   }

   /**
    * Draws the closed outline starting from the last particle, so the first line is the closing
    * edge. (p + offset) >> 10 converts to pixels because + binds tighter than >>: x 5120 with
    * offset 1024 gives 6. Needs at least one particle, since index length - 1 is read first.
    */
   public final void draw(Graphics ctx, Vec2 vector, int color) {
      Particle[] particles = getRenderParticles();
      int length = particles.length;
      ctx.setColor(color);
      Vec2 p = particles[length - 1].position;
      int lastX = p.x + vector.x >> 10;
      int lastY = p.y + vector.y >> 10;

      for (int i = 0; i < length; i++) {
         p = particles[i].position;
         int x = p.x + vector.x >> 10;
         int y = p.y + vector.y >> 10;
         ctx.drawLine(x, y, lastX, lastY);
         lastX = x;
         lastY = y;
      }
   }

   public final Particle[] getRenderParticles() {
      if (snapshots != null) return snapshots;
      else return particles;
   }

   public final boolean hasBufferedSprings() {
      return bufferCount != 0;
   }

   /**
    * Clears each buffered constraint's flags and drops the references, so the buffer refills from
    * index 0.
    */
   public final void flushSprings() {
      for (int i = 0; i < bufferCount; i++) {
         springBuffer[i].clearFlags();
         springBuffer[i] = null;
      }
      bufferCount = 0;
   }

   /**
    * Shoelace formula over triples k, l, j of consecutive vertices: it adds the x of the middle
    * vertex times the y difference of its neighbours, shifts each term by 10 and halves the total,
    * giving a signed area in 1024-scaled units. Triangle (0,0), (1024,0), (0,1024): only the term
    * for vertex (1024,0) is nonzero, 1024 * 1024 >> 10 = 1024, halved to 512, which is half a
    * unit. Needs at least two particles, as k starts at length - 2.
    */
   public final int computeArea() {
      int sum = 0;
      int k = particles.length - 2;
      int l = particles.length - 1;
      for (int j = 0; j < particles.length; k = l, l = j++) {
         sum += (long)particles[l].position.x * (particles[j].position.y - particles[k].position.y) >> 10;
      }
      sum >>= 1;
      return sum;
   }

   /**
    * Call this after particles move, since getCentroid and getExtent keep returning their cached
    * vectors until these are null.
    */
   public final void invalidateCache() {
      centroidCache = null;
      extentCache = null;
   }

   /**
    * Caps each particle's step (position - correction) at 8192, which is 8 units. 67108864 is 8192
    * squared, so the squared length is compared without a root.
    */
   public final void clampSprings() {
      int curVecX = 0;
      int curVecY = 0;
      int k = particles.length;
      Vec2 clampVector = new Vec2();
      for (int i = 0; i < k; i++) {
         Particle particle = particles[i];
         curVecX = particle.position.x - particle.correction.x;
         curVecY = particle.position.y - particle.correction.y;
         if ((long)curVecX * curVecX + (long)curVecY * curVecY > 67108864L) {
            clampVector.x = curVecX;
            clampVector.y = curVecY;
            clampVector.normalize();
            // Shifting left 13 and then right 10 multiplies the normalized component by 8, so a
            // component of 1024 becomes 8192.
            particle.correction.x = particle.position.x - (clampVector.x << 13 >> 10);
            particle.correction.y = particle.position.y - (clampVector.y << 13 >> 10);
         }
      }
   }

   /**
    * Averages the positions of particles without flag 0x10 and caches the result until
    * invalidateCache. If every particle has 0x10 set, count stays 0 and the integer division
    * throws ArithmeticException.
    */
   public final Vec2 getCentroid() {
      if (centroidCache == null) {
         centroidCache = new Vec2();
         int count = 0;
         for (int i = 0, length = particles.length; i < length; i++) {
            Particle particle = particles[i];
            if ((particle.flags & 0x10) != 0) {
               continue;
            }
            centroidCache.x += particle.position.x;
            centroidCache.y += particle.position.y;
            count++;
         }

         centroidCache.x /= count;
         centroidCache.y /= count;
      }
      return centroidCache;
   }

   /**
    * Averages the positions of selected particles and subtracts the centroid, caching the result
    * until invalidateCache. With mode bit 0x2 it selects particles flagged 0x2, otherwise those
    * flagged 0x1 or 0x4. When every particle is selected it returns (0, 1024) instead, and when
    * none is it returns (0, 0).
    */
   public final Vec2 getExtent() {
      if (extentCache == null) {
         extentCache = new Vec2();
         int count = 0;

         if ((mode & 0x2) != 0) {
            for (int i = 0, length = particles.length; i < length; i++) {
               if ((particles[i].flags & 0x2) != 0) {
                  count++;
                  extentCache.add(particles[i].position);
               }
            }
         } else {
            for (int i = 0, length = particles.length; i < length; i++) {
               if ((particles[i].flags & 0x5) != 0) {
                  count++;
                  extentCache.add(particles[i].position);
               }
            }
         }
         if (count == particles.length) {
            extentCache.x = 0;
            extentCache.y = 1024;
         } else if (count != 0) {
            extentCache.divide(count);
            extentCache.subtract(getCentroid());
         }
      }
      return extentCache;
   }

   /**
    * Mean of position minus correction over all particles, recomputed on every call without
    * caching.
    */
   public final Vec2 getDisplacement() {
      Vec2 displacement = new Vec2();
      for (int i = 0, length = particles.length; i < length; i++) {
         Particle particle = particles[i];
         displacement.x += particle.position.x - particle.correction.x;
         displacement.y += particle.position.y - particle.correction.y;
      }
      displacement.divide(particles.length);
      return displacement;
   }

   /**
    * Needs current bounds with bounds[3] different from bounds[1], or the long division throws
    * ArithmeticException. alpha is the share of the height between horizon and the largest y, in
    * 1024ths and capped at 1024, and the method returns when horizon is at or beyond bounds[3].
    * Example: y bounds 0 to 4096 and horizon 1024 give alpha 3072 * 1024 / 4096 = 768, and amount
    * 100 then gives deltaY -100 * 768 >> 9 = -150.
    */
   public final void applyOffset(int horizon, int amount, int precision, boolean wholeCloth) {
      int alpha = (int)(((long)(bounds[3] - horizon) << 10) / (bounds[3] - bounds[1]));
      alpha = alpha > 1024 ? 1024 : alpha;
      if (alpha <= 0) {
         return;
      }
      int deltaY = (int)((long)-amount * alpha >> 9);
      int currentY = getDisplacement().y >> precision;
      Vec2 offset = new Vec2(0, deltaY - currentY);
      if (!wholeCloth) {
         for (int i = 0; i < particles.length; i++) {
            // Unless wholeCloth is set, only particles at or below horizon move.
            if (particles[i].position.y >= horizon) {
               particles[i].translate(offset);
            }
         }
      } else {
         translate(offset);
      }
   }

   /**
    * Works on the pending list, so call it before build(). Length 4 gives springs 0-1 and 2-3
    * (1024, pairLimit), then 1-2 and 3-0 (crossStiffness, crossLimit). Length 5 adds 3-4 in the
    * second loop and closes with 4-0.
    */
   public final void connectParticles(int crossStiffness, int pairLimit, int crossLimit) {
      // With zero particles no springs are added.
      int length = pendingParticles.size();
      for (int id = 0; id < length >> 1; id++) {
         addSpring(new Constraint((Particle)pendingParticles.elementAt(id * 2),
                                  (Particle)pendingParticles.elementAt(id * 2 + 1), 1024, pairLimit, -1));
      }

      for (int id = 0; id < length >> 1; id++) {
         int delta = id * 2 + 2;
         // Wrapping to 0 closes the ring for even lengths by linking the last odd-indexed particle
         // back to the first.
         if (delta >= length) {
            delta = 0;
         }
         addSpring(new Constraint((Particle)pendingParticles.elementAt(id * 2 + 1),
                                  (Particle)pendingParticles.elementAt(delta),
                                  crossStiffness, crossLimit, -1));
      }

      // With a single particle both loops do nothing, and this adds a spring from particle 0 to
      // itself.
      if (length % 2 != 0) {
         addSpring(new Constraint((Particle)pendingParticles.elementAt(length - 1),
                                  (Particle)pendingParticles.elementAt(0), 1024, pairLimit, -1));
      }
   }
}
