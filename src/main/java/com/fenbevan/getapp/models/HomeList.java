/*
 * Holds the current user's events for a date window as the list itself, and derives from it the
 * views the home screen reads: confirmed days, not-declined days, a year list, declined and
 * unanswered events, the next event(s), per-day calendar states and search results. firstLoad
 * fixes the window on a background task, fills the list from EventDatabase, counts invites, builds
 * the day states and posts a FIRST_LOAD CallbackEvent on the bus. reLoad refills the list for the
 * same window and rebuilds every view. The list is refilled under the object's lock, and
 * processConfirmedEvents, setSelectedFilteredDate and eventSearch hold the same lock.
 */
package com.fenbevan.getapp.models;

import android.content.Context;
import android.os.AsyncTask;

import com.fenbevan.getapp.backend.BusProvider;
import com.fenbevan.getapp.backend.CalendarConstants;
import com.fenbevan.getapp.backend.EventDatabase;
import com.fenbevan.getapp.utils.AppUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class HomeList extends ArrayList<EventHome> {

    private final EventDatabase sqlManager;
    private final Person currentUser;
    private final Context context;
    /**
     * One DayHome per event per day, plus one placeholder day for each day with no event; rebuilt
     * as a new list by processConfirmedEvents.
     */
    private ArrayList<DayHome> confirmedEvents;
    private ArrayList<EventHome> confirmedNextEvents;
    private ArrayList<DayHome> notDeclinedEvents;
    private ArrayList<DayHome> notDeclinedEventsYear;
    private ArrayList<EventHome> notAnsweredEvents;
    private ArrayList<EventHome> declinedEvents;
    private Date startingFromDate;
    private Date endingDate;
    private EventHome confirmedNextEvent;
    private EventHome notDeclinedNextEvent;
    /**
     * One cell per day for 366 days from startingFromDate, filled by processDayStates and read by
     * dayState and dayColorState.
     */
    private ArrayList<DayHome> calendarStates;
    private Date selectedFilteredDate;
    private ArrayList<DayHome> searchedEvents;
    /**
     * Used as a number of months when the filter date is moved back, and multiplied by 30 to add
     * extra days in processConfirmedEvents.
     */
    private int lastPastDays;

    public Date getStartingFromDate() {
        return startingFromDate;
    }

    public HomeList(EventDatabase sqlManager, Person currentUser, Context context) {
        this.context = context;
        this.sqlManager = sqlManager;
        this.currentUser = currentUser;
        confirmedEvents = new ArrayList<>();
        confirmedNextEvents = new ArrayList<>();
        notDeclinedEvents = new ArrayList<>();
        notDeclinedEventsYear = new ArrayList<>();
        notAnsweredEvents = new ArrayList<>();
        declinedEvents = new ArrayList<>();
        searchedEvents = new ArrayList<>();
        calendarStates = new ArrayList<>();
    }

    public void setConfirmedNextEvent(EventHome confirmedNextEvent) {
        this.confirmedNextEvent = confirmedNextEvent;
    }

    public ArrayList<EventHome> getConfirmedNextEvents() {
        return confirmedNextEvents;
    }

    public void setConfirmedNextEvents(ArrayList<EventHome> confirmedNextEvents) {
        this.confirmedNextEvents = confirmedNextEvents;
    }

    public void setNotDeclinedNextEvent(EventHome notDeclinedNextEvent) {
        this.notDeclinedNextEvent = notDeclinedNextEvent;
    }

    public void setLastPastDays(int lastPastDays) {
        this.lastPastDays = lastPastDays;
    }

    public Date getSelectedFilteredDate() {
        return selectedFilteredDate;
    }

    /**
     * Moves the filter date back lastPastDays months and rebuilds the filtered views from that
     * date; it does not reload from the database or rebuild the calendar day states.
     */
    public synchronized void setSelectedFilteredDate(Date selectedFilteredDate) {
        this.selectedFilteredDate = selectedFilteredDate;
        Calendar cal = Calendar.getInstance();
        cal.setTime(selectedFilteredDate);
        // For example, 15 March with lastPastDays 2 gives 15 January as the lower bound.
        cal.add(Calendar.MONTH, -lastPastDays);
        Date dateFn = cal.getTime();
        processConfirmedEvents(dateFn);
        processNotDeclinedEvents(dateFn);
        processNotDeclinedEventsYear(dateFn);
        // Unanswered invites are always filtered from now, not from the shifted date.
        processNotAnsweredEvents(new Date());
        processDeclinedEvents(dateFn);
        // The three next-event steps read confirmedEvents and notDeclinedEvents, so they must run
        // after the process calls above.
        processConfirmedNextEvent();
        processConfirmedNextEvents();
        processNotDeclinedNextEvent();
    }

    public ArrayList<DayHome> getConfirmedEvents() {
        return confirmedEvents;
    }

    public ArrayList<EventHome> getDeclinedEvents() {
        return declinedEvents;
    }

    /**
     * Database work runs in doInBackground, and the bus post in onPostExecute runs on the main
     * thread once the list and day states are ready.
     */
    public void firstLoad(){
        AsyncTask<Void, Void, CallbackEvent> task;
        task = new AsyncTask<Void, Void, CallbackEvent>() {

            @Override
            protected CallbackEvent doInBackground(Void... params) {

                CallbackEvent cb = new CallbackEvent(CallbackEvent.RequestTypes.EVENTS_ALL,
                        CallbackEvent.ResultClass.FIRST_LOAD);


                // The window runs from 90 days before now; reLoad reuses it, so firstLoad must
                // have run before reLoad.
                startingFromDate = new Date(System.currentTimeMillis() - 90L * 24 * 60 * 60 * 1000);
                endingDate = new Date(System.currentTimeMillis() + 364L * 24 * 60 * 60 * 1000); // 364 days from now

                cb.setResult(sqlManager.getEventHomesForPerson(currentUser, startingFromDate, endingDate,null, context));
                cb.setOk(true);

                if (cb.isOk()) {
                    // Held while the list is refilled, as the main thread reads it under the same lock.
                    synchronized (HomeList.this) {
                        clear();
                        // The raw cast relies on getEventHomesForPerson returning a list of
                        // EventHome.
                        addAll((ArrayList) cb.getResult());
                    }
                    // Runs outside the lock and does one database count per event, and the counts
                    // are written into the same objects the list holds.
                    populateInvitesFiled(HomeList.this);
                }
                // Only the calendar states are built here; the filtered views are built when
                // setSelectedFilteredDate or reLoad runs.
                processDayStates();
                return cb;
            }

            @Override
            protected void onPostExecute(CallbackEvent result) {
                BusProvider.getBus().post(result);
                super.onPostExecute(result);
            }
        };
        task.execute();
    }


    /**
     * Iterates over a shallow clone, so the list can be refilled during the loop while the counts
     * still land on the shared EventHome objects.
     */
    private void populateInvitesFiled(HomeList homeList) {
        for (EventHome item:(HomeList)homeList.clone()) {
            item.setNumInvited(sqlManager.countOtherInvites(item));
        }
    }


    /**
     * Runs on the calling thread; reLoadAsync wraps it. A null selected date is replaced with
     * today before the filtered views are rebuilt, so later calls keep using that date.
     */
    public void reLoad(){
        ArrayList<EventHome> results = sqlManager.getEventHomesForPerson(currentUser, startingFromDate, endingDate, null, context);

        synchronized (this) {
            clear();
            addAll(results);
        }
        populateInvitesFiled(this);

        if (selectedFilteredDate == null)
            selectedFilteredDate = new Date();
        Calendar cal = Calendar.getInstance();
        cal.setTime(selectedFilteredDate);
        cal.add(Calendar.MONTH, -lastPastDays);
        Date dateFn = cal.getTime();

        processConfirmedEvents(dateFn);
        processNotDeclinedEvents(dateFn);
        processNotAnsweredEvents(new Date());
        processDeclinedEvents(dateFn);
        processNotDeclinedEventsYear(dateFn);
        processConfirmedNextEvent();
        processConfirmedNextEvents();
        processNotDeclinedNextEvent();
        processDayStates();

    }

    /**
     * Creates a fresh NONE cell for each of the 366 days from the start of startingFromDate's day,
     * then marks each cell by the kinds of event that start on that day.
     */
    private void processDayStates(){
        calendarStates = new ArrayList<>();

        Calendar target = AppUtils.toStartOfDayCalendar(startingFromDate);
        for (int i = 0; i < 366; i++) {
            DayHome item = new DayHome(target.getTime());
            item.setDayState(CalendarConstants.DisplayMode.NONE);
            calendarStates.add(item);
            target.add(Calendar.DATE, 1);
        }

        // Events that start outside the 366 cells get index -1 and are skipped.
        for (EventHome eventHome:(HomeList)this.clone()) {
            int dateIndex = calendarStates.indexOf(new DayHome(AppUtils.toStartOfDayCalendar(eventHome.getDateEventDate()).getTime()));
            // Once a day is EVENT_AND_AGENDA no further events are added to it, because its state
            // cannot change again.
            if ( dateIndex >= 0 && dateIndex < calendarStates.size() &&
                    calendarStates.get(dateIndex).getDayState() != CalendarConstants.DisplayMode.EVENT_AND_AGENDA){
                // GETAPP events and other events combine into EVENT_AND_AGENDA: a GETAPP event on
                // an AGENDA day, or a task on an EVENT day, moves the day to EVENT_AND_AGENDA, and
                // otherwise the day becomes EVENT or AGENDA.
                if (eventHome.getEventType() == CalendarConstants.ItemType.GETAPP){
                    calendarStates.get(dateIndex).setDayState(
                            calendarStates.get(dateIndex).getDayState() == CalendarConstants.DisplayMode.AGENDA ?
                                    CalendarConstants.DisplayMode.EVENT_AND_AGENDA :
                                    CalendarConstants.DisplayMode.EVENT);
                    calendarStates.get(dateIndex).addEvent(eventHome);
                } else {
                    calendarStates.get(dateIndex).setDayState(
                            calendarStates.get(dateIndex).getDayState() == CalendarConstants.DisplayMode.EVENT ?
                                    CalendarConstants.DisplayMode.EVENT_AND_AGENDA :
                                    CalendarConstants.DisplayMode.AGENDA);
                    calendarStates.get(dateIndex).addEvent(eventHome);
                }

            }
        }
    }

    /**
     * Posts HOMELIST_RELOADED on the bus from the main thread after the background reload
     * finishes.
     */
    public void reLoadAsync() {
        AsyncTask<Void, Void, Void> task;
        task = new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                reLoad();
                return null;
            }

            @Override
            protected void onPostExecute(Void result) {
                CallbackEvent cb = new CallbackEvent(CallbackEvent.RequestTypes.HOMELIST_RELOADED,
                        CallbackEvent.ResultClass.NULL);
                BusProvider.getBus().post(cb);
            }
        };
        task.execute();
    }

    /**
     * Builds a day-by-day list starting from the day before the filter date, with each matching
     * event wrapped in its own DayHome, so a day with two events gives two entries in a row.
     */
    public void processConfirmedEvents(Date filterDate){
        synchronized (this) {
            ArrayList<EventHome> tempList = new ArrayList<>();
            ArrayList<DayHome> confirmedDayEvents = new ArrayList<>();

            for (EventHome eventHome : this) {
                // Events that ended before that start are ignored.
                if (eventHome.getEventEndDate() >= dateWithYesterday(filterDate.getTime())) {
                    if (eventHome.getEventEndDate() >= new Date().getTime()) { //not past
                        // Events still running or upcoming are kept for status 0 to 3, while past
                        // events are kept only if accepted-type statuses 1 or 3 apply; type 1 is
                        // kept in both cases.
                        if (eventHome.getStatus() == 1 ||
                                eventHome.getStatus() == 3 ||
                                eventHome.getStatus() == 2 ||
                                eventHome.getStatus() == 0 ||
                                eventHome.getType() == 1) {
                            tempList.add(eventHome);
                        }
                    } else { //past events
                        if (eventHome.getStatus() == 1 ||
                                eventHome.getStatus() == 3 ||
                                eventHome.getType() == 1) {
                            tempList.add(eventHome);
                        }
                    }
                }
            }

            // The merge below walks days and events together and resumes at lastRead, so it relies
            // on tempList being in ascending start order; an event out of order is passed over.
            Calendar iterDate = AppUtils.toStartOfDayCalendar(
                    new Date(dateWithYesterday(filterDate.getTime())));
            int lastRead = 0;
            // Covers 366 days plus 30 per lastPastDays, so with lastPastDays 2 it covers 426 days.
            for (int i = 0; i < 366 + lastPastDays*30; i++) {
                int numFound = 0;
                for (int j = lastRead; j < tempList.size(); j++) {
                    EventHome eventHome = tempList.get(j);
                    if (AppUtils.toStartOfDayCalendar(new Date(eventHome.getEventDate())).equals(iterDate)) {
                        DayHome day = new DayHome(iterDate.getTime());
                        day.setEvents(new ArrayList<EventHome>());
                        day.getEvents().add(eventHome);
                        confirmedDayEvents.add(day);
                        numFound++;
                    } else if (AppUtils.toStartOfDayCalendar(new Date(eventHome.getEventDate())).getTimeInMillis() > iterDate.getTimeInMillis()) {
                        lastRead = j;
                        break;
                    }
                }
                // A placeholder event with a null app id fills each empty day so that every day in
                // the range has an entry; getEventType reports it as EMPTY.
                if (numFound == 0) {
                    EventHome emptyEvent = new EventHome();
                    emptyEvent.setEventDate(iterDate.getTimeInMillis());
                    emptyEvent.setAppID(null);
                    DayHome day = new DayHome(iterDate.getTime());
                    day.setEvents(new ArrayList<EventHome>());
                    day.getEvents().add(emptyEvent);
                    day.setDayState(CalendarConstants.DisplayMode.NONE);
                    confirmedDayEvents.add(day);
                }
                iterDate.add(Calendar.DATE, 1);
            }
            confirmedEvents = confirmedDayEvents;
        }
    }

    /**
     * Returns midnight of the day before the day from truncateToDay, unless the time already
     * equals that truncated value, in which case that value is used as it is.
     */
    private long dateWithYesterday(long time) {
        Date toDay = AppUtils.truncateToDay(new Date(time));
        // For example, 14:30 on the 10th gives midnight of the 9th (86,400,000 ms earlier), while
        // midnight on the 10th stays on the 10th.
        return !new Date(time).equals(toDay) ? toDay.getTime() - 24*60*60*1000 : toDay.getTime();
    }

    private long dateWith3YearsAgo(long time) {
        AppUtils.truncateToDay(new Date(time));
        return 100000L;
    }

    /**
     * Fills notDeclinedEvents in place over 366 days from the day before the filter date, with a
     * placeholder entry for each empty day, using the same ordered merge as
     * processConfirmedEvents.
     */
    public void processNotDeclinedEvents(Date filterDate){
        ArrayList<EventHome> tempList = new ArrayList<>();
        notDeclinedEvents.clear();

        for (EventHome eventHome : this) {
            // Ended events with no unread chat have stricter rules than events that are still
            // current or have unread items.
            if (eventHome.getEventEndDate() < System.currentTimeMillis() && eventHome.getUnRead() == 0) {
                if (eventHome.getEventEndDate() >= dateWithYesterday(filterDate.getTime())) {
                    // Ended and read events drop declined ones (status 2) and unanswered GETAPP
                    // invites (status 0, type 0); type 1 is always kept.
                    if (eventHome.getStatus() != 2 && (eventHome.getStatus() != 0 || eventHome.getType() != 0)
                            || eventHome.getType() == 1) {
                        tempList.add(eventHome);
                    }
                }
            } else {
                if (eventHome.getEventEndDate() >= dateWithYesterday(filterDate.getTime())) {
                    // Other events are kept unless declined, and type 1 is kept either way.
                    if (eventHome.getStatus() != 2 || eventHome.getType() == 1) {
                        tempList.add(eventHome);
                    }
                }
            }
        }


        Calendar iterDate = AppUtils.toStartOfDayCalendar(
                new Date(dateWithYesterday(filterDate.getTime())));
        int lastRead = 0;
        for (int i = 0; i < 366; i++) {
            int numFound = 0;
            for (int j = lastRead; j < tempList.size(); j++) {
                EventHome eventHome = tempList.get(j);
                if (AppUtils.toStartOfDayCalendar(new Date(eventHome.getEventDate())).equals(iterDate)) {
                    DayHome day = new DayHome(iterDate.getTime());
                    day.setEvents(new ArrayList<EventHome>());
                    day.getEvents().add(eventHome);
                    notDeclinedEvents.add(day);
                    numFound++;
                } else if (AppUtils.toStartOfDayCalendar(new Date(eventHome.getEventDate())).getTimeInMillis() > iterDate.getTimeInMillis()) {
                    lastRead = j;
                    break;
                }
            }
            if (numFound == 0) {
                EventHome emptyEvent = new EventHome();
                emptyEvent.setEventDate(iterDate.getTimeInMillis());
                emptyEvent.setAppID(null);
                DayHome day = new DayHome(iterDate.getTime());
                day.setEvents(new ArrayList<EventHome>());
                day.getEvents().add(emptyEvent);
                notDeclinedEvents.add(day);
            }
            iterDate.add(Calendar.DATE, 1);
        }
    }

    /**
     * Gathers events that are not declined, or are of type 1, into a flat list of one-event
     * DayHome entries, without placeholders.
     */
    public void processNotDeclinedEventsYear(Date filterDate){
        ArrayList<EventHome> tempList = new ArrayList<>();
        notDeclinedEventsYear.clear();

        for (EventHome eventHome : this) {

            if (eventHome.getEventEndDate() >= dateWith3YearsAgo(filterDate.getTime())) {
                if (eventHome.getStatus() != 2 || eventHome.getType() == 1) {
                    tempList.add(eventHome);
                }
            }
        }


        Calendar iterDate = AppUtils.toStartOfDayCalendar(
                new Date(dateWithYesterday(filterDate.getTime())));
        for (int i = 0; i < tempList.size(); i++) {
            EventHome eventHome = tempList.get(i);

            // Among those, an event is listed only if it has unread items or starts at or after
            // the filter date.
            if (eventHome.getUnRead() != 0 || eventHome.getEventDate() >= filterDate.getTime()) {
                DayHome day = new DayHome(iterDate.getTime());
                day.setEvents(new ArrayList<EventHome>());
                day.getEvents().add(eventHome);
                notDeclinedEventsYear.add(day);
            }
        }
    }


    /**
     * Declined here means status 3, status 2, or an unanswered GETAPP invite (status 0, type 0),
     * for events that ended between the filter date and now.
     */
    public void processDeclinedEvents(Date filterDate){
        declinedEvents.clear();

        for (EventHome eventHome : this) {
            // The lower bound is the filter date itself, not the day before it as in the other
            // views.
            if (eventHome.getEventEndDate() >= filterDate.getTime() && eventHome.getEventEndDate() < new Date().getTime()){ //past events
                if (eventHome.getStatus() == 3 ||
                        eventHome.getStatus() == 2 ||
                        (eventHome.getStatus() == 0 && eventHome.getType() == 0)) {
                    declinedEvents.add(eventHome);
                }
            }
        }
    }

    /**
     * Collects unexpired GETAPP invites still waiting for an answer (status 0, type 0) that end at
     * or after the given date.
     */
    public void processNotAnsweredEvents(Date filterDate){
        ArrayList<EventHome> tempList = new ArrayList<>();

        for (EventHome eventHome : this) {
            if (!eventHome.isExpired() && eventHome.getEventEndDate() >= filterDate.getTime()){ //from that day on
                if (eventHome.getStatus() == 0 && eventHome.getType() == 0) {
                    tempList.add(eventHome);
                }
            }
        }
        // The new list replaces the old reference, so earlier holders of the list keep the old
        // contents.
        notAnsweredEvents = tempList;
    }

    /**
     * Cells are keyed at the start of a day, so the calendar must be at that start to match. Before
     * processDayStates has run there are no cells, and every day is NONE.
     */
    public CalendarConstants.DisplayMode dayState(Calendar calendar){
        int index = calendarStates.indexOf(new DayHome(calendar.getTime()));
        if (index >= 0 && index < calendarStates.size()) {
            return calendarStates.get(index).getDayState();
        }else {
            return CalendarConstants.DisplayMode.NONE;
        }
    }

    /**
     * Returns the calendar colour of the last TASK event stored for that day, or an empty string
     * if the day has none or lies outside the cells.
     */
    public String dayColorState(Calendar calendar){
        int index = calendarStates.indexOf(new DayHome(calendar.getTime()));
        if (index >= 0 && index < calendarStates.size()) {
            String stringColor = "";
            if (calendarStates.get(index).getEvents()!= null) {
                for (EventHome eventHomeItem:calendarStates.get(index).getEvents()) {
                    if (eventHomeItem.getEventType() == CalendarConstants.ItemType.TASK){
                        stringColor = eventHomeItem.getCalendarColor();
                    }
                }
            }
            return stringColor;
        }else {
            return "";
        }
    }

    /**
     * notDeclinedEvents runs in day order, so the first entry with a real app id that starts after
     * now is the nearest such event; null is stored if there is none.
     */
    public void processNotDeclinedNextEvent() {
        ArrayList<DayHome> tempList = (ArrayList<DayHome>)notDeclinedEvents.clone();
        for (DayHome item:tempList) {
            if (item != null && item.getEvents() != null){
                for (EventHome eH:item.getEvents()) {
                    if (eH.getAppID() != null && eH.getEventDate() > new Date().getTime()){
                        setNotDeclinedNextEvent(eH);
                        return;
                    }
                }
            }
        }
        setNotDeclinedNextEvent(null);
    }

    /**
     * Must follow processConfirmedEvents. The first pass picks the earliest upcoming unanswered
     * GETAPP invite, and only if there is none does the second pass pick the first event whose end
     * is still ahead, which may already be running.
     */
    public void processConfirmedNextEvent() {
        ArrayList<DayHome> tempList = (ArrayList<DayHome>)confirmedEvents.clone();
        for (DayHome item:tempList) { //priority
            if (item != null && item.getEvents() != null){
                for (EventHome eH:item.getEvents()) {
                    if (eH.getAppID() != null && eH.getEventDate() > new Date().getTime() && eH.getStatus() == 0 && eH.getType() == 0){
                        setConfirmedNextEvent(eH);
                        return;
                    }
                }
            }
        }
        for (DayHome item:tempList) {
            if (item != null && item.getEvents() != null){
                for (EventHome eH:item.getEvents()) {
                    if (eH.getAppID() != null && eH.getEventEndDate() > new Date().getTime()){
                        setConfirmedNextEvent(eH);
                        return;
                    }
                }
            }
        }

        setConfirmedNextEvent(null);
    }

    /**
     * Gathers in order every upcoming unanswered GETAPP invite, then every event running now, then
     * the first upcoming event not already gathered.
     */
    public void processConfirmedNextEvents() {
        ArrayList<DayHome> tempList = (ArrayList<DayHome>)confirmedEvents.clone();
        ArrayList<EventHome> temp5Events = new ArrayList<>();
        Date now = new Date();
        for (DayHome item:tempList) { //priority
            if (item != null && item.getEvents() != null){
                for (EventHome eH:item.getEvents()) {
                    if (eH.getAppID() != null && eH.getEventDate() > new Date().getTime() && eH.getStatus() == 0 && eH.getType() == 0){
                        temp5Events.add(eH);
                    }
                }
            }
        }
        for (DayHome item:tempList) {
            if (item != null && item.getEvents() != null){
                for (EventHome eH:item.getEvents()) {
                    // An event counts as running when now lies strictly between its start and its
                    // end; such events never match the first pass, which needs a future start.
                    if (now.after(eH.getDateEventDate()) && now.before(new Date(eH.getEventEndDate()))) {
                        temp5Events.add(eH);
                    }
                }
            }
        }
        boolean found = false;
        // found stops the outer loop after the inner loop adds one event, so this pass adds at
        // most one event.
        for (DayHome item:tempList) {
            if (found == true)
                break;
            if (item != null && item.getEvents() != null){
                for (EventHome eH:item.getEvents()) {
                    if (eH.getAppID() != null && eH.getEventDate() > new Date().getTime() && eH.getEventEndDate() > new Date().getTime()
                            && !temp5Events.contains(eH)){
                        temp5Events.add(eH);
                        found=true;
                        break;
                    }
                }
            }
        }
        setConfirmedNextEvents(temp5Events);
    }

    /**
     * The event is found with indexOf, so the match depends on Event's equals; nothing happens if
     * it is not in the list.
     */
    public void updateEventStatus(Event event, Invite result) {
        int index = this.indexOf(event);
        if (index >= 0) {
            get(index).setStatus(result.getStatus());
        }
    }

    /**
     * The title and summary are lowercased but the query is not, so a query with capitals never
     * matches; a null summary counts as empty.
     */
    public synchronized ArrayList<DayHome> eventSearch(String query){
        searchedEvents.clear();
        for (EventHome eventHome:this) {
            if (eventHome.getTitle().toLowerCase().contains(query)|| (eventHome.getSummary() != null ? eventHome.getSummary():"").toLowerCase().contains(query)) {
                DayHome dayHome = new DayHome(AppUtils.toStartOfDayCalendar(
                        new Date(eventHome.getEventDate())).getTime());
                dayHome.setEvents(new ArrayList<EventHome>());
                dayHome.getEvents().add(eventHome);
                searchedEvents.add(dayHome);
            }
        }

        // The same list object is cleared and refilled on each search, so a list returned earlier
        // changes too.
        return searchedEvents;
    }


}
