/*
 * Carries the ArrayList<ReportEntry> type that StatsDispatch hands to Gson for engagement JSON.
 */
package uk.org.galrivio.xmds;

import java.util.ArrayList;

import data.ReportEntry;
import reflect.TypeHolder;

/**
 * Internal Class to marshall
 */
class LogEntryListType extends TypeHolder<ArrayList<ReportEntry>>
{
    public LogEntryListType() {}
}
