package unnamed;

/**
 * fast 2D grid w/64-bit word indexed
 */
public final class BitGrid
{
    /**
     * per column and per row bit vectors of the blockers occupying them
     */
    private long[] colBits;
    /**
     * Each cell owns stride consecutive words. Bit (id mod 64) of word id/64 is set while blocker
     * id covers that column or row.
     */
    private long[] rowBits;

    /**
     * number of 64-bit words per cell
     */
    private int stride;

    /**
     * detected collisions (found by findCollisions)
     */
    private int[] collisionBuf;
    /**
     * collisions buffered for findBlocked
     */
    private int[] resultBuf;
    /**
     * Number of id bits per cell, stride*64. Ids up to paddedSize-1 fit.
     */
    private int paddedSize;
   
    /**
     * number of grid cells in X dimension
     */
    private int cellsX;
    /**
     * number of grid cells in Y dimension
     */
    private int cellsY;
  
    /**
     * create a new grid of the specified width and height
     * 
     * @param width  grid width
     * @param height grid height
     * @param span   the largest blocker id
     */
    public BitGrid(int width, int height, int span)
    {
        // height and width (in cells)
        int tmp;
        // Cells are 2^15 world units wide, and the count rounds up: width 70000 gives 2 cells plus
        // 1 for the remainder 4464, so 3.
        cellsX = (width >> 15);
        cellsY = (height >> 15);
        // add an extra cell as division rounds down.
        tmp = width % (1 << 15); if (tmp != 0) { cellsX++; }
        tmp = height % (1 << 15); if (tmp != 0 ) { cellsY++; }

        // derived stride and padded size
        this.stride = (span >> 6) + 1;
        // Span 100 gives stride 2 and 128 bits. Span 63 still fits in one word.
        this.paddedSize = stride << 6;

        // allocate cached arrays with space for potential paddings
        colBits = new long[cellsX * stride];
        rowBits = new long[cellsY * stride];
    
        // buffer to hold collisions. constant size
        resultBuf   = new int[paddedSize+1]; // +1 for count at [0]
        // Each id appears at most once per query, so paddedSize ids plus the count slot always
        // fit.
        collisionBuf = new int[paddedSize+1];
    }

    /**
     * update bit vectors for a range of occupied cells
     * 
     * @param id   id to set bit vector
     * @param minX lowest grid x
     * @param minY lowest grid y
     * @param maxX highest grid x
     * @param maxY highest grid y
     */
    private void setColumnBits(int id, int minX, int minY, int maxX, int maxY)
    {
        // sets the bit of the id for every cell covered by the given AABB

        // limit the range
        if (minX < 0) minX = 0;
        if (minY < 0) minY = 0;
        // A range lying wholly outside the grid ends with min above max after clamping, so the
        // loops below do nothing.
        if (maxX >= cellsX) maxX = cellsX - 1;
        if (maxY >= cellsY) maxY = cellsY - 1;

        // loop offsets
        int offsetX = minX * stride;
        int offsetY = minY * stride;

        // bit positions
        int cellSelectX = id >> 6;
        // Id 70 selects word 1, bit 6. Columns and rows are marked separately. Since a blocker
        // covers a rectangle, a cell is covered exactly when its column bit and row bit are both
        // set.
        long setBit = 1L << (id - (cellSelectX << 6));

        // loop to set X bit
        for (; minX <= maxX; minX++, offsetX += stride) colBits[offsetX + cellSelectX] |= setBit;
        // loop to set Y bit
        for (; minY <= maxY; minY++, offsetY += stride) rowBits[offsetY + cellSelectX] |= setBit;
    }
    
    /**
     * update bit vectors for a range of occupied cells
     * 
     * @param id   id to clear bit vector
     * @param minX lowest grid x
     * @param minY lowest grid y
     * @param maxX highest grid x
     * @param maxY highest grid y
     */
    private void clearColumnBits(int id, int minX, int minY, int maxX, int maxY)
    {
        // limit the range
        if (minX < 0) minX = 0;
        if (minY < 0) minY = 0;
        if (maxX >= cellsX) maxX = cellsX - 1;
        if (maxY >= cellsY) maxY = cellsY - 1;
 
        // loop offsets
        int offsetX = minX * stride;
        int offsetY = minY * stride;
       
        // bit positions
        int cellSelectX = id >> 6;
        // Same word and bit as in setColumnBits. Only the cells in the given range are cleared.
        long clearBit = ~(1L << (id - (cellSelectX << 6)));
       
        // loop to clear bit X
        for (; minX <= maxX; minX++, offsetX += stride) colBits[offsetX + cellSelectX] &= clearBit;
        // loop to clear bit Y
        for (; minY <= maxY; minY++, offsetY += stride) rowBits[offsetY + cellSelectX] &= clearBit;
    }
    
    /**
     * moves a blocker from its old AABB to a new one, updating the grid only if
     * the covered cells changed
     * 
     * @param id      blocker id
     * @param oldMinX lowest previous world x
     * @param oldMinY lowest previous world y
     * @param oldMaxX highest previous world x
     * @param oldMaxY highest previous world y
     * @param newMinX lowest new world x
     * @param newMinY lowest new world y
     * @param newMaxX highest new world x
     * @param newMaxY highest new world y
     */
    public final void moveBlocker(int id, int oldMinX, int oldMinY, int oldMaxX, int oldMaxY, int newMinX, int newMinY, int newMaxX, int newMaxY)
    {
        // skip if nothing has changed
        newMinX = newMinX >> 15;
        newMinY = newMinY >> 15;
        newMaxX = newMaxX >> 15;
        newMaxY = newMaxY >> 15;
        oldMinX = oldMinX >> 15;
        oldMinY = oldMinY >> 15;
        oldMaxX = oldMaxX >> 15;
        oldMaxY = oldMaxY >> 15;

        // Clearing before setting matters: cells shared by the old and new ranges end up set,
        // whereas the reverse order would erase them.
        if (newMinX != oldMinX || newMinY != oldMinY || newMaxX != oldMaxX || newMaxY != oldMaxY)
        {
            // clear the blocker from the old cells
            clearColumnBits(id, oldMinX, oldMinY, oldMaxX, oldMaxY);
            // set the blocker attribute on each grid cell specified
            setColumnBits(id, newMinX, newMinY, newMaxX, newMaxY);
        }
    }

    public final void setBlocker(int id, final int[] bounds)
    {
        // Bounds are minX, minY, maxX, maxY in world units.
        setColumnBits(id, bounds[0] >> 15, bounds[1] >> 15, bounds[2] >> 15, bounds[3] >> 15);
    }
    
    /**
     * return an exclusive array that is a list of IDs if blockers that contains
     * any possible occuld to the specified AABB
     * 
     * @param startID only ids greater than this are returned, -1 for all
     * @param mask    if zero, no ids are returned
     * @param bounds  AABB in world coordinates
     * @return the occuld list, with its count at index 0
     */
    public final int[] findBlocked(int startID, int mask, final int[] bounds)
    {
        // The returned array is shared and is overwritten by the next call, so copy it if it must
        // survive.
        int[] resultID = resultBuf;
        if (mask == 0 || stride == 0)
        {
            // there is nobody to collide with
        	resultBuf[0] = 0;
        	return resultID;
        }
        
        // limit to cell size
        final int minX = bounds[0] >> 15;
        final int minY = bounds[1] >> 15;
        final int maxX = bounds[2] >> 15;		
        final int maxY = bounds[3] >> 15;

        // limit the range
        final int x1 = (minX < 0) ? 0 : minX;
        final int y1 = (minY < 0) ? 0 : minY;
        final int x2 = (maxX >= cellsX) ? cellsX - 1 : maxX;
        final int y2 = (maxY >= cellsY) ? cellsY - 1 : maxY;

        //loop offsets
        int offsetX1 = x1 * stride;
        int offsetY1 = y1 * stride;
        int offsetX2 = x2 * stride;
        int offsetY2 = y2 * stride;
        
        // id to bit rotate
        long testBit;
        // bits of the start word at or below startID, which are skipped
        long idXMask;
        int idCounter = 0;
        int idCount = 0;
        int bitPos = 0;
        // For startID -1 this is -1, which matches no word, so every bit passes the filter below.
        int cellSelectX = startID >> 6;        
        if (startID == -1) 
        {
            idXMask = 0;
        }
        else 
        {
        	testBit = startID - (cellSelectX << 6);
            // Bits 0..testBit of the start word. Bit 63 is special because Java masks shift counts
            // to 6 bits, so 1L << 64 would be 1 and the mask 0.
            idXMask = (testBit == 63) ? 0xFFFFFFFFFFFFFFFFL : (1L << (testBit + 1)) - 1;
        }
   
        //extern loop for ID
        if (startID != -1) idCounter = cellSelectX;
        
        for (; idCounter != stride; idCounter++)
        {
            long colBitsShared = 0;
            long rowBitsShared = 0;

            // A bit survives the AND only if the blocker covers one of the query columns and one
            // of the query rows.
            for (int x = offsetX1, i = offsetX2; x <= i; x += stride)
                colBitsShared |= colBits[x + idCounter];
            
            for (int y = offsetY1, i = offsetY2; y <= i; y += stride)
                rowBitsShared |= rowBits[y + idCounter];

            colBitsShared &= rowBitsShared;
            
            while ( colBitsShared != 0)
            {
                // lowest set bit
                testBit = -colBitsShared & colBitsShared;

                // The startID filter applies only within its own word. Later words pass all bits.
                if ((testBit & idXMask) == 0 || idCounter != cellSelectX)
                {
                    bitPos = 0;

                    // Binary search for the bit index. For bit 40 the steps add 32 then 8, and the
                    // rest add nothing.
                    if ((0xFFFFFFFFL & testBit) == 0) bitPos = bitPos + 32;
                    if (((0x0000FFFFL << bitPos) & testBit) == 0) bitPos = bitPos + 16;
                    if (((0x000000FFL << bitPos) & testBit) == 0) bitPos = bitPos + 8;
                    if (((0x0000000FL << bitPos) & testBit) == 0) bitPos = bitPos + 4;
                    if (((0x00000003L << bitPos) & testBit) == 0) bitPos = bitPos + 2;
                    if (((0x00000001L << bitPos) & testBit) == 0) bitPos = bitPos + 1;

                    // The id is word * 64 + bit.
                    resultID[++idCount] = bitPos + (idCounter << 6);
                }
                
                // Clearing the bit makes the loop handle each set bit exactly once.
                colBitsShared ^= testBit;
            }
        }

        resultID[0] = idCount;

        return resultID;
    }

    /**
     * pre-processed cell offsets of the rectangles passed to findCollisions
     */
    private int[][] bbRect;
    
    /**
     * return an exclusive array that is a list of IDs if blockers that contains
     * any possible occuld to the specified blockers AABB
     * 
     * @param mask   if zero, no ids are returned
     * @param bounds AABBs in world coordinates
     * @return the occuld list, with its count at index 0
     */
    public final int[] findCollisions(int mask, int[][] bounds)
    {        
        if (mask == 0 || stride == 0)
        {
            // there is nobody to collide with
        	collisionBuf[0] = 0;
            // Shared buffer, overwritten by the next call. An empty bounds array yields count 0.
            return collisionBuf;
        }
        
        final int blockers = bounds.length;
        
        // Reused while the number of boxes stays the same. A different count reallocates.
        if(bbRect == null || blockers != bbRect.length) 
        {
        	bbRect= null;
        	bbRect = new int[blockers][4];
        }
        
        // limit to cell size
        for(int i = 0; i != blockers; i++)
        {
        	bbRect[i][0] = (bounds[i][0] >> 15);
        	bbRect[i][1] = (bounds[i][1] >> 15);
        	bbRect[i][2] = (bounds[i][2] >> 15);
        	bbRect[i][3] = (bounds[i][3] >> 15);
        	
        	// limit the range
        	bbRect[i][0] = (bbRect[i][0] < 0) ? 0 : bbRect[i][0];
        	bbRect[i][1] = (bbRect[i][1] < 0) ? 0 : bbRect[i][1];
        	bbRect[i][2] = (bbRect[i][2] >= cellsX) ? cellsX - 1 : bbRect[i][2];
        	bbRect[i][3] = (bbRect[i][3] >= cellsY) ? cellsY - 1 : bbRect[i][3];

        	//loop offsets
        	bbRect[i][0] *= stride;
        	bbRect[i][1] *= stride;	
        	bbRect[i][2] *= stride;	
        	bbRect[i][3] *= stride;	
        }  

        // id to bit rotate
        long testBit;
        int  idCount = 0;
        int  bitPos = 0;       
        
        //extern loop for ID
        for (int idCounter = 0; idCounter != stride; idCounter++)
        {
        	long maskShared = 0;
        	
            // create the shared bit for all broad bounds
            for(int i = 0; i != blockers; i++)
            {
                long colBitsShared = 0;
                long rowBitsShared = 0;

                for (int x = this.bbRect[i][0], j = this.bbRect[i][2]; x <= j; x += stride)
                    colBitsShared |= colBits[x + idCounter];
                
                for (int y = this.bbRect[i][1], j = this.bbRect[i][3]; y <= j; y += stride)
                    rowBitsShared |= rowBits[y + idCounter];
                
                // OR across boxes, so an id covering several boxes is listed once.
                maskShared |= colBitsShared & rowBitsShared;
            }          

            while (maskShared != 0)
            {
                // lowest set bit
                testBit = -maskShared & maskShared;

                if ((testBit & 0) == 0 || idCounter != -1)
                {
                    bitPos = 0;

                    if ((0xFFFFFFFFL & testBit) == 0) bitPos = bitPos + 32;
                    if (((0x0000FFFFL << bitPos) & testBit) == 0) bitPos = bitPos + 16;
                    if (((0x000000FFL << bitPos) & testBit) == 0) bitPos = bitPos + 8;
                    if (((0x0000000FL << bitPos) & testBit) == 0) bitPos = bitPos + 4;
                    if (((0x00000003L << bitPos) & testBit) == 0) bitPos = bitPos + 2;
                    if (((0x00000001L << bitPos) & testBit) == 0) bitPos = bitPos + 1;

                    collisionBuf[++idCount] = bitPos + (idCounter << 6);
                }
                
                maskShared ^= testBit;
            }
        }
       
        collisionBuf[0] = idCount;

        return collisionBuf;
    }
    
    /**
     * Clears the blocker with the specified id from the cells covered by the
     * given bounds.
     * 
     * @param id     blocker id
     * @param bounds AABB in world coordinates
     */
    public final void clearBlocker(int id, final int[] bounds)
    {
        // Only cells inside these bounds are cleared. Bits set from other bounds remain.
        clearColumnBits(id, bounds[0] >> 15, bounds[1] >> 15, bounds[2] >> 15, bounds[3] >> 15);
    }
}
