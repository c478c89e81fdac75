/*
 * Shows the settings screen as three tabbed panels (general, pager and messages) and saves changes
 * mostly through the DataAccessController singleton. After the host activity is created, createUi
 * looks up the views and fills the spinners from their adapters. It then selects the stored values
 * and only after that attaches the listener fields. onResume reloads the selected tones and hides
 * the action bar sound icon, and onPause stops playback and shows the icon again. The two
 * visibility flags set by the tab listener decide whether tone selection, preview playback and the
 * audio browser act on the page tone or the message tone. Log saving and sending run as tasks that
 * report back through the callback methods at the end.
 */
package com.zalvenex.ui.fragment;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;

import com.zalvenex.OnPageApp;
import com.zalvenex.R;
import com.zalvenex.controller.AlarmController;
import com.zalvenex.controller.DataAccessController;
import com.zalvenex.model.Tone;
import com.zalvenex.task.SaveLogsToDocumentsTask;
import com.zalvenex.task.SendMailLogTask;
import com.zalvenex.ui.activity.AudioBrowserActivity;
import com.zalvenex.ui.activity.BaseActivity;
import com.zalvenex.ui.activity.MainActivity;
import com.zalvenex.ui.activity.utils.CustomListPopupTone;
import com.zalvenex.ui.adapter.AlarmTimeAdapter;
import com.zalvenex.ui.adapter.MessagesModeAdapter;
import com.zalvenex.ui.adapter.PollerTimeAdapter;
import com.zalvenex.ui.adapter.ReminderMaxRepeatAdapter;
import com.zalvenex.ui.adapter.ReminderTimeAdapter;
import com.zalvenex.worker.PollerWorker;

import es.dratafen.skeleton.util.AudioHelper;
import es.dratafen.skeleton.util.FileUtils;
import es.dratafen.skeleton.util.GeneralUtils;

import java.io.File;

/**
 * Acts as the listener for both tone popups and for both log tasks; only one set of onPreExecute,
 * onCancelled and onPostExecute exists, so it serves both tasks.
 */
public class SettingsFragment extends Fragment implements CustomListPopupTone.OnSelectTone, SendMailLogTask.TaskCallbacks, SaveLogsToDocumentsTask.TaskCallbacks {

    /**
     * Intent extra key sent to AudioBrowserActivity; its value is the personal tone file name for
     * whichever tab was visible.
     */
    public static final String KEY_PERSONAL_TONE = "file_name_personal_tone";
    /**
     * Request code sent with the storage permission request; the host activity gets it back in its
     * permission result.
     */
    private static final int REQUEST_EXTERNAL_STORAGE = 1;
    /**
     * Both storage permissions are requested together, although verifyStoragePermissions checks
     * only the write permission before asking.
     */
    private static String [] PERMISSIONS_STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

    /**
     * Fetched in onActivityCreated before createUi, because createUi reads every initial value
     * from it.
     */
    private DataAccessController _dac;
    /**
     * One popup per tone label; both are built over the full tone list and call back into
     * changeToneSelec.
     */
    private CustomListPopupTone _popupPageTone;
    private CustomListPopupTone _popupMsgTone;

    /**
     * Only one of the three panels below is visible at a time: the tab listener fades one in and
     * sets the other two to GONE.
     */
    private RadioGroup _groupTabs;
    private View _contSettingsGeneral;
    private View _contSettingsPages;
    private View _contSettingsMessage;

    private Spinner _spinnerMessagesMode;
    private Spinner _spinnerPollerTime;
    private Spinner _spinnerReminder;
    private Spinner _spinnerMaxReminder;
    private Spinner _spinnerAlarmHigh;
    private Spinner _spinnerAlarmLow;
    private TextView _spinnerPageTone;
    private TextView _spinnerMsgTone;
    private ImageView _iconPlayTonesPage;
    private ImageView _iconPlayTonesMessa;
    private LinearLayout _contToneMessa;
    private LinearLayout _contTonePages;
    private SeekBar _seekbarVolume;
    private LinearLayout _contPerTonePages;
    private LinearLayout _contPerToneMessa;

    /**
     * Show the stored personal tone names; they keep the layout's text when no name is stored.
     */
    private TextView _personalPageToneName;
    private TextView _personalMsgToneName;
    /**
     * Current tones for preview; null until updateToneValues runs in onResume, and replaced by
     * changeToneSelec even when the choice is not saved.
     */
    private Tone _selectedPageTone;
    private Tone _selectedMsgTone;

    private CompoundButton _togglePagerOnOff;
    // logs
    private Button _btnSendLog;
    private Button _btnSaveLogsFileToDocsDir;
    private CompoundButton _toggleLogOnOff;
    private CompoundButton _toggleNotificationsOnOff;
    /**
     * Set only by the tab listener; both are false while the general tab is shown or before any
     * tab is checked, and then tone actions fall to the message tone while changeToneSelec does
     * nothing.
     */
    private boolean _isPageSettingsVisible;
    private boolean _isMessageSettingsVisible;
    /**
     * Non-null while a task is running; the click listener starts a task only when its field is
     * null.
     */
    private SendMailLogTask _sendLogTask;
    private SaveLogsToDocumentsTask _saveLogsToDocumentsDirTask;

    /**
     * Host activity, cast where needed to MainActivity, BaseActivity or AppCompatActivity, so the
     * fragment relies on the host being of each of these types.
     */
    private Activity _mActivity;

    public SettingsFragment() {// Required empty public constructor
    }

    /**
     * Both attach overloads store the same host; this one casts the Context, so it expects to be
     * attached to an activity.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        _mActivity = (Activity) context;
    }

    @Override
    public void onAttach(@NonNull Activity activity) {
        super.onAttach(activity);
        _mActivity = activity;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_settings, container, false);
    }

    /**
     * Runs after onCreateView, so getView() is non-null for every lookup in createUi.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        _dac = DataAccessController.getInstance();

        createUi();
    }

    /**
     * Create View elements
     */
    private void createUi() {
        // get components view
        _groupTabs = getView().findViewById(R.id.settings_radio_group_tabs);

        _contSettingsGeneral = getView().findViewById(R.id.cont_settings_general);
        _contSettingsPages = getView().findViewById(R.id.cont_settings_pages);
        _contSettingsMessage = getView().findViewById(R.id.cont_settings_messages);

        _spinnerMessagesMode = getView().findViewById(R.id.settings_spinner_messages_mode);
        _spinnerPollerTime = getView().findViewById(R.id.settings_spinner_poller);
        _seekbarVolume = getView().findViewById(R.id.settings_seekbar);
        _spinnerReminder = getView().findViewById(R.id.settings_spinner_reminder);
        _togglePagerOnOff = getView().findViewById(R.id.settings_toggle_pager);
        _spinnerAlarmHigh = getView().findViewById(R.id.settings_spinner_alarm);
        _spinnerAlarmLow = getView().findViewById(R.id.settings_spinner_alarm_low);

        _contTonePages = getView().findViewById(R.id.settings_spinner_tone_pages);
        // The page and message tone rows reuse one layout, so their label and play icon are found
        // inside each row by the same ids.
        _spinnerPageTone = _contTonePages.findViewById(R.id.popup_tone_text);
        _contToneMessa = getView().findViewById(R.id.settings_spinner_tone_messa);
        _spinnerMsgTone = _contToneMessa.findViewById(R.id.popup_tone_text);
        _iconPlayTonesPage = _contTonePages.findViewById(R.id.popup_tone_img);
        _iconPlayTonesMessa = _contToneMessa.findViewById(R.id.popup_tone_img);
        _spinnerMaxReminder = getView().findViewById(R.id.settings_spinner_max_reminder);

        // personal tones
        _contPerTonePages = getView().findViewById(R.id.settings_button_per_tone_page);
        _contPerToneMessa = getView().findViewById(R.id.settings_button_per_tone_message);

        _personalPageToneName = getView().findViewById(R.id.settings_name_per_tone_pages);
        _personalMsgToneName = getView().findViewById(R.id.settings_name_per_tone_messa);

        // logs
        _toggleLogOnOff = getView().findViewById(R.id.settings_toggle_log);
        _btnSendLog = getView().findViewById(R.id.settings_button_send_log);
        _btnSaveLogsFileToDocsDir = getView().findViewById(R.id.settings_button_save_logs_file_to_docs_dir);
        _toggleNotificationsOnOff = getView().findViewById(R.id.settings_toggle_notifications);

        // create PopUp selec tone
        _popupPageTone = new CustomListPopupTone(_mActivity, _spinnerPageTone, this, Tone.getAllTones());
        _popupMsgTone = new CustomListPopupTone(_mActivity, _spinnerMsgTone, this, Tone.getAllTones());

        // set adapters
        _spinnerMessagesMode.setAdapter(new MessagesModeAdapter(_mActivity));
        _spinnerPollerTime.setAdapter(new PollerTimeAdapter(_mActivity));
        _spinnerReminder.setAdapter(new ReminderTimeAdapter(_mActivity));
        _spinnerMaxReminder.setAdapter(new ReminderMaxRepeatAdapter(_mActivity));
        _spinnerAlarmHigh.setAdapter(new AlarmTimeAdapter(_mActivity));
        _spinnerAlarmLow.setAdapter(new AlarmTimeAdapter(_mActivity));

        // --------------------------------------------------------------------
        // mark selected the value from file prefs
        int pos = ((MessagesModeAdapter)_spinnerMessagesMode.getAdapter()).getPosition(_dac.getMessagesMode());
        // Each stored value is turned into its adapter's position; the high and low alarm spinners
        // use separate AlarmTimeAdapter instances with separately stored durations.
        int pos2 = ((PollerTimeAdapter)_spinnerPollerTime.getAdapter()).getPosition(_dac.getPollerTime());
        int pos3 = ((ReminderTimeAdapter)_spinnerReminder.getAdapter()).getPosition(_dac.getToneReminder());
        int pos4 = ((ReminderMaxRepeatAdapter)_spinnerMaxReminder.getAdapter()).getPosition(_dac.getToneMaxReminder());
        int pos5 = ((AlarmTimeAdapter)_spinnerAlarmHigh.getAdapter()).getPosition(_dac.getAlarmHighDuration());
        int pos6 = ((AlarmTimeAdapter)_spinnerAlarmLow.getAdapter()).getPosition(_dac.getAlarmLowDuration());

        // The log and notification switches are checked before their listener is attached, so this
        // initial state neither writes back to storage nor starts or stops logging.
        boolean isLogEnabled = _dac.isFileLogEnabled();
        _toggleLogOnOff.setChecked(isLogEnabled);

        _btnSendLog.setVisibility(View.GONE);
        // The save button is shown only while file logging is on, and the send button is set GONE
        // here and again on each log toggle change.
        _btnSaveLogsFileToDocsDir.setVisibility(isLogEnabled ? View.VISIBLE : View.GONE);

        boolean isNotificationsEnabled = _dac.isNotificationsEnabled();
        _toggleNotificationsOnOff.setChecked(isNotificationsEnabled);

        // setSelection with animate set to false places each spinner on its stored value before
        // any listener is attached.
        _spinnerMessagesMode.setSelection(pos, false);
        _spinnerPollerTime.setSelection(pos2, false);
        _spinnerReminder.setSelection(pos3, false);
        _spinnerMaxReminder.setSelection(pos4, false);
        _spinnerAlarmHigh.setSelection(pos5, false);
        _spinnerAlarmLow.setSelection(pos6, false);
        // tone profile 4 means the pager is switched off
        _togglePagerOnOff.setChecked(_dac.getToneProfile() != 4);
        // The seek bar starts at the stored volume; it is saved again only when the user releases
        // the thumb.
        _seekbarVolume.setProgress(_dac.getToneVolume());

        // --------------------------------------------------------------------
        // Set listeners
        _groupTabs.setOnCheckedChangeListener(listenerTabs);
        // The listener fields are instance initializers, so they already exist when createUi runs;
        // each shared listener tells its views apart by identity or id.
        _spinnerMessagesMode.setOnItemSelectedListener(listenerSpinner);
        _spinnerPollerTime.setOnItemSelectedListener(listenerSpinner);
        _spinnerMaxReminder.setOnItemSelectedListener(listenerSpinner);
        _spinnerReminder.setOnItemSelectedListener(listenerSpinner);
        _spinnerPageTone.setOnClickListener(listenerTones);
        _spinnerMsgTone.setOnClickListener(listenerTones);
        _contPerTonePages.setOnClickListener(listenerTones);
        _contPerToneMessa.setOnClickListener(listenerTones);
        _iconPlayTonesPage.setOnClickListener(listenerButtonPlay);
        _iconPlayTonesMessa.setOnClickListener(listenerButtonPlay);
        _seekbarVolume.setOnSeekBarChangeListener(listenerVolume);
        _togglePagerOnOff.setOnCheckedChangeListener(listenerToggleButton);
        _spinnerAlarmHigh.setOnItemSelectedListener(listenerSpinner);
        _spinnerAlarmLow.setOnItemSelectedListener(listenerSpinner);
        _toggleLogOnOff.setOnCheckedChangeListener(listenerToggleButton);
        _toggleNotificationsOnOff.setOnCheckedChangeListener(listenerToggleButton);
        _btnSendLog.setOnClickListener(listenerOnClick);
        _btnSaveLogsFileToDocsDir.setOnClickListener(listenerOnClick);
    }

    /**
     * Checks if the app has permission to write to device storage.
     * If the app does not have permission then the user will be prompted to grant permissions.
     */
    public static void verifyStoragePermissions(Activity activity) {
        int permission = ActivityCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permission != PackageManager.PERMISSION_GRANTED) { // We don't have permission, prompt the user
            // The request goes to the activity, not the fragment, and nothing waits for the answer
            // before the caller continues.
            ActivityCompat.requestPermissions(activity, PERMISSIONS_STORAGE, REQUEST_EXTERNAL_STORAGE);
        }
    }

    // OnClick Buttons ---------------------------------------------------------
    private View.OnClickListener listenerOnClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // A non-null task field blocks a second start. onPostExecute clears both task fields
            // so the buttons work again.
            if (v.getId() == _btnSendLog.getId()) {
                if (_sendLogTask == null) {
                    _sendLogTask = new SendMailLogTask(SettingsFragment.this);
                    _sendLogTask.execute();
                }
            } else if (v.getId() == _btnSaveLogsFileToDocsDir.getId()) {
                if (_saveLogsToDocumentsDirTask == null) {
                    _saveLogsToDocumentsDirTask = new SaveLogsToDocumentsTask(SettingsFragment.this);
                    _saveLogsToDocumentsDirTask.execute();
                }
            }
        }
    };

    /**
     * Attached after createUi sets the initial states, so it reacts only to later changes of the
     * three switches.
     */
    private CompoundButton.OnCheckedChangeListener listenerToggleButton = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            if (buttonView == _togglePagerOnOff) {
                // profile 1 when the pager is on, 4 when it is off
                int toneProfile = isChecked ? 1 : 4;
                ((MainActivity)_mActivity).handleToneProfileChange(toneProfile);

            } else if (buttonView == _toggleLogOnOff) {
                // The preference is saved first; when enabling, the permission prompt is raised
                // and OnPageApp.enableFileLog runs at once without waiting for the user's answer.
                _dac.setFileLogEnabled(isChecked);

                if (isChecked) {
                    SettingsFragment.verifyStoragePermissions(_mActivity);
                    OnPageApp.enableFileLog();
                } else {
                    OnPageApp.disableFileLog();
                }

                _btnSaveLogsFileToDocsDir.setVisibility(isChecked ? View.VISIBLE : View.GONE);
                _btnSendLog.setVisibility(View.GONE);

            } else if (buttonView == _toggleNotificationsOnOff) {
                // Saves the flag, then creates or cancels the app notification to match it.
                _dac.setNotificationsEnabled(isChecked);

                if (isChecked) {
                    OnPageApp.createNotification();
                } else {
                    OnPageApp.cancelNotification();
                }
            }
        }
    };

    // listeners Tabs ----------------------------------------------------------
    private RadioGroup.OnCheckedChangeListener listenerTabs = new RadioGroup.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // Stops any preview first, so a tone started on the previous tab does not keep playing
            // and both play icons return to play.
            stopPlayer();
            int idBtn = group.getCheckedRadioButtonId();


            // The flags are set before the panels change, so later tone selection, preview and
            // browsing on the new tab use the matching tone.
            if (idBtn == R.id.settings_rb_general) {
                _isPageSettingsVisible = false;
                _isMessageSettingsVisible = false;
                hidePageSettings();
                hideMessageSettings();
                showGeneralSettings();

            } else if (idBtn == R.id.settings_rb_pager) {
                _isPageSettingsVisible = true;
                _isMessageSettingsVisible = false;
                showPageSettings();
                hideMessageSettings();
                hideGeneralSettings();

            } else if (idBtn == R.id.settings_rb_messages) {
                _isPageSettingsVisible = false;
                _isMessageSettingsVisible = true;
                showMessageSettings();
                hideGeneralSettings();
                hidePageSettings();
            }
        }
    };


    // listeners Spinner -------------------------------------------------------
    private AdapterView.OnItemSelectedListener listenerSpinner = new AdapterView.OnItemSelectedListener() {

        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {

            // Selected items are unboxed as Integer, except the messages mode, which is a String;
            // a different item type would throw ClassCastException.
            if (parent == _spinnerPollerTime) {
                int time = (int) _spinnerPollerTime.getSelectedItem();
                // The new interval is saved before the poller work is enqueued again;
                // requireContext throws if the fragment is no longer attached.
                _dac.savePollerTime(time);
                PollerWorker.enqueueScheduled(requireContext());

            } else if (parent == _spinnerReminder) {
                int time = (int) _spinnerReminder.getSelectedItem();
                // A new reminder time reschedules the next alarm right away.
                _dac.saveToneReminder(time);
                AlarmController.getInstance().scheduleNextAlarm();

            } else if (parent == _spinnerMaxReminder) {
                int maxRepeat = (int) _spinnerMaxReminder.getSelectedItem();
                // Max repeats and both alarm durations are only saved; nothing is rescheduled for
                // them here.
                _dac.saveToneMaxReminder(maxRepeat);

            } else if (parent == _spinnerAlarmHigh) {
                int time = (int) _spinnerAlarmHigh.getSelectedItem();
                _dac.saveAlarmHighDuration(time);

            } else if (parent == _spinnerAlarmLow) {
                int time = (int) _spinnerAlarmLow.getSelectedItem();
                _dac.saveAlarmLowDuration(time);

            } else if (parent == _spinnerMessagesMode) {
                String messageMode = (String) _spinnerMessagesMode.getSelectedItem();
                _dac.saveMessagesMode(messageMode);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {}
    };

    private View.OnClickListener listenerTones = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            // The labels open their tone popups, while either personal tone row opens the audio
            // browser, which chooses the page or message file name from the visible tab.
            if (v == _spinnerPageTone) {
                _popupPageTone.show();

            } else if (v == _spinnerMsgTone) {
                _popupMsgTone.show();

            } else if (v == _contPerTonePages || v == _contPerToneMessa) {
                launchAudioBrowserView();
            }
        }
    };

    private SeekBar.OnSeekBarChangeListener listenerVolume = new SeekBar.OnSeekBarChangeListener() {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // Saved once when the drag ends, not on each progress step.
            _dac.saveToneVolume(seekBar.getProgress());
        }
    };

    // OnClick for the buttons play tone
    private View.OnClickListener listenerButtonPlay = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // Works as a toggle: while anything plays, a tap on either icon stops it; otherwise it
            // previews the visible tab's tone and uses the tapped icon to show the state.
            if (AudioHelper.getInstance().isPlaying())
                stopPlayer();
            else// prepare play listener
                preparePlayer(_isPageSettingsVisible ? _selectedPageTone : _selectedMsgTone, v);
        }
    };

    /**
     * Starts a preview of selectedTone and reports whether playback began. A personal tone is read
     * from the app files directory under the page or message file name. If that file does not
     * exist, nothing plays and the audio browser opens so one can be chosen. Other tones play from
     * the resource id the Tone supplies.
     */
    private boolean preparePlayer(Tone selectedTone, final View v) {

        boolean isPlaying = false;

        // tone id 5 is the personal tone stored in the app files
        if (selectedTone.getId() == Tone.PAGER_PERSONAL) {
            String pathFile = _isPageSettingsVisible ? Tone.PERSONAL_PAGE_TONE_FILENAME : Tone.PERSONAL_MESSAGE_TONE_FILENAME;
            File DIR = _mActivity.getFilesDir();
            File personalTone = new File(DIR, pathFile);

            if (personalTone.exists()) {
                isPlaying = AudioHelper.getInstance().startPlayer(personalTone, true);
            } else {
                AudioHelper.getInstance().stopPlayer();
                launchAudioBrowserView();
            }

        } else {
            int resId = selectedTone.getResource();
            isPlaying = AudioHelper.getInstance().startPlayer(_mActivity, resId, true);
        }

        // On success, a completion listener switches the icon back to play when the tone ends; on
        // failure, the icon is reset at once.
        if (isPlaying) {
            v.setBackgroundResource(R.drawable.ic_action_stop);

            AudioHelper.getInstance().getPlayer().setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                @Override
                public void onCompletion(MediaPlayer mp) {
                    v.setBackgroundResource(R.drawable.ic_action_play);
                }
            });
        } else {
            v.setBackgroundResource(R.drawable.ic_action_play);
        }
        return isPlaying;
    }

    /**
     * Launch AudioBrowserView
     */
    private void launchAudioBrowserView() {
        Intent intent = new Intent(_mActivity, AudioBrowserActivity.class);
        // With neither tab flag set, the message tone file name is sent.
        if (_isPageSettingsVisible)
            intent.putExtra(KEY_PERSONAL_TONE, Tone.PERSONAL_PAGE_TONE_FILENAME);
        else
            intent.putExtra(KEY_PERSONAL_TONE, Tone.PERSONAL_MESSAGE_TONE_FILENAME);
        startActivity(intent);
    }

    // General Settings --------------------------------------------------------
    private void showGeneralSettings() {
        // A fresh fade-in is loaded each time and started before the panel becomes visible; hiding
        // a panel is immediate and has no animation.
        Animation animFadeIn = AnimationUtils.loadAnimation(_mActivity, R.anim.fade_in);
        _contSettingsGeneral.startAnimation(animFadeIn);
        _contSettingsGeneral.setVisibility(View.VISIBLE);
    }

    private void hideGeneralSettings() {
        _contSettingsGeneral.setVisibility(View.GONE);
    }

    // Page Settings -----------------------------------------------------------
    private void showPageSettings() {
        Animation animFadeIn = AnimationUtils.loadAnimation(_mActivity, R.anim.fade_in);
        _contSettingsPages.startAnimation(animFadeIn);
        _contSettingsPages.setVisibility(View.VISIBLE);
    }

    private void hidePageSettings() {
        _contSettingsPages.setVisibility(View.GONE);
    }

    // Message Settings --------------------------------------------------------
    private void showMessageSettings() {
        Animation animFadeIn = AnimationUtils.loadAnimation(_mActivity, R.anim.fade_in);
        _contSettingsMessage.startAnimation(animFadeIn);
        _contSettingsMessage.setVisibility(View.VISIBLE);
    }

    private void hideMessageSettings() {
        _contSettingsMessage.setVisibility(View.GONE);
    }

    // Interface OnSelectTone --------------------------------------------------
    @Override
    public void changeToneSelec(Tone selectedTone) {

        // The label and selected field change at once, but the id is saved only when the tone is
        // not the personal one or its file exists. Example: picking the personal tone on the pager
        // tab with no page file shows its name, opens the browser and saves nothing; on return,
        // onResume runs updateToneValues, which resets the label from whatever page tone id is
        // then stored.
        if (_isPageSettingsVisible) {
            _spinnerPageTone.setText(selectedTone.getName());
            _selectedPageTone = selectedTone;

            if (selectedTone.getId() == Tone.PAGER_PERSONAL && !FileUtils.existFileWithName(_mActivity, Tone.PERSONAL_PAGE_TONE_FILENAME))
                launchAudioBrowserView();
            else
                _dac.savePageToneId(_selectedPageTone.getId());


        } else if (_isMessageSettingsVisible) {
            _spinnerMsgTone.setText(selectedTone.getName());
            _selectedMsgTone = selectedTone;

            if (selectedTone.getId() == Tone.PAGER_PERSONAL && !FileUtils.existFileWithName(_mActivity, Tone.PERSONAL_MESSAGE_TONE_FILENAME))
                launchAudioBrowserView();
            else
                _dac.saveMessageToneId(_selectedMsgTone.getId());
        }
    }

    /**
     * Update the values of the tones selected
     */
    public void updateToneValues() {
        // Called from onResume, so labels and selected tones follow the stored ids, including
        // after returning from the audio browser.
        int pId = _dac.getPageToneId();
        int mId = _dac.getMessageToneId();

        _selectedPageTone = Tone.getTone(pId);
        _spinnerPageTone.setText(_selectedPageTone.getName());

        _selectedMsgTone = Tone.getTone(mId);
        _spinnerMsgTone.setText(_selectedMsgTone.getName());

        String pageTone = _dac.getPageToneName();

        // A null or empty stored name leaves the label's current text in place.
        if (!GeneralUtils.isNullOrEmpty(pageTone)) {
            _personalPageToneName.setText(pageTone);
        }

        String messageTone = _dac.getMessageToneName();

        if (!GeneralUtils.isNullOrEmpty(messageTone)) {
            _personalMsgToneName.setText(messageTone);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Loads the tones before any play icon tap can need _selectedPageTone or _selectedMsgTone.
        updateToneValues();
        hideIconActionbar();
    }

    @Override
    public void onPause() {
        super.onPause();
        // Leaving the screen stops any tone and restores the sound icon hidden while the screen is
        // shown.
        stopPlayer();
        showIconActionbar();
    }

    private void stopPlayer() {

        // Icons are reset only when AudioHelper reports it stopped something; both icons are reset
        // because either one may have started the tone.
        if (AudioHelper.getInstance().stopPlayer()) {
            _iconPlayTonesPage.setBackgroundResource(R.drawable.ic_action_play);
            _iconPlayTonesMessa.setBackgroundResource(R.drawable.ic_action_play);
        }
    }

    private void hideIconActionbar() {
        // Expects an AppCompatActivity host whose action bar custom view contains main_sound;
        // showIconActionbar undoes this in onPause.
        ActionBar mActionBar = ((AppCompatActivity) _mActivity).getSupportActionBar();
        View customView = mActionBar.getCustomView();

        // hide the sound icon while the settings are shown
        ImageView iconSound = customView.findViewById(R.id.main_sound);
        iconSound.setVisibility(View.GONE);
    }

    private void showIconActionbar() {
        ActionBar mActionBar = ((AppCompatActivity) _mActivity).getSupportActionBar();
        View customView = mActionBar.getCustomView();

        // show the sound icon again when leaving the settings
        ImageView iconSound = customView.findViewById(R.id.main_sound);
        iconSound.setVisibility(View.VISIBLE);
    }

    // Interface SendMailLogTask -----------------------------------------------

    @Override
    public void onPreExecute() {
        // Both tasks report here, so the same progress text also appears when saving logs; the
        // isAdded and activity checks keep a task that finishes after detach from touching the
        // host.
        if (isAdded() && _mActivity != null)
            ((BaseActivity) _mActivity).showProgress("Sending log...");
    }

    @Override
    public void onCancelled() {
        // Cancellation closes the progress dialog without showing a toast.
        if (isAdded() && _mActivity != null)
            ((BaseActivity) _mActivity).closeProgress();
    }

    @Override
    public void onPostExecute(String msg) {
        // After the progress dialog closes, the task's result text is shown as a long toast.
        if (isAdded() && _mActivity != null) {
            ((BaseActivity) _mActivity).closeProgress();
            Toast.makeText(_mActivity, msg, Toast.LENGTH_LONG).show();
        }
        // Cleared even when detached, so a later send or save is not blocked.
        _sendLogTask = null;
        _saveLogsToDocumentsDirTask = null;
    }
}
