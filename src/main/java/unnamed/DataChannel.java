/*
 * Declares a named channel that is opened and closed, polled for readiness and remaining input,
 * read line by line, and written as bytes through a buffer transform, with an attachable listener.
 */
package unnamed;

import java.io.IOException;

public interface DataChannel {
    String getName();
    
    void open() throws IOException;
    
    boolean isReady();
    
    void close() throws IOException;
    
    void setListener(Listener reader);
    
    boolean hasMore() throws IOException;
    
    String readLine() throws IOException;
    
    byte[] transform(byte[] buffer) throws IOException;
    
    void write(byte[] buffer) throws IOException;
}
