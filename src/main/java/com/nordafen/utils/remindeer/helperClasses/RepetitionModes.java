/*
 * Lists the ways a remindeer can repeat, each tied to a fixed integer id that fromInteger maps
 * back to its mode.
 */
package com.nordafen.utils.remindeer.helperClasses;

/**
 * An enum for the repetition modes
 */
public enum RepetitionModes
{
    NOT_REPEATED(0), CUSTOM_TIME(1), DAILY(2), SELECTED_DAYS(3), WEEKLY(4), MONTHLY(5), YEARLY(6);
    
    final int id;
    
    RepetitionModes(int i)
    {
        id = i;
    }
    
    static public RepetitionModes fromInteger(int id)
    {
        // Checks ids 0 to 6 in turn; any other id, such as 9 or -1, falls back to NOT_REPEATED
        // instead of failing.
        return (id == NOT_REPEATED.id ? NOT_REPEATED :
                (id == CUSTOM_TIME.id ? CUSTOM_TIME :
                        (id == DAILY.id ? DAILY :
                                (id == SELECTED_DAYS.id ? SELECTED_DAYS :
                                        (id == WEEKLY.id ? WEEKLY :
                                                (id == MONTHLY.id ? MONTHLY :
                                                        (id == YEARLY.id ? YEARLY : NOT_REPEATED)))))));
    }
}
