package unnamed;

import java.util.Vector;

public final class Mesh
{
	public Vector pendingLinks;
	public Vector pendingPolygons;
	public Vector pendingBodies;
	public boolean initialized;
	public Collider[] links;
	public int linkCount;
	public Cloth[] polygons;
	public int polygonCount;
	public Contact[] bodies;
	public int bodyCount;
	public byte[][] cellTypes;
	public byte[][] cellFlags;
	public Vec2[][] cellVectors;
	public boolean[] cellActive;
	public int gridShift;
	public int gravity;
	public GameSession session;
	public BitGrid polygonIndex;
	public BitGrid linkIndex;
	public BitGrid bodyIndex;
	public int[][] viewBoxes;
	public int[] hitPolygons;
	public int[] hitBodies;
	public int[][] extraLinks;
	public int spareCount;
	public boolean ready;
	private int linkCapacity;
	private int polygonCapacity;
	private int bodyCapacity;

	public Mesh()
	{
		this.linkCapacity = 16;
		this.polygonCapacity = 32;
		this.bodyCapacity = 32;
		this.ready = false;
	}

	/**
	 * Collects the vertices whose projection onto perpendicular lies within 1024 of the minimum,
	 * keeping the two with the smallest and largest cross-axis value. Returns 1 or 2, since the
	 * minimum vertex always qualifies. Needs at least one input and room for two outputs.
	 */
	public static int findNearestPair(Vec2 perpendicular, Particle[] inputVertices, Particle[] outputVertices)
	{
		int[] dots = new int[inputVertices.length];
		dots[0] = (int) ((long) inputVertices[0].position.x * perpendicular.x + (long) inputVertices[0].position.y * perpendicular.y >> 10);
		int minDot = dots[0];
		for (int i = 1; i < inputVertices.length; i++)
		{
			dots[i] = (int) ((long) inputVertices[i].position.x * perpendicular.x + (long) inputVertices[i].position.y * perpendicular.y >> 10);
			if (dots[i] < minDot)
			{
				minDot = dots[i];
			}
		}
		int[] pairDots = new int[2];
		int leftIndex = 0;
		int count = 0;
		for (int i = 0; i < inputVertices.length; i++)
		{
			if (dots[i] < minDot + 1024)
			{
				int cross = (int) ((long) inputVertices[i].position.x * -perpendicular.y + (long) inputVertices[i].position.y * perpendicular.x >> 10);
				if (count < 2)
				{
					pairDots[count] = cross;
					outputVertices[count] = inputVertices[i];
					count++;
					if (count > 1)
					{
						if (pairDots[1] > pairDots[0])
						{
							leftIndex = 1;
						}
						else
						{
							leftIndex = 0;
						}
					}
				}
				else
				{
					// minSlot is the slot with the smaller cross value, maxSlot the larger.
					// Replacements keep that order, so leftIndex stays valid.
					int minSlot = 1;
					int maxSlot = 0;
					if (leftIndex != 0)
					{
						minSlot = 0;
						maxSlot = 1;
					}
					if (cross < pairDots[minSlot])
					{
						pairDots[minSlot] = cross;
						outputVertices[minSlot] = inputVertices[i];
					}
					else if (cross > pairDots[maxSlot])
					{
						pairDots[maxSlot] = cross;
						outputVertices[maxSlot] = inputVertices[i];
					}
				}
			}
		}
		return count;
	}

	/**
	 * Treats the vertex as a disc of this radius and pushes it out along the least-deep contact
	 * with the polyline. Returns that unit normal, or (0, 0) with no move when nothing is within
	 * radius. Returns null when the point lies more than radius behind a segment it projects onto.
	 */
	public static Vec2 projectOntoPolyline(Particle vertex, int radius, Vec2[] polyline, int px, int py, int strength)
	{
		Vec2 normal = new Vec2();
		int count = polyline.length;
		int bestDist = Integer.MAX_VALUE;
		int bestNy = 0;
		int bestNx = 0;
		int prev = 0;
		int i = 1;
		while (i < count)
		{
			if (polyline[i] == null)
			{
				// a null entry separates polylines; the next one starts after it
				prev = i + 1;
			}
			else
			{
				Vec2 end = polyline[i];
				Vec2 start = polyline[prev];
				int edgeX = end.x - start.x;
				int edgeY = end.y - start.y;
				int rx = px - start.x;
				int ry = py - start.y;
				int along = (int) ((long) edgeX * (long) rx + (long) edgeY * (long) ry >> 10);
				// Before the segment start: a corner contact, counted only when the point is
				// within radius.
				if (along < 0)
				{
					int len = MathUtil.hypot(rx, ry);
					int depth = radius - len;
					if (depth >= 0 && depth < bestDist)
					{
						bestNx = (int) (((long) -rx << 10) / len);
						bestNy = (int) (((long) -ry << 10) / len);
						bestDist = depth;
					}
				}
				else if (along <= (int) ((long) edgeX * edgeX + (long) edgeY * edgeY >> 10))
				{
					normal.x = -edgeY;
					normal.y = edgeX;
					normal.snapToUnit();
					int dot = normal.x * rx;
					int depth = (dot + ry * normal.y >> 10) + radius;
					// More than radius behind this segment means no contact at all.
					if (depth < 0)
					{
						return null;
					}
					if (depth < bestDist)
					{
						bestNx = normal.x;
						bestNy = normal.y;
						bestDist = depth;
					}
				}
				else
				{
					// Past the end: only the last point of each polyline gets an end cap, since
					// inner points are the next segment's start.
					if (i == count - 1 || polyline[i + 1] == null)
					{
						int ex = px - end.x;
						int ey = py - end.y;
						int len = MathUtil.hypot(ex, ey);
						int depth = radius - len;
						if (depth >= 0 && depth < bestDist)
						{
							bestNx = (int) (((long) -ex << 10) / len);
							bestNy = (int) (((long) -ey << 10) / len);
							bestDist = depth;
						}
					}
				}
				prev = i;
			}
			i = prev + 1;
		}
		// With no contact, bestNx and bestNy are zero, so the vertex does not move.
		vertex.position.x -= bestNx * bestDist >> 10;
		vertex.position.y -= bestNy * bestDist >> 10;
		if (strength != 0)
		{
			// strength is in 1024ths. 1024 copies position into correction; 512 moves correction
			// half of the remaining gap.
			if (strength == 1024)
			{
				vertex.correction.x = vertex.position.x;
				vertex.correction.y = vertex.position.y;
			}
			else
			{
				vertex.correction.x += (vertex.position.x - vertex.correction.x) * strength >> 10;
				vertex.correction.y += (vertex.position.y - vertex.correction.y) * strength >> 10;
			}
		}
		normal.x = bestNx;
		normal.y = bestNy;
		return normal;
	}

	/**
	 * The point must lie on the side every segment's normal (-edgeY, edgeX) points to, otherwise
	 * null is returned. It is then moved onto the nearest segment and that unit normal is
	 * returned. After a null, the next segment starts from the point after it.
	 */
	public static Vec2 projectOntoChain(Particle v, Vec2[] chain, int px, int py, int strength)
	{
		Vec2 normal = new Vec2();
		int bestNx = 0;
		int bestNy = 0;
		int bestDist = Integer.MAX_VALUE;
		int i = 1;
		while (i < chain.length)
		{
			if (chain[i] == null)
			{
				i += 2;
			}
			else
			{
				normal.x = chain[i - 1].y - chain[i].y;
				normal.y = chain[i].x - chain[i - 1].x;
				int rx = px - chain[i - 1].x;
				int ry = py - chain[i - 1].y;
				if ((long) normal.x * (long) rx + (long) normal.y * (long) ry >= 0L)
				{
					normal.snapToUnit();
					int dist = normal.x * rx + ry * normal.y >> 10;
					if (dist < bestDist)
					{
						bestNx = normal.x;
						bestNy = normal.y;
						bestDist = dist;
					}
					i++;
					continue;
				}
				return null;
			}
		}
		v.position.x -= bestNx * bestDist >> 10;
		v.position.y -= bestNy * bestDist >> 10;
		if (strength != 0)
		{
			if (strength == 1024)
			{
				v.correction.x = v.position.x;
				v.correction.y = v.position.y;
			}
			else
			{
				v.correction.x += (v.position.x - v.correction.x) * strength >> 10;
				v.correction.y += (v.position.y - v.correction.y) * strength >> 10;
			}
		}
		normal.x = bestNx;
		normal.y = bestNy;
		return normal;
	}

	public static boolean collidePolygons(Cloth pA, Cloth pB)
	{
		int nA = pA.particles.length;
		int nB = pB.particles.length;
		int[] boundsA = pA.getBounds();
		int[] boundsB = pB.getBounds();
		// normal*/edge* track the closest outward contact, inward*/depth/proj the closest inward one
		int inwardEnd = 0;
		int edgeStart = 0;
		int inwardNx = 0;
		int edgeLenSq = 0;
		int normalX = 0;
		int next = 0;
		int edgeEnd = 0;
		int normalY = 0;
		int inwardStart = 0;
		int inwardLenSq = 0;
		// cur visits every A vertex, with prev and next its wrapping neighbours. Starting from the
		// last vertex, at least two particles are expected.
		int cur = nA - 1;
		int prev = nA - 2;
		boolean result = false;
		int inwardNy = 0;
		while (next < nA)
		{
			Particle va = pA.particles[cur];
			Vec2 pa = va.position;
			// Immovable vertices (mass Integer.MAX_VALUE) never push. The bounds check runs before
			// the full containment test.
			if (va.mass != Integer.MAX_VALUE && MathUtil.boundsContain(boundsB, pa) && pB.containsPoint(pa))
			{
				int mergeX = pA.particles[prev].position.y - pA.particles[next].position.y;
				int mergeY = pA.particles[next].position.x - pA.particles[prev].position.x;
				int outwardDist = Integer.MAX_VALUE;
				int j = nB - 1;
				int proj = -1;
				int outwardProj = -1;
				int depth = Integer.MAX_VALUE;
				for (int k = 0; k < nB; j = k++)
				{
					Particle vB1 = pB.particles[k];
					Particle vB0 = pB.particles[j];
					int maxX = vB0.position.x > vB1.position.x ? vB0.position.x : vB1.position.x;
					int minX = vB0.position.x > vB1.position.x ? vB1.position.x : vB0.position.x;
					// B edges outside A's bounding box are skipped.
					if (maxX < boundsA[0] || minX > boundsA[2])
					{
						continue;
					}
					int maxY = vB0.position.y > vB1.position.y ? vB0.position.y : vB1.position.y;
					int minY = vB0.position.y > vB1.position.y ? vB1.position.y : vB0.position.y;
					if (maxY < boundsA[1] || minY > boundsA[3])
					{
						continue;
					}
					int edgeX = vB1.position.x - vB0.position.x;
					int edgeY = vB1.position.y - vB0.position.y;
					int rx = pa.x - vB0.position.x;
					int ry = pa.y - vB0.position.y;
					int dist = (int) ((long) edgeX * rx + (long) edgeY * ry >> 10);
					if (dist < 0)
					{
						// closest to the edge's start vertex
						int pointDist = MathUtil.hypot(rx, ry);
						// Inward or outward follows the sign of this edge's normal against the
						// local normal built from the A vertex's two neighbours.
						if ((int) ((long) -edgeY * mergeX + (long) edgeX * mergeY >> 10) > 0)
						{
							if (pointDist < depth)
							{
								proj = -1;
								depth = pointDist;
								inwardStart = j;
								inwardNx = rx;
								inwardNy = ry;
							}
						}
						else if (pointDist < outwardDist)
						{
							normalY = ry;
							outwardDist = pointDist;
							edgeStart = j;
							normalX = rx;
							outwardProj = -1;
						}
					}
					else
					{
						int limit = (int) ((long) edgeX * edgeX + (long) edgeY * edgeY >> 10);
						if (dist <= limit)
						{
							int len = MathUtil.hypot(edgeX, edgeY);
							int ux = (int) (((long) edgeX << 10) / len);
							int uy = (int) (((long) edgeY << 10) / len);
							int edgeDist = (int) ((long) ux * ry - (long) uy * rx >> 10);
							if ((int) ((long) -uy * mergeX + (long) ux * mergeY >> 10) > 0)
							{
								if (edgeDist < depth)
								{
									depth = edgeDist;
									inwardStart = j;
									inwardNx = -uy;
									inwardNy = ux;
									proj = dist;
									inwardEnd = k;
									inwardLenSq = limit;
								}
							}
							else if (edgeDist < outwardDist)
							{
								normalY = ux;
								edgeEnd = k;
								edgeStart = j;
								outwardDist = edgeDist;
								outwardProj = dist;
								normalX = -uy;
								edgeLenSq = limit;
							}
						}
					}
				}
				// The outward contact wins unless an inward one exists and is less than half as
				// deep. Outward 100 against inward 40 picks inward, since 40 < 50.
				if (outwardDist != Integer.MAX_VALUE && (depth == Integer.MAX_VALUE || Math.abs(depth) >= Math.abs(outwardDist) >> 1))
				{
					proj = outwardProj;
					depth = outwardDist;
				}
				else
				{
					normalY = inwardNy;
					normalX = inwardNx;
					edgeLenSq = inwardLenSq;
					edgeStart = inwardStart;
					edgeEnd = inwardEnd;
				}
				if (proj == -1)
				{
					// vertex against vertex: the normal is the full offset between them
					Particle vb = pB.particles[edgeStart];
					// B's share is mA / (mA + mB) in 1024ths, with shortcuts for equal (512),
					// double (682) and half (341) mass. ratioA is minus A's share, so the two
					// moves close the offset fully. With equal masses each vertex goes half way.
					int ratioB = va.mass == vb.mass ? 512 : va.mass == vb.mass << 1 ? 682 : va.mass == vb.mass >> 1 ? 341 : (int) (((long) va.mass << 10) / (va.mass + vb.mass));
					int ratioA = ratioB - 1024;
					if (normalX != 0 || normalY != 0)
					{
						int corr = pA.unit + pB.unit >> 1;
						if (corr != 0)
						{
							// Tangential part of the relative motion (position minus correction)
							// across the normal, divided by the normal's squared length. It is
							// scaled by the mean of the two units and shared by the same mass
							// ratios.
							long impulse = ((long) -normalY * (va.position.x - va.correction.x - vb.position.x + vb.correction.x) + (long) normalX * (va.position.y - va.correction.y - vb.position.y + vb.correction.y) << 10) / ((long) normalX * normalX + (long) normalY * normalY);
							if (corr != 1024)
							{
								impulse = corr * impulse >> 10;
							}
							int ix = (int) (-normalY * impulse >> 10);
							int iy = (int) (impulse * normalX >> 10);
							va.correction.x -= ix * ratioA >> 10;
							va.correction.y -= iy * ratioA >> 10;
							vb.correction.x -= ix * ratioB >> 10;
							vb.correction.y -= iy * ratioB >> 10;
						}
					}
					va.position.x += normalX * ratioA >> 10;
					va.position.y += ratioA * normalY >> 10;
					vb.position.x += normalX * ratioB >> 10;
					vb.position.y += ratioB * normalY >> 10;
					va.flags |= 1;
					vb.flags |= 1;
					if ((pA.flags & 1) != 0 || (pB.flags & 1) != 0)
					{
						// Particle flag 4 marks a vertex that already gained a spring here, so each
						// gets at most one. The spring goes to A when A has flag 1, otherwise to
						// B.
						if (((va.flags & 4) == 0) && ((vb.flags & 4) == 0))
						{
							Constraint spring = new Constraint(va, vb, 512, 10240, 0);
							boolean accepted = (pA.flags & 1) != 0 ? pA.tryAddSpring(spring) : pB.tryAddSpring(spring);
							if (accepted)
							{
								va.flags |= 4;
								vb.flags |= 4;
							}
						}
					}
				}
				else
				{
					// vertex against edge: the push on the edge is split between its ends
					Particle vEnd = pB.particles[edgeEnd];
					Particle vStart = pB.particles[edgeStart];
					// An immovable start vertex puts the whole push on A's vertex. The edge's mass
					// is the mean of its two ends.
					int ratioB = va.mass == Integer.MAX_VALUE ? 1024 : (vStart.mass == Integer.MAX_VALUE ? 0 : (va.mass == vStart.mass && vStart.mass == vEnd.mass ? 512 : va.mass == vStart.mass << 1 && vStart.mass == vEnd.mass ? 682 : va.mass == vStart.mass >> 1 && vStart.mass == vEnd.mass ? 341 : (int) (((long) va.mass << 10) / (va.mass + (vEnd.mass + vStart.mass >> 1)))));
					int ratioA = ratioB - 1024;
					// blendEnd is where the contact lies along the edge, in 1024ths. A proj of
					// half edgeLenSq gives 512, splitting equally between the ends; a zero-length
					// edge sends everything to the start.
					int blendEnd = edgeLenSq == 0 ? 0 : (int) (((long) proj << 10) / edgeLenSq);
					int blendStart = 1024 - blendEnd;
					if (normalX != 0 || normalY != 0)
					{
						int corr = pA.unit + pB.unit >> 1;
						if (corr != 0)
						{
							int impulse = (va.position.x - va.correction.x - (vStart.position.x + vEnd.position.x >> 1) + (vStart.correction.x + vEnd.correction.x >> 1)) * -normalY + (va.position.y - va.correction.y - (vStart.position.y + vEnd.position.y >> 1) + (vStart.correction.y + vEnd.correction.y >> 1)) * normalX >> 10;
							if (corr != 1024)
							{
								impulse = corr * impulse >> 10;
							}
							int ix = -normalY * impulse >> 10;
							int iy = impulse * normalX >> 10;
							va.correction.x -= ix * ratioA >> 10;
							va.correction.y -= iy * ratioA >> 10;
							int ixB = ix * ratioB >> 10;
							int iyB = iy * ratioB >> 10;
							vStart.correction.x -= ixB * blendStart >> 10;
							vStart.correction.y -= iyB * blendStart >> 10;
							vEnd.correction.x -= ixB * blendEnd >> 10;
							vEnd.correction.y -= iyB * blendEnd >> 10;
						}
					}
					// The unit normal times depth becomes the displacement.
					normalX = normalX * depth >> 10;
					normalY = depth * normalY >> 10;
					va.position.x += normalX * ratioA >> 10;
					va.position.y += ratioA * normalY >> 10;
					int pushX = normalX * ratioB >> 10;
					int pushY = ratioB * normalY >> 10;
					vStart.position.x += pushX * blendStart >> 10;
					vStart.position.y += blendStart * pushY >> 10;
					vEnd.position.x += pushX * blendEnd >> 10;
					vEnd.position.y += pushY * blendEnd >> 10;
					va.flags |= 1;
					vStart.flags |= 1;
					vEnd.flags |= 1;
					if ((pA.flags & 1) != 0 || (pB.flags & 1) != 0)
					{
						if ((va.flags & 4) == 0)
						{
							Constraint spring = new Constraint(va, new Link(vStart, vEnd, blendEnd));
							boolean accepted = (pA.flags & 1) != 0 ? pA.tryAddSpring(spring) : pB.tryAddSpring(spring);
							if (accepted)
							{
								va.flags |= 4;
							}
						}
					}
				}
				result = true;
			}
			prev = cur;
			cur = next++;
		}
		return result;
	}

	/**
	 * Moves the link segment from (x0, y0) to (x1, y1), whose ends are va and vb. It moves
	 * onto the nearest polyline corner that lies on the side the normal (y0 - y1, x1 - x0) points
	 * to and that crosses the segment. Returns whether any corner did.
	 */
	public static boolean resolveEdgeCollision(Particle va, Particle vb, Vec2[] polyline, int x0, int y0, int x1, int y1, int strength, boolean wrapped)
	{
		boolean found = false;
		int prevIndex = 0;
		int segNx = y0 - y1;
		int segNy = x1 - x0;
		int bestDist = Integer.MAX_VALUE;
		int i = 1;
		// A closed polyline, whose last point repeats the first, also tests its first point, using
		// the point before the repeat as predecessor. Open ends are never tested as corners.
		if (polyline[0].x == polyline[polyline.length - 1].x && polyline[0].y == polyline[polyline.length - 1].y)
		{
			i = 0;
			prevIndex = polyline.length - 2;
			bestDist = Integer.MAX_VALUE;
		}
		for (; i < polyline.length - 1; i = prevIndex + 1)
		{
			if (polyline[i + 1] == null)
			{
				// skip the separator; the next corner's predecessor is the point after it
				prevIndex = i + 2;
			}
			else
			{
				Vec2 prev = polyline[prevIndex];
				Vec2 curr = polyline[i];
				Vec2 next = polyline[i + 1];
				int dist = (int) ((long) segNx * (long) (curr.x - x0) + (long) segNy * (long) (curr.y - y0) >> 10);
				if (dist >= 0 && dist < bestDist)
				{
					int mx = (prev.x + next.x) >> 1;
					int my = (prev.y + next.y) >> 1;
					int cp1 = (int) ((long) (mx - x1) * (curr.y - y1) - (long) (my - y1) * (curr.x - x1) >> 10);
					int cp0 = (int) ((long) (mx - x0) * (curr.y - y0) - (long) (my - y0) * (curr.x - x0) >> 10);
					// Opposite signs put the two link ends on opposite sides of the line from the
					// neighbours' midpoint to the corner.
					if ((cp1 ^ cp0) < 0)
					{
						int cm = (int) ((long) (x0 - mx) * (y1 - my) - (long) (y0 - my) * (x1 - mx) >> 10);
						// cm + cp0 - cp1 equals the orientation of the corner against the link
						// line, by the triangle-area identity. So this passes only when the
						// neighbours' midpoint and the corner lie on opposite sides of the link.
						// Together with the test above, the segment from midpoint to corner
						// crosses the link between its ends.
						if ((cm ^ (cm + cp0 - cp1)) < 0)
						{
							bestDist = dist;
						}
					}
				}
				prevIndex = i;
			}
		}
		if (bestDist != Integer.MAX_VALUE)
		{
			found = true;
			long d2 = (long) segNx * (long) segNx + (long) segNy * (long) segNy >> 10;
			// The push is the projection of the corner's offset onto the unscaled normal, so
			// afterwards the link's line passes through the corner. Ends with mass
			// Integer.MAX_VALUE stay put.
			int rx = (int) ((long) segNx * (long) bestDist / d2);
			int ry = (int) ((long) segNy * (long) bestDist / d2);
			if (va.mass != Integer.MAX_VALUE)
			{
				va.position.x += rx;
				va.position.y += ry;
			}
			if (vb.mass != Integer.MAX_VALUE)
			{
				vb.position.x += rx;
				vb.position.y += ry;
			}
			if (strength != 0)
			{
				// Wrapped: only the midpoint's motion along the segment is scaled by strength, and
				// each end's correction takes half of it.
				if (wrapped)
				{
					int segLen = MathUtil.hypot(segNx, segNy);
					int ux = (int) (((long) segNx << 10) / segLen);
					int uy = (int) (((long) segNy << 10) / segLen);
					int corr = (int) (((va.position.x + vb.position.x >> 1) - (va.correction.x + vb.correction.x >> 1)) * (-uy) + (((va.position.y + vb.position.y >> 1) - (va.correction.y + vb.correction.y >> 1)) * ux) >> 10);
					if (strength != 1024)
					{
						corr = strength * corr >> 10;
					}
					int cx = (int) ((long) (-uy * corr) >> 10);
					int cy = (int) ((long) (ux * corr) >> 10);
					va.correction.x += cx >> 1;
					va.correction.y += cy >> 1;
					vb.correction.x += cx >> 1;
					vb.correction.y += cy >> 1;
				}
				else
				{
					if (strength == 1024)
					{
						va.correction.x = va.position.x;
						va.correction.y = va.position.y;
						vb.correction.x = vb.position.x;
						vb.correction.y = vb.position.y;
					}
					else
					{
						va.correction.x += (va.position.x - va.correction.x) * strength >> 10;
						va.correction.y += (va.position.y - va.correction.y) * strength >> 10;
						vb.correction.x += (vb.position.x - vb.correction.x) * strength >> 10;
						vb.correction.y += (vb.position.y - vb.correction.y) * strength >> 10;
					}
				}
			}
		}
		return found;
	}

	/**
	 * Projects both sets onto the axis (1024 = one unit) and widens B's interval by A's half-width
	 * about A's centre. True means the intervals overlap. In that case the axis is flipped in
	 * place toward the smaller exit, and that depth is stored in scores.
	 */
	public static boolean checkSeparation(Particle[] vertsA, Particle[] vertsB, int[][] axes, int[] scores, int axisIdx)
	{
		boolean separated = false;
		int[] axis = axes[axisIdx];
		int minDist = 0;
		int maxDist = 0;
		int halfSpan = 0;
		int middle = 0;
		for (int side = 0; side < 2; side++)
		{
			Particle[] verts = (side == 0) ? vertsA : vertsB;
			Vec2 p0 = verts[0].position;
			int minDot = (int) ((long) p0.x * (long) axis[0] + (long) p0.y * (long) axis[1] >> 10);
			int count = verts.length;
			int maxDot = minDot;
			for (int j = 1; j < count; j++)
			{
				Vec2 pj = verts[j].position;
				int dj = (int) ((long) pj.x * (long) axis[0] + (long) pj.y * (long) axis[1] >> 10);
				if (dj < minDot)
				{
					minDot = dj;
				}
				else if (dj > maxDot)
				{
					maxDot = dj;
				}
			}
			if (side == 0)
			{
				halfSpan = maxDot - minDot >> 1;
				middle = minDot + maxDot >> 1;
			}
			else
			{
				// Example: A spans 0..100 (half 50, centre 50) and B spans 80..200, giving
				// -20..200. Zero lies inside and |-20| is smaller, so the axis is negated and the
				// score is 20.
				minDist = minDot - halfSpan - middle;
				maxDist = maxDot + halfSpan - middle;
				if (minDist <= 0 && maxDist >= 0)
				{
					separated = true;
					int absMin = (minDist < 0) ? -minDist : minDist;
					int absMax = (maxDist < 0) ? -maxDist : maxDist;
					if (absMin < absMax)
					{
						axis[0] = -axis[0];
						axis[1] = -axis[1];
						scores[axisIdx] = -minDist;
					}
					else
					{
						scores[axisIdx] = maxDist;
					}
				}
			}
		}
		return separated;
	}

	/**
	 * Null lists are rebuilt; index 0 holds the count, with entries from 1. Cloth flag 0x10
	 * marks membership.
	 */
	public final void computeHitLists()
	{
		if (hitPolygons == null)
		{
			hitPolygons = polygonIndex.findCollisions(polygonCount, viewBoxes);
			int n = hitPolygons[0];
			// Marking every hit first keeps a child already in the list from being added again.
			for (int i = 1; i <= n; i++)
			{
				polygons[hitPolygons[i]].flags |= 0x10;
			}
			// n grows as children are appended, so children of children are visited too. A child
			// flagged 0x10 or 0x20 is skipped.
			for (int i = 1; i <= n; i++)
			{
				Cloth poly = polygons[hitPolygons[i]];
				if (poly.children != null)
				{
					for (int k = 0; k < poly.children.length; k++)
					{
						if ((poly.children[k].flags & 0x30) == 0)
						{
							poly.children[k].flags |= 0x10;
							hitPolygons[++hitPolygons[0]] = poly.children[k].generation;
							n++;
						}
					}
				}
			}
		}
		if (hitBodies == null)
		{
			hitBodies = bodyIndex.findCollisions(bodyCount, viewBoxes);
			int n = hitBodies[0];
			for (int i = 1; i <= n; i++)
			{
				Contact b = bodies[hitBodies[i]];
				if (b.partner != null)
				{
					boolean has = false;
					// The bound includes parents appended earlier, so a shared parent is added
					// once.
					for (int j = 1; j <= n && !has; j++)
					{
						if (i != j && hitBodies[j] == b.partner.index)
						{
							has = true;
						}
					}
					if (!has)
					{
						hitBodies[++hitBodies[0]] = b.partner.index;
						n++;
					}
				}
			}
		}
	}

	/**
	 * Removes the first body whose vertex equals {@code v}.
	 */
	public final void removeBodyByPoint(Particle v)
	{
		// Compares with equals, so a matching vertex need not be the same object.
		for (int i = 0; i < bodyCount; i++)
		{
			if (bodies[i].particle.equals(v))
			{
				removeBodyAt(i);
				break;
			}
		}
	}

	/**
	 * Adds a polygon to the mesh.
	 */
	public final void addPolygon(Cloth p)
	{
		if (!initialized)
		{
			pendingPolygons.addElement(p);
			return;
		}
		// Clears 0x10 so the polygon does not count as already hit. generation is its slot and is
		// updated when a removal moves it.
		p.flags &= -17;
		p.generation = polygonCount;
		// Arrays never grow; adding beyond the capacity given to init throws.
		polygons[polygonCount++] = p;
		if (polygonIndex != null)
		{
			polygonIndex.setBlocker(polygonCount - 1, p.getBounds());
		}
	}

	/**
	 * Adds a body to the mesh.
	 */
	public final void addBody(Contact b)
	{
		if (!initialized)
		{
			pendingBodies.addElement(b);
			return;
		}
		bodies[bodyCount++] = b;
		b.index = bodyCount - 1;
		if (bodyIndex != null)
		{
			bodyIndex.setBlocker(b.index, b.getBounds());
		}
	}

	/**
	 * Sets the cell grids and capacities, flushes pending polygons, links and
	 * bodies into the live arrays, then populates each spatial index with the
	 * bounds of every added element.  Without a cell grid only the capacities
	 * and grids are stored.
	 *
	 * @param cellTypes   Cell grid; its size sets the extent of the spatial indexes.
	 * @param cellFlags   Second per-cell grid.
	 * @param cellVectors Per-cell vectors.
	 * @param cellActive  Per-cell flags.
	 * @param maxPolygons Maximum polygon capacity.
	 * @param maxLinks    Maximum link capacity.
	 * @param maxBodies   Maximum body capacity.
	 */
	public final void init(final byte[][] cellTypes, final byte[][] cellFlags, final Vec2[][] cellVectors, final boolean[] cellActive, final int maxPolygons, final int maxLinks, final int maxBodies)
	{
		this.polygonCapacity = maxPolygons;
		this.linkCapacity = maxLinks;
		this.bodyCapacity = maxBodies;
		this.cellTypes = cellTypes;
		this.cellFlags = cellFlags;
		if (this.cellTypes == null)
		{
			// no world data supplied
			return;
		}
		this.cellVectors = cellVectors;
		this.cellActive = cellActive;
		// Each cell spans 1 << 15 = 32768 units, so a grid 40 cells long gives an index extent of
		// 1,310,720. An empty grid would throw on cellTypes[0].
		this.gridShift = 15;
		polygonIndex = new BitGrid(this.cellTypes.length << this.gridShift, this.cellTypes[0].length << this.gridShift, polygonCapacity);
		linkIndex = new BitGrid(this.cellTypes.length << this.gridShift, this.cellTypes[0].length << this.gridShift, linkCapacity);
		bodyIndex = new BitGrid(this.cellTypes.length << this.gridShift, this.cellTypes[0].length << this.gridShift, bodyCapacity);
		polygons = new Cloth[polygonCapacity];
		polygonCount = 0;
		links = new Collider[linkCapacity];
		linkCount = 0;
		bodies = new Contact[bodyCapacity];
		bodyCount = 0;
		// Set before flushing so the add methods store directly instead of queueing again.
		initialized = true;
		int count = pendingPolygons.size();
		for (int i = 0; i < count; i++)
		{
			addPolygon((Cloth) pendingPolygons.elementAt(i));
		}
		count = pendingLinks.size();
		for (int i = 0; i < count; i++)
		{
			addLink((Collider) pendingLinks.elementAt(i));
		}
		count = pendingBodies.size();
		for (int i = 0; i < count; i++)
		{
			addBody((Contact) pendingBodies.elementAt(i));
		}
		pendingPolygons.removeAllElements();
		pendingLinks.removeAllElements();
		pendingBodies.removeAllElements();
		pendingPolygons = null;
		pendingLinks = null;
		pendingBodies = null;
		for (int i = 0; i < polygonCount; i++)
		{
			polygonIndex.setBlocker(i, polygons[i].getBounds());
		}
		for (int i = 0; i < linkCount; i++)
		{
			linkIndex.setBlocker(i, links[i].getBounds());
		}
		for (int i = 0; i < bodyCount; i++)
		{
			bodyIndex.setBlocker(i, bodies[i].getBounds());
		}
	}

	/**
	 * Removes the body at {@code index} from the mesh, keeping both the live
	 * body array and the hitBodies cache consistent.
	 */
	public final void removeBodyAt(int index)
	{
		bodyIndex.clearBlocker(index, bodies[index].getBounds());
		bodyCount--;
		Contact movedBody = bodies[bodyCount];
		// Swap-remove: the last body fills the slot, so its index field and its index entry
		// change.
		if (index < bodyCount)
		{
			bodyIndex.clearBlocker(bodyCount, bodies[bodyCount].getBounds());
			bodies[index] = bodies[bodyCount];
			bodyIndex.setBlocker(index, bodies[index].getBounds());
			bodies[index].index = index;
		}
		bodies[bodyCount] = null;
		if (hitBodies != null)
		{
			int foundIndex = -1;
			for (int i = 1; i <= hitBodies[0]; i++)
			{
				if (hitBodies[i] == index)
				{
					foundIndex = i;
				}
				// Runs after the found check, so an entry renamed to index here is not taken for
				// the removed body.
				if (hitBodies[i] == bodyCount)
				{
					hitBodies[i] = movedBody.index;
				}
			}
			if (foundIndex != -1)
			{
				if (foundIndex < hitBodies[0])
				{
					hitBodies[foundIndex] = hitBodies[hitBodies[0]];
				}
				hitBodies[0]--;
			}
		}
	}

	/**
	 * Removes {@code polygon} from the mesh.
	 */
	public final void removePolygon(Cloth polygon)
	{
		for (int i = 0; i < polygonCount; i++)
		{
			if (polygons[i] == polygon)
			{
				removePolygonAt(i);
				return;
			}
		}
	}

	/**
	 * Removes the polygon at {@code index} from the mesh.  The last polygon in
	 * the array is moved into {@code index}'s slot and its spatial-index cell is
	 * updated accordingly.  The hitPolygons cache is kept consistent.
	 */
	public final void removePolygonAt(int index)
	{
		polygonIndex.clearBlocker(index, polygons[index].getBounds());
		polygonCount--;
		if (index != polygonCount)
		{
			polygonIndex.clearBlocker(polygonCount, polygons[polygonCount].getBounds());
		}
		Cloth movedPolygon = polygons[polygonCount];
		if (polygonCount > index)
		{
			polygons[index] = polygons[polygonCount];
			polygons[index].generation = index;
			polygonIndex.setBlocker(index, polygons[index].getBounds());
		}
		polygons[polygonCount] = null;
		if (hitPolygons != null)
		{
			int foundIndex = -1;
			// Same bookkeeping as removeBodyAt, with generation as the slot.
			for (int i = 1; i <= hitPolygons[0]; i++)
			{
				if (hitPolygons[i] == index)
				{
					foundIndex = i;
				}
				if (hitPolygons[i] == polygonCount)
				{
					hitPolygons[i] = movedPolygon.generation;
				}
			}
			if (foundIndex != -1)
			{
				if (foundIndex < hitPolygons[0])
				{
					hitPolygons[foundIndex] = hitPolygons[hitPolygons[0]];
				}
				hitPolygons[0]--;
			}
		}
	}

	/**
	 * Adds a link to the mesh and registers it in the spatial index.
	 * Before {@link #init} is called, the link is stored in a pending buffer
	 * so it can be flushed once the arrays are ready.
	 */
	public final void addLink(Collider l)
	{
		if (!initialized)
		{
			pendingLinks.addElement(l);
			return;
		}
		links[linkCount++] = l;
		l.id = linkCount - 1;
		if (linkIndex != null)
		{
			linkIndex.setBlocker(l.id, l.getBounds());
		}
	}

	/**
	 * Events found during a step, dispatched after it: {{type, x, y}, cloth, contact}.
	 * Callbacks add and remove bodies, so none runs while the step walks the arrays.
	 */
	private Vector events = new Vector();

	private static final int EVENT_TILE_ENTERED = 0;
	private static final int EVENT_TILE_HIT = 1;
	private static final int EVENT_HIT = 2;
	private static final int EVENT_BODY_MOVED = 3;

	/**
	 * The polyline of a solid cell, or null. A cell is solid when it has a shape (cellTypes >= 0) and
	 * a layer-1 value that cellActive marks walkable; a shape with no open face meets nothing.
	 */
	public final Vec2[] solidNodes(int x, int y)
	{
		if (x < 0 || y < 0 || x >= cellTypes.length || y >= cellTypes[0].length)
		{
			return null;
		}
		int type = cellTypes[x][y];
		int flag = cellFlags[x][y];
		if (type < 0 || flag < 0 || !cellActive[flag] || cellVectors[type].length < 2)
		{
			return null;
		}
		return cellVectors[type];
	}

	/**
	 * One frame of the world, for the cloths and bodies near the view boxes, with gravity added
	 * per step. Particle flags: 0x1 touched, 0x2 touched terrain, 0x4/0x8 holds a sticky
	 * spring, 0x10 gone, 0x20 fragile, 0x40 pushed by a cloth, 0x80 integrated.
	 */
	public final void step()
	{
		hitPolygons = null;
		hitBodies = null;
		computeHitLists();
		int polyCount = hitPolygons[0];
		Cloth[] cloths = new Cloth[polyCount];
		int[][] oldPolyBounds = new int[polyCount][4];
		for (int i = 0; i < polyCount; i++)
		{
			cloths[i] = polygons[hitPolygons[i + 1]];
			cloths[i].flags &= ~0x10;
			System.arraycopy(cloths[i].getBounds(), 0, oldPolyBounds[i], 0, 4);
		}
		int discCount = hitBodies[0];
		Contact[] discs = new Contact[discCount];
		int[][] oldBodyBounds = new int[discCount][4];
		for (int i = 0; i < discCount; i++)
		{
			discs[i] = bodies[hitBodies[i + 1]];
			System.arraycopy(discs[i].getBounds(), 0, oldBodyBounds[i], 0, 4);
		}
		// Per-step flags go first, so what the units read after the step is this step's contact.
		for (int i = 0; i < polyCount; i++)
		{
			clearStepFlags(cloths[i].particles);
			clearStepFlags(cloths[i].finalParticles);
		}
		for (int i = 0; i < discCount; i++)
		{
			discs[i].particle.flags &= ~0xc3;
		}
		for (int i = 0; i < polyCount; i++)
		{
			integrate(cloths[i].particles);
			integrate(cloths[i].finalParticles);
		}
		for (int i = 0; i < discCount; i++)
		{
			integrate(discs[i].particle);
		}
		for (int i = 0; i < polyCount; i++)
		{
			solveSprings(cloths[i]);
			collideTerrain(cloths[i]);
			cloths[i].boundsDirty = true;
		}
		for (int i = 0; i < polyCount; i++)
		{
			for (int j = i + 1; j < polyCount; j++)
			{
				if (MathUtil.overlaps(cloths[i].getBounds(), cloths[j].getBounds()))
				{
					boolean a = collidePolygons(cloths[i], cloths[j]);
					boolean b = collidePolygons(cloths[j], cloths[i]);
					if (a || b)
					{
						cloths[i].boundsDirty = true;
						cloths[j].boundsDirty = true;
						GameSession.collide(cloths[i], cloths[j]);
					}
				}
			}
		}
		for (int i = 0; i < discCount; i++)
		{
			if ((discs[i].particle.flags & 0x10) == 0)
			{
				collideDisc(discs[i], cloths);
			}
		}
		// Keep the grids current and the cloths' caches fresh.
		for (int i = 0; i < polyCount; i++)
		{
			Cloth c = cloths[i];
			c.boundsDirty = true;
			c.invalidateCache();
			int mode = 0;
			for (int k = 0; k < c.particles.length; k++)
			{
				mode |= c.particles[k].flags & 0x3;
			}
			c.mode = mode;
			int[] o = oldPolyBounds[i];
			int[] n = c.getBounds();
			polygonIndex.moveBlocker(c.generation, o[0], o[1], o[2], o[3], n[0], n[1], n[2], n[3]);
		}
		for (int i = 0; i < discCount; i++)
		{
			Contact d = discs[i];
			d.moved = true;
			int[] o = oldBodyBounds[i];
			int[] n = d.getBounds();
			bodyIndex.moveBlocker(d.index, o[0], o[1], o[2], o[3], n[0], n[1], n[2], n[3]);
		}
		dispatch();
	}

	private static void clearStepFlags(Particle[] particles)
	{
		if (particles == null)
		{
			return;
		}
		for (int i = 0; i < particles.length; i++)
		{
			particles[i].flags &= ~0xc3;
		}
	}

	private void integrate(Particle[] particles)
	{
		if (particles == null)
		{
			return;
		}
		for (int i = 0; i < particles.length; i++)
		{
			integrate(particles[i]);
		}
	}

	/**
	 * Verlet: the step since the last frame, slightly damped so falls reach about 8 pixels a frame,
	 * plus the velocity collected this frame and gravity. Pinned and gone particles stay put. A
	 * particle shared by a cloth and a disc (a crate's centre) moves once a step.
	 */
	private void integrate(Particle p)
	{
		if ((p.flags & 0x80) != 0)
		{
			return;
		}
		p.flags |= 0x80;
		if (p.mass != Integer.MAX_VALUE && (p.flags & 0x10) == 0)
		{
			int vx = (p.position.x - p.correction.x) * 1016 >> 10;
			int vy = (p.position.y - p.correction.y) * 1016 >> 10;
			p.correction.x = p.position.x;
			p.correction.y = p.position.y;
			p.position.x += vx + p.velocity.x;
			p.position.y += vy + p.velocity.y + gravity;
		}
		p.velocity.x = 0;
		p.velocity.y = 0;
	}

	/**
	 * Springs of the outline repeat times, the inner joints (a broken one is released and reported),
	 * then the sticky buffer, whose broken springs drop their flags and leave it. A cloth with an area
	 * first pushes its outline out by the area it lacks, spread over the perimeter; aiming a quarter
	 * above the built area keeps the outline taut, so a body keeps its round shape under gravity.
	 */
	private void solveSprings(Cloth cloth)
	{
		if ((cloth.flags & 0x4) != 0 && cloth.perimeter > 0)
		{
			inflate(cloth);
		}
		// Alternate passes run the springs in opposite orders, so the order leaves no creep.
		int count = cloth.constraints.length;
		for (int r = 0; r < cloth.repeat; r++)
		{
			for (int i = 0; i < count; i++)
			{
				cloth.constraints[(r & 1) == 0 ? i : count - 1 - i].solve(false);
			}
		}
		if (cloth.finalConstraints != null)
		{
			for (int i = 0; i < cloth.finalConstraints.length; i++)
			{
				Constraint joint = cloth.finalConstraints[i];
				if (joint != null && joint.solve(true))
				{
					joint.release();
					cloth.finalConstraints[i] = null;
					events.addElement(new Object[] { new int[] { EVENT_BODY_MOVED, 0, 0 }, cloth, null });
				}
			}
		}
		for (int i = 0; i < cloth.bufferCount; i++)
		{
			Constraint spring = cloth.springBuffer[i];
			if (spring.solve(true))
			{
				spring.clearFlags();
				cloth.springBuffer[i] = cloth.springBuffer[--cloth.bufferCount];
				cloth.springBuffer[cloth.bufferCount] = null;
				i--;
			}
		}
	}

	private static void inflate(Cloth cloth)
	{
		int area = cloth.computeArea();
		int lost = cloth.area + (cloth.area >> 2) - (area < 0 ? -area : area);
		if (lost <= 0)
		{
			return;
		}
		// Moving every edge out by h gains about perimeter * h of area. Each particle moves along
		// the turned chord of its neighbours, which sums to no push and no turn on the body.
		int n = cloth.particles.length;
		long scale = ((long) lost << 19) * n / ((long) cloth.perimeter * cloth.perimeter);
		if (area < 0)
		{
			scale = -scale;
		}
		// All pushes come from the outline as it was, so no particle sees a neighbour moved first.
		int[] push = new int[n << 1];
		for (int i = 0; i < n; i++)
		{
			Vec2 prev = cloth.particles[(i + n - 1) % n].position;
			Vec2 next = cloth.particles[(i + 1) % n].position;
			push[i << 1] = (int) ((next.y - prev.y) * scale >> 10);
			push[(i << 1) + 1] = (int) ((prev.x - next.x) * scale >> 10);
		}
		for (int i = 0; i < n; i++)
		{
			if (cloth.particles[i].mass != Integer.MAX_VALUE)
			{
				cloth.particles[i].position.x += push[i << 1];
				cloth.particles[i].position.y += push[(i << 1) + 1];
			}
		}
	}

	/**
	 * Particles against the solid cells and the beam shapes, then the outline's edges against the
	 * cells' corners. A sticky cloth (flag 1) anchors a touching particle where it touched.
	 */
	private void collideTerrain(Cloth cloth)
	{
		Particle[] ps = cloth.particles;
		carried = 0;
		for (int i = 0; i < ps.length; i++)
		{
			Particle p = ps[i];
			if ((p.flags & 0x10) != 0)
			{
				continue;
			}
			int x = p.position.x >> gridShift;
			int y = p.position.y >> gridShift;
			Vec2[] nodes = solidNodes(x, y);
			if (nodes != null)
			{
				int fromX = p.correction.x, fromY = p.correction.y;
				Vec2 n = projectOntoChain(p, nodes, p.position.x - (x << gridShift), p.position.y - (y << gridShift), cloth.unit);
				if (n != null && !n.isZero())
				{
					grip(p, n, fromX, fromY, cloth.unit);
					touchTerrain(cloth, p, x, y);
				}
			}
			collideBeams(p, 0, cloth.unit, cloth);
		}
		carry(ps, carried);
		carry(cloth.finalParticles, carried);
		for (int i = 0, j = ps.length - 1; i < ps.length; j = i++)
		{
			Particle a = ps[j], b = ps[i];
			int x0 = (a.position.x < b.position.x ? a.position.x : b.position.x) >> gridShift;
			int x1 = (a.position.x < b.position.x ? b.position.x : a.position.x) >> gridShift;
			int y0 = (a.position.y < b.position.y ? a.position.y : b.position.y) >> gridShift;
			int y1 = (a.position.y < b.position.y ? b.position.y : a.position.y) >> gridShift;
			for (int x = x0; x <= x1; x++)
			{
				for (int y = y0; y <= y1; y++)
				{
					Vec2[] nodes = solidNodes(x, y);
					int ox = x << gridShift, oy = y << gridShift;
					if (nodes != null && resolveEdgeCollision(a, b, nodes, a.position.x - ox, a.position.y - oy, b.position.x - ox, b.position.y - oy, cloth.unit, false))
					{
						touchTerrain(cloth, a, x, y);
						touchTerrain(cloth, b, x, y);
					}
				}
			}
		}
	}

	/**
	 * Friction: takes back the share (strength in 1024ths) of this step's slide along the surface
	 * with this normal, measured from where the particle was.
	 */
	private static void grip(Particle p, Vec2 n, int fromX, int fromY, int strength)
	{
		int slide = (int) ((long) (p.position.x - fromX) * -n.y + (long) (p.position.y - fromY) * n.x >> 10);
		slide = slide * strength >> 10;
		int dx = (int) ((long) n.y * slide >> 10), dy = (int) ((long) -n.x * slide >> 10);
		p.position.x += dx;
		p.position.y += dy;
		p.correction.x += dx;
		p.correction.y += dy;
	}

	private void touchTerrain(Cloth cloth, Particle p, int x, int y)
	{
		p.flags |= 0x3;
		if ((cloth.flags & 0x9) == 0x9 && (p.flags & 0x8) == 0 && cloth.tryAddSpring(new Constraint(p, new Vec2(p.position), 512, 10240, 0)))
		{
			p.flags |= 0x8;
		}
		for (int i = events.size() - 1; i >= 0; i--)
		{
			Object[] e = (Object[]) events.elementAt(i);
			int[] at = (int[]) e[0];
			if (e[1] == cloth && at[0] == EVENT_TILE_ENTERED && at[1] == x && at[2] == y)
			{
				return;
			}
		}
		events.addElement(new Object[] { new int[] { EVENT_TILE_ENTERED, x, y }, cloth, null });
	}

	/**
	 * A point (radius 0, against the shape from inside) or a disc against the beam shapes around it.
	 */
	private boolean collideBeams(Particle p, int radius, int strength, Cloth cloth)
	{
		if (linkIndex == null || linkCount == 0)
		{
			return false;
		}
		Collider touched = null;
		int[] box = { p.position.x - radius, p.position.y - radius, p.position.x + radius, p.position.y + radius };
		int[] found = linkIndex.findBlocked(-1, linkCount, box);
		for (int k = 1; k <= found[0]; k++)
		{
			Collider shape = links[found[k]];
			int px = p.position.x - shape.position.x;
			int py = p.position.y - shape.position.y;
			Vec2 n = radius == 0 ? projectOntoChain(p, shape.vertices, px, py, strength) : projectOntoPolyline(p, radius, shape.vertices, px, py, strength);
			if (n != null && !n.isZero())
			{
				p.flags |= 0x3;
				touched = shape;
			}
		}
		if (touched == null)
		{
			return false;
		}
		// What rests on a beam goes along with its sideways move, a cloth as a whole (collideTerrain);
		// its push does the rest.
		carried = session.beams[touched.id].moved.x;
		if (cloth == null)
		{
			p.position.x += carried;
			p.correction.x += carried;
		}
		else if ((cloth.flags & 0x9) == 0x9 && (p.flags & 0x8) == 0)
		{
			Vec2 anchor = new Vec2(p.position);
			if (cloth.tryAddSpring(new Constraint(p, anchor, 512, 10240, 0)))
			{
				p.flags |= 0x8;
				// The anchor rides on the beam, so what sticks to it goes along.
				touched.addChild(anchor);
			}
		}
		return true;
	}

	/** The sideways move of the last beam a particle rested on. */
	private int carried;

	private static void carry(Particle[] particles, int dx)
	{
		for (int i = 0; particles != null && i < particles.length; i++)
		{
			particles[i].position.x += dx;
			particles[i].correction.x += dx;
		}
	}

	/**
	 * A disc against the solid cells and beams it overlaps, then against the cloths near it but its
	 * own. A locked disc (debris) meets only the terrain and reports nothing.
	 */
	private void collideDisc(Contact d, Cloth[] cloths)
	{
		Particle p = d.particle;
		int r = d.halfWidth;
		int x0 = p.position.x - r >> gridShift, x1 = p.position.x + r >> gridShift;
		int y0 = p.position.y - r >> gridShift, y1 = p.position.y + r >> gridShift;
		// A pinned disc (a boss or its column) stands where it was put and does not meet the terrain.
		for (int x = x0; x <= x1 && p.mass != Integer.MAX_VALUE; x++)
		{
			for (int y = y0; y <= y1; y++)
			{
				Vec2[] nodes = solidNodes(x, y);
				if (nodes == null)
				{
					continue;
				}
				Vec2 n = projectOntoPolyline(p, r, nodes, p.position.x - (x << gridShift), p.position.y - (y << gridShift), 1024);
				if (n != null && !n.isZero())
				{
					p.flags |= 0x3;
					if (!d.locked)
					{
						events.addElement(new Object[] { new int[] { EVENT_TILE_HIT, x, y }, null, d });
					}
				}
			}
		}
		collideBeams(p, r, 1024, null);
		if (d.locked)
		{
			return;
		}
		for (int i = 0; i < cloths.length; i++)
		{
			if (d.owner != cloths[i].owner && MathUtil.overlaps(cloths[i].getBounds(), d.getBounds()) && pushDisc(d, cloths[i]))
			{
				cloths[i].boundsDirty = true;
				events.addElement(new Object[] { new int[] { EVENT_HIT, 0, 0 }, cloths[i], d });
			}
		}
	}

	/**
	 * Pushes a disc out of a cloth's outline, the lighter side taking more of the push; the
	 * cloth's share goes to its particle nearest the disc.
	 */
	private static boolean pushDisc(Contact d, Cloth cloth)
	{
		Particle p = d.particle;
		int n = cloth.particles.length;
		Vec2[] outline = new Vec2[n + 1];
		for (int i = 0; i < n; i++)
		{
			outline[i] = cloth.particles[i].position;
		}
		outline[n] = outline[0];
		int ox = p.position.x, oy = p.position.y;
		Vec2 normal = projectOntoPolyline(p, d.halfWidth, outline, ox, oy, 0);
		if (normal == null || normal.isZero())
		{
			return false;
		}
		int dx = p.position.x - ox, dy = p.position.y - oy;
		// From outside, a disc reaches in by its radius at most; a deeper push is the far side's.
		if (MathUtil.hypot(dx, dy) > d.halfWidth && !cloth.containsPoint(new Vec2(ox, oy)))
		{
			p.position.x = ox;
			p.position.y = oy;
			return false;
		}
		Particle nearest = cloth.particles[0];
		long best = Long.MAX_VALUE;
		for (int i = 0; i < n; i++)
		{
			long dist = cloth.particles[i].position.difference(new Vec2(ox, oy)).lengthSquaredExact();
			if (dist < best)
			{
				best = dist;
				nearest = cloth.particles[i];
			}
		}
		int share = nearest.mass == Integer.MAX_VALUE || p.mass == 0 ? 1024 : p.mass == Integer.MAX_VALUE ? 0 : (int) (((long) nearest.mass << 10) / ((long) nearest.mass + p.mass));
		p.position.x = ox + (dx * share >> 10);
		p.position.y = oy + (dy * share >> 10);
		if (nearest.mass != Integer.MAX_VALUE)
		{
			nearest.position.x -= dx * (1024 - share) >> 10;
			nearest.position.y -= dy * (1024 - share) >> 10;
		}
		p.flags |= 0x41;
		nearest.flags |= 0x1;
		return true;
	}

	/**
	 * Runs the step's callbacks on the session, skipping cloths and bodies removed meanwhile.
	 */
	private void dispatch()
	{
		Object[][] queued = new Object[events.size()][];
		events.copyInto(queued);
		events.removeAllElements();
		for (int i = 0; i < queued.length; i++)
		{
			Object[] e = queued[i];
			Cloth cloth = (Cloth) e[1];
			Contact contact = (Contact) e[2];
			if (polygons == null || (cloth != null && (cloth.generation >= polygonCount || polygons[cloth.generation] != cloth)) || (contact != null && (contact.index >= bodyCount || bodies[contact.index] != contact)))
			{
				continue;
			}
			int[] at = (int[]) e[0];
			switch (at[0])
			{
				case EVENT_TILE_ENTERED:
					session.onTileEntered(cloth, at[1], at[2]);
					break;
				case EVENT_TILE_HIT:
					session.onTileHit(contact, at[1], at[2]);
					break;
				case EVENT_HIT:
					session.onHit(cloth, contact);
					break;
				case EVENT_BODY_MOVED:
					session.onBodyMoved(cloth);
					break;
			}
		}
	}
}
