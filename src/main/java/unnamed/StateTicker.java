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
            // Does nothing unless the owner is grounded.
            if (owner.grounded) {
                owner.phase.clear();
                owner.phase.polygonCount = true;
                owner.phase.rebuild();
                owner.phase.extraLinks = true;
                
                if (owner.stance != null) {
                    
                    if (owner.stance.target != null) {
                        
                        owner.health.reset();
                        owner.health.activate();
                    }
                }
                
                if (owner.sprite != null) {
                    
                    owner.sprite.refresh();
                }
                
                
                
                // The animator updates when cooldown is 0, or when cooldown is 1 and the previous
                // stance's level is 1.
                if (owner.cooldown == 0
                    || owner.cooldown == 1 && owner.prevStance.level == 1)
                    owner.stance.animator.update();
                // These phase flags are set only for this pass and cleared before it ends.
                owner.phase.extraLinks = false;
                owner.phase.bodyCount = false;
                owner.phase.polygonCount = false;
                
                // Cooldown 1 reapplies the previous stance at its own level, while cooldown 0 with
                // stance code 6 finishes the animator.
                if (owner.cooldown == 1) {
                    
                    owner.prevStance.apply(owner.prevStance.level);
                } else if (owner.cooldown == 0
                           && owner.stance.code == 6) {
                    
                    owner.stance.animator.finish();
                }
            }
        } catch (Exception e) { }
    }
}
