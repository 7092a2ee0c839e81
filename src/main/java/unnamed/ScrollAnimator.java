/*
 * Scrolls a WrappedTextItem's text by one pixel every 50 ms while the item's state is 1 or 2,
 * repainting the item's bounds after each step.
 */
package unnamed;

final class ScrollAnimator implements Runnable {
   private final WrappedTextItem target;

   ScrollAnimator(WrappedTextItem target) {
      this.target = target;
   }

   public final void run() {
      int[] bounds = this.target.app.getBounds().getValues();

      while(this.target.state == 2 || this.target.state == 1) {
         // Past the content length, the offset restarts at minus the item's height when wrapping,
         // or minus its width otherwise.
         if (this.target.scrollOffset <= this.target.contentLength) {
            ++this.target.scrollOffset;
         } else if (this.target.wrap) {
            this.target.scrollOffset = -bounds[3];
         } else {
            this.target.scrollOffset = -bounds[2];
         }

         this.target.host.repaintArea(bounds[0], bounds[1], bounds[2] + 1, bounds[3] + 2);

         try {
            Thread.sleep(50L);
         } catch (InterruptedException e) {
            e.printStackTrace();
         }
      }

   }
}
