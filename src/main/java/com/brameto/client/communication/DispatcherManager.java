package com.brameto.client.communication;

import com.brameto.support.exceptions.ErrorException;

import java.util.ArrayDeque;
import java.util.Collections;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Utility to remove all the dispatchers from the JVM.
 */
public class DispatcherManager
{
    /**
     * Add a new dispatcher to the set.
     */
    public static void add(Dispatcher dispatcher)
    {
        s_dispatcherSet.add(dispatcher);
    }

    /**
     * Remove a dispatcher from the set.
     */
    public static void remove(Dispatcher dispatcher)
    {
        s_dispatcherSet.remove(dispatcher);
    }

    /**
     * Stop all the dispatchers in the JVM, wait until they are completely stopped and close selectors.
     */
    private static void stopAll()
    {
        // Stop all the dispatchers.
        Queue<Dispatcher> dispatcherQueue = new ArrayDeque<Dispatcher>();
        // Every dispatcher is told to stop before waiting on any of them, so they shut down
        // together rather than one after another.
        for(Dispatcher dispatcher : s_dispatcherSet)
        {
            dispatcher.stop();
            dispatcherQueue.add(dispatcher);
        }
        // Clear all the dispatchers from the set.
        s_dispatcherSet.clear();
        // Wait until each dispatcher is stopped and close its selector.
        for (Dispatcher dispatcher : dispatcherQueue)
        {
            // A failure on one dispatcher is ignored so the remaining ones are still waited on and
            // their selectors closed.
            try
            {
                dispatcher.waitForStopped();
                dispatcher.closeSelector();
            }
            catch (ErrorException e) {
                // Ignore the exception.
            }
        }
    }

    /**
     * Registered once when the class loads. Dispatchers still in the set at JVM exit are stopped
     * by the hook.
     */
    static
    {
        // Register the stopAll() method in a shutdown hook.
        Runtime.getRuntime().addShutdownHook(new Thread()
        {
            @Override
            public void run()
            {
                stopAll();
            }
        });
    }
    /**
     * A set used to manage the instances of the dispatcher currently used by the JVM. Thread safe set.
     */
    private static final Set<Dispatcher> s_dispatcherSet
            = Collections.newSetFromMap(new ConcurrentHashMap<Dispatcher, Boolean>());
}
