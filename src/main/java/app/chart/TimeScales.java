package app.chart;

import app.util.IndexedObject;

/**
 * Tick step tables for time axes: the length of each step in milliseconds
 * and in days.
 */
public abstract class TimeScales extends IndexedObject
{
    /** Duration of each time unit in milliseconds. */
    public static final double msec_per_unit[] =
    {
        1.0,          // msec
        1000.0,       // step 1: sec
        5000.0,       // step 2: 5 sec
        10000.0,      // step 3: 10 sec
        15000.0,      // step 4: 15 sec
        30000.0,      // step 5: 30 sec
        60000.0,      // step 6: 1 min
        300000.0,     // step 7: 5 min
        600000.0,     // step 8: 10 min
        900000.0,     // step 9: 15 min
        1800000.0,    // step 10: 30 min
        3600000.0,    // step 11: 1 hr
        7200000.0,    // step 12: 2 hr
        21600000.0,   // step 13: 6 hr
        43200000.0,   // step 14: 12 hr
        86400000.0,   // step 15: 1 day
        172800000.0,  // step 16: 2 days
        259200000.0,  // step 17: 3 days
        604800000.0,  // step 18: 1 week
        1296000000.0, // step 19: 15 days
        2592000000.0, // step 20: 1 month
        5184000000.0, // step 21:  2 month
        7776000000.0, // step 22: 3 months
       10368000000.0, // step 23: 4 months
       15724800000.0, // step 24: 6 months
       31536000000.0, // step 25: 1 year
        1.0
    };
    
    /** Duration of each time unit in days. */
    public static final double period1[] =
    {
        //  msec = 1 / (8.64 * 10^7)
        1.1574074074074074e-08, // msec
        1.1574074074074073e-05, // 1 / (24*60*60)
        5.787037037037037e-05, // 5 / (24*60*60)
        1.1574074074074075e-4, // 10 / (24*60*60)
        1.7361111111111112e-4, // 15 / (24*60*60)
        3.4722222222222224e-4, // 30 / (24*60*60)
        0.0006944444444444445, // 60 / (24*60*60)
        0.003472222222222222, // 5 * 60 / (24*60*60)
        0.006944444444444444, // 10 * 60 / (24*60*60)
        0.010416666666666666, //15 * 60 / (24*60*60)
        0.020833333333333332, // 30 * 60 / (24*60*60)
        0.041666666666666664, // 60 * 60 / (24*60*60)
        0.08333333333333333, // 2 * 60 * 60 / (24*60*60)
        0.25, // 6 * 60 * 60 / (24*60*60)
        0.5, // 12 * 60 * 60 / (24*60*60)
        1.0, // 1
        2.0,
        3.0,
        7.0,
        15.0,
        30.0,
        60.0,
        90.0,
        120.0,
        182.0,
        365.0,
        1.0
    };
}
