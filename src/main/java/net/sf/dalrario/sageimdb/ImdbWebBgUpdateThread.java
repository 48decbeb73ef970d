package net.sf.dalrario.sageimdb;

/**
 * Base for background page fetches: an update is counted on the owner when it is created, before
 * its thread starts, and run() uncounts it after doUpdate(), so subclasses only parse and fill
 * fields.
 */
abstract class ImdbWebBgUpdateThread extends Thread
{
    protected DbObject obj;
    protected ImdbWebObjectRef ref;

    protected ImdbWebBgUpdateThread(DbObject obj, ImdbWebObjectRef ref, String name)
    {
        super(name);
        this.obj = obj;
        this.ref = ref;
        synchronized (obj)
        {
            obj.numBgUpdatesInProgress++;
        }
    }

    abstract void doUpdate() throws Exception;

    public void run()
    {
        try
        {
            this.doUpdate();
        }
        catch (Exception e)
        {
            System.out.println("Exception in thread " + this.getName() + ": "
                    + e.toString());
        }
        // Reached whether or not doUpdate threw, since the catch swallows every Exception; waiters
        // are always notified.
        synchronized (obj)
        {
            obj.numBgUpdatesInProgress--;
            obj.notifyWaiters();
        }
    }
}
