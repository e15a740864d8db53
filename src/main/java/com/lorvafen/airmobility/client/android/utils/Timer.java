package com.lorvafen.airmobility.client.android.utils;

public abstract class Timer extends Thread {


    //region data members
    protected boolean m_continue                  = true;
    protected int     m_iTimeUnit                      ;
    protected int     m_iTimeInterval                  ;
    protected Integer m_initialWaitQuantityInteger     ;
    protected Integer m_initialWaitUnitInteger         ;

    public    static final int MILLISECOND_UNIT = 0;
    public    static final int SECOND_UNIT      = 1;
    public    static final int MINUTE_UNIT      = 2;
    public    static final int HOUR_UNIT        = 3;
    public    static final int DAY_UNIT         = 4;

    /**
     * Milliseconds per unit, indexed by the *_UNIT constants: MINUTE_UNIT (2) gives 60000. A unit
     * outside 0 to 4 throws ArrayIndexOutOfBoundsException.
     */
    protected static final int[] m_iaUnitFactor = { 1, 1000, 60000, 3600000, 86400000 };
    public  static String[] m_saUnitNames = { "millisecond", "second", "minute", "hour", "day" };
    //endregion


    //region constructor
    public Timer(int iTimeUnit, int iTimeInterval) {
        m_iTimeUnit = iTimeUnit;
        m_iTimeInterval = iTimeInterval;
    }
    //endregion


    //region setInitialWait
    /**
     * Sets the time to wait before executing doInitialActions().
     *
     * @param iTimeUnit
     *             unit of measurement for time to wait
     * @param iTimeInterval
     *             length of time
     */

    public void setInitialWait(int iTimeUnit, int iTimeInterval) {
        m_initialWaitUnitInteger     = new Integer(iTimeUnit)    ;
        m_initialWaitQuantityInteger = new Integer(iTimeInterval);
    }
    //endregion


    //region run
    /**
     * {@inheritDoc}
     */

    @Override
    public void run() {

        // do initial wait
        if ( m_initialWaitUnitInteger != null && m_initialWaitQuantityInteger != null ) {
            synchronized(this) {

                try {
                    // Waiting on this lets terminate() cut the wait short. A zero wait lasts until
                    // notified; a negative one throws IllegalArgumentException.
                    wait( getMilliseconds(m_initialWaitUnitInteger.intValue(), m_initialWaitQuantityInteger.intValue()) );
                }
                catch ( InterruptedException ex ) {}

            }
        }

        // Runs even if terminate() came during the initial wait; the loop then never calls
        // doProcess().
        doInitialActions();

        while ( m_continue == true ) {
            doProcess();

            // Rechecked so a terminate() during doProcess() ends the loop without another wait.
            if ( m_continue == false ) {
                break;
            }

            synchronized(this) {

                try {
                    // The interval is read afresh each cycle, so setTimerInterval() applies from
                    // the next wait.
                    wait( getMilliseconds(m_iTimeUnit, m_iTimeInterval) );
                }
                catch ( InterruptedException ex ) {}

            }
        }

        doFinalActions();
    }
    //endregion


    //region doProcess
    protected abstract void doProcess();
    //endregion


    //region getMilliseconds
    /**
     * Converts a time value into milliseconds.
     *
     * @param iTimeUnit
     *             unit of measurement for time
     * @param iTimeInterval
     *             length of time
     *
     * @return milliseconds
     */

    public static long getMilliseconds(int iTimeUnit, int iTimeInterval) {
        // Widened to long before multiplying: 30 days is 2592000000 ms, past the int maximum.
        return ( (long) m_iaUnitFactor[iTimeUnit] * iTimeInterval );
    }
    //endregion


    //region setTimerInterval
    /**
     * Sets the timer's wait interval.
     *
     * @param iTimeUnit
     *            time unit (Timer.MILLISECOND_UNIT, Timer.SECOND_UNIT, Timer.MINUTE_UNIT,
     *            Timer.HOUR_UNIT, Timer.DAY_UNIT)
     * @param iTimeInterval
     *             time measured in the specified time unit
     */

    public void setTimerInterval(int iTimeUnit, int iTimeInterval) {
        m_iTimeUnit     = iTimeUnit    ;
        m_iTimeInterval = iTimeInterval;
    }
    //endregion


    //region terminate
    /**
     * Terminates the timer.
     */

    public void terminate() {
        // The flag is set before notifying so the woken thread leaves the loop.
        m_continue = false;

        synchronized(this) {
            notify();
        }
    }
    //endregion


    //region doInitialActions
    public void doInitialActions() {}
    //endregion


    //region doFinalActions
    public void doFinalActions() {}
    //endregion

}
