/*
 * Two public untyped Vectors, pending and active, held as a lib.model.Holder with no logic.
 */
package unnamed;

import java.util.Vector;

final class TaskQueues implements lib.model.Holder {
    
    
    public Vector pending = new Vector();
    
    public Vector active = new Vector();
    
    
    
    
    public TaskQueues() {}  
}
