/*
 * Holds a particle at a rest distance from a second particle, a fixed anchor point or a weighted
 * point along a Link, in integer 10-bit fixed point. The constructors replace a rest length of -1
 * with the current distance and turn limits below -1 into absolute lengths. solve then moves the
 * movable ends toward the rest length, sharing the correction by mass. Particle flags are shared
 * state: release sets 0x10 on ends that carry 0x20, and solve reports such ends by returning true.
 */
package unnamed;

public final class Constraint {
    
    public Particle first;
    
    public Particle second;
    
    
    
    
    public Link pair;
    
    private int stiffness;
    
    private int limit;
    
    private int restLength;
    
    public Vec2 anchor;
    
    public byte mode;
    
    
    private Vec2 offset = new Vec2();
    
    
    
    
    
    public Constraint(Particle p1, Vec2 anchor, int stiffness, int limit, int restLength) {
        first = p1;
        this.anchor = anchor;
        
        second = null;
        pair = null;
        this.stiffness = stiffness;
        this.limit = limit;
        this.restLength = restLength;
        
        
        if (this.restLength == -1)
            this.restLength = first.position.difference(this.anchor).length();
        
        // Limits below -1 are relative to the rest length (10-bit fixed point)
        if (this.limit < -1) {
            // Example: rest length 100 and limit -1536 give -100 * -1536 >> 10 = 150, so the limit
            // is 1.5 times the rest length.
            this.limit = (int)((long) -this.restLength * this.limit >> 10);
        }
        
        mode = 0;
    }
    
    
    
    
    /**
     * Ties the particle to a point on a link with half stiffness and rest length 0, so each solve
     * pulls it halfway onto that point.
     */
    public Constraint(Particle p1, Link pair) {
        first = p1;
        anchor = null;
        
        second = null;
        this.pair = pair;
        stiffness = 512;
        limit = 10240;
        restLength = 0;
        
        
        if (restLength == -1)
            restLength = first.position.difference(anchor).length();
        
        
        if (limit < -1) {
            limit = (int)((long) -restLength * limit >> 10);
        }
        
        mode = 0;
    }
    
    
    
    
    public Constraint(Particle p1, Particle p2, int stiffness, int limit, int restLength) {
        first = p1;
        second = p2;
        pair = null;
        this.stiffness = stiffness;
        this.limit = limit;
        this.restLength = restLength;
        
        
        if (this.restLength == -1)
            this.restLength = first.position.difference(second.position).length();
        
        
        if (this.limit < -1) {
            this.limit = (int)((long) -this.restLength * this.limit >> 10);
        }
        
        mode = 0;
    }
    
    
    
    
    
    /**
     * Clears first, so solve and clearFlags must not be called on this constraint afterwards; both
     * dereference first.
     */
    public final void release() {
        if ((first.flags & 0x20) != 0)
            first.flags |= 0x10;
        
        if (second != null)
            if ((second.flags & 0x20) != 0)
                second.flags |= 0x10;
        
        
        
        
        
        
        first = null;
    }
    
    
    
    
    
    
    /**
     * Returns true if an end carries 0x10, or if the caller passes true and the length has passed
     * the limit on the far side of the rest length. Otherwise it corrects positions and returns
     * false. The parameter hides the field of the same name.
     */
    public final boolean solve(boolean limit) {
        int displacement;
        
        
        if ((first.flags & 0x10) != 0
            || (second != null && (second.flags & 0x10) != 0))
        {
            return true;
        }
        
        
        // Offset of the first particle from the other end of the constraint
        if (second == null) {
            if (anchor == null) {
                // pair.weight runs from 0 (the from particle) to 1024 (the to particle); weight
                // 256 with from.x 0 and to.x 400 gives 0 + (400 * 256 >> 10) = 100.
                int invWeight = 1024 - pair.weight;
                offset.x = first.position.x
                    - (int)((long)pair.from.position.x * invWeight >> 10)
                    - (int)((long)pair.to.position.x * pair.weight >> 10);
                offset.y = first.position.y
                    - (int)((long)pair.from.position.y * invWeight >> 10)
                    - (int)((long)pair.to.position.y * pair.weight >> 10);
            } else {
                offset.x = first.position.x - anchor.x;
                offset.y = first.position.y - anchor.y;
            }
        } else {
            offset.x = first.position.x - second.position.x;
            offset.y = first.position.y - second.position.y;
        }
        
        
        
        int len = offset.length();
        // A zero length has no direction, and the normalization below would divide by it.
        if (len == 0) {
            return false;
        }
        
        
        // Example: rest 100, limit 150 and length 160 trip the limit; a limit of 60 with length 50
        // trips on compression.
        if (limit && this.limit != -1
            && (this.limit > restLength && len > this.limit
                || this.limit < restLength && len < this.limit))
            return true;
        
        
        
        displacement = len - restLength;
        
        
        
        // Mode 1 corrects only stretching and mode 2 only compression.
        if (mode == 1 && displacement < 0) {
            return false;
        }
        
        if (mode == 2 && displacement > 0) {
            return false;
        }
        
        
        // Stiffness is 10-bit fixed point, 1024 meaning fully rigid
        if (stiffness == 512) {
            // Same as 512 * displacement >> 10; stiffness 256 turns a displacement of 40 into 10,
            // and values of 1024 or more keep the full correction.
            displacement >>= 1;
        }
        else if (stiffness < 1024) {
            displacement = (int)((long) stiffness * displacement >> 10);
        }
        
        
        // Normalize the offset to a 10-bit fixed point unit vector
        offset.x = (offset.x << 10) / len;
        offset.y = (offset.y << 10) / len;
        
        
        // Split the correction between both ends according to their masses
        int d1 = displacement, d2;
        // A mass of Integer.MAX_VALUE marks an immovable end. d1 moves first and d2 moves the
        // other end; an anchor end never moves, so first takes the whole correction.
        if (second == null || second.mass == Integer.MAX_VALUE) {
            
            if (pair != null && pair.from.mass != Integer.MAX_VALUE
                && pair.to.mass != Integer.MAX_VALUE)
            {
                
                
                if (first.mass != Integer.MAX_VALUE) {
                    // A link end's movability is judged by the average mass of its two particles.
                    int invMass = (pair.from.mass + pair.to.mass) >> 1;
                    if (first.mass == invMass) {
                        d1 = displacement >> 1;
                        d2 = d1;
                    } else {
                        d1 = displacement * invMass / (invMass + first.mass);
                        d2 = displacement - d1;
                    }
                } else {
                    // With first immovable, the other end takes the full correction.
                    d2 = displacement;
                }
                
                int x2 = offset.x * d2 >> 10;
                int y2 = offset.y * d2 >> 10;
                // Spreads the correction over both link particles with the same weights used to
                // locate the point.
                pair.from.position.x += (1024 - pair.weight) * x2 >> 10;
                pair.from.position.y += (1024 - pair.weight) * y2 >> 10;
                pair.to.position.x += x2 * pair.weight >> 10;
                pair.to.position.y += y2 * pair.weight >> 10;
            }
        } else {
            
            
            if (first.mass != Integer.MAX_VALUE) {
                if (first.mass == second.mass) {
                    d1 = displacement >> 1;
                    d2 = d1;
                } else {
                    // The heavier end moves less; masses 1 and 3 with displacement 40 give d1 = 30
                    // and d2 = 10.
                    d1 = second.mass * displacement
                        / (first.mass + second.mass);
                    d2 = displacement - d1;
                }
            } else {
                d2 = displacement;
            }
            
            // offset points from the other end toward first, so a too-long constraint moves this
            // end toward first and first toward it.
            second.position.x += offset.x * d2 >> 10;
            second.position.y += offset.y * d2 >> 10;
        }
        
        
        
        if (first.mass != Integer.MAX_VALUE) {
            first.position.x -= offset.x * d1 >> 10;
            first.position.y -= offset.y * d1 >> 10;
        }
        
        return false;
    }
    
    
    
    
    
    /**
     * ~12 clears bits 0x4 and 0x8 on each particle end.
     */
    public final void clearFlags() {
        first.flags &= ~12;
        
        if (second != null) {
            second.flags &= ~12;
        } else if (anchor != null) { 
            // solve then uses Integer.MAX_VALUE as the anchor's x coordinate.
            anchor.x = Integer.MAX_VALUE;
        }
    }
}
