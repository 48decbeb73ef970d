package net.sf.dalrario.sageimdb;

import java.awt.image.BufferedImage;

/**
 * A record read from a database: the fields that people and titles share, and the count of
 * background updates still filling it.
 */
public class DbObject
{
    public DbObjectRef ref;
    public String name;
    public String imdbUrl;
    public String trivia;
    public String quotes;
    public BufferedImage image;
    /**
     * waitForBgUpdates waits while this is above zero. A count raised and never lowered, or
     * lowered without notifyWaiters, leaves the waiter blocked.
     */
    public int numBgUpdatesInProgress;

    public DbObject(DbObjectRef ref)
    {
        this.ref = ref;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    /**
     * Wakes every waiting thread to recheck the count. It must follow each change that lowers the
     * count.
     */
    public synchronized void notifyWaiters()
    {
        notifyAll();
    }

    /**
     * Returns once no background update is filling this record.
     */
    public synchronized void waitForBgUpdates() throws InterruptedException
    {
        while (numBgUpdatesInProgress > 0)
            wait();
    }
}
