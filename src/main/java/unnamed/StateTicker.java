package unnamed;

import game.engine.core.Core;

final class StateTicker implements Runnable {
    
    private Core owner;
    
    
    
    
    StateTicker(Core owner) {
        this(owner, (byte)0);
    }
    
    
    private StateTicker(Core owner, byte flags) {
        this.owner = owner;
    }
    
    
    @Override
    public final void run() {
        // Any exception is swallowed, so run never throws.
        try {
            // Does nothing unless the owner's loop is running.
            if (owner.running) {
                owner.view.resetHud();
                owner.view.fullRedraw = true;
                owner.view.resetScroll();
                owner.session.agent.suppressed = true;
                
                if (owner.session != null) {
                    
                    if (owner.session.units != null) {
                        
                        owner.session.agent.slowFrameCount = 0;
                        Core.lagging = false;
                    }
                }
                
                if (owner.session.units != null) {
                    
                    owner.session.units[owner.session.activeUnit].resetInput();
                }
                
                
                
                // The view repaints on the game screen (screenMode 0), or on the menu (screenMode 1)
                // while the menu is active.
                if (owner.screenMode == 0
                    || owner.screenMode == 1 && owner.menu.isActive())
                    owner.view.repaint();
                // These redraw flags are set only for this pass and cleared before it ends.
                owner.session.agent.suppressed = false;
                owner.view.fullRedraw = false;
                owner.view.fullRedraw = false;
                
                // The menu re-enters its own screen, while the game screen in state 6 (the paused
                // dialog) runs the view's paused update.
                if (owner.screenMode == 1) {
                    
                    owner.menu.setScreen(owner.menu.screen);
                } else if (owner.screenMode == 0
                           && owner.session.state == 6) {
                    
                    owner.view.updatePaused();
                }
            }
        } catch (Exception e) { }
    }
}
