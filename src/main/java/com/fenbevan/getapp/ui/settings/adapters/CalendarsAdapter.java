/*
 * Lists calendars in a RecyclerView grouped under account-name headers. Each row has a checkbox
 * that toggles whether the calendar is imported, and a switch that picks at most one calendar for
 * export. The constructor turns the service's export calendar id into selectedPosition, and
 * bindCalendar derives every switch's state from that one field, so checking one switch and
 * calling notifyDataSetChanged unchecks the rest. Checkbox changes edit the service's settings
 * list and the pair stored in calendars, then sync settings and request a complete sync. The
 * ignoreChanges flag is raised around programmatic setChecked calls so the listeners skip them.
 */
package com.fenbevan.getapp.ui.settings.adapters;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;

import com.fenbevan.getapp.R;
import com.fenbevan.getapp.ServiceMain;
import com.fenbevan.getapp.backend.CalendarConstants;
import com.fenbevan.getapp.backend.ServiceBoundActivity;
import com.fenbevan.getapp.models.AppCalendar;
import com.fenbevan.getapp.touch.CalendarItemHolder;
import com.fenbevan.getapp.utils.ImageLoader;

import java.util.ArrayList;

public class CalendarsAdapter extends RecyclerView.Adapter {

    private Context context;
    /**
     * Each pair holds a calendar and whether it is imported. When the import checkbox changes, a
     * new pair replaces the old one rather than being mutated.
     */
    private ArrayList<Pair<AppCalendar, Boolean>> calendars;
    /**
     * Set by the constructor to the same list reference as calendars.
     */
    private ArrayList<Pair<AppCalendar, Boolean>> displayedCalendars;
    // Set while binding so that programmatic check changes do not trigger the listeners.
    private boolean ignoreChanges;
    private ServiceMain service;

    /**
     * Row index whose export switch is on, or -1 when no calendar is exported.
     */
    public int selectedPosition = -1;


    public CalendarsAdapter(Context context, ArrayList<Pair<AppCalendar, Boolean>> calendarsList, ServiceMain service) {
        this.context = context;
        calendars = calendarsList;
        this.displayedCalendars = calendarsList;
        this.service = service;

        if (service.getExportCalendarId() == -1) {
            selectedPosition = -1;
        } else {
            // Counts rows up to the first calendar whose id equals the export id, so a match in
            // the third row gives 2. With no match the count reaches the list size, which no row's
            // position equals, so every switch binds off.
            int selectedCalendarPosition = 0;
            for (Pair<AppCalendar, Boolean> calendarPair : calendarsList) {
                if (calendarPair.first.getId()==service.getExportCalendarId()) {
                    break;
                } else {
                    selectedCalendarPosition++;
                }
            }
            selectedPosition = selectedCalendarPosition;
        }
    }

    @Override
    public int getItemCount() {
        return (calendars == null) ? 0 : calendars.size();
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return createCalendarViewHolder(parent, viewType);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        bindCalendar((CalendarItemHolder) holder, position);
    }

    public CalendarItemHolder createCalendarViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.calendar_item_layout, null);

        return new CalendarItemHolder(view);
    }

    public void bindCalendar(final CalendarItemHolder holder, int position) {

        // The row is read at the holder's adapter position rather than at the position argument.
        final Pair<AppCalendar, Boolean> entry = calendars.get(holder.getAdapterPosition());
        final Pair<AppCalendar, Boolean> displayedEntry = displayedCalendars.get(holder.getAdapterPosition());

        // A header appears on the first row and wherever the account name differs from the row
        // above, so consecutive calendars of one account share one header. The placeholder text
        // shows only on the first row.
        if (holder.getAdapterPosition() > 0) {
            holder.placeholderText.setVisibility(View.INVISIBLE);
            if (entry.first.getAccountName().equals(calendars.get(holder.getAdapterPosition() - 1).first.getAccountName())) {
                holder.sectionTitleLayout.setVisibility(View.GONE);
            } else {
                holder.sectionTitleLayout.setVisibility(View.VISIBLE);
            }
        } else {

            holder.sectionTitleLayout.setVisibility(View.VISIBLE);
            holder.placeholderText.setVisibility(View.VISIBLE);
        }


        holder.sectionTitleText.setText(String.valueOf(entry.first.getAccountName()));
        holder.calendarItemText.setText(String.valueOf(entry.first.getDisplayName()));

        // A recycled holder still carries the listeners from its previous binding. Without the
        // flag, these setChecked calls would run those listeners and change settings or the export
        // selection.
        ignoreChanges = true;
        holder.importCheckBox.setChecked(entry.second);

        // Only the row at selectedPosition binds checked, which is how turning one switch on
        // clears the others after notifyDataSetChanged.
        if (selectedPosition == position) {
            holder.exportSwitch.setChecked(true);
        } else {
            holder.exportSwitch.setChecked(false);
        }
        ignoreChanges = false;


        /*Change color of button.*/
        int visualCalendarColor = Color.BLACK;
        if (entry.first.getColor() != null) {
            // The stored color string is parsed as a decimal int and an opaque alpha byte is
            // added. For example "16711680" (0xff0000) becomes 0xffff0000, opaque red. A null
            // color leaves black.
            visualCalendarColor = 0xff000000 + Integer.parseInt(entry.first.getColor());
        }
        Drawable background = holder.colorButton.getBackground();

        // Only these three drawable types are recolored; any other background keeps its color.
        if (background instanceof ShapeDrawable) {
            ((ShapeDrawable) background).getPaint().setColor(visualCalendarColor);

        } else if (background instanceof GradientDrawable) {
            ((GradientDrawable) background).setColor(visualCalendarColor);


        } else if (background instanceof ColorDrawable) {
            ((ColorDrawable) background).setColor(visualCalendarColor);
        }


        holder.exportSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                Log.i("CalendarsAdapter", "Switched for item " + buttonView.getTag() + " - " + isChecked);
                if (isChecked) {
                    // The flag is checked after the log, so changes made during binding are logged
                    // but otherwise ignored.
                    if (ignoreChanges) return;

                    // The row index comes from the switch's tag, which is set after this listener
                    // is attached, rather than from the captured position.
                    selectedPosition = Integer.parseInt(buttonView.getTag().toString());
                    notifyDataSetChanged();
                    final AppCalendar exportCalendar = calendars.get(selectedPosition).first;

                    new AsyncTask<Void, Void, Void>() {

                        @Override
                        protected void onPreExecute() {
                        }

                        @Override
                        protected Void doInBackground(Void... params) {
                            // Runs off the UI thread. It uses the calendar chosen when the task
                            // was queued.
                            service.setExportCalendar(exportCalendar.getId());
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void aVoid) {
                        }
                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                    ((ServiceBoundActivity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // This runs through context cast to ServiceBoundActivity, so the
                            // adapter needs that kind of context. The dialog stays up for a fixed
                            // 3000 ms via a delayed Handler post, not until the export task
                            // finishes.
                            final ProgressDialog pd = ImageLoader.createProgressDialog(context);
                            pd.setMessage("Sync");
                            pd.show();
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    pd.dismiss();
                                }
                            }, 3000);
                        }
                    });

                } else {
                    if (ignoreChanges) return;

                    // -1 clears the export selection, so every switch binds off, and the service
                    // is given -1 as the export calendar id.
                    selectedPosition = -1;
                    notifyDataSetChanged();

                    new AsyncTask<Void, Void, Void>() {

                        @Override
                        protected void onPreExecute() {

                        }

                        @Override
                        protected Void doInBackground(Void... params) {
                            service.setExportCalendar(-1);
                            return null;
                        }

                        @Override
                        protected void onPostExecute(Void aVoid) {

                        }
                    }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

                    ((ServiceBoundActivity) context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            final ProgressDialog pd = ImageLoader.createProgressDialog(context);
                            pd.setMessage("Sync");
                            pd.show();
                            new Handler().postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    pd.dismiss();
                                }
                            }, 3000);
                        }
                    });

                }
            }
        });
        // The tag carries this row's position for the switch listener, which reads it back with
        // parseInt.
        holder.exportSwitch.setTag(position);

        holder.importCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                if (ignoreChanges) return;

                // Unchecking removes the calendar from the settings' calendar list and stores a
                // new pair marked false at the bound position. Checking adds the calendar and
                // stores true. Either way, settings are synced and a complete sync is requested.
                if (!isChecked) {
                    Log.i("CalendarsAdapter", "CheckBox checked for item " + entry.first.getId());
                    Log.i("CalendarsAdapter", "List size: " + service.getSettings().getCalendars().size());
                    service.getSettings().getCalendars().remove(entry.first);
                    Pair<AppCalendar, Boolean> newValue = new Pair<AppCalendar, Boolean>(entry.first, false);
                    calendars.set(position, newValue);
                } else {
                    Log.i("CalendarsAdapter", "CheckBox NOT checked for item " + entry.first.getId());
                    Log.i("CalendarsAdapter", "List size: " + service.getSettings().getCalendars().size());
                    service.getSettings().getCalendars().add(entry.first);
                    Pair<AppCalendar, Boolean> newValue = new Pair<AppCalendar, Boolean>(entry.first, true);
                    calendars.set(position, newValue);
                }
                service.syncSettings();
                service.requestSync(CalendarConstants.ReminderLevel.COMPLETE);

            }
        });

        // Read-only calendars cannot be chosen for export. Both branches set enabled and alpha
        // because a recycled holder may keep the previous row's state.
        if (!entry.first.isWriteable()) {
            holder.exportSwitch.setEnabled(false);
            holder.exportSwitch.setAlpha(0.5f);
        } else {
            holder.exportSwitch.setEnabled(true);
            holder.exportSwitch.setAlpha(1f);
        }

    }


}
