package com.belraria.oasis.util;

import java.lang.ref.WeakReference;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

/**
 * Keeps recent records in a ring. A record at or above pushLevel flushes this handler and every
 * other live instance to their targets.
 */
public class PmMemoryHandler extends Handler {
    /**
     * Weak references let unused handlers be collected. Cleared entries are pruned during
     * pushOthers.
     */
    private static Set<WeakReference<PmMemoryHandler>> allInstances = null;
    private final LogRecord buf[];
	private int pushLevel;
    /**
     * n can exceed buf.length. It only tells whether the ring has wrapped since the last push.
     */
    private int     n = 0; /* number of log records since reset */
    private int     p = 0; /* pointer to insert log record */
    private final Handler target;

    
    /**
     * Creates a Handler which stores a ring of records and "pushes" them to the target Handler when one of the
     * records has a sufficiently high level.
     * 
     * When the PmMemoryHandler is pushed, ALL currently-active PmMemoryHandlers are also pushed. This is useful when
     * many different threads are doing the same thing and only one of them has an error.
     * 
     * @param target The target Handler to log the message at.
     * @param numRecs The number of records to save
     * @param pushLevel the level to trigger a push
     * @return The PmMemoryHandler
     */
    
    public static synchronized PmMemoryHandler createMemoryHandler(Handler target, int numRecs, Level pushLevel) {
    	PmMemoryHandler newHandler = new PmMemoryHandler(target, numRecs, pushLevel);
    	if (allInstances == null) {
    		allInstances = new HashSet<WeakReference<PmMemoryHandler>>();
    	}
    	allInstances.add(new WeakReference<PmMemoryHandler>(newHandler));
    	return newHandler;
    }
    
    /**
     * Change the push level
     */
    private void setPushLevel(Level level) {
    	if (level != null)
    		pushLevel = level.intValue();
    }
    
    /**
     * Creates an PmMemoryHandler which stores a ring of records and "pushes" them to the target Handler when one of the
     * records has a sufficiently high level.
     * 
     * When the MemoryHandler is pushed, ALL currently-active MemoryHandlers are also pushed. This is useful when
     * many different threads are doing the same thing and only one of them has an error.
     * 
     * This constructor is private. Use createMemoryHandler above to create a pm memory handler.
     * 
     * @param target The target Handler to log the message at.
     * @param numRecs The number of records to save
     * @param pushLevel the level to trigger a push
     */
    private PmMemoryHandler(Handler target, int numRecs, Level pushLevel) {
    	// Requires a target, at least one slot and a push level.
    	if (target == null || numRecs <= 0 || pushLevel == null) {
    		throw new IllegalArgumentException();
    	}
        buf = new LogRecord[numRecs];
        setPushLevel(pushLevel);
        this.target = target;
    }

    /**
     * {@inheritDoc}
     * Store a LogRecord in the ring buffer.
     */
    @Override
    public void publish(LogRecord record) {
        // one lock for all instances, since a push reaches every other handler's ring
        synchronized (PmMemoryHandler.class) {
            buf[p] = record;
            // Once the ring is full, the oldest slot is overwritten. Example: length 3 after 4
            // records leaves p=1, with buf[0] holding the 4th.
            p = (p + 1) % buf.length;
            n++;
            if (record.getLevel().intValue() >= pushLevel) {
                // The other handlers are pushed first, then this one, all under the one class
                // lock.
                pushOthers();
                push();
            }
        }
    }

    private void pushOthers() {
    	 // walk through the weak references, check to see if there is an object associated with it
    	 // if so, and the object is NOT this object call the push method
    	 for (final Iterator<WeakReference<PmMemoryHandler>> it = allInstances.iterator(); it.hasNext(); ) {
    		 final PmMemoryHandler m = it.next().get();
    		 if (m == null) {
    			 // no object here anymore
    			 it.remove();
    		 } else if (m != this) {
    			 // call the push on the other object
    			 m.push();
    		 }
    	 }
    }
    
    /**
     * Push any buffered output to the target Handler. The buffer is then cleared.
     */
    public void push() {
        synchronized (PmMemoryHandler.class) {
            // Before wrapping, records sit in slots 0..p-1. After wrapping, the oldest is at p. In
            // the example above, the order is buf[1], buf[2], buf[0].
            if (n < buf.length) {
                for (int i = 0; i < p; i++) {
                    target.publish(buf[i]);
                }
            } else {
                for (int i = p; i < buf.length; i++) {
                    target.publish(buf[i]);
                }
                for (int i = 0; i < p; i++) {
                    target.publish(buf[i]);
                }
            }
            // Old entries stay in the array but are never published again: once n reaches
            // buf.length, every slot has been rewritten since this reset.
            n = 0;
            p = 0;
        }
    }

    /**
     * Causes a flush on the target Handler. Note that the current contents of the ring buffer are not pushed. To push
     * the ring buffer, see push.
     */
    @Override
    public void flush() {
        // Buffered records stay buffered; only the target is flushed.
        target.flush();
    }

    /**
     * Push any buffered output and close the target Handler. The buffer is then cleared.
     */
    @Override
    public void close() throws SecurityException {
        // Pushes first so buffered records reach the target before it closes.
        push();
        target.close();
    }
}
