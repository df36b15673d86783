/*
 * Runs the booking flow on a professional's detail screen, where the user picks a day on a
 * calendar, then an hour from a grid, then a service type, then adds an observation, and finally
 * sends a solicitation. Each step after the calendar is a panel that slides up over the previous
 * one, and each step has a dimming layer that is swapped as panels open and close. Server traffic
 * goes through GeneralRestful with a control code: 0 loads the professional's available date-times
 * for the shown calendar month, and 1 saves the solicitation. The same code comes back into
 * getParameters, json2Object, onSucess and onError. Click handlers fill the shared
 * solicitationPojo step by step, and getParameters(1) completes it. The hosting activity must be a
 * ProfessionalDetailActivity, because the send button and the media collection cast to it.
 */
package br.com.sybefen.bizzapp.activities;

import android.app.Activity;
import android.content.Intent;
import android.support.v7.widget.DividerItemDecoration;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import android.widget.Toast;

import br.com.sybefen.bizzapp.BizzappApplication;
import br.com.sybefen.bizzapp.R;
import br.com.sybefen.bizzapp.adapters.GridHoursAdapter;
import br.com.sybefen.bizzapp.adapters.ServiceTypeAdapter;
import br.com.sybefen.bizzapp.components.EditTextBz;
import br.com.sybefen.bizzapp.components.OnSwipeTouchListener;
import br.com.sybefen.bizzapp.dialogs.CustomProgressDialog;
import br.com.sybefen.bizzapp.pojos.ImagesVideoSolicitationPojo;
import br.com.sybefen.bizzapp.pojos.ProfessionalSchedulePojo;
import br.com.sybefen.bizzapp.pojos.RestResultPojo;
import br.com.sybefen.bizzapp.pojos.ServicePojo;
import br.com.sybefen.bizzapp.pojos.SolicitationPojo;
import br.com.sybefen.bizzapp.pojos.UserPojo;
import br.com.sybefen.bizzapp.rest.CallbackRestful;
import br.com.sybefen.bizzapp.rest.GeneralRestful;
import br.com.sybefen.bizzapp.types.SolicitationStatusTypes;
import br.com.sybefen.bizzapp.utils.ConverterUtil;
import br.com.sybefen.bizzapp.utils.SharedPreferencesUtil;

import com.android.volley.Request;
import com.components.customcalendar.CalendarView;
import com.components.customcalendar.EventDay;
import com.components.customcalendar.exceptions.OutOfDateRangeException;
import com.components.customcalendar.listeners.OnCalendarPageChangeListener;
import com.components.customcalendar.listeners.OnDayClickListener;
import com.components.customcalendar.utils.DateUtils;
import com.components.customcalendar.utils.SelectedDay;

import java.math.BigDecimal;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.apache.commons.lang3.SerializationUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves as the callback for its own GeneralRestful, so every request it makes returns here, and
 * each callback branches on control[0] (0 for schedule, 1 for save).
 */
public class CalendarControl implements CallbackRestful {

    private static final String TAG = CalendarControl.class.getCanonicalName();
    /**
     * Static, so creating a new instance replaces the dialog for all instances. It is shown before
     * each request and dismissed in onSucess or onError.
     */
    public static CustomProgressDialog progressDialog;

    private RecyclerView servicesTypeslist;

    /**
     * The day picked on the calendar. It is null until a valid day is tapped or Next falls back to
     * today, and it is cleared again on every page change. getParameters(0) uses it to choose the
     * month, and onSucess uses it to refresh the hour grid.
     */
    private Calendar calendar;
    private Activity activity;
    private TextView txtNextButton;
    private TextView txtNextButtonHour;
    private TextView txtNextButtonType;
    private TextView txtCancelButton;
    private TextView txtCancelButtonType;
    private TextView txtCancelButtonObs;
    private CalendarView calendarView;
    private LinearLayout layoutServicesTypes;
    private LinearLayout layoutWarningDate;
    private LinearLayout layoutWarningHour;
    private LinearLayout layoutTimeTable;
    private LinearLayout layoutObs;
    private LinearLayout layoutBackCalendar;
    private LinearLayout layoutBackCalendarType;
    private LinearLayout layoutBackCalendarObs;
    private LinearLayout layoutBlackTransparent;
    private LinearLayout layoutBlackTransparentHour;
    private LinearLayout layoutBlackTransparentType;
    private LinearLayout layoutBlackTransparentObs;
    private LinearLayout layoutRadioLocal;
    private Button btnSchedule;
    private GridView gridViewHours;
    private EditTextBz editObservation;
    private RadioButton radioMyLocal;
    private RadioButton radioProfessionalLocal;
    private SharedPreferencesUtil preference;
    private ImageButton ibtnBack;

    protected GeneralRestful generalRestful;
    /**
     * Date-times returned by request 0, one entry per bookable slot. loadGridHours turns the
     * entries of one day into hour labels, and onSucess uses the days present to decide which
     * calendar days stay enabled.
     */
    private List<Date> professionalCalendar;
    private ProfessionalSchedulePojo professionalPojo;
    /**
     * Filled in pieces: the hour click sets the booking time, the service click sets service and
     * price, send sets the observation, and getParameters(1) adds user, professional, status and
     * address.
     */
    private SolicitationPojo solicitationPojo;
    /**
     * Photos and the optional video sent with the save request. The list is rebuilt by
     * getImagesAndVideo on each send.
     */
    private List<ImagesVideoSolicitationPojo> lsImages = new ArrayList<ImagesVideoSolicitationPojo>();

    public CalendarControl(Activity activity,
            ProfessionalSchedulePojo professionalPojo) {
        // generalRestful is created before initialize because initialize already fires the
        // schedule request through it.
        this.activity = activity;
        this.professionalPojo = professionalPojo;

        solicitationPojo = new SolicitationPojo();
        generalRestful = new GeneralRestful(this.activity, this);
        initialize();
    }

    public void initialize() {
        // The dialog must exist before findProfessionalCalendar shows it, and the views must be
        // looked up before addListeners and initializeCalendar use them, so this order matters.
        CalendarControl.progressDialog = new CustomProgressDialog(activity,
                activity.getString(R.string.loading), true);
        preference = SharedPreferencesUtil.getInstance(activity);
        findViewsByIds();
        addListeners();
        initializeCalendar();
        findProfessionalCalendar();
        loadServicesTypes();
        loadLocalAttendance();
    }

    private void findProfessionalCalendar() {
        // Request code 0. Its parameters come from getParameters(0), its parsing from json2Object,
        // and the calendar is updated in onSucess.
        progressDialog.show();
        generalRestful.execute(Request.Method.POST, "schedule/professional", 0);
    }

    private void findViewsByIds() {

        // Every view is taken from the activity's current layout, so this control only works after
        // that layout has been set on the activity.
        ibtnBack = activity.findViewById(R.id.ibtnBack);
        calendarView = (CalendarView) activity
                .findViewById(R.id.calendarView);
        layoutWarningDate = (LinearLayout) activity
                .findViewById(R.id.layoutWarningDate);
        layoutTimeTable = (LinearLayout) activity
                .findViewById(R.id.layoutTimeTable);
        layoutServicesTypes = (LinearLayout) activity
                .findViewById(R.id.layoutServicesTypes);
        layoutObs = activity.findViewById(R.id.layoutObs);
        layoutBlackTransparent = (LinearLayout) activity
                .findViewById(R.id.layoutBlackTransparent);
        layoutBlackTransparentHour = (LinearLayout) activity
                .findViewById(R.id.layoutBlackTransparentHour);
        layoutBlackTransparentType = (LinearLayout) activity
                .findViewById(R.id.layoutBlackTransparentType);
        layoutBlackTransparentObs = (LinearLayout) activity
                .findViewById(R.id.layoutBlackTransparentObs);
        layoutBackCalendar = (LinearLayout) activity
                .findViewById(R.id.layoutBackCalendar);
        layoutBackCalendarType = (LinearLayout) activity
                .findViewById(R.id.layoutBackCalendarType);
        layoutBackCalendarObs = (LinearLayout) activity
                .findViewById(R.id.layoutBackCalendarObs);
        layoutWarningHour = (LinearLayout) activity
                .findViewById(R.id.layoutWarningHour);
        gridViewHours = activity.findViewById(R.id.gridViewHours);
        servicesTypeslist = (RecyclerView) activity
                .findViewById(R.id.servicesTypeslist);
        editObservation = activity.findViewById(R.id.editObservation);
        txtNextButton = activity.findViewById(R.id.next_button);
        txtNextButtonHour = activity.findViewById(R.id.next_button_hour);
        txtNextButtonType = activity.findViewById(R.id.next_button_type);
        btnSchedule = activity.findViewById(R.id.btnSchedule);
        txtCancelButton = activity.findViewById(R.id.cancel_button_hour);
        txtCancelButtonType = (TextView) activity
                .findViewById(R.id.cancel_button_type);
        txtCancelButtonObs = (TextView) activity
                .findViewById(R.id.cancel_button_obs);
        layoutRadioLocal = (LinearLayout)activity
                .findViewById(R.id.layoutRadioLocal);
        radioMyLocal = activity.findViewById(R.id.radioMyLocal);
        radioProfessionalLocal = (RadioButton) activity
                .findViewById(R.id.radioProfessionalLocal);
    }

    private void addListeners() {
        // Cancel buttons, back strips and the swipe gesture each close exactly one panel,
        // returning to the step below it.
        txtCancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                slideDownHours();
            }
        });
        txtCancelButtonType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                slideDownServicesTypes();
            }
        });
        txtCancelButtonObs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                slideDownObs();
            }
        });
        txtNextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Next is normally hidden until a valid day is tapped. If it is pressed without a
                // day, today is used and the grid is built for it.
                if (calendar == null) {
                    calendar = Calendar.getInstance();
                    loadGridHours(calendar);
                }
                slideUpHours();
            }
        });
        txtNextButtonType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                slideUpObs();
            }
        });
        btnSchedule.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // verify images loading...
                if(!((ProfessionalDetailActivity) activity).isControlImageGalery()){
                    Toast.makeText(activity, activity.getString(R.string.loading_photos), Toast.LENGTH_SHORT).show();
                    return;
                } else if (!((ProfessionalDetailActivity) activity)
                        .isControlVideoGalery()) {
                    Toast.makeText(activity, activity.getString(R.string.loading_video), Toast.LENGTH_SHORT).show();
                    return;
                }
                solicitationPojo.setTxtObs(editObservation.getText().toString());
                progressDialog.show();
                // encontrar as vídeo e as imagens do jobs
                getImagesAndVideo();
                generalRestful.execute(Request.Method.POST, "solicitation/save-solicitation", 1);
            }

        });

        ibtnBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.finish();
            }
        });

        txtNextButtonHour.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This has three outcomes. With no hour checked, a warning is shown. A logged-in
                // user moves on to service types. An anonymous user is sent to the login screen
                // with the anonymousUser extra and stays on the hours step.
                if (gridViewHours.getCheckedItemCount() == 0) {
                    layoutWarningHour.setVisibility(View.VISIBLE);
                } else if(!BizzappApplication.getInstance().isAnonimousUser()){
                    layoutWarningHour.setVisibility(View.GONE);
                    slideUpServicesTypes();
                }else {
                    Toast.makeText(activity.getBaseContext(), R.string.login_required_message, Toast.LENGTH_LONG).show();
                    Intent intent = new Intent(activity, LoginOrSignUpActivity.class);
                    intent.putExtra("anonymousUser", true);
                    activity.startActivity(intent);
                }
            }
        });
        layoutBackCalendar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                slideDownHours();
            }
        });
        layoutBackCalendarType.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                slideDownServicesTypes();
            }
        });
        layoutBackCalendarObs.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                slideDownObs();
            }
        });

        layoutTimeTable.setOnTouchListener(new OnSwipeTouchListener(activity) {
            @Override
            public void onSwipeDown() {
                slideDownHours();
            }
        });
        gridViewHours.setOnItemClickListener(new GridView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v,
                    int position, long id) {

                // Grid items are the hour:minute labels built by loadGridHours. For example,
                // "14:30" splits into 14 and 30.
                String itemSelected = (String) parent.getAdapter().getItem(position);
                String[] splitHour = itemSelected.split(":");
                // The hour and minute are applied to the calendar's selected date, so the stored
                // booking time carries both the chosen day and the chosen slot.
                Calendar calendarValue = calendarView.getSelectedDate();

                calendarValue.set(Calendar.HOUR_OF_DAY, Integer.valueOf(splitHour[0]));
                calendarValue.set(Calendar.MINUTE, Integer.valueOf(splitHour[1]));

                solicitationPojo.setDtaAgendamento(calendarValue.getTime());
                layoutWarningHour.setVisibility(View.GONE);
                txtNextButtonHour.setVisibility(View.VISIBLE);
            }
        });
    }

    private void initializeCalendar() {

        // Next stays hidden until a day that passes the onDayClick checks is tapped.
        txtNextButton.setVisibility(TextView.GONE);

        try {
            // The calendar opens on the current date. A range error is only logged, and the
            // calendar keeps its own default.
            calendarView.setDate(DateUtils.getCalendar());
        } catch (OutOfDateRangeException e) {
            Log.e(TAG, e.getMessage(), e);
        }

        calendarView.setOnDayClickListener(new OnDayClickListener() {

            @Override
            public void onDayClick(EventDay eventDay) {
                calendarView.getCalendarPageAdapter().setEventDay(eventDay);
                // A tap counts only when the day is enabled and belongs to the month on display,
                // not to a neighbouring month shown at the page edges. Any other tap shows the
                // date warning and hides Next.
                if (eventDay.isEnabled()
                        && calendarView
                                .getCalendarPageAdapter()
                                .getCalendarDayAdapter()
                                .isCurrentMonthDayCalendar(eventDay.getCalendar())) {
                    SelectedDay selectedDay = new SelectedDay(
                            eventDay.getCalendar());
                    selectedDay.setView(new TextView(activity));

                    calendarView.getCalendarPageAdapter().addSelectedDay(
                            selectedDay);
                    // Keeping the day here lets onSucess rebuild the grid when a schedule response
                    // arrives after the tap.
                    calendar = eventDay.getCalendar();

                    layoutWarningDate.setVisibility(View.GONE);
                    loadGridHours(eventDay.getCalendar());
                    txtNextButton.setVisibility(TextView.VISIBLE);
                } else {
                    layoutWarningDate.setVisibility(View.VISIBLE);
                    txtNextButton.setVisibility(TextView.GONE);
                }
            }
        });
        calendarView.setOnPreviousPageChangeListener(new OnCalendarPageChangeListener() {
            @Override
            public void onChange() {
                // Clearing the selected day makes getParameters(0) request the new page's month,
                // and keeps loadGridHours from using a day from the old page. Next waits for a
                // day of the new page.
                calendar = null;
                txtNextButton.setVisibility(TextView.GONE);
                findProfessionalCalendar();
            }
        });
        calendarView.setOnForwardPageChangeListener(new OnCalendarPageChangeListener() {
            @Override
            public void onChange() {
                // This resets state the same way as the previous-page listener, then reloads the
                // schedule for the month now on display.
                calendar = null;
                txtNextButton.setVisibility(TextView.GONE);
                findProfessionalCalendar();
            }
        });

    }

    /**
     * Builds the hour grid for one day. An entry matches on day of month only, so the grid is
     * correct only while professionalCalendar holds the dates of the displayed month. For example,
     * with entries on the 12th at two times and one on the 13th, tapping the 12th gives a grid of
     * two labels. A null or empty schedule gives an empty grid.
     */
    private void loadGridHours(Calendar calendar) {

        List<String> listHours = new ArrayList<String>();

        SimpleDateFormat formatDate = ConverterUtil.HORAS_MINUTOS;
        if (this.professionalCalendar != null && !this.professionalCalendar.isEmpty()) {
            for (Date dayCalendar : this.professionalCalendar) {
                Calendar calendarProfessionalDay = Calendar.getInstance();
                calendarProfessionalDay.setTime(dayCalendar);
                if (calendar.get(Calendar.DAY_OF_MONTH) == calendarProfessionalDay
                        .get(Calendar.DAY_OF_MONTH)) {
                    listHours.add(formatDate.format(calendarProfessionalDay
                            .getTime()));
                }
            }
        }

        // A new adapter replaces the old one, so any hour checked for another day is dropped.
        GridHoursAdapter mAdapter = new GridHoursAdapter(activity, listHours);
        gridViewHours.setAdapter(mAdapter);
    }

    private void loadServicesTypes() {

        LinearLayoutManager mLayoutManager = new LinearLayoutManager(activity);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(
                servicesTypeslist.getContext(),
                mLayoutManager.getOrientation());
        servicesTypeslist.setLayoutManager(mLayoutManager);
        servicesTypeslist.setHasFixedSize(true);
        servicesTypeslist.addItemDecoration(dividerItemDecoration);

        // Picking a service records its sequence and price for the save request and reveals Next
        // on the service panel. Picking again overwrites the earlier choice.
        ServiceTypeAdapter.ServiceTypeClicks serviceTypeClicks = new ServiceTypeAdapter.ServiceTypeClicks() {
            @Override
            public void onClick(View v, ServicePojo servicePojo) {
                solicitationPojo.setSeqServico(servicePojo.getSeqServico());
                solicitationPojo.setVlrPreco(servicePojo.getVlrPreco());
                txtNextButtonType.setVisibility(TextView.VISIBLE);
            }
        };

        // The list is filled once, from the services already carried by professionalPojo, without
        // a request.
        ServiceTypeAdapter mAdapter = new ServiceTypeAdapter(activity,
                professionalPojo.getLsServices(), serviceTypeClicks);
        servicesTypeslist.setAdapter(mAdapter);
    }

    private void loadLocalAttendance(){
        // The place choice is shown only when the professional serves both at home and at the
        // establishment, and the user's own place is preselected. In every other case,
        // getParameters(1) derives the address from these two indicators alone.
        int indAtendeEstab = professionalPojo.getProfessional().getIndAtendeEstab();
        if(professionalPojo.getProfessional().getIndAtendeDom() == 1 && indAtendeEstab == 1){
            layoutRadioLocal.setVisibility(View.VISIBLE);
            radioMyLocal.setChecked(true);
        }
    }

    /* animacoes */
    private void slideUpHours() {
        // The panels stack in this order: calendar, hours, service types, observation. Each
        // slideUp shows the new step's dim layer and hides the one below it, and each slideDown
        // reverses that.
        slideUp(layoutTimeTable, layoutBlackTransparentHour,
                layoutBlackTransparent);
    }

    private void slideUpServicesTypes() {
        slideUp(layoutServicesTypes, layoutBlackTransparentType,
                layoutBlackTransparentHour);
    }

    private void slideUpObs() {
        slideUp(layoutObs, layoutBlackTransparentObs, layoutBlackTransparentType);
    }

    /**
     * The panel enters from one own height below its place over 200 ms. bringToFront keeps it
     * above its siblings, and the new dim layer fades in while the previous step's layer is
     * hidden.
     */
    private void slideUp(View view, View viewTransparent, View viewShadow) {
        view.setVisibility(View.VISIBLE);
        view.bringToFront();
        TranslateAnimation animate = new TranslateAnimation(
                TranslateAnimation.RELATIVE_TO_SELF, 0,
                TranslateAnimation.RELATIVE_TO_SELF, 0,
                TranslateAnimation.RELATIVE_TO_SELF, 1,
                TranslateAnimation.RELATIVE_TO_SELF, 0);
        animate.setDuration(200);
        view.startAnimation(animate);
        viewTransparent.setVisibility(View.VISIBLE);
        viewShadow.setVisibility(View.GONE);
        Animation animFadeIn = AnimationUtils.loadAnimation(activity,
                android.R.anim.fade_in);
        animFadeIn.setDuration(200);
        viewTransparent.startAnimation(animFadeIn);
    }

    private void slideDownHours() {
        slideDown(layoutTimeTable, layoutBlackTransparentHour,
                layoutBlackTransparent);
    }

    private void slideDownServicesTypes() {
        slideDown(layoutServicesTypes, layoutBlackTransparentType,
                layoutBlackTransparentHour);
    }

    private void slideDownObs() {
        slideDown(layoutObs, layoutBlackTransparentObs, layoutBlackTransparentType);
    }

    /**
     * The panel moves down by its own height over 200 ms. Its dim layer is hidden and the previous
     * step's layer is shown again, so the step underneath returns to its dimmed state.
     */
    private void slideDown(View view, View viewTransparent, View viewShadow) {
        view.bringToFront();
        TranslateAnimation animate = new TranslateAnimation(
                TranslateAnimation.RELATIVE_TO_SELF, 0,
                TranslateAnimation.RELATIVE_TO_SELF, 0,
                TranslateAnimation.RELATIVE_TO_SELF, 0,
                TranslateAnimation.RELATIVE_TO_SELF, 1);
        animate.setDuration(200);
        view.startAnimation(animate);
        view.setVisibility(View.GONE);
        viewTransparent.setVisibility(View.GONE);
        viewShadow.setVisibility(View.VISIBLE);
        Animation animFadeOut = AnimationUtils.loadAnimation(activity,
                android.R.anim.fade_out);
        animFadeOut.setDuration(200);
        viewTransparent.startAnimation(animFadeOut);
    }

    @Override
    public void onSucess(Object result, Integer... control) {

        Integer code = control[0];
        if (code == 0) {
            // json2Object returns a List<Date> for code 0, which makes this cast hold.
            professionalCalendar = (List<Date>) result;
            Calendar dateCurrent = calendarView.getCurrentPageDate();
            int firstDay = dateCurrent.getActualMinimum(Calendar.DAY_OF_MONTH);
            // The loop bounds follow the length of the displayed month, for example 1 to 30 for a
            // thirty-day month.
            int lastDay = dateCurrent.getActualMaximum(Calendar.DAY_OF_MONTH);

            try {
                List<Calendar> listCalendarToInvalidate = new ArrayList<Calendar>();

                // disable every day of the page without a professional schedule
                for (Integer day = firstDay; day <= lastDay; day++) {
                    boolean dayInSchedule = false;
                    for (Date dayCalendar : this.professionalCalendar) {
                        Calendar calendarProfessionalDay = Calendar
                                .getInstance();
                        calendarProfessionalDay.setTime(dayCalendar);
                        if (day.equals(calendarProfessionalDay
                                .get(Calendar.DAY_OF_MONTH))) {
                            dayInSchedule = true;
                            break;
                        }
                    }
                    if (!dayInSchedule) {
                        // Each disabled day needs its own Calendar object. Setting the day on the
                        // shared page date would leave every list entry pointing at the same, last
                        // day.
                        Calendar calendarDisable = SerializationUtils
                                .clone(dateCurrent);
                        calendarDisable.set(Calendar.DAY_OF_MONTH, day);
                        listCalendarToInvalidate.add(calendarDisable);
                    }
                }

                this.calendarView.setDisabledDays(listCalendarToInvalidate);

                // After a page change, calendar is null and the grid is rebuilt only once a day is
                // tapped. Otherwise the still-selected day is regrouped against the fresh
                // schedule.
                if (this.calendar != null)
                    loadGridHours(this.calendar);
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }

        } else if (code == 1) {
            Intent intentSuccess = new Intent(activity, RequestSendSuccessActivity.class);
            // The success screen is started with request code 3, so its result comes back to the
            // activity's onActivityResult.
            activity.startActivityForResult(intentSuccess, 3);
        }
        progressDialog.dismiss();
    }

    @Override
    public void onError(RestResultPojo restResult, Integer... control) {
        // The dialog is dismissed before the message is shown, so a failed request never leaves
        // the screen blocked.
        if(progressDialog.isShowing()){
            progressDialog.dismiss();
        }
        // The server's message text is preferred. The status text is used when no message object
        // exists, and a generic error string is used when there is no result at all.
        if (restResult != null) {
            if(restResult.getMessage() != null){
                Toast.makeText(activity, restResult.getMessage().getDsMessage(), Toast.LENGTH_SHORT).show();
            }else{
                Toast.makeText(activity, restResult.getMsgStatus(),
                        Toast.LENGTH_SHORT).show();
            }
        } else {
            Toast.makeText(activity, R.string.generic_service_error,
                    Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void isOffline() {

    }

    @Override
    public JSONObject getParameters(Integer... control)
            throws JSONException {
        // Builds the body for each request code. Any other code returns null.
        Integer code = control[0];
        if (code == 0) {

            Calendar dateCurrent = this.calendarView.getCurrentPageDate();
            // The month requested is that of the selected day when there is one, otherwise that of
            // the calendar page. Page changes clear calendar, so after paging the new page's month
            // is always requested.
            Calendar calendarValue = this.calendar != null ? this.calendar : dateCurrent;

            // A two-digit month, a hyphen and a four-digit year, formatted in the device locale.
            String dateFormat = "MM-yyyy";
            SimpleDateFormat desiredFormat = new SimpleDateFormat(dateFormat,
                    Locale.getDefault());
            JSONObject jsonObject = new JSONObject();
            jsonObject.put("codProfissional",
                    this.professionalPojo.getCodProfissional());
            jsonObject.put("monthYear",
                    desiredFormat.format(calendarValue.getTime()));
            // The device's current time is sent alongside the month.
            jsonObject.put("dataAtual", ConverterUtil.toString(new Date(),
                    ConverterUtil.ANO_MES_DIA_HORAS_MINUTOS_SEGUNDOS));

            return jsonObject;
        } else if (code == 1) {

            JSONObject jsonObject = new JSONObject();

            // This assumes a logged-in user. The hours step sends anonymous users to login before
            // this point can be reached.
            UserPojo usuario = BizzappApplication.getInstance().getUsuarioLogado();
            solicitationPojo.setCodUsuario(usuario.getCodUsuario());
            solicitationPojo.setCodProfissional(professionalPojo
                    .getCodProfissional());
            // Every new solicitation is saved with the INCLUDED status.
            solicitationPojo.setIndStatus(SolicitationStatusTypes.INCLUDED.getId());
            solicitationPojo.setSeqSolicitacao(professionalPojo.getSerialSeqSolicitaiton());
            int atendEstab = professionalPojo.getProfessional().getIndAtendeEstab();
            int atendDom = professionalPojo.getProfessional().getIndAtendeDom();

            // The professional's own address is used when the professional serves only at the
            // establishment, or serves both and the professional-place radio is checked. Every
            // other combination, for example home-only service, falls back to the user's address
            // stored in preferences.
            if ((atendDom == 0 && atendEstab == 1)
                    || (atendDom == 1 && atendEstab == 1 && radioProfessionalLocal.isChecked())) {
                // capturar os dados do profissional
                String address = professionalPojo.getProfessional()
                        .getDesEndereco();
                // Each piece of the professional's address is copied only when present, so absent
                // fields keep whatever solicitationPojo already holds.
                if (address != null) {
                    solicitationPojo.setDesStringEndereco(address);
                }
                String desRefenrence = professionalPojo.getProfessional()
                        .getDesReferencia();
                if (desRefenrence != null) {
                    solicitationPojo.setDesStringReferencia(desRefenrence);
                }

                Double latitude = professionalPojo.getProfessional()
                        .getNumLatitude();
                Double longitude = professionalPojo.getProfessional()
                        .getNumLongitude();
                if (latitude != null) {
                    solicitationPojo.setNumLatitude(BigDecimal.valueOf(latitude));
                }
                if (longitude != null) {
                    solicitationPojo.setNumLongitude(BigDecimal
                            .valueOf(longitude));
                }
            } else {
                // The user's address, reference and coordinates are read from SharedPreferences
                // under these keys as plain strings.
                String address = preference.getValue("address", null);
                if (address != null) {
                    solicitationPojo.setDesStringEndereco(address);
                }
                String desRefenrence = preference.getValue("reference", null);
                if (desRefenrence != null) {
                    solicitationPojo.setDesStringReferencia(desRefenrence);
                }

                String latitudeString = preference.getValue("latitude", null);
                String longitudeString = preference.getValue("longitude", null);
                Double latitudeDouble = null;
                Double longitudeDouble = null;

                // Coordinates are used only as a pair. If either string is missing, neither
                // latitude nor longitude is set. A non-numeric string makes Double.valueOf throw a
                // NumberFormatException.
                if (latitudeString != null && longitudeString != null) {
                    latitudeDouble = Double.valueOf(latitudeString);
                    longitudeDouble = Double.valueOf(longitudeString);
                }

                if (latitudeDouble != null) {
                    solicitationPojo.setNumLatitude(BigDecimal
                            .valueOf(latitudeDouble));
                }
                if (longitudeDouble != null) {
                    solicitationPojo.setNumLongitude(BigDecimal
                            .valueOf(longitudeDouble));
                }
            }

            jsonObject.put("codUsuario", solicitationPojo.getCodUsuario());
            jsonObject.put("codProfissional",
                    solicitationPojo.getCodProfissional());
            jsonObject.put("seqServico", solicitationPojo.getSeqServico());
            jsonObject.put("seqSolicitacao", solicitationPojo.getSeqSolicitacao());
            // The request time defaults to now when the pojo has none.
            if (solicitationPojo.getDtaSolicitacao() != null) {
                jsonObject.put("dtaSolicitacao", ConverterUtil.toString(
                        solicitationPojo.getDtaSolicitacao(),
                        ConverterUtil.DIA_MES_ANO_T_HORAS_MINUTOS_SEGUNDOS));
            } else {
                jsonObject.put("dtaSolicitacao", ConverterUtil.toString(
                        new Date(),
                        ConverterUtil.DIA_MES_ANO_T_HORAS_MINUTOS_SEGUNDOS));
            }
            // The booking time is sent only when an hour was picked in the grid.
            if (solicitationPojo.getDtaAgendamento() != null) {
                jsonObject.put("dtaAgendamento", ConverterUtil.toString(
                        solicitationPojo.getDtaAgendamento(),
                        ConverterUtil.DIA_MES_ANO_T_HORAS_MINUTOS_SEGUNDOS));
            }
            jsonObject.put("txtObs", solicitationPojo.getTxtObs());
            jsonObject.put("indStatus", solicitationPojo.getIndStatus());
            jsonObject.put("vlrPreco", solicitationPojo.getVlrPreco());
            jsonObject.put("desStringEndereco",
                    solicitationPojo.getDesStringEndereco());
            jsonObject.put("numLatitude", solicitationPojo.getNumLatitude());
            jsonObject.put("numLongitude", solicitationPojo.getNumLongitude());
            jsonObject.put("desStringReferencia",
                    solicitationPojo.getDesStringReferencia());

            // put video and images on JSON object
            if (lsImages != null) {
                JSONArray jsonArrayImagens = new JSONArray();
                for (ImagesVideoSolicitationPojo image : lsImages) {
                    JSONObject jsonObjectImages = new JSONObject();
                    jsonObjectImages.put("seqImage", image.getSeqImagem());
                    jsonObjectImages.put("desImagem", image.getDesImagem());
                    jsonObjectImages.put("indInativo", image.getIndInativo());
                    jsonObjectImages.put("seqSolicitacao", solicitationPojo.getSeqSolicitacao());
                    jsonObjectImages.put("tipo", image.getTipo());

                    jsonArrayImagens.put(jsonObjectImages);

                }

                jsonObject.put("lstImagens", jsonArrayImagens);
            }

            return jsonObject;
        }
        return null;
    }

    @Override
    public Object json2Object(Object result, Integer ... control) throws JSONException {

        // Only the schedule response (code 0) is parsed here. The save response needs no object,
        // so other codes return null.
        Integer code = control[0];
        if (code == 0) {

            List<Date> listDates = new ArrayList<Date>();

            JSONObject resultJson = (JSONObject) result;
            // A response without the scheduleDates array makes getJSONArray throw a JSONException
            // out of this method.
            JSONArray scheduledays = resultJson.getJSONArray("scheduleDates");
            // The try block wraps the whole loop, so the first string that fails to parse stops
            // it, and only the dates parsed before it are returned.
            try {

                SimpleDateFormat formatDate = ConverterUtil.ANO_MES_DIA_HORAS_MINUTOS_SEGUNDOS;
                for (int i = 0; i < scheduledays.length(); i++) {
                    listDates.add(formatDate.parse((String) scheduledays.get(i)));
                }
            } catch (Exception e) {
                Log.e(TAG, e.getMessage(), e);
            }

            return listDates;

        }
        return null;
    }

    // IMAGES AND VIDEO RELATED FUNCTIONS
    private void getImagesAndVideo(){
        // get all images from screen, if exists. A copy, so that each press of send adds the
        // video once and the screen's list keeps only the photos.
        lsImages = new ArrayList<ImagesVideoSolicitationPojo>(
                ((ProfessionalDetailActivity) activity).getLsImages());

        // get all videos from screen, if exists
        // SUPPORT ONLY 1 VIDEO PER SCREEN
        String videoUrl = ((ProfessionalDetailActivity) activity).getUrlVideo();
        // A null, empty or whitespace-only URL adds no video entry.
        if (StringUtils.trimToNull(videoUrl) != null) {

            // add the videoURL into list.
            if (null == lsImages) {
                lsImages = new ArrayList<ImagesVideoSolicitationPojo>();
            }

            // The video travels in the same list as the photos, as an active entry whose tipo is
            // set to 2 and whose description holds the URL.
            ImagesVideoSolicitationPojo imagesVideoSolicitationPojo = new ImagesVideoSolicitationPojo();
            imagesVideoSolicitationPojo.setIndInativo(0);
            imagesVideoSolicitationPojo.setDesImagem(videoUrl);
            imagesVideoSolicitationPojo.setTipo(2);

            lsImages.add(imagesVideoSolicitationPojo);
        }
    }
}
