package unnamed;

final class Rect {
   private int left;
   private int top;
   private int width;
   private int height;

   final void setBounds(int x, int y, int w, int h) {
      left = x;
      top = y;
      width = w;
      height = h;
   }

   /**
    * Hit test widened by 5 on each side, inclusive at left - 5 and exclusive at right + 5.
    * Example: left 10 and width 20 accept 5..34.
    */
   final boolean containsX(int posX) {
      int var_boundingX1 = left-5;
      int var_boundingX2 = left+width+5;
      return var_boundingX1 <= posX && posX < var_boundingX2;
   }
   /**
    * Get whether the rectangle includes the point
    */
   final boolean contains(int posX, int posY) {
      int var_boundingY1 = top-5;
      int var_boundingY2 = top+height+5;
      return containsX(posX) && var_boundingY1 <= posY && posY < var_boundingY2;
   }
}
