package net.sf.dalrario.sageimdb;

/**
 * Base for background page fetches: run() wraps doUpdate() with the owner's in-progress counter,
 * so subclasses only parse and fill fields.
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
    }

    abstract void doUpdate() throws Exception;

    public void run()
    {
        obj.numBgUpdatesInProgress++;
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
        obj.numBgUpdatesInProgress--;
        obj.notifyWaiters();
    }
}
