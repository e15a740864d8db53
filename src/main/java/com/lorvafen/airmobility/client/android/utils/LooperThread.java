package com.lorvafen.airmobility.client.android.utils;

import android.os.Looper;

public class LooperThread extends Thread {


    //region data members
    private Looper m_looper;
    //endregion


    //region run
    /**
     * {@inheritDoc}
     */

    @Override
    public void run() {
        Looper.prepare();
        m_looper = Looper.myLooper();
        Looper.loop();
    }
    //endregion


    //region getLooper
    /**
     * Returns the looper for the thread.
     *
     * @return looper
     */

    public Looper getLooper() {
        // Blocks, polling every 30 ms and ignoring interrupts, until run() has prepared the
        // looper; never returns if the thread was not started.
        while ( m_looper == null ) {
            try {
                sleep(30);
            }
            catch( InterruptedException ex) {}
        }

        return m_looper;
    }
    //endregion


    //region terminate
    /**
     * Causes the looper to exit.
     */

    public void terminate() {
        try {
            // Does nothing if the looper is not yet ready.
            if ( m_looper != null ) {
                m_looper.quit();
            }
        }
        catch ( Throwable ignore ) {}
    }
    //endregion

}
