/*
 * A fixed-size ring of slots that one writer fills while each thread keeps its own read position,
 * keyed by the Thread object. put advances a shared write index and, on wrapping, flags every
 * registered reader. get and hasNew register a missing caller lazily, and init registers it
 * explicitly. finish forgets the caller's position.
 */
package quasalor.protocol.common.lw3;

import java.util.HashMap;

/**
 * Thread safe circular buffer that keeps track, per thread, of whether the thread has read the new
 * data or not.
 */

public class CircularBuffer<T>{
    private T[] buffer;
    private int currentIndex;
    private boolean firstUse;
    private HashMap<Object, Index> map;
    
    public CircularBuffer(int size) {
        currentIndex = 0;
        buffer = (T[]) new Object[size];
        map = new HashMap<Object, Index>();
        firstUse = true;
    }
    
    public synchronized void put(T input) {
        buffer[currentIndex] = input;
        currentIndex++;
        // With size 3, writing slot 2 makes the index 3, so it resets to 0 and every reader is
        // marked wrapped.
        if (currentIndex >= buffer.length) {
            currentIndex = 0;
            for (Index item : map.values()) {
                item.wrapped = true;
            }
        }
    }
    
    private Index getIndex() {
        Index ret = null;
        if (map.containsKey(Thread.currentThread())) {
            ret = map.get(Thread.currentThread());
        }
        else {
            // Only the first thread ever registered starts at slot 0; later readers start at the
            // current write index.
            ret = new Index((firstUse) ? 0 : currentIndex);
            if (firstUse) firstUse = false;
            map.put(Thread.currentThread(), ret);
        }
        return ret;
    }
    
    public synchronized T get() {
        Index index = getIndex();
        T ret = buffer[index.position++];
        // When the reader itself wraps, its wrapped flag clears, so it again compares directly
        // against currentIndex.
        if (index.position >= buffer.length) {
            index.position = 0;
            index.wrapped = false;
        }
        return ret;
    }
    
    public synchronized boolean hasNew() {
        Index index = getIndex();
        // A position behind the write index means unread data; otherwise there is new data only if
        // the writer wrapped since.
        if (index.position < currentIndex) {
            return true;
        }
        else if ((index.position >= currentIndex) && index.wrapped) {
            return true;
        }
        else return false;
    }
 
    public synchronized void init() {
        if (!map.containsKey(Thread.currentThread())) {
            map.put(Thread.currentThread(), new Index(firstUse ? 0 : currentIndex));
            if (firstUse) firstUse = false;
        }
    }
    
    public synchronized void finish() {
        map.remove(Thread.currentThread());
    }
    
    @Override
    public synchronized void finalize() {
        map.clear();
    }
    
    private class Index {
        private int position;
        private boolean wrapped;
        
        public Index(int position) {
            this.position = position;
            this.wrapped = false;
        }
    }
}
