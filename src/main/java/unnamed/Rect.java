/*
 * Stores a rectangle and tests points against it with a margin of 5 added on every side.
 */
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

   final boolean containsX(int posX) {
      int leftEdge = left-5;
      int rightEdge = left+width+5;
      // Left edge inclusive, right edge exclusive: left 10 and width 20 accept 5 through 34.
      return leftEdge <= posX && posX < rightEdge;
   }
   /**
    * Get whether the rectangle includes the point
    */
   final boolean contains(int posX, int posY) {
      int topEdge = top-5;
      int bottomEdge = top+height+5;
      return containsX(posX) && topEdge <= posY && posY < bottomEdge;
   }
}
