/*
 * Drives the reservation screen: a date bar, a time slider, a maximum-party-size filter spinner
 * and one tab per floor. Creating the view sends a schedule request, and scheduleResponse builds
 * the day's time slots through updateDate before asking for the floor data. updateResponse then
 * rebuilds the tabs, giving each FloorFragment a Bundle with the floor lists, the selected date
 * and time and the filter. Changing the date or the filter goes through reloadData, and moving the
 * slider goes through updateTime; both send the same floor request, which lands in updateResponse
 * again. The static fields carry the selected tab, filter, slot and date across these rebuilds and
 * across new instances of the fragment.
 */
package app.reservations.ui;

import android.annotation.SuppressLint;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import app.adapters.TabPagerAdapter;
import app.fragments.FloorFragment;
import app.models.Bar;
import app.models.Cancellation;
import app.models.Floor;
import app.models.Occupation;
import app.models.Photo;
import app.models.Reservation;
import app.models.ReservationsData;
import app.models.Schedule;
import app.listeners.ResponseCallback;
import app.xml.parser.FloorPlanParser;
import app.xml.parser.ScheduleParser;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Locale;

import pt.tous.tousfuncionarios.R;
import pt.tous.tousfuncionarios.activity.MainActivity;
import pt.tous.tousfuncionarios.classes.popUpWindows.ProgressPopup;
import pt.tous.tousfuncionarios.classes.utils.AppHelper;
import pt.tous.tousfuncionarios.classes.utils.ConnectionTokenManager;
import pt.tous.tousfuncionarios.classes.utils.RequestPackage;

/**
 * This fragment manages all the UI from the reservation page and its operations
 */
public class ReservationsFragment extends Fragment
{
    /**
     * Static so that later instances share it; updateTime and reloadData read the selected tab
     * from it before each request, and updateResponse reselects that tab afterwards.
     */
    @SuppressLint("StaticFieldLeak")
    public static TabLayout tabLayout;
    private TextView tvHoraReserva, tvFechado;
    private View viewFechado;
    private AppCompatSeekBar seekHoraReserva;
    private ViewPager viewPagerSelectBar;
    private Spinner spnPax;
    private ProgressBar pbReservas;
    private TabPagerAdapter floorsPagerAdapter;
    private ArrayList<String> filter = new ArrayList<>();
    private SharedPreferences preferences;
    private String token;
    /**
     * Read from preferences in onCreateView with a default of 0, and sent as parameters with every
     * request.
     */
    private int idFuncionario, idCliente;
    /**
     * Parsed from the schedule response; updateDate scans all of them for the entry whose day name
     * matches the selected date.
     */
    private ArrayList<Schedule> schedules = new ArrayList<>();
    private ArrayList<Reservation> reservations = new ArrayList<>();
    /**
     * Taken only from the first schedule entry; updateDate closes the day if any of these falls on
     * the selected date.
     */
    private ArrayList<Cancellation> blockedDates = new ArrayList<>();
    private ArrayList<Occupation> occupations = new ArrayList<>();
    private ArrayList<Photo> photos = new ArrayList<>();

    /**
     * Shown in onCreateView before the first request and dismissed at the end of updateResponse,
     * so it covers the whole schedule-then-floors chain.
     */
    private ProgressPopup progressPopup = new ProgressPopup();

    private View rootView;

    /**
     * Static, so it outlives this instance; it gates the rebuild of the filter list in
     * updateResponse and makes the spinner listener skip its first selection event.
     */
    public static boolean firstRun = true;
    /**
     * Holds the position of the selected floor tab, saved before each reload and restored in
     * updateResponse.
     */
    public static int selectedDayPage = 0;
    /**
     * Written by updateDate with the index of the slot it picks for the current time.
     */
    public static int selectedTimeSlot = 0;
    public static int selectedFilter = 0;
    /**
     * "HH:mm" strings for the selected day, in slider order; a slider position is an index into
     * this list, which updateDate clears and refills.
     */
    public static ArrayList<String> timeSlots = new ArrayList<>();
    /**
     * Shared date and time of the reservation query: the date buttons move its day, the slider and
     * updateDate set its hour and minute, and updateResponse formats it into each floor Bundle.
     */
    public static Calendar calendar = Calendar.getInstance();

    /**
     * Reads the floor query response (XML) and populates the tabs using the FloorFragment
     */
    private ResponseCallback updateResponse = (response, bundle) ->
    {
        ArrayList<Floor> floors;
        ArrayList<Bar> bars;

        FloorPlanParser floorPlanParser = new FloorPlanParser();
        // The parser returns one ReservationsData holding reservations, occupations, photos, bars
        // and floors from the same response.
        ReservationsData data = floorPlanParser.parse(response);

        // Clear all lists
        reservations.clear();
        // The parsed lists then replace these fields, so the list button and later Bundles see
        // only the latest response.
        occupations.clear();

        // Replace the lists with the parsed ones
        reservations = data.getReservations();
        occupations = data.getOccupations();
        photos = data.getPhotos360();
        bars = data.getBars();

        floors = data.getFloors();

        // Initialize the adapter
        floorsPagerAdapter = new TabPagerAdapter(getChildFragmentManager());

        // Runs the first time only, so refreshing or changing the date keeps the filter list and
        // its indexes stable and selectedFilter still points at the same entry.
        if(firstRun)        // Refresh only if is first time opened
        {
            filter.clear();
            for(Bar bar : bars)    // Add all the "Máx pax" to filter the bars
            {
                String paxString = String.valueOf(bar.getMaxPax());

                // Keeps one entry per distinct max pax value; for example, two bars with
                // getMaxPax() of 4 give a single "Máx: 4pax".
                if(filter.indexOf("Máx: " + paxString + "pax") == -1)
                    filter.add("Máx: " + paxString + "pax");
            }

            Collections.sort(filter);
            filter.add(0, getString(R.string.todos));

            // Change the spinner adapter to the new filters
            assert getActivity() != null;
            // The spinner adapter is swapped only when the list is rebuilt; on later responses the
            // existing adapter still matches filter.
            StyledSpinnerAdapter adapter = new StyledSpinnerAdapter(this, getActivity(), android.R.layout.simple_spinner_dropdown_item, filter);
            spnPax.setAdapter(adapter);
        }

        // Select the previously selected filter before refreshing or changing date
        spnPax.setSelection(selectedFilter);

        // Add fragments and bars from each floor per iteration
        for(Floor floor : floors)
        {
            // Built per floor with the default locale; the string gives the date and the slot time
            // chosen by updateDate or updateTime.
            Locale current = Locale.getDefault();
            SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm", current);

            Bundle items = new Bundle();

            // Every floor Bundle carries the complete bar, reservation, occupation and photo
            // lists, and only Id_Piso, Planta and DataAtualizacao differ between floors.
            items.putInt("Id_Piso", floor.getId());
            items.putString("Planta", floor.getPlanName());
            items.putLong("DataAtualizacao", floor.getUpdatedAt());
            items.putParcelableArrayList("Bares", bars);
            items.putParcelableArrayList("Reservas", reservations);
            items.putParcelableArrayList("Ocupacoes", occupations);
            items.putParcelableArrayList("Fotos360", photos);
            items.putString("Calendar", simpleDateFormat.format(calendar.getTime()));

            // For a filter other than 0 this keeps the text between "Máx: " and the first "p"; for
            // example "Máx: 12pax" gives substring(5, 7), which is "12".
            items.putString("Filtro", (selectedFilter == 0 ? filter.get(selectedFilter) : filter.get(selectedFilter).substring(5, filter.get(selectedFilter).indexOf("p"))));
            floorsPagerAdapter.addFragment(new FloorFragment(), floor.getTitle(), items);
        }

        // A fresh adapter is built on every response, so every FloorFragment is recreated with the
        // new Bundle.
        viewPagerSelectBar.setAdapter(floorsPagerAdapter);

        tabLayout.setTabTextColors(getResources().getColor(android.R.color.white), getResources().getColor(R.color.gold2us));
        tabLayout.setSelectedTabIndicatorColor(getResources().getColor(R.color.black2us));

        // Linking the pager rebuilds the tabs from the new adapter, which is why the earlier tab
        // has to be selected again just below.
        tabLayout.setupWithViewPager(viewPagerSelectBar);

        // Open the selected Floor Tab before refreshing or changing date
        TabLayout.Tab tab = tabLayout.getTabAt(selectedDayPage);
        if(tab != null)         // None was selected when the date changed before the first floors arrived
            tab.select();

        // Hides the inline progress bar that reloadData and updateTime show before their requests.
        pbReservas.setVisibility(View.GONE);
        progressPopup.dismissWhenReady();
    };

    /**
     * Reads the schedule query response (XML) and populates the schedule data (Opening hours)
     */
    private ResponseCallback scheduleResponse = (result, bundle) ->
    {
        ScheduleParser parser = new ScheduleParser();     // Initiate the parser
        // Replaces the schedule list with the parsed one; getActivity() is passed to the parser.
        schedules = parser.parseSchedule(result, getActivity());

        // Assumes at least one schedule entry, since get(0) throws on an empty list.
        blockedDates = schedules.get(0).getBlockedDates();

        // Populate the timeSlots
        updateDate(calendar);

        // The slider listener is attached only here, after updateDate has filled timeSlots, so a
        // slider move cannot index an empty list from the first load.
        seekHoraReserva.setOnSeekBarChangeListener(new ProgressSeekListener(this));

        // Loading Floor Data (Tables, reservations, etc...)
        RequestPackage requestPackage = new RequestPackage();
        // Same floor request as reloadData and updateTime; sending it only after the schedule
        // arrives means the first floor Bundles already carry a slot time.
        requestPackage.setUri("https://staff.example/WebServiceFuncionario.asmx/ObterPisosMesasReservas");
        requestPackage.putParam("Id_Funcionario", String.valueOf(idFuncionario));
        requestPackage.putParam("Id_Cliente", String.valueOf(idCliente));
        requestPackage.putParam("Token", token);

        // Start
        ConnectionTokenManager.getInstance().start(getActivity(), requestPackage, updateResponse, null, rootView, false);

    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The inflated root is kept in rootView because each ConnectionTokenManager.start call and
        // the progress popup receive it.
        rootView = inflater.inflate(R.layout.fragment_gestao_reservas, container, false);

        // MainActivity.toolbar is a static field of the activity, set directly from here.
        MainActivity.toolbar.setTitle(R.string.gestao_de_reservas);

        final TextView dataReserva = rootView.findViewById(R.id.tvDataReserva);
        tvHoraReserva = rootView.findViewById(R.id.tvHoraReserva);
        seekHoraReserva = rootView.findViewById(R.id.seekHoraReserva);
        ImageButton dataEsquerda = rootView.findViewById(R.id.imgDataEsquerda);
        ImageButton dataDireita = rootView.findViewById(R.id.imgDataDireita);
        viewPagerSelectBar = rootView.findViewById(R.id.viewPagerSelectBar);
        viewFechado = rootView.findViewById(R.id.viewFechado);
        tvFechado = rootView.findViewById(R.id.tvFechado);

        tabLayout = rootView.findViewById(R.id.tabSelectBar);

        spnPax = rootView.findViewById(R.id.spnPax);

        pbReservas = rootView.findViewById(R.id.pbReservas);

        floorsPagerAdapter = new TabPagerAdapter(getChildFragmentManager());       // Initialize adapter so that is not empty on creation
        viewPagerSelectBar.setAdapter(floorsPagerAdapter);               // Add the adapter

        tabLayout.setTabTextColors(getResources().getColor(android.R.color.white), getResources().getColor(R.color.gold2us));  // These both are the colors of the text in the tabs (Unselected and selected)
        tabLayout.setSelectedTabIndicatorColor(getResources().getColor(R.color.black2us));

        tabLayout.setupWithViewPager(viewPagerSelectBar);

        // Consume the clicks on the closed overlay
        viewFechado.setOnClickListener(v ->
        {

        });

        // Inflate the View List and go to the Reservations List Fragment
        View imgListaReserva = rootView.findViewById(R.id.imgListaReserva);
        // Sets firstRun back to true so that the next instance of this fragment rebuilds the
        // filter and skips its first spinner event again, then passes the current reservations to
        // the list screen.
        imgListaReserva.setOnClickListener(v ->
        {
            firstRun = true;

            Bundle args = new Bundle();
            args.putParcelableArrayList("Reservas", reservations);

            // Change to List Reservations Fragment
            ListReservationsFragment listReservationsFragment = new ListReservationsFragment();
            listReservationsFragment.setArguments(args);

            assert getActivity() != null;
            // The activity's fragment manager is used instead of the child manager because the
            // list replaces this whole fragment in R.id.frameMain.
            FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
            transaction.setCustomAnimations(R.anim.fragment_slide_left_enter, R.anim.fragment_slide_left_exit);
            // Added to the back stack so Back returns to this screen, which then runs onCreateView
            // and reloads from the schedule request.
            transaction.addToBackStack(null);
            transaction.replace(R.id.frameMain, listReservationsFragment, "");
            transaction.commit();

            // Records the visible screen in MainActivity's static field.
            MainActivity.currentFragment = MainActivity.FragmentoVisivel.FragmentoReservas;
        });

        // Load User Context Data
        assert getActivity() != null;
        // The token and both ids fall back to the shown defaults when the keys are absent from
        // preferences.
        preferences = getActivity().getSharedPreferences("Dados", Context.MODE_PRIVATE);
        token = preferences.getString("Token", "=");
        idFuncionario = preferences.getInt("Id_Funcionario", 0);
        idCliente = preferences.getInt("Id_Cliente", 0);

        // Initialize reservation date
        calendar = Calendar.getInstance();        // Get a new Calendar
        // Display-only format for the date label; the request data uses the formats in
        // updateResponse and updateDate.
        final SimpleDateFormat currentDate = new SimpleDateFormat("E, dd-MM-yyyy", Locale.getDefault());
        //noinspection Java8ReplaceLambda
        spnPax.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
        {
            @SuppressLint("SetTextI18n")
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
            {
                // Set the currently selected Filter
                selectedFilter = position;

                // The first selection event after the spinner is populated is skipped, so filling
                // the spinner does not send a second floor request; every later selection reloads
                // with the new filter.
                if(firstRun)       // Skip the reload on the first selection
                    firstRun = false;
                else
                    reloadData();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent)
            {
            }
        });

        dataEsquerda.setOnClickListener(v ->
        {
            // Calendar.add carries into month and year, so stepping back from the first of January
            // lands on the last day of the previous year.
            calendar.add(Calendar.DAY_OF_YEAR, -1);
            dataReserva.setText(currentDate.format(calendar.getTime()));
            reloadData();
        });

        dataDireita.setOnClickListener(v ->
        {
            calendar.add(Calendar.DAY_OF_YEAR, 1);
            dataReserva.setText(currentDate.format(calendar.getTime()));
            reloadData();
        });

        dataReserva.setText(currentDate.format(calendar.getTime()));

        // Opens a date picker seeded with the current calendar date; its month value is zero-based
        // on both sides, so it is passed through unchanged.
        dataReserva.setOnClickListener(v ->
        {
            assert getActivity() != null;
            DatePickerDialog.OnDateSetListener myOnDateSetListener = (view, year, month, dayOfMonth) ->
            {
                // set(year, month, day) leaves the hour and minute fields as they were; reloadData
                // then moves them to a slot of the new day.
                calendar.set(year, month, dayOfMonth);
                dataReserva.setText(currentDate.format(calendar.getTime()));
                reloadData();
            };

            int day = calendar.get(Calendar.DAY_OF_MONTH);
            int month = calendar.get(Calendar.MONTH);
            int year = calendar.get(Calendar.YEAR);

            new DatePickerDialog(getActivity(), myOnDateSetListener, year, month, day).show();
        });

        // Show the loading popup
        if(rootView != null)
            progressPopup.show(getActivity(), rootView, 0, getString(R.string.loading));

        // Loading Floor Schedule (Opening hours)
        RequestPackage scheduleRequestPackage = new RequestPackage();
        // Only the schedule is requested here; scheduleResponse chains the floor request after it.
        scheduleRequestPackage.setUri("https://staff.example/WebServiceFuncionario.asmx/ObterHorarioCliente");
        scheduleRequestPackage.putParam("Id_Funcionario", String.valueOf(idFuncionario));
        scheduleRequestPackage.putParam("Id_Cliente", String.valueOf(idCliente));
        scheduleRequestPackage.putParam("Token", token);

        // Start
        ConnectionTokenManager.getInstance().start(getActivity(), scheduleRequestPackage, scheduleResponse, null, rootView, false);

        // The view is returned before either response arrives; the empty adapter set earlier keeps
        // the pager valid until then.
        return rootView;
    }

    /**
     * Change the selected time
     * @param progress  the progress of the slider bar to select the time
     */
    void updateTime(int progress)
    {
        // Shows the progress bar at once, and updateResponse hides it when the floor data returns.
        pbReservas.setVisibility(View.VISIBLE);

        // Update the selected page
        selectedDayPage = tabLayout.getSelectedTabPosition();

        // Set Time
        if(timeSlots.size() > progress)
        {
            // Each slot is "HH:mm", so characters 0 to 2 give the hour and character 3 onward the
            // minute; for example "19:30" sets 19 and 30.
            calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(timeSlots.get(progress).substring(0, 2)));
            calendar.set(Calendar.MINUTE, Integer.parseInt(timeSlots.get(progress).substring(3)));

            tvHoraReserva.setText(timeSlots.get(progress));
        }
        else
            Toast.makeText(getActivity(), "Error na atualização das horas", Toast.LENGTH_LONG).show();

        // Loading Floor Data (Tables, reservations, etc...)
        RequestPackage fetchReservationsRequestPackage = new RequestPackage();
        // The request is sent even when the position is out of range, in which case the calendar
        // time is left unchanged.
        fetchReservationsRequestPackage.setUri("https://staff.example/WebServiceFuncionario.asmx/ObterPisosMesasReservas");
        fetchReservationsRequestPackage.putParam("Id_Funcionario", String.valueOf(idFuncionario));
        fetchReservationsRequestPackage.putParam("Id_Cliente", String.valueOf(idCliente));
        fetchReservationsRequestPackage.putParam("Token", token);

        // Start
        ConnectionTokenManager.getInstance().start(getActivity(), fetchReservationsRequestPackage, updateResponse, null, rootView, false);
    }

    /**
     * Reloads all the data from the fragments and reservations
     */
    private void reloadData()
    {
        // Used by the date buttons, the date picker and the filter spinner.
        pbReservas.setVisibility(View.VISIBLE);

        // Update the selected page
        selectedDayPage = tabLayout.getSelectedTabPosition();

        // Rebuilds the slots for the current date and moves the calendar time to the slot nearest
        // now before the request, so the Bundles built in updateResponse carry the new date and
        // time.
        updateDate(calendar);

        // Loading Floor Data (Tables, reservations, etc...)
        RequestPackage fetchMainRequestPackage = new RequestPackage();
        fetchMainRequestPackage.setUri("https://staff.example/WebServiceFuncionario.asmx/ObterPisosMesasReservas");
        fetchMainRequestPackage.putParam("Id_Funcionario", String.valueOf(idFuncionario));
        fetchMainRequestPackage.putParam("Id_Cliente", String.valueOf(idCliente));
        fetchMainRequestPackage.putParam("Token", token);

        // Start
        ConnectionTokenManager.getInstance().start(getActivity(), fetchMainRequestPackage, updateResponse, null, rootView, false);
    }

    /**
     * Calculates the number of time slots given the parameters.
     * @param splitEndHour      the last hour of the period
     * @param splitStartHour    the first hour of the period
     * @param timeInterval      the number corresponding to the time division (1 = 30 minutes, 2 = 1 hour, otherwise 2 hours)
     * @return                  the amount of time slots accordingly
     */
    private int slotCount(int splitEndHour, int splitStartHour, int timeInterval)
    {
        // For example, from 12 to 15: interval 1 gives (15 - 12) * 2 = 6, interval 2 gives 3, and
        // any other value gives ceil(3 / 2) = 2.
        int count;

        // Only whole hours go in; half-hour starts and ends are adjusted by the caller after this
        // returns.
        if(timeInterval == 1)
            count = (splitEndHour - splitStartHour) * 2;
        else
        {
            if(timeInterval == 2)
                count = splitEndHour - splitStartHour;
            else
                count = (int) Math.ceil(((float) splitEndHour - splitStartHour) / 2);
        }

        return count;
    }

    /**
     * This function updates the reservation date
     * @param calendar      The selected date (with or without time)
     */
    private void updateDate(Calendar calendar)
    {
        // Every step sits in one try, so any exception, such as an unparsable blocked date, is
        // logged and ends the update with the slots and slider as they were.
        try
        {
            SimpleDateFormat dayFormat = new SimpleDateFormat("E", new Locale("pt", "PT"));       // Format of the day in the language of the service's day names (segunda, sábado, ...)
            SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());        // Time format
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());    // Date format
            // Blocked dates come with a time part; both sides are formatted as "yyyy-MM-dd" so
            // that only the day is compared.
            SimpleDateFormat blockedDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.getDefault());     // Blocked date format

            // Whether the selected date is blocked
            boolean isFechado = false;

            // Check if the date chosen is in the cancellations
            for (Cancellation cancellation : blockedDates)
            {
                // Convert the blocked date "yyyy-MM-ddTHH:mm:ss" to "yyyy-MM-dd" and compare it is equal
                if(dateFormat.format(calendar.getTime()).equals(dateFormat.format(blockedDateFormat.parse(cancellation.getDate()).getTime())))
                    isFechado = true;
            }


            /* Populate the list of times and limits the seekBar */
            for (Schedule schedule : schedules)
            {
                String day = schedule.getDayName();
                // Day names containing "-feira" lose that suffix and are lowercased before being
                // compared with the pt-PT "E" format of the selected date.
                if (day.contains("-feira"))                 // Remove the string "-feira" so we can compare it to the SimpleDateFormat dayFormat ("Monday" != "Segunda-feira")
                    day = day.replace("-feira", "");

                // Only if it's the correct day
                if (day.toLowerCase().equals(dayFormat.format(calendar.getTime())))
                {
                    // Update the openness of the day
                    if (!schedule.isClosed() && !isFechado)
                    {
                        // The overlay is hidden here and shown in the else branch, so each update
                        // sets it from the matching schedule only.
                        viewFechado.setVisibility(View.GONE);
                        tvFechado.setVisibility(View.GONE);

                        // Split days have two blocks of slots, from opening to breakStart and from
                        // breakEnd to closing, each with its own interval preference.
                        if (schedule.isSplit())        // If splitted
                        {
                            int timeSlotCount = 0;      // The amount of time slots (reservations)
                            int secondTimeSlotCount = 0;     // The second splitted time slots (reservations)

                            // Parsed from "HH:mm", so only their time fields count; if a parse
                            // fails, that Calendar keeps the current date and time.
                            Calendar opening = Calendar.getInstance();
                            Calendar closing = Calendar.getInstance();
                            Calendar breakStart = Calendar.getInstance();
                            Calendar breakEnd = Calendar.getInstance();

                            try
                            {
                                opening.setTime(timeFormat.parse(schedule.getOpeningTime()));            // Obtain the time date in a Calendar
                                closing.setTime(timeFormat.parse(schedule.getClosingTime()));              // Obtain the time date in a Calendar
                                breakStart.setTime(timeFormat.parse(schedule.getBreakStart()));           // Obtain the time date in a Calendar
                                breakEnd.setTime(timeFormat.parse(schedule.getBreakEnd()));             // Obtain the time date in a Calendar
                            }
                            catch(ParseException e)
                            {
                                e.printStackTrace();
                            }

                            // Both intervals default to 1, which is 30-minute slots.
                            int lunchInterval = preferences.getInt("ReservaAlmoco", 1);
                            int dinnerInterval = preferences.getInt("ReservaJantar", 1);

                            // Closing hours before noon are counted as the next day, so the
                            // subtraction in slotCount stays positive.
                            int splitEndHour;

                            // Split section start
                            timeSlotCount = slotCount(breakStart.get(Calendar.HOUR_OF_DAY), opening.get(Calendar.HOUR_OF_DAY), lunchInterval);
                            // End hours before noon belong to the next day
                            if(closing.get(Calendar.HOUR_OF_DAY) < 12)
                            {
                                // For example, a 01:00 close gives 25, and closing moves one day
                                // forward so that 2-hour slots past midnight still compare as
                                // before it.
                                splitEndHour = closing.get(Calendar.HOUR_OF_DAY) + 24;
                                closing.add(Calendar.DAY_OF_YEAR, 1);
                            }
                            else
                                splitEndHour = closing.get(Calendar.HOUR_OF_DAY);

                            // The second block counts from the breakEnd hour to the adjusted
                            // closing hour.
                            secondTimeSlotCount = slotCount(splitEndHour, breakEnd.get(Calendar.HOUR_OF_DAY), dinnerInterval);

                            // Adjust the counts for half-hour starts and ends
                            if(breakStart.get(Calendar.MINUTE) == 30 && opening.get(Calendar.MINUTE) == 0)
                                timeSlotCount++;
                            else if(breakStart.get(Calendar.MINUTE) == 0 && opening.get(Calendar.MINUTE) == 30)
                                timeSlotCount--;

                            // For example, breakEnd 19:00 and closing 23:30 with interval 1 give 8
                            // + 1 = 9 slots, the last at 23:00. In the first block, breakStart
                            // 15:30 and opening 12:00 give 6 + 1 = 7, the last at 15:00.
                            if(closing.get(Calendar.MINUTE) == 30 && breakEnd.get(Calendar.MINUTE) == 0)
                                secondTimeSlotCount++;

                            // The list is cleared only after the counts are known and is filled
                            // from scratch, first block then second.
                            timeSlots.clear();

                            // Fill the time Slots with times (hh:mm) and updates the counts in the list post-split
                            for(int i = 0; i < timeSlotCount; i++)
                            {
                                // Each later slot is the previous string parsed and advanced by
                                // the interval: 30 minutes, 1 hour, or 2 hours for any other
                                // value.
                                if(i == 0)
                                    timeSlots.add(timeFormat.format(opening.getTime()));
                                else
                                {
                                    Calendar temp = Calendar.getInstance();
                                    try
                                    {
                                        temp.setTime(timeFormat.parse(timeSlots.get(i - 1)));
                                        if (lunchInterval == 1)
                                            temp.add(Calendar.MINUTE, 30);
                                        else if (lunchInterval == 2)
                                            temp.add(Calendar.HOUR_OF_DAY, 1);
                                        else
                                            temp.add(Calendar.HOUR_OF_DAY, 2);

                                        timeSlots.add(timeFormat.format(temp.getTime()));
                                    }
                                    catch (ParseException e)
                                    {
                                        e.printStackTrace();
                                    }
                                }
                            }

                            // Fill the time Slots with times (hh:mm) and updates the counts in the list post-split
                            for(int i = 0; i < secondTimeSlotCount; i++)
                            {
                                // The second block restarts at breakEnd instead of continuing from
                                // the last lunch slot.
                                if(i == 0)
                                    timeSlots.add(timeFormat.format(breakEnd.getTime()));
                                else
                                {
                                    boolean check = true;

                                    try
                                    {
                                        Calendar temp = Calendar.getInstance();
                                        // Relies on the first loop having added exactly
                                        // timeSlotCount entries, so timeSlotCount + i - 1 is the
                                        // previous dinner slot.
                                        temp.setTime(timeFormat.parse(timeSlots.get((timeSlotCount + i) - 1)));
                                        if (dinnerInterval == 1)
                                            temp.add(Calendar.MINUTE, 30);
                                        else if (dinnerInterval == 2)
                                            temp.add(Calendar.HOUR_OF_DAY, 1);
                                        else
                                        {
                                            temp.add(Calendar.HOUR_OF_DAY, 2);
                                            // Only the 2-hour step is checked: a slot at or past
                                            // closing is not added, and the loop bound is lowered
                                            // so the count matches the list. For example, breakEnd
                                            // 19:00 and closing 00:00 give 19:00, 21:00 and 23:00.
                                            if (temp.compareTo(closing) > -1)         // Adjust schedule if it overlaps the endtime
                                            {
                                                secondTimeSlotCount--;
                                                check = false;
                                            }
                                        }

                                        if(check)
                                            timeSlots.add(timeFormat.format(temp.getTime()));
                                    }
                                    catch (ParseException e)
                                    {
                                        e.printStackTrace();
                                    }
                                }
                            }

                            // Slider positions run from 0 to count - 1; for example, 6 lunch and 8
                            // dinner slots give a max of 13.
                            seekHoraReserva.setMax(timeSlotCount + secondTimeSlotCount - 1);    // The -1 is because the counter always start on 0 (array)

                            // Each slot time is placed on today's date and compared with the
                            // current clock, whichever date is selected.
                            Calendar now = Calendar.getInstance();
                            boolean order = false;

                            for(int i = 0; i < timeSlots.size(); i++)
                            {
                                Calendar in = Calendar.getInstance();
                                in.set(Calendar.HOUR_OF_DAY, Integer.parseInt(timeSlots.get(i).substring(0, 2)));
                                in.set(Calendar.MINUTE, Integer.parseInt(timeSlots.get(i).substring(3)));

                                // If now is at or before the first slot, slot 0 is chosen. The
                                // next slot then also enters the branch below, but now - prev is
                                // negative there, so slot 0 stays selected.
                                if(now.compareTo(in) < 1 && i == 0)
                                {
                                    seekHoraReserva.setProgress(i);
                                    tvHoraReserva.setText(timeSlots.get(i));
                                    calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(timeSlots.get(i).substring(0, 2)));
                                    calendar.set(Calendar.MINUTE, Integer.parseInt(timeSlots.get(i).substring(3)));
                                    selectedTimeSlot = i;
                                }
                                else if(!order && now.compareTo(in) < 1)       // Case that is the first time here and the new date is greater than the current date (not today when is 17h and the reservation is for 19h)
                                {
                                    // i is at least 1 here, because at i == 0 either the branch
                                    // above runs or now is past that slot and both tests fail.
                                    Calendar prev = Calendar.getInstance();
                                    prev.set(Calendar.HOUR_OF_DAY, Integer.parseInt(timeSlots.get(i - 1).substring(0, 2)));
                                    prev.set(Calendar.MINUTE, Integer.parseInt(timeSlots.get(i - 1).substring(3)));

                                    // Check between the current time and time_slot which one is more similar to nowTime (check)
                                    if((in.getTimeInMillis() - now.getTimeInMillis()) <= (now.getTimeInMillis() - prev.getTimeInMillis()))
                                    {
                                        // Picks the nearer of the first slot not before now and
                                        // the one before it, with ties going to the later one. For
                                        // example, at 17:10 with 17:00 and 17:30, 20 minutes is
                                        // more than 10, so 17:00 is chosen.
                                        seekHoraReserva.setProgress(i);
                                        tvHoraReserva.setText(timeSlots.get(i));
                                        calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(timeSlots.get(i).substring(0, 2)));
                                        calendar.set(Calendar.MINUTE, Integer.parseInt(timeSlots.get(i).substring(3)));
                                        selectedTimeSlot = i;
                                    }
                                    else
                                    {
                                        seekHoraReserva.setProgress(i - 1);
                                        tvHoraReserva.setText(timeSlots.get(i - 1));
                                        calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(timeSlots.get(i - 1).substring(0, 2)));
                                        calendar.set(Calendar.MINUTE, Integer.parseInt(timeSlots.get(i - 1).substring(3)));
                                        selectedTimeSlot = i - 1;
                                    }

                                    // Only the first slot not before now is used; if now is past
                                    // every slot, nothing is selected and the slider and calendar
                                    // keep their previous time.
                                    order = true;
                                }
                            }
                        }
                        else                        // If not splitted
                        {
                            // An unsplit day is one block from opening to closing, using only the
                            // lunch interval.
                            int timeSlotCount = 0;
                            Calendar opening = Calendar.getInstance();
                            Calendar closing = Calendar.getInstance();

                            try
                            {
                                opening.setTime(timeFormat.parse(schedule.getOpeningTime()));      // Obtain the time date in a Calendar
                                closing.setTime(timeFormat.parse(schedule.getClosingTime()));        // Obtain the time date in a Calendar
                            }
                            catch(ParseException e)
                            {
                                e.printStackTrace();
                            }

                            // The ReservaJantar preference is not read on unsplit days.
                            int lunchInterval = preferences.getInt("ReservaAlmoco", 1);

                            int splitEndHour;
                            // End hours before noon belong to the next day
                            if(closing.get(Calendar.HOUR_OF_DAY) < 12)
                            {
                                // As in the split branch, a close before noon counts as hour + 24
                                // and moves closing to the next day.
                                splitEndHour = closing.get(Calendar.HOUR_OF_DAY) + 24;
                                closing.add(Calendar.DAY_OF_YEAR, 1);
                            }
                            else
                                splitEndHour = closing.get(Calendar.HOUR_OF_DAY);

                            // For example, opening 12:00 and closing 23:00 with interval 1 give 22
                            // slots, 12:00 to 22:30.
                            timeSlotCount = slotCount(splitEndHour, opening.get(Calendar.HOUR_OF_DAY), lunchInterval);

                            // Cleared only after the count is known, then rebuilt from opening.
                            timeSlots.clear();

                            for(int i = 0; i < timeSlotCount; i++)
                            {
                                if(i == 0)
                                    timeSlots.add(timeFormat.format(opening.getTime()));
                                else
                                {
                                    // Set to false when a 2-hour step reaches or passes closing,
                                    // so that slot is dropped and the loop bound shrinks with it.
                                    boolean security = true;
                                    try
                                    {
                                        Calendar temp = Calendar.getInstance();
                                        temp.setTime(timeFormat.parse(timeSlots.get(i - 1)));

                                        if(lunchInterval == 1)
                                            temp.add(Calendar.MINUTE, 30);
                                        else if(lunchInterval == 2)
                                            temp.add(Calendar.HOUR_OF_DAY, 1);
                                        else
                                        {
                                            temp.add(Calendar.HOUR_OF_DAY, 2);
                                            if(temp.compareTo(closing) > -1)         // Adjust schedule if it overlaps the endtime
                                            {
                                                timeSlotCount--;
                                                security = false;
                                            }
                                        }
                                        if(security)
                                            timeSlots.add(timeFormat.format(temp.getTime()));
                                    }
                                    catch(ParseException e)
                                    {
                                        e.printStackTrace();
                                    }
                                }
                            }

                            // Uses the count after any 2-hour trimming, so the last slider
                            // position is the last slot in the list.
                            seekHoraReserva.setMax(timeSlotCount - 1);

                            // Same nearest-slot selection as in the split branch, against today's
                            // clock.
                            Calendar now = Calendar.getInstance();
                            boolean order = false;

                            for(int i = 0; i < timeSlots.size(); i++)
                            {
                                Calendar in = Calendar.getInstance();
                                in.set(Calendar.HOUR_OF_DAY, Integer.parseInt(timeSlots.get(i).substring(0, 2)));
                                in.set(Calendar.MINUTE, Integer.parseInt(timeSlots.get(i).substring(3)));

                                // Slot 0 is chosen when now is at or before the first slot.
                                if(now.compareTo(in) < 1 && i == 0)
                                {
                                    seekHoraReserva.setProgress(i);
                                    tvHoraReserva.setText(timeSlots.get(i));
                                    calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(timeSlots.get(i).substring(0, 2)));
                                    calendar.set(Calendar.MINUTE, Integer.parseInt(timeSlots.get(i).substring(3)));
                                    selectedTimeSlot = i;
                                }
                                else if(!order && now.compareTo(in) < 1)       // Case that is the first time here and the new date is greater than the current date (not today when is 17h and the reservation is for 19h)
                                {
                                    // Reached only with i of at least 1, so i - 1 is a valid
                                    // index.
                                    Calendar prev = Calendar.getInstance();
                                    prev.set(Calendar.HOUR_OF_DAY, Integer.parseInt(timeSlots.get(i - 1).substring(0, 2)));
                                    prev.set(Calendar.MINUTE, Integer.parseInt(timeSlots.get(i - 1).substring(3)));

                                    // Check between the current time and time_slot which one is more similar to nowTime (check)
                                    if((in.getTimeInMillis() - now.getTimeInMillis()) <= (now.getTimeInMillis() - prev.getTimeInMillis()))
                                    {
                                        seekHoraReserva.setProgress(i);
                                        tvHoraReserva.setText(timeSlots.get(i));
                                        calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(timeSlots.get(i).substring(0, 2)));
                                        calendar.set(Calendar.MINUTE, Integer.parseInt(timeSlots.get(i).substring(3)));
                                        selectedTimeSlot = i;
                                    }
                                    else
                                    {
                                        seekHoraReserva.setProgress(i - 1);
                                        tvHoraReserva.setText(timeSlots.get(i - 1));
                                        calendar.set(Calendar.HOUR_OF_DAY, Integer.parseInt(timeSlots.get(i - 1).substring(0, 2)));
                                        calendar.set(Calendar.MINUTE, Integer.parseInt(timeSlots.get(i - 1).substring(3)));
                                        selectedTimeSlot = i - 1;
                                    }

                                    order = true;
                                }
                            }
                        }
                    }
                    else
                    {
                        // A closed schedule or a blocked date shows the overlay, whose empty click
                        // listener consumes taps, and leaves timeSlots and the slider as they
                        // were.
                        viewFechado.setVisibility(View.VISIBLE);
                        tvFechado.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
        catch(Exception e)
        {
            // Logs the full stack trace through AppHelper under the "ReservasError" tag; nothing
            // is shown to the user.
            Log.e("ReservasError", AppHelper.getInstance().getStackTraceString(e));
        }

    }
}
