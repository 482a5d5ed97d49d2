/*
 * Runs the main screen of a fingerprint capture app. Startup goes from onCreate through an
 * optional serial-number prompt to InitTask, which checks Bluetooth, device registration and
 * server settings, opens the local database and then leads to login. Captures come from child
 * screens or the scanner callback, become Transaction rows added at the head of m_oTransactions,
 * and are trimmed by the retention rule. A 500 ms UI-thread timer starts SearchTask to submit,
 * poll and send reviews, while a background thread rewrites the scanner's finger pattern;
 * m_oHandler both posts to the UI thread and locks m_oCamera.
 */
package com.nortatec.android.mobileidbc;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.nortatec.android.btlibrary.BT;
import com.nortatec.android.btlibrary.MyObj;
import com.nortatec.android.fiolibrary.FIO;
import com.nortatec.android.fiolibrary.FIOFileExistsObj;
import com.nortatec.android.fiolibrary.FIOFileReadObj;
import com.nortatec.android.fpslibrary.FPS;
import com.nortatec.android.fpslibrary.FPSActivateObj;
import com.nortatec.android.fpslibrary.FPSDeviceRegistrationObj;
import com.nortatec.android.fpslibrary.FPSDeviceRegistrationResultsExObj;
import com.nortatec.android.fpslibrary.FPSDeviceRegistrationResultsObj;
import com.nortatec.android.fpslibrary.FPSReviewCommentSetObj;
import com.nortatec.android.fpslibrary.FPSReviewStatusListObj;
import com.nortatec.android.fpslibrary.FPSReviewStatusSetObj;
import com.nortatec.android.fpslibrary.FPSSearchObj;
import com.nortatec.android.fpslibrary.FPSSearchResultDataReturnObj;
import com.nortatec.android.fpslibrary.FPSSearchResultTypesObj;
import com.nortatec.android.fpslibrary.FPSSearchResultsMultiObj;
import com.integratedbiometrics.NbisUtilities.WsqUtilities;
import com.mmm.cogent.androidsdk.bc.FingersReceiver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Scanner;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

import org.apache.commons.io.IOUtils;

/**
 * The fields below are read and written by the UI thread, the status thread started in onCreate,
 * the scanner callback and the two AsyncTasks. The order in which they are set therefore matters
 * more than their declarations suggest.
 */
public class MainActivity extends ListActivity {

    //region class level declarations
    private static final int ACTIVITYLOGIN = 1;
    /**
     * Request codes passed to startActivityForResult, together with the neighbouring constants.
     * onActivityResult dispatches on them, so each value must stay unique or two screens' results
     * would land in the same branch.
     */
    private static final int ACTIVITYPASSWORDCHANGE = 2;
    private static final int ACTIVITYASSOCIATION = 3;
    private static final int ACTIVITYASSOCIATIONPHOTO = 4;
    private static final int ACTIVITYASSOCIATIONPHOTOAPPROVE = 5;
    private static final int ACTIVITYCAPTUREFP = 6;
    private static final int ACTIVITYDISPLAYRECORD = 7;
    private static final int ACTIVITYCHECKURL = 8;
    private static final int ACTIVITYCHECKSERIALNUMBER = 9;
    private static final int ACTIVITY_FINGERPICKER = 10;
    private static final int ACTIVITYRETENTION = 11;
    private static final int ACTIVITYREVIEW = 12;
    /**
     * Shared by the Bluetooth enable request in isBluetoothEnabled and the camera prerequisite
     * request in initCamera. One result branch therefore has to handle both: it restarts init or
     * reopens autocapture on success, and closes the app on refusal.
     */
    private static final int ACTIVITY_REQUEST_CAMERA_PREREQUISIT = 101;

    /**
     * Captured when the activity is constructed. Inner classes and tasks use it as the Context for
     * toasts, dialogs, dynamically built views and the local data source.
     */
    private Context m_oCurrentContext = this;

    private ListView m_lvTransactions;
    private LinearLayout m_oLayoutColHeaders;
    private TextView m_txtStatusMessage;
    private ProgressBar m_oProgressBar;
    private Button m_btnCaptureOne;
    private Button m_btnCaptureMulti;
    private TextView m_colName;
    private TextView m_colDate;

    /**
     * Refreshed on each button press, menu open and activity result. The timer compares it with
     * the current time to enforce m_iAutoLogoffMinutes.
     */
    private Date m_dLastActivity;
    /**
     * Set every time the autocapture button toggles, whether it opens or closes the scanner. The
     * timer closes the scanner once it has stayed open for m_iCaptureMultiMinutes whole minutes
     * from this time.
     */
    private Date m_dCaptureMultiStart;

    /**
     * Written into the preferences as the device type on every launch. doCaptureFPs writes it
     * again before starting the capture screen.
     */
    private String m_sDeviceType = "BlueCheck";
    /**
     * Compiled default endpoint. onCreate replaces it with any non-empty stored URL, and InitTask
     * derives the file-service URL from it by text replacement.
     */
    private String m_sURL = "http://fps-server.example/fps/fps.asmx";
    /**
     * Empty until the login result supplies a name, or until skip-login copies the configured one.
     * SearchTask polls nothing while it is empty, unless skip-login is on.
     */
    private String m_sUsername = "";
    /**
     * Becomes true only in InitTask.onPostExecute after a successful init. The retention and
     * password menu items refuse to run until then, and the prerequisite result uses it to choose
     * between reopening capture and restarting init.
     */
    private boolean m_bInited = false;
    /**
     * True while InitTask reruns after the device ID changes. While it is set the timer starts no
     * search passes, and InitTask ends by re-enabling the screen instead of opening login.
     */
    private boolean m_bReInitForRegistration = false;
    /**
     * Set when a menu action cancels a running InitTask on purpose. InitTask.onCancelled then
     * skips the Init Cancelled alert.
     */
    private boolean m_bCheckInit = false;
    /**
     * Set by SearchTask when any polling stage fails. Its onPostExecute shows m_sLastError on the
     * status line and clears the flag.
     */
    private boolean m_bError = false;
    /**
     * Set whenever m_oTransactions changes outside the UI thread's own refresh paths. The timer
     * pushes the list to the adapter, notifies it and clears the flag.
     */
    private boolean m_bListChanged = false;
    /**
     * Set by PollForResults when a transaction's pending count changes. On its next tick the timer
     * clears it and vibrates for 500 ms and/or plays the notification sound, as the preferences
     * say.
     */
    private boolean m_bNewResponse = false;
    /**
     * Remembers that a single capture closed a running autocapture. doStartAutoAfterOne reopens
     * the scanner when that single capture finishes, fails or is cancelled.
     */
    private boolean m_bStartAutoAfterOne = false;

    /**
     * App-private files directory. Every temporary image and every per-transaction image is stored
     * in it.
     */
    private File m_oFilesDir;
    /**
     * Fixed temporary paths that every capture reuses. Result handlers rename the files to names
     * built from the transaction key, so the next capture can write these paths again without
     * touching earlier transactions.
     */
    private String m_sAssociationFrontViewFileName = "";
    private String m_sFP1FileNameBMP = "";
    private String m_sFP1FileNameWSQ = "";
    private String m_sFP2FileNameBMP = "";
    private String m_sFP2FileNameWSQ = "";

    /**
     * Finger positions in the 1 to 10 range. They are used for the scanner capture pattern and
     * stored on each transaction. The defaults 2 and 7 match the RI and LI labels used later in
     * the TestFingers path.
     */
    private int m_iFinger1 = 2;
    private int m_iFinger2 = 7;

    // comma delimited string of allowed fingers.  This comes from the server settings file, and
    // is passed to the finger picker activity.
    private String m_sAllowedFingers = "RT,RI,RM,LT,LI,LM";

    /**
     * These settings start with the defaults shown here. parseSettingsLine overwrites them from
     * the server settings files during InitTask, before login begins.
     */
    private boolean m_bSkipLogin = false;
    private String m_sSkipLoginUsername = "";
    private boolean m_bRememberLastUsername = false;
    private boolean m_bNoPassword = false;
    private boolean m_bRequireUserFinger = false;
    private boolean m_bAllowUserFingerEnroll = false;
    private String m_sUserAllowedFingers = "RI,LI";
    private boolean m_bRegisterMachineOnly = false;
    private boolean m_bSearchQueue = false;
    private boolean m_bNoCJISData = false;
    private boolean m_bHideNameColumn = false;
    private boolean m_bShowDateColumn = false;
    private boolean m_bPossibleHitPrompts = false;
    private boolean m_bPossibleHitValues = false;
    /**
     * A value of zero or less turns off auto logoff in the timer. Settings parsing sets it from
     * Auto Logoff Minutes.
     */
    private int m_iAutoLogoffMinutes = -1;

    /**
     * Both arrays are used only when both prompts and values were configured. doInit rejects lists
     * of different lengths, so index l pairs prompt l with value l in DoOneResponse.
     */
    private String[] m_sPossibleHitPrompts;
    private String[] m_sPossibleHitValues;
    /**
     * Number of server result types. It sets the number of header columns, the size of each
     * transaction's per-type hit and pending arrays, and the first-response test in
     * PollForResults.
     */
    private int m_iNumResultTypes = 0;
    private String[] m_sResultTypes;

    /**
     * When false, readServerReviewStatusValues fills in a built-in three-entry list instead of
     * asking the server. When true, the Review entry in the context menu is visible.
     */
    private boolean m_bReviewStatus = false;
    private boolean m_bReviewStatusActiveMode = false;
    /**
     * Parallel to m_sReviewStatusDescriptions: value i pairs with description i. Both arrays and
     * their count are passed to the review screen.
     */
    private int m_iReviewStatusVals[];
    private String[] m_sReviewStatusDescriptions;
    private int m_iNumReviewStatusValues = 0;

    /**
     * Non-null while InitTask runs. Its onPostExecute and onCancelled reset it; the fingers menu
     * refuses to open while it is set, and menu actions cancel it through this reference.
     */
    private InitTask m_oInitTask = null;
    /**
     * Non-null while a SearchTask pass runs. The timer starts a new pass only when it is null, so
     * passes never overlap.
     */
    private SearchTask m_oSearchTask = null;

    /**
     * Kept newest first: inserts go to index 0, so the last element is the oldest, and retention
     * removes from the end first. The adapter is built over this same list.
     */
    private ArrayList<Transaction> m_oTransactions = new ArrayList<Transaction>();
    private TransactionDataSrc m_oDataSrc;
    private TransactionAdapter m_oAdapter;

    /**
     * Most methods return 0 for success and 1 or a service code for failure, and leave the reason
     * here. Callers show it in alerts or on the status line.
     */
    private String m_sLastError = "";
    private AppPreferences m_oAppPreferences;

    /**
     * The transaction being built while the association, photo and capture screens run one after
     * another. Each cancel or failure path sets it back to null.
     */
    private Transaction m_oTransactionNew;
    /**
     * The transaction the review screen was opened for. The ACTIVITYREVIEW result copies the
     * edited status and comment into it.
     */
    private Transaction m_oTransactionReview;

    /**
     * Set by doInit when the Bluetooth check reported no error but Bluetooth was not enabled,
     * meaning an enable request was started or nothing was offered. onPostExecute then skips setup
     * and waits for the request's result.
     */
    private boolean m_bEnableBluetooth = false;
    private boolean m_bEnableBluetoothCancelled = false;
    /**
     * From the server settings. When set, autocapture opens right after login, skip-login or a
     * registration reinit completes.
     */
    private boolean m_bCaptureMultiOnLogin = false;

    private boolean m_bHideCaptureMulti = false;
    private boolean m_bHideCaptureOne = false;

    /**
     * Minutes autocapture may stay open before the timer closes it. Zero or less means no limit
     * and changes the toast text.
     */
    private int m_iCaptureMultiMinutes = 10;

    // Blue Check
    private BlueCheckCamera m_oCamera;
    /**
     * Posts runnables to the UI thread. It is also the lock around m_oCamera shared by the status
     * thread, initCamera and StopCapture.
     */
    private final Handler m_oHandler = new Handler();
    /**
     * True between a successful StartCapture and StopCapture. It drives the toggle in
     * btnCaptureMulti_Click and the open-too-long check in the timer.
     */
    private boolean m_bScannerOpen;
    /**
     * Checked in onDestroy: when true, the scanner connection is left open instead of being closed
     * by StopCapture.
     */
    private boolean m_bConfigurationChanges;
    private List<Finger> m_oFingers;
    private byte[] m_oWSQ1; // SDK format is WSQ, which can be saved directly
    private Bitmap m_oBMP1; // Bitmap will need to be saved in some graphic format, like png
    private byte[] m_oWSQ2;
    private Bitmap m_oBMP2;
    /**
     * onDestroy sets this to end the status thread's loop. The loop checks it once per second, so
     * the thread can outlive the activity by up to a second.
     */
    private final AtomicBoolean m_bStopStatusThread = new AtomicBoolean(false);

    /**
     * Result of the last CheckBlueCheckConfig call. False means the scanner's finger pattern
     * differs from m_iFinger1 and m_iFinger2, or could not be read.
     */
    private boolean m_bScannerConfigAlreadySet = true;
    /**
     * Asks the status thread to verify and rewrite the scanner's finger pattern. It is cleared
     * after a match or two attempts, or when a capture screen returns fingers successfully.
     */
    private boolean m_bChangeScannerConfig = false;

    /**
     * Attempt counter for the status thread's reconfiguration. The first attempt shows a toast,
     * and checking stops after the second attempt whatever the result.
     */
    private int m_iCount = 0;

    /**
     * Text handed to updateTextUI and updateToastUI. It is set just before posting them, from the
     * UI thread, the status thread or the scanner callback.
     */
    private String m_sScannerMessage = "";

    /**
     * Holds scanner state that onCreate adopts from getLastNonConfigurationInstance. The field
     * initializers copy the activity's current camera, finger list and open flag when an instance
     * is created.
     */
    private class CfgChangingData
    {
        BlueCheckCamera m_camera = m_oCamera;
        private List<Finger> m_fingers = m_oFingers;
        boolean m_bScannerOpen = MainActivity.this.m_bScannerOpen;

        /**
         * Drops both references once onCreate has taken them over, so the holder no longer keeps
         * the camera or the list alive.
         */
        void clear()
        {
            m_camera = null;
            m_fingers = null;
        }
    }

    /**
     * Posted through m_oHandler so the status line is always set on the UI thread, even when the
     * message was prepared on the status or callback thread.
     */
    final Runnable updateTextUI = new Runnable() {
        public void run() {
            m_txtStatusMessage.setText(m_sScannerMessage);
        }
    };

    /**
     * Same as updateTextUI but shows m_sScannerMessage as a short toast. The message is read when
     * the runnable runs, not when it is posted.
     */
    final Runnable updateToastUI = new Runnable() {
        public void run() {
            Toast.makeText(m_oCurrentContext, m_sScannerMessage, Toast.LENGTH_SHORT).show();
        }
    };

    /**
     * Set by btnCaptureOne_Click so the following StopCapture closes without the closed toast.
     * StopCapture clears it after one use.
     */
    private boolean m_bSuppressClosedConnection = false;

    // Timer
    private boolean m_bTimerRunning = false;

    /**
     * The timer loop runs on the UI thread every 500 ms after StartStopTimer posts it. It ends
     * when onDestroy removes it or when StartStopTimer is called while it is running.
     */
    Handler timerHandler = new Handler();
    Runnable timerRunnable = new Runnable() {
        @Override
        public void run() {
            if (m_iAutoLogoffMinutes > 0) {
                // Idle time is counted in whole minutes, rounded down: 9 min 59 s counts as 9, so
                // with a limit of 10 the screen closes only once ten full minutes have passed.
                long lMinutesIdle = TimeUnit.MILLISECONDS.toMinutes(Calendar.getInstance().getTime().getTime() - m_dLastActivity.getTime());
                // logoff
                if (lMinutesIdle >= m_iAutoLogoffMinutes) {
                    finish();
                }
            }
            // Starts at most one SearchTask. m_oSearchTask is cleared in its onPostExecute or
            // onCancelled, which lets a later tick start the next pass. No passes start while a
            // registration reinit runs.
            if (!m_bReInitForRegistration && m_oSearchTask == null) {
                m_oSearchTask = new SearchTask();
                m_oSearchTask.execute((Void) null);
            }

            // turn off bluecheck if open too long
            if (m_bScannerOpen) {
                if (m_iCaptureMultiMinutes > 0) {
                    long lMinutesOpen = TimeUnit.MILLISECONDS.toMinutes(Calendar.getInstance().getTime().getTime() - m_dCaptureMultiStart.getTime());
                    // turn off bluecheck
                    if (lMinutesOpen >= m_iCaptureMultiMinutes) {
                        // Calling the click handler while the scanner is open closes it, and also
                        // resets m_dCaptureMultiStart.
                        btnCaptureMulti_Click(null);
                    }
                }
            }

            // Adapter refreshes are batched here, so list changes made on background threads only
            // reach the view on the UI thread, at most every half second.
            if (m_bListChanged) {
                m_oAdapter.updateData(m_oTransactions);
                m_oAdapter.notifyDataSetChanged();
                m_bListChanged = false;
            }
            // Feedback for results found by SearchTask, which cannot touch the UI itself. The
            // preferences are read at each notification, so menu toggles take effect right away.
            if (m_bNewResponse) {
                m_bNewResponse = false;
                if (m_oAppPreferences.getResponseVibrate()) {
                    doVibrate(500);
                }
                if (m_oAppPreferences.getResponseBeep()) {
                    doNotificationSound();
                }
            }
            // Reposting itself keeps the loop alive; without it the timer would stop after one
            // tick.
            timerHandler.postDelayed(this, 500);
        }
    };
    //endregion class level declarations

    //region class overrides
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Starts the idle clock at launch, so auto logoff counts from here until the first user
        // action.
        m_dLastActivity = Calendar.getInstance().getTime();

        // A second launch that is not the root of its task closes at once and leaves the existing
        // instance in charge.
        if (!isTaskRoot()) {
            finish();
        } else if (m_bEnableBluetoothCancelled) {
            finish();
        } else {
            setContentView(R.layout.activity_main);

            // Setup runs only for an instance that is not yet initialized and has no user.
            if (!m_bInited) {
                if (m_sUsername.isEmpty()) {
                    // get file paths
                    m_oFilesDir = getFilesDir();
                    // mkdirs covers the case where the private files directory does not exist yet.
                    if (!m_oFilesDir.exists()) {
                        m_oFilesDir.mkdirs();
                    }
                    // Child screens write to these fixed temporary paths, and result handlers
                    // later rename the files to names built from the transaction key.
                    m_sAssociationFrontViewFileName = new File(m_oFilesDir, "asscfront.jpg").getAbsolutePath();
                    m_sFP1FileNameBMP = new File(m_oFilesDir, "fp1.bmp").getAbsolutePath();
                    m_sFP2FileNameBMP = new File(m_oFilesDir, "fp2.bmp").getAbsolutePath();
                    m_sFP1FileNameWSQ = new File(m_oFilesDir, "fp1.wsq").getAbsolutePath();
                    m_sFP2FileNameWSQ = new File(m_oFilesDir, "fp2.wsq").getAbsolutePath();

                    // The preferences must exist before anything below reads the URL or the device
                    // ID.
                    m_oAppPreferences = new AppPreferences(getApplicationContext());

                    // update the m_sURL variable if app pref different than default
                    String sTempURL = m_oAppPreferences.getURL();
                    // An empty stored URL keeps the compiled default. A stored URL replaces it for
                    // the whole session.
                    if (!TextUtils.isEmpty(sTempURL)) {
                        if (!sTempURL.equals(m_sURL)) {
                            m_sURL = sTempURL;
                        }
                    }

                    // Machine type, machine name and device type are rewritten on every launch.
                    // The machine name is the Bluetooth adapter's name, later sent with device
                    // registration and searches.
                    m_oAppPreferences.putMachineType("Android"); // overwrite Machine Type
                    m_oAppPreferences.putMachine(BluetoothAdapter.getDefaultAdapter().getName()); // overwrite Machine
                    m_oAppPreferences.putDeviceType(m_sDeviceType); // overwrite Device Type

                    m_lvTransactions = getListView();

                    m_oLayoutColHeaders = (LinearLayout) findViewById(R.id.layoutColHeader);
                    m_txtStatusMessage = (TextView) findViewById(R.id.txtStatusMessage);
                    m_oProgressBar = (ProgressBar) findViewById(R.id.pbProgress);

                    m_btnCaptureOne = (Button) findViewById(R.id.btnCaptureOne);
                    m_btnCaptureMulti = (Button) findViewById(R.id.btnCaptureMulti);

                    // initialize
                    m_txtStatusMessage.setText("Initializing ...");

                    // The progress bar stays visible until InitTask finishes or is cancelled, or
                    // until a search pass ends.
                    showProgress(true);

                    // Create and use a custom Touch Listener to make the list items "Swipable" for deletion
                    SwipeDismissListViewTouchListener touchListener = new SwipeDismissListViewTouchListener(
                            m_lvTransactions,
                            new SwipeDismissListViewTouchListener.DismissCallbacks() {
                                @Override
                                public boolean canDismiss(int position) {
                                    // Any row may be swiped away, whatever its send or response
                                    // state.
                                    return true;
                                }

                                @Override
                                public void onDismiss(ListView listView, int[] reverseSortedPositions) {
                                    // Positions arrive highest first, so removing one never shifts
                                    // the indices still waiting to be removed. Each row is deleted
                                    // from the local database and then from the list.
                                    for (int position : reverseSortedPositions) {
                                        m_oDataSrc.Delete(m_oTransactions.get(position));
                                        m_oTransactions.remove(position);
                                    }
                                    // The adapter is refreshed right here, because this callback
                                    // already runs on the UI thread.
                                    m_oAdapter.updateData(m_oTransactions);
                                    m_oAdapter.notifyDataSetChanged();
                                }
                            });
                    m_lvTransactions.setOnTouchListener(touchListener);
                    m_lvTransactions.setOnScrollListener(touchListener.makeScrollListener());
                    m_lvTransactions.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                        @Override
                        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                            // Clicks are checked in this order: unsent shows a sending message; no
                            // hits with a transaction error shows that error; no hits with
                            // per-type errors shows those; no hits and no complete response shows
                            // waiting; anything else opens the record. A transaction with hits
                            // opens even while some types are still pending.
                            Transaction oTransaction = m_oTransactions.get(position);
                            if (!oTransaction.getSent()) {
                                Alert.showInfo(m_oCurrentContext, getResources().getString(R.string.app_name), "Record is sending.");
                            } else if (oTransaction.getTotalHitCount() == 0 && oTransaction.getError()) {
                                Alert.showInfo(m_oCurrentContext, getResources().getString(R.string.app_name), "Error (*): " + oTransaction.getErrorMsg());
                            } else if (oTransaction.getTotalHitCount() == 0 && oTransaction.areAnyError()) {
                                Alert.showInfo(m_oCurrentContext, getResources().getString(R.string.app_name), "Error (**): " + oTransaction.getAllErrorStr());
                            } else if (!oTransaction.getResponseComplete() && oTransaction.getTotalHitCount() == 0) {
                                Alert.showInfo(m_oCurrentContext, getResources().getString(R.string.app_name), "Waiting for response.");
                            } else {
                                // Opening a record clears its new-hit mark and saves that change
                                // to the database.
                                if (oTransaction.getNewHit()) {
                                    oTransaction.setNewHit(false);
                                    TransactionUpdate(oTransaction);
                                }
                                doDisplayRecord(m_oTransactions.get(position));
                            }
                        }
                    });

                    // A long press on a row opens the menu built in onCreateContextMenu.
                    registerForContextMenu(m_lvTransactions);

                    // Check the serial number first?
                    if (m_oAppPreferences.getDeviceId().isEmpty()) {
                        // prompt for the serial number
                        Intent oIntent = new Intent(this, CheckSerialNumberActivity.class);
                        // With no device ID saved, InitTask waits until the serial number screen
                        // returns. The ACTIVITYCHECKSERIALNUMBER result then starts init, or
                        // closes the app if no ID was entered.
                        oIntent.putExtra("SerialNumber", m_oAppPreferences.getDeviceId());
                        startActivityForResult(oIntent, ACTIVITYCHECKSERIALNUMBER);
                    } else {
                        m_oInitTask = new InitTask();
                        m_oInitTask.execute((Void) null);
                    }

                    // Blue Check
                    CfgChangingData cfgData = (CfgChangingData)getLastNonConfigurationInstance();
                    // Only set when the platform hands back a retained object. Its camera, finger
                    // list and open flag replace the fresh defaults, and the holder is cleared.
                    if (cfgData != null)
                    {
                        m_oCamera = cfgData.m_camera;
                        m_oFingers = cfgData.m_fingers;
                        m_bScannerOpen = cfgData.m_bScannerOpen;
                        cfgData.clear();
                    }

                    // Makes sure there is a list for the Receiver callback to clear and fill.
                    if (m_oFingers == null) {
                        m_oFingers = new ArrayList<Finger>();
                    }

                    // start a status thread
                    new Thread(new Runnable()
                    {
                        @Override
                        public void run() {
                            // Runs until onDestroy sets m_bStopStatusThread. Each pass ends with a
                            // one-second sleep, so the thread notices the stop flag within about a
                            // second.
                            while (!m_bStopStatusThread.get()) {

                                // Get the camera instance from the handler
                                BlueCheckCamera c;
                                // Reads the camera under the same lock that StopCapture holds
                                // while it resets and nulls it. c is therefore either a live
                                // camera or null.
                                synchronized (m_oHandler) {
                                    c = m_oCamera;
                                }

                                if (c != null && c.isConnected() ) {
                                    String ver = c.getFirmwareVersion();

                                    // Nothing happens until a finger change, a reinit or the first
                                    // finger pick sets m_bChangeScannerConfig.
                                    if(m_bChangeScannerConfig) {
                                        // Check the current configuration
                                        CheckBlueCheckConfig();

                                        // see if we need to reset the FP order
                                        if (m_bScannerConfigAlreadySet == false) {
                                            // The count carries across loop passes. For example, a
                                            // mismatch on pass one sets it to 1, shows the toast
                                            // and reconfigures. If the recheck still mismatches,
                                            // pass two sets it to 2, reconfigures again and then
                                            // stops checking whatever the result.
                                            m_iCount++;

                                            if (m_iCount == 1) {
                                                m_sScannerMessage = String.format("(%d)"+"Configuring BlueCheck %s ...", m_iCount, ver);
                                                m_oHandler.post(updateToastUI);
                                            }

                                            // A failed write is only logged. The recheck below
                                            // decides whether another attempt follows.
                                            if (ReconfigureBlueCheck() != 0) {
                                                Log.i("dwp.mobileidbc", m_sLastError);
                                            }
                                            // Gives the scanner half a second before the pattern
                                            // is read back.
                                            try { Thread.sleep(500); } catch (Exception e) {}

                                            // check it again?
                                            CheckBlueCheckConfig();

                                            // Stops on a match or after the second attempt, resets
                                            // the counter and shows the open-connection toast that
                                            // StartCapture held back.
                                            if (m_bScannerConfigAlreadySet == true || m_iCount >= 2) {
                                                // no need to check again
                                                m_bChangeScannerConfig = false;

                                                if (m_iCaptureMultiMinutes > 0) {
                                                    m_sScannerMessage = "BlueCheck connection open for " + String.valueOf(m_iCaptureMultiMinutes) + " minute(s)";
                                                } else {
                                                    m_sScannerMessage = "BlueCheck connection open";
                                                }
                                                m_oHandler.post(updateToastUI);

                                                m_iCount = 0;
                                            }
                                        }
                                    }
                                }

                                // update every second
                                try { Thread.sleep(1000); } catch (Exception e) {}
                            }
                        }
                    }).start();
                }
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Back asks for confirmation before closing; Cancel leaves the screen as it is.
        new AlertDialog.Builder(this)
                .setTitle("Exit MobileID?")
                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        finish();
                    }
                })
                .setNegativeButton("Cancel", null)
                .show();
    }

    protected void onDestroy() {
        super.onDestroy();

        // cancel(true) allows the worker thread of a running init or search pass to be
        // interrupted.
        if (m_oInitTask != null) {
            m_oInitTask.cancel(true);
        }

        if (m_oSearchTask != null) {
            m_oSearchTask.cancel(true);
        }

        // stop the auto-update timer
        timerHandler.removeCallbacks(timerRunnable);

        // end camera thread
        m_bStopStatusThread.set(true);

        // was the scanner destroyed/recreated by an orientation change, or the screen never set up?
        if (!m_bConfigurationChanges && m_btnCaptureMulti != null) {
            // End camera connection if any
            StopCapture();
        }

        // Guarded because the data source is only created once init reaches its database step, or
        // when the URL is changed.
        if (m_oDataSrc != null) {
            m_oDataSrc.close();
        }

        // Drops the references to the last captured images.
        m_oWSQ1 = null;
        m_oBMP1 = null;
        m_oWSQ2 = null;
        m_oBMP2 = null;
    }
    //endregion class overrides

    private boolean isBluetoothEnabled() {
        // Returns false whenever init, verifyBlueToothEnabled or deinit returns nonzero; LastError
        // is then copied into m_sLastError. When the reported flag is false and an intent is
        // supplied, the intent is launched and false is returned with m_sLastError untouched,
        // which doInit treats as a pending request.
        boolean bEnabled = false;

        BT oBT = new BT();
        MyObj oEnabled = new MyObj();
        MyObj oEnableBluetoothIntent = new MyObj();

        if (oBT.init() != 0) {
            m_sLastError = oBT.LastError();
        } else {
            if (oBT.verifyBlueToothEnabled(oEnabled, oEnableBluetoothIntent) != 0) {
                m_sLastError = oBT.LastError();
            } else {
                if (oBT.deinit() != 0) {
                    m_sLastError = oBT.LastError();
                } else {
                    if (!oEnabled.myboolean && oEnableBluetoothIntent.myintent != null) {
                        startActivityForResult(oEnableBluetoothIntent.myintent, ACTIVITY_REQUEST_CAMERA_PREREQUISIT);
                    }
                    bEnabled = oEnabled.myboolean;
                }
            }
        }

        return bEnabled;
    }

    /**
     * Creates the camera once under the m_oHandler lock, then asks it for a prerequisite intent
     * for the saved device ID. Null means ready and returns true. Otherwise the intent is
     * launched, false is returned, and the prerequisite result calls btnCaptureMulti_Click again
     * after the user succeeds.
     */
    private boolean initCamera() throws Exception {
        Intent oIntent;
        boolean bReady = false;

        Log.i("FingerLookupBCLog", "initCamera a");

        synchronized (m_oHandler) {
            if (m_oCamera == null) {
                // A camera left over from an earlier start, or adopted after a configuration
                // change, is reused rather than recreated.
                m_oCamera = new BlueCheckCamera(this.isBC2Mode());
            }
        }

        // returns an intent when a prerequisite still has to be satisfied
        oIntent = m_oCamera.verifyPrerequisits(m_oAppPreferences.getDeviceId());

        if (oIntent == null) {
            // all is ready
            bReady = true;
        } else {
            // let the user satisfy the prerequisite
            startActivityForResult(oIntent, ACTIVITY_REQUEST_CAMERA_PREREQUISIT);
        }
        return bReady;
    }

    /**
     * Constant true, passed to the camera constructor in initCamera.
     */
    private boolean isBC2Mode() {
        // Set to true if using the BC2 and not the BC1 version of the scanner
        return true;
    }

    //region Blue Check
    // Open the connection to the blue-tooth device and start receiving
    // fingerprint images.
    private void StartCapture() {
        // When initCamera returns false nothing else happens here, and capture starts later from
        // the prerequisite result. Any exception closes the camera again and shows its message.
        try {
            if (initCamera()) {
                // Connect the camera and start receiving fingerprints into our fingers array.
                // Since the Fingers arrive on a thread, ask to be posted back to our Handler so
                // changes to the Fingers array will be made on the thread our m_oHandler was
                // created on (the UI thread).
                m_oCamera.startReceiving(new Receiver());
                // The scanner is marked open only after startReceiving returns without throwing.
                m_bScannerOpen = true;

                // display message
                m_btnCaptureMulti.setText("Stop Autocapture");
                m_sScannerMessage = "";
                m_oHandler.post(updateTextUI);

                // While a reconfiguration is pending, the status thread announces the open
                // connection itself once it finishes, so only a wait message is shown here.
                if (m_bChangeScannerConfig) {
                    Toast.makeText(m_oCurrentContext, "Configuring BlueCheck (please wait) ...", Toast.LENGTH_SHORT).show();
                } else {
                    if (m_iCaptureMultiMinutes > 0) {
                        Toast.makeText(m_oCurrentContext, "BlueCheck connection open for " + String.valueOf(m_iCaptureMultiMinutes) + " minute(s)", Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(m_oCurrentContext, "BlueCheck connection open", Toast.LENGTH_SHORT).show();
                    }
                }
            }
        } catch (Exception ex) {
            StopCapture();
            Alert.showInfo(this, "ERROR", ex.getMessage());
        }
    }

    // End Receiving image and mark connection closed in m_oCamera.
    private void StopCapture() {
        // release the current camera (if any)
        synchronized (m_oHandler) {
            // Runs entirely under m_oHandler, so the status thread never picks up a camera in the
            // middle of reset and deInitialize.
            if (m_oCamera != null) {
                m_oCamera.reset();
                m_oCamera.deInitialize();
                m_oCamera = null;
                // A suppressed close is silent only once. The flag is reset so later closes show
                // the toast again.
                if (m_bSuppressClosedConnection) {
                    m_bSuppressClosedConnection = false;
                } else {
                    Toast.makeText(m_oCurrentContext, "BlueCheck connection closed", Toast.LENGTH_SHORT).show();
                }
            }

            // The flag, label and status line reset even when no camera existed, so the button
            // always ends in the start state.
            m_bScannerOpen = false;

            // display message
            m_btnCaptureMulti.setText("Start Autocapture");
            m_sScannerMessage = "";
            m_oHandler.post(updateTextUI);
        }
    }

    // Reconfigure the scanner using the new preference settings
    private int ReconfigureBlueCheck() {
        // Returns 0 once the pattern has been sent, and 1 on any exception, with the message in
        // m_sLastError.
        int iResult = 1;

        try {
            // Create a 10 element array of booleans
            boolean[] bFingers = new boolean[10];

            // Set the flags for the fingers you want your pair to capture, as defined
            // by m_iFinger1 and m_iFinger2.
            // These must be in the normal range of 1 to 10 (adjust by 1 for top bound).
            bFingers[m_iFinger1 - 1] = true;
            // Finger numbers map to zero-based slots. With the defaults 2 and 7, slots 1 and 6 are
            // true and the other eight are false. A number outside 1 to 10 throws here and the
            // method returns 1; equal fingers set only one slot.
            bFingers[m_iFinger2 - 1] = true;

            // Logs every slot so the pattern sent can be checked against the one read back.
            for (int iFinger = 0; iFinger < bFingers.length; iFinger++) {
                Log.i("dwp.mobileidbc", "Reconfig: bFingers[" + iFinger + "] = " + bFingers[iFinger]);
            }

            // Set the capture pattern.
            m_oCamera.setFingerCaptureConfig(bFingers);

            Log.i("dwp.mobileidbc", "after setFingerCaptureConfig");

            iResult = 0;
        } catch (Exception ex) {
            m_sLastError = "Error configuring BlueCheck: " + ex.getMessage();
            Log.i("dwp.mobileidbc", "ERROR setFingerCaptureConfig - " + ex.getMessage());
        }

        return iResult;
    }

    // Check if the scanner needs to be reconfigured
    private int CheckBlueCheckConfig() {
        // Returns 0 unless an exception occurs. The actual answer is left in
        // m_bScannerConfigAlreadySet for the status thread.
        int iResult = 0;
        boolean[] bFingersTemp;

        m_bScannerConfigAlreadySet = true; // assume it is already set until proven otherwise

        try {
            // Create a 10 element array of booleans
            boolean[] bFingers = new boolean[10];

            // Set the flags for the fingers you want your pair to capture, as defined
            // by m_iFinger1 and m_iFinger2.
            // These must be in the normal range of 1 to 10 (adjust by 1 for top bound).
            bFingers[m_iFinger1 - 1] = true;
            // The expected pattern is built exactly as in ReconfigureBlueCheck, so both methods
            // agree on slot numbering.
            bFingers[m_iFinger2 - 1] = true;

            Log.i("dwp.mobileidbc", "IsConfig: bFingers.length = " + bFingers.length);

            // Get the current capture pattern.
            bFingersTemp = m_oCamera.getFingerCaptureConfig();

            Log.i("dwp.mobileidbc", "IsConfig: bFingersTemp.length = " + bFingersTemp.length);

            // compare the current with needed
            if (bFingersTemp == null) {
                m_bScannerConfigAlreadySet = false;
            } else {
                if (bFingersTemp != null && bFingersTemp.length == bFingers.length) {
                    // A single differing slot marks the scanner as needing a rewrite. The loop
                    // still runs to the end so every slot is logged.
                    for (int iFinger = 0; iFinger < bFingers.length; iFinger++) {
                        Log.i("dwp.mobileidbc", "IsConfig: bFingers[" + iFinger + "] = " + bFingers[iFinger]);
                        Log.i("dwp.mobileidbc", "IsConfig: bFingersTemp[" + iFinger + "] = " + bFingersTemp[iFinger]);
                        if (bFingers[iFinger] != bFingersTemp[iFinger]) {
                            m_bScannerConfigAlreadySet = false;
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // An exception also counts as needing reconfiguration, and the method returns 1.
            m_bScannerConfigAlreadySet = false;
            m_sLastError = "Error checking BlueCheck config: " + ex.getMessage();
            Log.i("dwp.mobileidbc", "ERROR getFingerCaptureConfig - " + ex.getMessage());
            return 1;
        }

        Log.i("dwp.mobileidbc", "m_bScannerConfigAlreadySet = " + m_bScannerConfigAlreadySet);

        return iResult;
    }

    /**
     * Callback that will be used when the scanner receives images.  This will be called
     * from a thread so it will post our runnable using the m_oHandler onto the UI thread
     * because it is going to update m_oFingers.
     */
    private class Receiver implements FingersReceiver {
        /**
         * Runs on the scanner library's thread. The elements are copied into a new list before
         * posting, so the runnable works on its own list rather than the one passed in.
         */
        public void receiveFingers(final List<com.mmm.cogent.androidsdk.bc.Finger> fingers)
        {
            // Copy the contents of the sequence to create a finger list to pass onto the UI thread
            final List<com.mmm.cogent.androidsdk.bc.Finger> data = new ArrayList<com.mmm.cogent.androidsdk.bc.Finger>();
            data.addAll(fingers);

            // Everything below runs on the UI thread, so it may touch m_oFingers, the transaction
            // list and the fields shared with the timer.
            m_oHandler.post(new Runnable() {
                public void run()
                {
                    // Each delivery replaces the previous finger list.
                    m_oFingers.clear();
                    int iCount = 0;

                    for (com.mmm.cogent.androidsdk.bc.Finger d : data) {
                        Finger f = new Finger(d.m_anbWSQImage, d.m_sNumber);
                        m_oFingers.add(f);

                        iCount++;

                        // just take the first 2
                        if (iCount == 1) {
                            // Only the first two fingers of a delivery become a transaction. Their
                            // WSQ bytes are kept as delivered and also expanded to bitmaps.
                            m_oWSQ1 = d.m_anbWSQImage; // SDK format is WSQ, which can be saved directly
                            m_oBMP1 = WsqUtilities.expand( m_oWSQ1 ); // Bitmap will need to be saved in some graphic format, like png
                        } else if (iCount == 2) {
                            m_oWSQ2 = d.m_anbWSQImage;
                            m_oBMP2 = WsqUtilities.expand( m_oWSQ2 );

                            // create the new transaction
                            try {
                                // The second finger completes a pair, so a new transaction is
                                // built here with a random key, the current capture time and an
                                // empty moniker and description.
                                m_oTransactionNew = new Transaction();
                                m_oTransactionNew.setKey(UUID.randomUUID().toString());
                                m_oTransactionNew.setDTCaptured(new Date());
                                m_oTransactionNew.setMoniker("");
                                m_oTransactionNew.setDescription("");
                                m_oTransactionNew.setSent(false);
                                m_oTransactionNew.setError(false);
                                m_oTransactionNew.setNumResultTypes(m_iNumResultTypes);
                                m_oTransactionNew.setResponseComplete(false);

                                // Names are built from the key: key abc gives abc_fp1.BMP,
                                // abc_fp1.WSQ, abc_fp2.BMP and abc_fp2.WSQ. Any leftover file with
                                // the same name is deleted first.
                                String sNewFP1BMP = new File(m_oFilesDir, m_oTransactionNew.getKey() + "_fp1.BMP").getAbsolutePath();
                                String sNewFP2BMP = new File(m_oFilesDir, m_oTransactionNew.getKey() + "_fp2.BMP").getAbsolutePath();
                                String sNewFP1WSQ = new File(m_oFilesDir, m_oTransactionNew.getKey() + "_fp1.WSQ").getAbsolutePath();
                                String sNewFP2WSQ = new File(m_oFilesDir, m_oTransactionNew.getKey() + "_fp2.WSQ").getAbsolutePath();

                                // delete if already there
                                File oFile = new File(sNewFP1BMP);
                                if (oFile.exists()) {
                                    oFile.delete();
                                }
                                oFile = new File(sNewFP1WSQ);
                                if (oFile.exists()) {
                                    oFile.delete();
                                }
                                oFile = new File(sNewFP2BMP);
                                if (oFile.exists()) {
                                    oFile.delete();
                                }
                                oFile = new File(sNewFP2WSQ);
                                if (oFile.exists()) {
                                    oFile.delete();
                                }

                                // Each bitmap is PNG-encoded in memory and written to its
                                // BMP-named path; the WSQ bytes are written unchanged.
                                ByteArrayOutputStream oStream = new ByteArrayOutputStream();
                                m_oBMP1.compress(Bitmap.CompressFormat.PNG, 100, oStream);
                                byte[] oImageBMP = oStream.toByteArray();

                                // iWrite adds up the four write results, so any failed write makes
                                // it nonzero.
                                int iWrite = writeFile(oImageBMP, sNewFP1BMP);
                                oStream.close();

                                iWrite += writeFile( m_oWSQ1, sNewFP1WSQ );

                                ByteArrayOutputStream oStream1 = new ByteArrayOutputStream();
                                m_oBMP2.compress(Bitmap.CompressFormat.PNG, 100, oStream1);
                                oImageBMP = oStream1.toByteArray();

                                iWrite += writeFile(oImageBMP, sNewFP2BMP);
                                oStream1.close();
                                iWrite += writeFile( m_oWSQ2, sNewFP2WSQ );

                                // update fields in the transaction
                                m_oTransactionNew.setFinger1(m_iFinger1);
                                m_oTransactionNew.setFinger1FileNameBMP(sNewFP1BMP);
                                m_oTransactionNew.setFinger1FileNameWSQ(sNewFP1WSQ);
                                m_oTransactionNew.setFinger2(m_iFinger2);
                                m_oTransactionNew.setFinger2FileNameBMP(sNewFP2BMP);
                                m_oTransactionNew.setFinger2FileNameWSQ(sNewFP2WSQ);

                                // create a new record in the list, unless a file was not written
                                if (iWrite != 0 || TransactionInsert(m_oTransactionNew) != 0) {
                                    // The short-circuit skips the insert when a file failed, so a
                                    // failed write never creates a row. Either failure puts
                                    // m_sLastError on the status line.
                                    m_oTransactionNew = null;
                                    m_sScannerMessage = m_sLastError;
                                    m_oHandler.post(updateTextUI);
                                } else {
                                    // process was ok
                                    m_oTransactionNew = null;

                                    // reset last activity time
                                    m_dLastActivity = Calendar.getInstance().getTime();
                                    // Success continues the loop, so any further fingers in the
                                    // delivery are still added to m_oFingers; only failures reach
                                    // the break below.
                                    continue;
                                }
                            } catch (Exception e) {
                                // Exceptions from file or bitmap work also discard the transaction
                                // and report on the status line.
                                m_oTransactionNew = null;
                                m_sScannerMessage = "Error (callback): " + e.getMessage();
                                m_oHandler.post(updateTextUI);
                            }
                            // Reached only after a failure; it stops processing the rest of this
                            // delivery.
                            break;
                        }
                    }
                }
            });
        }
    }

    /**
     * Holds one finger's expanded bitmap and its number. The WSQ bytes are not kept in it.
     */
    private static class Finger
    {
        Bitmap m_bmp;
        int m_nNumber;

        Finger(byte[] wsq, int nNumber )
        {
            m_bmp = WsqUtilities.expand( wsq );
            m_nNumber = nNumber;
        }
    }
    //endregion Blue Check

    //region context menu
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // Get the position of the currently selected item and set the title for the context menu
        AdapterView.AdapterContextMenuInfo oInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
        // oInfo.position indexes m_oTransactions directly because the adapter is given the same
        // list.
        Transaction oTransaction = m_oTransactions.get(oInfo.position);

        getMenuInflater().inflate(R.menu.menu_maincontext, menu);

        // Change password is hidden when the settings turn off passwords; Review is shown only
        // when review status is on.
        menu.findItem(R.id.action_changepassword).setVisible(!m_bNoPassword);
        menu.findItem(R.id.action_review).setVisible(m_bReviewStatus);

        // The header title is set only for rows that received a name from a hit's data.
        if (!oTransaction.getName().isEmpty()) {
            menu.setHeaderTitle(oTransaction.getName());
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        AdapterView.AdapterContextMenuInfo oMenuInfo = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // The long-pressed row's transaction; every branch below acts on it.
        Transaction oTransaction = m_oTransactions.get(oMenuInfo.position);
        boolean bHandled;

        switch (item.getItemId()) {
            case R.id.action_viewprints:
                Intent oIntent = new Intent(this, ViewPrintsActivity.class);
                oIntent.putExtra("Transaction", oTransaction);
                startActivity(oIntent);
                bHandled = true;
                break;
            case R.id.action_timinginfo:
                // Builds a multi-line timing report. A time of 0 is treated as not set, so send or
                // response stages that have not happened yet are left out.
                DateFormat df = new DateFormat();
                String sDiff;
                String sMsg;

                // captured/send start/send complete
                sMsg = "Captured: " + df.format("M/d HH:mm", oTransaction.getDTCaptured());
                if (oTransaction.getDTSendStart().getTime() != 0) {
                    sMsg += "\r\n" + "Send start: " + df.format("M/d HH:mm", oTransaction.getDTSendStart());
                }
                if (oTransaction.getDTSendComplete().getTime() != 0) {
                    sMsg += "\r\n" + "Send done: " + df.format("M/d HH:mm", oTransaction.getDTSendComplete());
                }

                // first response
                if (oTransaction.areAnyNotPending() && oTransaction.getDTResponse().getTime() != 0) {
                    sMsg += "\r\n" + "First Response: " + df.format("M/d HH:mm", oTransaction.getDTResponse());
                    // Time from send start to first response, split into hours, minutes within the
                    // hour and seconds within the minute. For example, 3,725,000 ms gives 1 hour,
                    // 62 % 60 = 2 minutes and 3725 % 60 = 5 seconds, shown as 1 hour 2 minute(s)
                    // end-to-end.
                    long lDiff = oTransaction.getDTResponse().getTime() - oTransaction.getDTSendStart().getTime();
                    long lSeconds = TimeUnit.MILLISECONDS.toSeconds(lDiff) % 60;
                    long lMinutes = TimeUnit.MILLISECONDS.toMinutes(lDiff) % 60;
                    long lHours = TimeUnit.MILLISECONDS.toHours(lDiff);

                    // Seconds are dropped once an hour has passed, and minutes appear with seconds
                    // only under an hour. 45,000 ms reads as 45 seconds end-to-end.
                    if (lHours > 0) {
                        if (lHours == 1) {
                            sDiff = String.valueOf(lHours) + " hour " + String.valueOf(lMinutes) + " minute(s) end-to-end";
                        } else {
                            sDiff = String.valueOf(lHours) + " hours " + String.valueOf(lMinutes) + " minute(s) end-to-end";
                        }
                    } else {
                        if (lMinutes > 0) {
                            if (lMinutes == 1) {
                                sDiff = String.valueOf(lMinutes) + " minute " + String.valueOf(lSeconds) + " second(s) end-to-end";
                            } else {
                                sDiff = String.valueOf(lMinutes) + " minutes " + String.valueOf(lSeconds) + " second(s) end-to-end";
                            }
                        } else {
                            sDiff = String.valueOf(lSeconds) + " seconds end-to-end";
                        }
                    }
                    sMsg += "\r\n" + "  * " + sDiff;
                }

                // last response
                if (oTransaction.getNumResultTypes() > 1) {
                    // A last-response line is added only with more than one result type, and only
                    // once the response is complete with a completion time set.
                    if (oTransaction.getResponseComplete() && oTransaction.getDTResponseComplete().getTime() != 0) {
                        sMsg += "\r\n\r\n" + "Last Response: " + df.format("M/d HH:mm", oTransaction.getDTResponseComplete());
                        // Same split as for the first response, measured up to the completion
                        // time.
                        long lDiff = oTransaction.getDTResponseComplete().getTime() - oTransaction.getDTSendStart().getTime();
                        long lSeconds = TimeUnit.MILLISECONDS.toSeconds(lDiff) % 60;
                        long lMinutes = TimeUnit.MILLISECONDS.toMinutes(lDiff) % 60;
                        long lHours = TimeUnit.MILLISECONDS.toHours(lDiff);

                        if (lHours > 0) {
                            if (lHours == 1) {
                                sDiff = String.valueOf(lHours) + " hour " + String.valueOf(lMinutes) + " minute(s) end-to-end";
                            } else {
                                sDiff = String.valueOf(lHours) + " hours " + String.valueOf(lMinutes) + " minute(s) end-to-end";
                            }
                        } else {
                            if (lMinutes > 0) {
                                if (lMinutes == 1) {
                                    sDiff = String.valueOf(lMinutes) + " minute " + String.valueOf(lSeconds) + " second(s) end-to-end";
                                } else {
                                    sDiff = String.valueOf(lMinutes) + " minutes " + String.valueOf(lSeconds) + " second(s) end-to-end";
                                }
                            } else {
                                sDiff = String.valueOf(lSeconds) + " seconds end-to-end";
                            }
                        }
                        sMsg += "\r\n" + "  * " + sDiff;
                    }
                }

                Alert.showInfo(this, getResources().getString(R.string.app_name), sMsg);
                bHandled = true;
                break;
            case R.id.action_resubmit:
                // Resubmit clears the sent and error flags and takes the current result-type
                // count. The next SearchTask pass finds the row unsent and submits it again.
                oTransaction.setSent(false);
                oTransaction.setError(false);
                oTransaction.setNumResultTypes(m_iNumResultTypes);
                oTransaction.setResponseComplete(false);
                TransactionUpdate(oTransaction);
                bHandled = true;
                break;
            case R.id.action_review:
                // Review needs a sent transaction with at least one hit. With no hits, the message
                // depends on whether the response has finished.
                if (!oTransaction.getSent()) {
                    Alert.showInfo(m_oCurrentContext, getResources().getString(R.string.app_name), "Please wait for a complete response before reviewing.");
                } else if (oTransaction.getTotalHitCount() == 0) {
                    if (!oTransaction.getResponseComplete()) {
                        Alert.showInfo(m_oCurrentContext, getResources().getString(R.string.app_name), "Please wait for a complete response before reviewing.");
                    } else {
                        Alert.showInfo(m_oCurrentContext, getResources().getString(R.string.app_name), "Review is only allowed for transactions that result in a HIT.");
                    }
                } else if (oTransaction.getTotalHitCount() > 0) {
                    // doReview
                    m_oTransactionReview = oTransaction;
                    // Remembers the row so the ACTIVITYREVIEW result can write the chosen status
                    // and comment into it. The status list goes along as parallel arrays plus
                    // their count.
                    oIntent = new Intent(this, ReviewActivity.class);
                    oIntent.putExtra("Transaction", oTransaction);
                    oIntent.putExtra("ReviewStatusVals", m_iReviewStatusVals);
                    oIntent.putExtra("ReviewStatusDescriptions", m_sReviewStatusDescriptions);
                    oIntent.putExtra("NumReviewStatusValues", m_iNumReviewStatusValues);
                    startActivityForResult(oIntent, ACTIVITYREVIEW);
                }
                bHandled = true;
                break;
            case R.id.action_viewerrmsgs:
                // Shows the transaction-level error when it is set, otherwise the per-type errors.
                // With neither, nothing is shown.
                if (oTransaction.getError()) {
                    Alert.showInfo(m_oCurrentContext, getResources().getString(R.string.app_name), "Error (*): " + oTransaction.getErrorMsg());
                } else if (oTransaction.areAnyError()) {
                    Alert.showInfo(m_oCurrentContext, getResources().getString(R.string.app_name), "Error (**): " + oTransaction.getAllErrorStr());
                }
                bHandled = true;
                break;
            case R.id.action_changepassword:
                // Delegates to the options handler so both menus open the same password screen
                // with the same logged-in check.
                bHandled = onOptionsItemSelected(item);
                break;
            default:
                // Unknown items go to the base class, which decides whether they were handled.
                bHandled = super.onContextItemSelected(item);
        }
        return bHandled;
    }
    //endregion context menu

    //region options menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        // Opening the options menu counts as activity for auto logoff.
        m_dLastActivity = Calendar.getInstance().getTime();

        getMenuInflater().inflate(R.menu.menu_main, menu);

        menu.findItem(R.id.action_changepassword).setVisible(!m_bNoPassword);

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        super.onPrepareOptionsMenu(menu);

        // need to check the saved preferences for beep and vibrate and check them accordingly
        menu.findItem(R.id.action_responsebeep).setChecked(m_oAppPreferences.getResponseBeep());
        menu.findItem(R.id.action_responsevibrate).setChecked(m_oAppPreferences.getResponseVibrate());

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean bHandled = true;
        Intent oIntent;

        switch (item.getItemId()) {
            case R.id.action_checkserialnumber:
                // A running init is cancelled with m_bCheckInit set, so onCancelled skips its
                // alert. The serial number result then decides whether init runs again.
                if (m_oInitTask != null) {
                    m_bCheckInit = true;
                    m_oInitTask.cancel(true);
                }
                oIntent = new Intent(this, CheckSerialNumberActivity.class);
                oIntent.putExtra("SerialNumber", m_oAppPreferences.getDeviceId());
                startActivityForResult(oIntent, ACTIVITYCHECKSERIALNUMBER);
                break;
            case R.id.action_fingers:
                // Blocked while init runs, because settings parsing during init can set the finger
                // fields and the finger preference.
                if (m_oInitTask != null) {
                    Alert.showInfo(this, getResources().getString(R.string.app_name), "Wait for initialization to complete.");
                } else {
                    oIntent = new Intent(this, FingerPickerActivity.class);
                    oIntent.putExtra("Instructions", "Select fingers to capture:");
                    // Exactly two fingers must be picked. The picker gets the saved pair and the
                    // allowed list from the server settings.
                    oIntent.putExtra("NumFingersMin", 2);
                    oIntent.putExtra("NumFingersMax", 2);
                    oIntent.putExtra("Fingers", m_oAppPreferences.getFingers());
                    oIntent.putExtra("AllowedFingers", m_sAllowedFingers);
                    startActivityForResult(oIntent, ACTIVITY_FINGERPICKER);
                }
                break;
            case R.id.action_transactionretention:
                if (!m_bInited) {
                    Alert.showInfo(this, getResources().getString(R.string.app_name), "User not currently logged in.");
                } else {
                    oIntent = new Intent(this, RetentionActivity.class);
                    oIntent.putExtra("Retention", m_oAppPreferences.getRetention());
                    startActivityForResult(oIntent, ACTIVITYRETENTION);
                }
                break;
            case R.id.action_responsebeep:
                // Flips the stored flag and mirrors it on the checkable item. The timer reads the
                // flag on each new response.
                m_oAppPreferences.putResponseBeep(!m_oAppPreferences.getResponseBeep());
                item.setChecked(m_oAppPreferences.getResponseBeep());
                break;
            case R.id.action_responsevibrate:
                m_oAppPreferences.putResponseVibrate(!m_oAppPreferences.getResponseVibrate());
                item.setChecked(m_oAppPreferences.getResponseVibrate());
                break;
            case R.id.action_changepassword:
                if (!m_bInited) {
                    Alert.showInfo(this, getResources().getString(R.string.app_name), "User not currently logged in.");
                } else {
                    oIntent = new Intent(this, PasswordChangeActivity.class);
                    oIntent.putExtra("URL", m_sURL);
                    oIntent.putExtra("Username", m_sUsername);
                    startActivityForResult(oIntent, ACTIVITYPASSWORDCHANGE);
                }
                break;
            case R.id.action_checkurl:
                if (m_oInitTask != null) {
                    // Same cancellation as the serial number item, so the URL screen can run
                    // without an init in progress.
                    m_bCheckInit = true;
                    m_oInitTask.cancel(true);
                }
                oIntent = new Intent(this, CheckURLActivity.class);
                oIntent.putExtra("URL", m_sURL);
                startActivityForResult(oIntent, ACTIVITYCHECKURL);
                break;
            default:
                bHandled = super.onOptionsItemSelected(item);
        }
        return bHandled;
    }

    /**
     * Toggles the timer loop and always returns 0. Callers check m_bTimerRunning first, so in
     * practice they only ever start it.
     */
    private int StartStopTimer() {
        if (m_bTimerRunning) {
            timerHandler.removeCallbacks(timerRunnable);
            m_bTimerRunning = false;
        } else {
            // A zero delay runs the first tick on the next pass of the UI message loop.
            timerHandler.postDelayed(timerRunnable, 0);
            m_bTimerRunning = true;
        }

        return 0;
    }

    /**
     * Writes the whole array, replacing any existing file. Returns 0, or 1 with the exception
     * message in m_sLastError; try-with-resources closes the stream either way.
     */
    private int writeFile(byte[] data, String fileName)
    {
        int iResult;

        try (FileOutputStream out = new FileOutputStream(fileName)) {
            out.write(data);
            iResult = 0;
        } catch (Exception e) {
            m_sLastError = "Error (writeFile): " + e.getMessage();
            iResult = 1;
        }

        return iResult;
    }
    //endregion options menu

    //region Controls
    public void btnCaptureOne_Click(View view) {
        m_dLastActivity = Calendar.getInstance().getTime();

        m_txtStatusMessage.setText("");

        // An open scanner is closed quietly first, and m_bStartAutoAfterOne makes
        // doStartAutoAfterOne reopen it when this single capture ends in any way.
        if (m_bScannerOpen) {
            m_bSuppressClosedConnection = true;
            m_bStartAutoAfterOne = true;
            btnCaptureMulti_Click(view);
        }

        // Only launching the association screen can fail here; the rest of the capture continues
        // in onActivityResult.
        if (doCaptureAssociation() != 0) {
            Alert.showInfo(this, getResources().getString(R.string.app_name), m_sLastError);
        }
    }

    public void btnCaptureMulti_Click(View view) {
        m_dLastActivity = Calendar.getInstance().getTime();

        m_txtStatusMessage.setText("");

        // Toggles the scanner: open closes it, closed opens it, which may first launch a
        // prerequisite screen instead.
        if (m_bScannerOpen) {
            StopCapture();
        } else {
            StartCapture();
        }

        // start the timer
        m_dCaptureMultiStart = Calendar.getInstance().getTime();
    }

    /**
     * GONE rather than INVISIBLE, so the hidden bar gives up its space in the layout.
     */
    private void showProgress(final boolean show) {
        m_oProgressBar.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    /**
     * Returns 0 once the login screen is launched or the skip-login path completes. An exception
     * or a failed screen setup returns 1.
     */
    private int doLogin() {
        int iResult = 1;
        Intent oIntent;

        try {
            // check pref for skip login
            if (m_bSkipLogin) {
                // just use the username from the pref
                m_sUsername = m_sSkipLoginUsername;

                // Skip-login does everything the login result would: builds the headers, enables
                // both buttons, starts the timer and may open autocapture.
                if (doScreenSetup() != 0) {
                    return iResult;
                }

                m_btnCaptureOne.setEnabled(true);
                m_btnCaptureMulti.setEnabled(true);

                // start auto-update timer
                if (!m_bTimerRunning) {
                    StartStopTimer();
                }

                // check if capture multi on login
                if (m_bCaptureMultiOnLogin) {
                    btnCaptureMulti_Click(null);
                }
            } else {
                // Everything the login screen needs comes from the preferences and the server
                // settings. Its result returns to the ACTIVITYLOGIN branch.
                oIntent = new Intent(this, LoginActivity.class);
                oIntent.putExtra("URL", m_sURL);
                oIntent.putExtra("Machine", m_oAppPreferences.getMachine());
                oIntent.putExtra("MachineType", m_oAppPreferences.getMachineType());
                oIntent.putExtra("DeviceId", m_oAppPreferences.getDeviceId());
                oIntent.putExtra("DeviceType", m_oAppPreferences.getDeviceType());
                oIntent.putExtra("RequireUserFinger", m_bRequireUserFinger);
                oIntent.putExtra("AllowUserFingerEnroll", m_bAllowUserFingerEnroll);
                oIntent.putExtra("UserAllowedFingers", m_sUserAllowedFingers);
                oIntent.putExtra("RememberLastUsername", m_bRememberLastUsername);
                oIntent.putExtra("NoPassword", m_bNoPassword);
                startActivityForResult(oIntent, ACTIVITYLOGIN);
            }
            iResult = 0;
        } catch (Exception e) {
            m_sLastError = "Error (doLogin): " + e.getMessage();
        }
        return iResult;
    }

    private int doCaptureAssociation() {
        int iResult;
        Intent oIntent;
        try {
            // First step of a single capture. The association screen returns a moniker, a
            // description and whether to take a photo.
            oIntent = new Intent(this, AssociationActivity.class);
            oIntent.putExtra("CaptureAssociationPhoto", m_oAppPreferences.getCaptureAssociationPhoto());
            startActivityForResult(oIntent, ACTIVITYASSOCIATION);
            iResult = 0;
        } catch (Exception e) {
            m_sLastError = "Error (doCaptureAssociation): " + e.getMessage();
            iResult = 1;
        }
        return iResult;
    }

    private int doCaptureAssociationPhoto() {
        int iResult;
        Intent oIntent;
        try {
            // The preview screen writes to the fixed temporary JPEG path, which the result handler
            // renames after the transaction key.
            oIntent = new Intent(this, CapturePhotoPreviewActivity.class);
            oIntent.putExtra("jpg", m_sAssociationFrontViewFileName);
            startActivityForResult(oIntent, ACTIVITYASSOCIATIONPHOTO);
            iResult = 0;
        } catch (Exception e) {
            m_sLastError = "Error (doCaptureAssociationPhoto): " + e.getMessage();
            iResult = 1;
        }
        return iResult;
    }

    private int doCaptureFPs() {
        int iResult;
        Intent oIntent;
        try {
            // The capture screen writes both fingers to the fixed temporary paths. Finger numbers
            // travel as strings and come back the same way in the ACTIVITYCAPTUREFP result.
            m_oAppPreferences.putDeviceType(m_sDeviceType);

            oIntent = new Intent(this, ScannerCaptureBC.class);

            m_oAppPreferences.putDeviceType(m_sDeviceType);
            oIntent.putExtra("URL", m_sURL);

            oIntent.putExtra("FP1FileNameWSQ", m_sFP1FileNameWSQ);
            oIntent.putExtra("FP1FileNameBMP", m_sFP1FileNameBMP);
            oIntent.putExtra("FP2FileNameWSQ", m_sFP2FileNameWSQ);
            oIntent.putExtra("FP2FileNameBMP", m_sFP2FileNameBMP);
            oIntent.putExtra("Finger1", String.valueOf(m_iFinger1));
            oIntent.putExtra("Finger2", String.valueOf(m_iFinger2));
            // Tells the capture screen whether a scanner pattern change is still pending.
            oIntent.putExtra("ChangeScannerConfig", m_bChangeScannerConfig);

            startActivityForResult(oIntent, ACTIVITYCAPTUREFP);
            iResult = 0;
        } catch (Exception e) {
            m_sLastError = "Error (doCaptureFPs): " + e.getMessage();
            iResult = 1;
        }
        return iResult;
    }

    private int doDisplayRecord(Transaction oTransaction) {
        int iResult;
        Intent oIntent;
        try {
            // The viewer gets the URL, user and CJIS flag so it can fetch record data itself.
            oIntent = new Intent(this, DisplayRecordActivity.class);
            oIntent.putExtra("URL", m_sURL);
            oIntent.putExtra("No CJIS Data", m_bNoCJISData);
            oIntent.putExtra("Username", m_sUsername);
            oIntent.putExtra("Transaction", oTransaction);
            startActivityForResult(oIntent, ACTIVITYDISPLAYRECORD);
            iResult = 0;
        } catch (Exception e) {
            m_sLastError = "Error (doDisplayRecord): " + e.getMessage();
            iResult = 1;
        }
        return iResult;
    }

    /**
     * Called at the end of every single-capture outcome. The flag is cleared before the click so
     * autocapture reopens only once.
     */
    private void doStartAutoAfterOne() {
        // start capturing again?
        if (m_bStartAutoAfterOne) {
            m_bStartAutoAfterOne = false;
            btnCaptureMulti_Click(null);
        }
    }

    private int doScreenSetup() {
        int iResult = 0;

        try {
            // Dividers are 4 px wide, and every column has width 0 and weight 1, so the columns
            // share the remaining width equally. For 2 result types with the name shown and no
            // date, the header holds divider, type 1, divider, type 2, divider, Name, divider:
            // seven views.
            int iDividerWidth = 4;
            int iColWidth;

            // remove all views from the column headers layout
            m_oLayoutColHeaders.removeAllViews();
            // Clearing first makes the method safe to call again after a reinit or a second login.
            iColWidth = 0;

            View oView;
            LinearLayout.LayoutParams oLayoutParams;
            oView = new View(m_oCurrentContext);
            oLayoutParams = new LinearLayout.LayoutParams(iDividerWidth, ViewGroup.LayoutParams.MATCH_PARENT);
            oView.setLayoutParams(oLayoutParams);
            oView.setBackgroundColor(Color.LTGRAY);
            m_oLayoutColHeaders.addView(oView);

            // A divider goes between result-type columns but not after the last one. The name and
            // date blocks each add their own leading divider.
            for (int iColumn = 0; iColumn < m_iNumResultTypes; iColumn++) {
                TextView oTextView = new TextView(m_oCurrentContext);
                LinearLayout.LayoutParams oLayoutParams1 = new LinearLayout.LayoutParams(iColWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
                oLayoutParams1.weight = 1;
                oTextView.setLayoutParams(oLayoutParams1);
                oTextView.setText(m_sResultTypes[iColumn]);

                m_oLayoutColHeaders.addView(oTextView);

                if (iColumn < m_iNumResultTypes - 1) {
                    View oView1;
                    LinearLayout.LayoutParams oLayoutParams2;

                    // divider
                    oView1 = new View(m_oCurrentContext);
                    oLayoutParams2 = new LinearLayout.LayoutParams(iDividerWidth, ViewGroup.LayoutParams.MATCH_PARENT);
                    oView1.setLayoutParams(oLayoutParams2);
                    oView1.setBackgroundColor(Color.LTGRAY);
                    m_oLayoutColHeaders.addView(oView1);
                }
            }

            if (!m_bHideNameColumn) {
                View oView1;
                LinearLayout.LayoutParams oLayoutParams2;

                // divider
                oView1 = new View(m_oCurrentContext);
                oLayoutParams2 = new LinearLayout.LayoutParams(iDividerWidth, ViewGroup.LayoutParams.MATCH_PARENT);
                oView1.setLayoutParams(oLayoutParams2);
                oView1.setBackgroundColor(Color.LTGRAY);
                m_oLayoutColHeaders.addView(oView1);

                m_colName = new TextView(m_oCurrentContext);
                LinearLayout.LayoutParams oLayoutParams1 = new LinearLayout.LayoutParams(iColWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
                oLayoutParams1.weight = 1;
                m_colName.setLayoutParams(oLayoutParams1);
                m_colName.setText("Name");

                m_oLayoutColHeaders.addView(m_colName);
            }

            // The date column header appears only when the server settings enable it.
            if (m_bShowDateColumn) {
                View oView1;
                LinearLayout.LayoutParams oLayoutParams2;

                // divider
                oView1 = new View(m_oCurrentContext);
                oLayoutParams2 = new LinearLayout.LayoutParams(iDividerWidth, ViewGroup.LayoutParams.MATCH_PARENT);
                oView1.setLayoutParams(oLayoutParams2);
                oView1.setBackgroundColor(Color.LTGRAY);
                m_oLayoutColHeaders.addView(oView1);

                m_colDate = new TextView(m_oCurrentContext);
                LinearLayout.LayoutParams oLayoutParams1 = new LinearLayout.LayoutParams(iColWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
                oLayoutParams1.weight = 1;
                m_colDate.setLayoutParams(oLayoutParams1);
                m_colDate.setText("Date");

                m_oLayoutColHeaders.addView(m_colDate);
            }

            View oView1;
            LinearLayout.LayoutParams oLayoutParams2;

            // divider
            oView1 = new View(m_oCurrentContext);
            oLayoutParams2 = new LinearLayout.LayoutParams(iDividerWidth, ViewGroup.LayoutParams.MATCH_PARENT);
            oView1.setLayoutParams(oLayoutParams2);
            oView1.setBackgroundColor(Color.LTGRAY);
            m_oLayoutColHeaders.addView(oView1);

            // set list to be visible
            m_lvTransactions.setVisibility(View.VISIBLE);
        } catch (Exception e) {
            m_sLastError = "Error (doScreenSetup): " + e.getMessage();
            iResult = 1;
        }
        return iResult;
    }
    //endregion Controls

    //region class listeners
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        boolean bTempValue;
        String sTempValue;
        String sMoniker;
        String sDescription;
        String sMsg;
        String sFingers;

        // Every returning screen clears the status line and counts as activity for auto logoff.
        m_txtStatusMessage.setText("");
        m_dLastActivity = Calendar.getInstance().getTime();

        switch (requestCode) {
            // Success reopens autocapture once initialized, or restarts init if init was waiting
            // on Bluetooth. A refusal closes the app.
            case ACTIVITY_REQUEST_CAMERA_PREREQUISIT:
                // Bluetooth enabled?
                if (resultCode == RESULT_OK) {
                    if (m_bInited) {
                        btnCaptureMulti_Click(null);
                    } else {
                        // initialize
                        m_oInitTask = new InitTask();
                        m_oInitTask.execute((Void) null);
                    }
                } else {
                    // onCreate checks this flag and finishes at once when it is set.
                    m_bEnableBluetoothCancelled = true;
                    Toast.makeText(m_oCurrentContext, "Bluetooth is required for " + getResources().getString(R.string.app_name), Toast.LENGTH_SHORT).show();
                    finish();
                }
                break;
            case ACTIVITYLOGIN:
                // Cancelling login closes the app, and so does an empty username below.
                if (resultCode == Activity.RESULT_CANCELED) {
                    finish();
                } else {
                    m_sUsername = data.getStringExtra("Username");

                    // check text box
                    if (m_sUsername.isEmpty()) {
                        finish();
                    } else {
                        // Two special usernames are compared without regard to case. One is
                        // rejected as training mode; the other opens the URL screen instead of
                        // logging in.
                        if (m_sUsername.equalsIgnoreCase("TRAIN")) {
                            m_sUsername = "";
                            Alert.showInfo(this, getResources().getString(R.string.app_name), "Training mode currently not supported.");
                        } else {
                            if (m_sUsername.equalsIgnoreCase("DWPCHANGEURL")) {
                                Intent oIntent = new Intent(this, CheckURLActivity.class);
                                oIntent.putExtra("URL", m_sURL);
                                startActivityForResult(oIntent, ACTIVITYCHECKURL);
                            } else {
                                // A new device ID from login is saved with registration unchecked
                                // and triggers a reinit. The running search pass is cancelled so
                                // it does not poll with the old ID.
                                if (data.getBooleanExtra("NewDeviceId", false)) {
                                    sTempValue = data.getStringExtra("DeviceId");
                                    // store registration pref for the new device
                                    m_oAppPreferences.putRegistrationChecked(false);
                                    m_oAppPreferences.putDeviceId(sTempValue);

                                    // reinit
                                    m_bReInitForRegistration = true;
                                    if (m_oSearchTask != null) {
                                        m_oSearchTask.cancel(true);
                                    }
                                }

                                // prepare the grid
                                if (doScreenSetup() != 0) {
                                    // A failed screen setup stops here and leaves the buttons
                                    // disabled.
                                    Alert.showInfo(this, getResources().getString(R.string.app_name), m_sLastError);
                                } else {
                                    // check for warnings like password expiration, etc.
                                    bTempValue = data.getBooleanExtra("PasswordExpired", false);
                                    boolean bPasswordExpireWarning = data.getBooleanExtra("PasswordExpireWarning", false);
                                    boolean bWarning = data.getBooleanExtra("Warning", false);

                                    // An expired password opens the change screen at once and
                                    // leaves the switch. The ACTIVITYPASSWORDCHANGE result then
                                    // enables the buttons and the timer.
                                    if (bTempValue) {
                                        // show the message
                                        sMsg = data.getStringExtra("PasswordExpiredMsg");
                                        m_sScannerMessage = sMsg;
                                        m_oHandler.post(updateToastUI);

                                        // bring up the change password dialog after the login
                                        Intent oIntent = new Intent(this, PasswordChangeActivity.class);
                                        oIntent.putExtra("URL", m_sURL);
                                        oIntent.putExtra("Username", m_sUsername);
                                        startActivityForResult(oIntent, ACTIVITYPASSWORDCHANGE);
                                        break;
                                    } else {
                                        if (bPasswordExpireWarning) {
                                            sMsg = data.getStringExtra("PasswordExpireWarningMsg");

                                            // A coming expiry is only a warning. The dialog offers
                                            // the change screen, but login setup continues below
                                            // either way.
                                            final Dialog dialog = new Dialog(this);
                                            dialog.setContentView(R.layout.activity_password_expire_warning);
                                            dialog.setTitle("Password Expiration");

                                            // set the custom dialog components - text and buttons
                                            TextView oDialogText = (TextView) dialog.findViewById(R.id.lblMessage);
                                            oDialogText.setText(sMsg);

                                            Button oDialogBtnYES = (Button) dialog.findViewById(R.id.btnYES);
                                            Button oDialogBtnNO = (Button) dialog.findViewById(R.id.btnNO);

                                            // if button is clicked, close the custom dialog
                                            oDialogBtnYES.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    dialog.dismiss();
                                                    Intent oIntent = new Intent(m_oCurrentContext, PasswordChangeActivity.class);
                                                    oIntent.putExtra("URL", m_sURL);
                                                    oIntent.putExtra("Username", m_sUsername);
                                                    startActivityForResult(oIntent, ACTIVITYPASSWORDCHANGE);
                                                }
                                            });
                                            oDialogBtnNO.setOnClickListener(new View.OnClickListener() {
                                                @Override
                                                public void onClick(View v) {
                                                    dialog.dismiss();
                                                }
                                            });

                                            dialog.show();
                                        } else {
                                            if (bWarning) {
                                                // show the message
                                                sMsg = data.getStringExtra("WarningMsg");
                                                m_sScannerMessage = sMsg;
                                                m_oHandler.post(updateToastUI);
                                            }
                                        }
                                    }

                                    // enable the screen and resume timer if that is how the user exited
                                    if (m_bReInitForRegistration) {
                                        // After a device ID change, login ends by rerunning init,
                                        // whose onPostExecute enables the screen. Otherwise the
                                        // buttons and the timer start here.
                                        m_oInitTask = new InitTask();
                                        m_oInitTask.execute((Void) null);
                                    } else {
                                        m_btnCaptureOne.setEnabled(true);
                                        m_btnCaptureMulti.setEnabled(true);

                                        // start auto-update timer
                                        if (!m_bTimerRunning) {
                                            StartStopTimer();
                                        }

                                        // check if capture multi on login
                                        if (m_bCaptureMultiOnLogin) {
                                            btnCaptureMulti_Click(null);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
                break;
            case ACTIVITYPASSWORDCHANGE:
                // A successful change either reruns registration init or enables the screen and
                // starts the timer. A cancelled change does neither.
                if (resultCode != Activity.RESULT_CANCELED) {
                    m_sScannerMessage = "Password successfully changed.";
                    m_oHandler.post(updateToastUI);
                    if (m_bReInitForRegistration) {
                        m_btnCaptureOne.setEnabled(false);
                        m_btnCaptureMulti.setEnabled(false);
                        // try registration again
                        m_oInitTask = new InitTask();
                        m_oInitTask.execute((Void) null);
                    } else {
                        m_btnCaptureOne.setEnabled(true);
                        m_btnCaptureMulti.setEnabled(true);

                        // start auto-update timer
                        if (!m_bTimerRunning) {
                            StartStopTimer();
                        }
                    }
                }
                break;
            case ACTIVITYASSOCIATION:
                // A cancelled association ends the single capture and may reopen autocapture.
                if (resultCode == Activity.RESULT_CANCELED) {
                    doStartAutoAfterOne();
                } else {
                    sMoniker = data.getStringExtra("Moniker");
                    sDescription = data.getStringExtra("Description");
                    bTempValue = data.getBooleanExtra("CapturePhoto", false);

                    // A new transaction starts here with a random key and the current time. Later
                    // screens add the photo and fingers before it is inserted.
                    m_oTransactionNew = new Transaction();
                    m_oTransactionNew.setKey(UUID.randomUUID().toString());
                    m_oTransactionNew.setDTCaptured(new Date());
                    m_oTransactionNew.setMoniker(sMoniker);
                    m_oTransactionNew.setDescription(sDescription);
                    m_oTransactionNew.setSent(false);
                    m_oTransactionNew.setError(false);
                    m_oTransactionNew.setNumResultTypes(m_iNumResultTypes);
                    m_oTransactionNew.setResponseComplete(false);

                    // The photo choice is remembered and offered as the default on the next
                    // association screen.
                    if (bTempValue) {
                        m_oAppPreferences.putCaptureAssociationPhoto(true);
                        if (doCaptureAssociationPhoto() != 0) {
                            m_oTransactionNew = null;
                            Alert.showInfo(this, getResources().getString(R.string.app_name), m_sLastError);
                            doStartAutoAfterOne();
                        }
                    } else {
                        m_oAppPreferences.putCaptureAssociationPhoto(false);

                        // A moniker and description both equal to TestFingers, after trimming,
                        // skip the scanner and use the bundled raw images as fingers 1 and 2.
                        if (m_oTransactionNew.getMoniker().trim().equals("TestFingers") && m_oTransactionNew.getDescription().trim().equals("TestFingers")) {
                            // delete the temp files
                            File oFile = new File(m_sFP1FileNameBMP);
                            if (oFile.exists()) {
                                oFile.delete();
                            }
                            oFile = new File(m_sFP1FileNameWSQ);
                            if (oFile.exists()) {
                                oFile.delete();
                            }

                            oFile = new File(m_sFP2FileNameBMP);
                            if (oFile.exists()) {
                                oFile.delete();
                            }
                            oFile = new File(m_sFP2FileNameWSQ);
                            if (oFile.exists()) {
                                oFile.delete();
                            }

                            // create 2 files from the res/raw folder
                            byte[] fImgTemp;
                            try {
                                // The raw resource bytes are written as the bitmap files, then
                                // decoded and WSQ-compressed for the WSQ files. iWrite collects
                                // the four write results.
                                fImgTemp = IOUtils.toByteArray(m_oCurrentContext.getResources().openRawResource(R.raw.finger2));
                                int iWrite = writeFile(fImgTemp, m_sFP1FileNameBMP);

                                BitmapFactory.Options opt = new BitmapFactory.Options();
                                Bitmap fBmp = BitmapFactory.decodeByteArray(fImgTemp, 0, fImgTemp.length, opt);

                                byte[] oWSQ = WsqUtilities.compress(fBmp, 2.0f);
                                iWrite += writeFile(oWSQ, m_sFP1FileNameWSQ);

                                fImgTemp = IOUtils.toByteArray(m_oCurrentContext.getResources().openRawResource(R.raw.finger7));
                                iWrite += writeFile(fImgTemp, m_sFP2FileNameBMP);

                                opt = new BitmapFactory.Options();
                                fBmp = BitmapFactory.decodeByteArray(fImgTemp, 0, fImgTemp.length, opt);

                                oWSQ = WsqUtilities.compress(fBmp, 2.0f);
                                iWrite += writeFile(oWSQ, m_sFP2FileNameWSQ);
                                // Any failed write is rethrown, so the catch shows it and break
                                // leaves the switch without inserting.
                                if (iWrite != 0) {
                                    throw new IOException(m_sLastError);
                                }
                            } catch (Exception e) {
                                m_sLastError = "Error (TestFingers): " + e.getMessage();
                                Alert.showInfo(this, getResources().getString(R.string.app_name), m_sLastError);
                                break;
                            }

                            // move the images to transaction specific names
                            String sNewFP1BMP = new File(m_oFilesDir, m_oTransactionNew.getKey() + "_fp1.BMP").getAbsolutePath();
                            // The temporary files are moved to names built from the key, so the
                            // next capture's temporary files cannot overwrite this transaction's
                            // images.
                            String sNewFP2BMP = new File(m_oFilesDir, m_oTransactionNew.getKey() + "_fp2.BMP").getAbsolutePath();
                            String sNewFP1WSQ = new File(m_oFilesDir, m_oTransactionNew.getKey() + "_fp1.WSQ").getAbsolutePath();
                            String sNewFP2WSQ = new File(m_oFilesDir, m_oTransactionNew.getKey() + "_fp2.WSQ").getAbsolutePath();

                            // rename the files
                            File oFrom = new File(m_sFP1FileNameBMP);
                            File oTo = new File(sNewFP1BMP);
                            oFrom.renameTo(oTo);

                            oFrom = new File(m_sFP1FileNameWSQ);
                            oTo = new File(sNewFP1WSQ);
                            oFrom.renameTo(oTo);

                            oFrom = new File(m_sFP2FileNameBMP);
                            oTo = new File(sNewFP2BMP);
                            oFrom.renameTo(oTo);

                            oFrom = new File(m_sFP2FileNameWSQ);
                            oTo = new File(sNewFP2WSQ);
                            oFrom.renameTo(oTo);

                            // update fields in the transaction
                            m_oTransactionNew.setFinger1(2); // RI
                            m_oTransactionNew.setFinger1FileNameBMP(sNewFP1BMP);
                            m_oTransactionNew.setFinger1FileNameWSQ(sNewFP1WSQ);
                            m_oTransactionNew.setFinger2(7);  // LI
                            m_oTransactionNew.setFinger2FileNameBMP(sNewFP2BMP);
                            m_oTransactionNew.setFinger2FileNameWSQ(sNewFP2WSQ);

                            // create a new record in the list
                            if (TransactionInsert(m_oTransactionNew) != 0) {
                                // problem
                                m_oTransactionNew = null;
                                Alert.showInfo(this, getResources().getString(R.string.app_name), m_sLastError);

                                doStartAutoAfterOne();
                            } else {
                                doStartAutoAfterOne();
                            }
                        } else {
                            // Without a photo, the flow goes straight to finger capture.
                            if (doCaptureFPs() != 0) {
                                m_oTransactionNew = null;
                                Alert.showInfo(this, getResources().getString(R.string.app_name), m_sLastError);

                                doStartAutoAfterOne();
                            }
                        }
                    }
                }
                break;
            case ACTIVITYASSOCIATIONPHOTO:
                // A cancelled photo drops the whole transaction.
                if (resultCode == Activity.RESULT_CANCELED) {
                    m_oTransactionNew = null;
                    doStartAutoAfterOne();
                } else {
                    // The temporary JPEG is renamed after the key, for example abc.jpg, before
                    // finger capture begins.
                    String sNewAssociationFrontViewFileName = new File(m_oFilesDir, m_oTransactionNew.getKey() + ".jpg").getAbsolutePath();
                    File oFrom = new File(m_sAssociationFrontViewFileName);
                    File oTo = new File(sNewAssociationFrontViewFileName);
                    oFrom.renameTo(oTo);

                    m_oTransactionNew.setAssociationFrontViewFileName(sNewAssociationFrontViewFileName);

                    if (doCaptureFPs() != 0) {
                        m_oTransactionNew = null;
                        Alert.showInfo(this, getResources().getString(R.string.app_name), m_sLastError);

                        doStartAutoAfterOne();
                    }
                }
                break;
            case ACTIVITYCAPTUREFP:
                if (resultCode == Activity.RESULT_CANCELED) {
                    m_oTransactionNew = null;
                    doStartAutoAfterOne();
                } else {
                    // Captured is parsed with Boolean.valueOf, so only a case-insensitive true
                    // counts. The finger numbers are adopted even when nothing was captured.
                    bTempValue = Boolean.valueOf(data.getStringExtra("Captured"));
                    m_iFinger1 = Integer.valueOf(data.getStringExtra("Finger1"));
                    m_iFinger2 = Integer.valueOf(data.getStringExtra("Finger2"));

                    if (bTempValue == false) {
                        m_oTransactionNew = null;
                        doStartAutoAfterOne();
                    } else {
                        // A successful capture screen clears any pending status-thread
                        // reconfiguration.
                        m_bChangeScannerConfig = false;

                        // store the captured fingers
                        sFingers = Common.getFingerLabelTwoCharacter(m_iFinger1) + "," + Common.getFingerLabelTwoCharacter( m_iFinger2 );
                        // The pair is saved as two-letter labels joined by a comma, the same form
                        // the finger picker and the settings use.
                        m_oAppPreferences.putFingers(sFingers);

                        // move the images to transaction specific names
                        String sNewFP1BMP = new File(m_oFilesDir, m_oTransactionNew.getKey() + "_fp1.BMP").getAbsolutePath();
                        String sNewFP2BMP = new File(m_oFilesDir, m_oTransactionNew.getKey() + "_fp2.BMP").getAbsolutePath();
                        String sNewFP1WSQ = new File(m_oFilesDir, m_oTransactionNew.getKey() + "_fp1.WSQ").getAbsolutePath();
                        String sNewFP2WSQ = new File(m_oFilesDir, m_oTransactionNew.getKey() + "_fp2.WSQ").getAbsolutePath();

                        // rename the files
                        File oFrom = new File(m_sFP1FileNameBMP);
                        File oTo = new File(sNewFP1BMP);
                        oFrom.renameTo(oTo);

                        oFrom = new File(m_sFP1FileNameWSQ);
                        oTo = new File(sNewFP1WSQ);
                        oFrom.renameTo(oTo);

                        oFrom = new File(m_sFP2FileNameBMP);
                        oTo = new File(sNewFP2BMP);
                        oFrom.renameTo(oTo);

                        oFrom = new File(m_sFP2FileNameWSQ);
                        oTo = new File(sNewFP2WSQ);
                        oFrom.renameTo(oTo);

                        // update fields in the transaction
                        m_oTransactionNew.setFinger1(m_iFinger1);
                        m_oTransactionNew.setFinger1FileNameBMP(sNewFP1BMP);
                        m_oTransactionNew.setFinger1FileNameWSQ(sNewFP1WSQ);
                        m_oTransactionNew.setFinger2(m_iFinger2);
                        m_oTransactionNew.setFinger2FileNameBMP(sNewFP2BMP);
                        m_oTransactionNew.setFinger2FileNameWSQ(sNewFP2WSQ);

                        // create a new record in the list
                        if (TransactionInsert(m_oTransactionNew) != 0) {
                            // problem
                            m_oTransactionNew = null;
                            Alert.showInfo(this, getResources().getString(R.string.app_name), m_sLastError);

                            doStartAutoAfterOne();
                        } else {
                            doStartAutoAfterOne();
                        }
                    }
                }
                break;
            // Nothing needs updating after viewing a record.
            case ACTIVITYDISPLAYRECORD:
                break;
            case ACTIVITYCHECKSERIALNUMBER:
                // Cancel closes the app only if no device ID was ever saved.
                if (resultCode == Activity.RESULT_CANCELED) {
                    // could already be saved
                    if (m_oAppPreferences.getDeviceId().isEmpty()) {
                        finish();
                    }
                } else {
                    sTempValue = data.getStringExtra("SerialNumber");

                    // check text box
                    if (TextUtils.isEmpty(sTempValue)) {
                        // An empty entry closes the app on first run and is rejected with a
                        // message otherwise.
                        if (m_oAppPreferences.getDeviceId().isEmpty()) {
                            finish();
                        } else {
                            Alert.showInfo(this, getResources().getString(R.string.app_name), "Serial Number cannot be empty.");
                        }
                    } else {
                        // value was changed?
                        if (!sTempValue.equals(m_oAppPreferences.getDeviceId())) {
                            // A changed ID resets the registration check. The first ID starts init
                            // normally; a replacement disables capture and reruns init in
                            // registration mode.
                            m_oAppPreferences.putRegistrationChecked(false);
                            // first time?
                            if (m_oAppPreferences.getDeviceId().isEmpty()) {
                                m_oAppPreferences.putDeviceId(sTempValue);

                                // initialize
                                m_oInitTask = new InitTask();
                                m_oInitTask.execute((Void) null);
                            } else {
                                m_oAppPreferences.putDeviceId(sTempValue);

                                // reinitialize
                                m_bReInitForRegistration = true;
                                if (m_bReInitForRegistration) {
                                    m_btnCaptureOne.setEnabled(false);
                                    m_btnCaptureMulti.setEnabled(false);
                                    // try registration again
                                    m_oInitTask = new InitTask();
                                    m_oInitTask.execute((Void) null);
                                }
                            }
                        }
                    }
                }
                break;
            case ACTIVITYCHECKURL:
                if (resultCode != Activity.RESULT_CANCELED) {
                    // update url pref if changed
                    sTempValue = data.getStringExtra("URL");

                    // check if URL was changed
                    if (TextUtils.isEmpty(sTempValue)) {
                        Alert.showInfo(this, getResources().getString(R.string.app_name), "URL cannot be empty.");
                    } else {
                        // A different URL resets registration, is saved, and wipes the local
                        // database and list. m_sURL itself stays unchanged until onCreate reads
                        // the preference on the next launch.
                        if (!m_sURL.equals(sTempValue)) {
                            // store registration pref for the new URL
                            m_oAppPreferences.putRegistrationChecked(false);

                            // store/update the url preference
                            m_oAppPreferences.putURL(sTempValue);

                            // remove all local records as if starting fresh (the local db is not open yet if init failed)
                            if (m_oDataSrc == null) {
                                // The data source is opened here only when init never reached its
                                // database step.
                                m_oDataSrc = new TransactionDataSrc(m_oCurrentContext);
                                m_oDataSrc.Open();
                            }
                            m_oDataSrc.Truncate();
                            m_oTransactions.clear();

                            // reset flag for fresh list
                            m_bListChanged = true;
                            if (m_oAdapter != null) {
                                m_oAdapter.updateData(m_oTransactions);
                                m_oAdapter.notifyDataSetChanged();
                            }

                            Alert.showInfo(this, getResources().getString(R.string.app_name), "URL was changed.\r\n\r\nClose the app and login again for the URL change to take effect.");
                        }
                    }
                }
                break;
            case ACTIVITY_FINGERPICKER:
                if (resultCode != Activity.RESULT_CANCELED) {
                    // save the selected fingers
                    sFingers = data.getStringExtra("Fingers");

                    // Position 0 becomes finger 1, and every later entry is written to finger 2.
                    String[] aFingers = sFingers.split(",");
                    String sFinger;
                    // Forced true on the first pick, so the scanner pattern is written even when
                    // the choice equals the defaults.
                    Boolean bChangeScannerConfig = false;

                    // first time?
                    if (m_oAppPreferences.getFingers().isEmpty()) {
                        // force config change
                        bChangeScannerConfig = true;
                    }

                    for (int iFinger = 0; iFinger < aFingers.length; iFinger++) {
                        sFinger = aFingers[iFinger].trim();

                        if (iFinger == 0) {
                            // finger 1
                            if (m_iFinger1 != Common.getFingerNumberByLabelTwoCharacter(sFinger)) {
                                m_iFinger1 = Common.getFingerNumberByLabelTwoCharacter(sFinger);
                                bChangeScannerConfig = true;
                            }
                        } else {
                            // finger 2
                            if (m_iFinger2 != Common.getFingerNumberByLabelTwoCharacter(sFinger)) {
                                m_iFinger2 = Common.getFingerNumberByLabelTwoCharacter(sFinger);
                                bChangeScannerConfig = true;
                            }
                        }
                    }

                    // The preference and the reconfiguration request change only when something
                    // differed. The status thread acts on the request while the scanner is
                    // connected.
                    if (bChangeScannerConfig) {
                        m_oAppPreferences.putFingers(sFingers);
                        m_bChangeScannerConfig = bChangeScannerConfig;
                    }
                }
                break;
            case ACTIVITYRETENTION:
                if (resultCode != Activity.RESULT_CANCELED) {
                    sTempValue = data.getStringExtra("Retention");

                    // check text box
                    if (TextUtils.isEmpty(sTempValue)) {
                        // An empty value falls back to 10 transactions, the same cap
                        // applyTransactionRetention uses for any text it does not recognize.
                        sTempValue = "10 Transactions";
                    }

                    m_oAppPreferences.putRetention(sTempValue);

                    if (applyTransactionRetention() != 0) {
                        Alert.showInfo(this, getResources().getString(R.string.app_name), m_sLastError);
                    }
                }
                break;
            case ACTIVITYREVIEW:
                if (resultCode != Activity.RESULT_CANCELED) {
                    // Only the status and comment are taken from the returned transaction. Setting
                    // the send flag queues them for PollForReviewsToSend.
                    Transaction oTransaction = (Transaction) data.getSerializableExtra("Transaction");
                    m_oTransactionReview.setReviewStatusVal(oTransaction.getReviewStatusVal());
                    m_oTransactionReview.setReviewComment(oTransaction.getReviewComment());
                    m_oTransactionReview.setSendReviewToServer(true);
                    if (TransactionUpdate(m_oTransactionReview) != 0) {
                        Alert.showInfo(this, getResources().getString(R.string.app_name), m_sLastError);
                    }
                }
                break;
        }
    }
    //endregion class listeners

    //region data source methods
    private int TransactionInsert(Transaction oTransaction)
    {
        // Returns 1 for a null transaction, the data source's code when the insert fails, and
        // otherwise the result of applyTransactionRetention, which may drop old rows right after
        // this insert.
        int iRet = 1;

        if (oTransaction == null) {
            m_sLastError = "oTransaction object is null (TransactionInsert).";
        } else {
            // Index 0 keeps the list newest first, matching the retention rule that trims from the
            // end.
            m_oTransactions.add(0, oTransaction);
            m_bListChanged = true;

            iRet = m_oDataSrc.Insert(oTransaction);
            if (iRet != 0) {
                m_sLastError = "Error inserting transaction: " + m_oDataSrc.getLastError();
            } else {
                iRet = applyTransactionRetention();
            }
        }

        return iRet;
    }

    private int TransactionUpdate(Transaction oTransaction)
    {
        // Writes the transaction's current fields to the database and flags the list so the timer
        // redraws it. Returns 0 on success.
        int iRet = 1;

        if (oTransaction == null) {
            m_sLastError = "oTransaction object is null (TranasctionUpdate).";
        } else {
            m_bListChanged = true;

            iRet = m_oDataSrc.Update(oTransaction);
            if (iRet != 0) {
                m_sLastError = "Error updating transaction: " + m_oDataSrc.getLastError();
            } else {
                iRet = 0;
            }
        }

        return iRet;
    }

    private int applyTransactionRetention() {
        // Maps the stored retention text to a rule. 12 Hours keeps rows captured less than 12
        // whole hours ago; 20 or 50 Transactions cap the count; any other text, including 10
        // Transactions, caps it at 10. Always returns 0.
        int iMaxNumTransactions = -1;
        int iHoursTransactions = -1;

        String sRetention = m_oAppPreferences.getRetention();
        if( sRetention.equals( "12 Hours" ) ) {
            iHoursTransactions = 12;
        }
        else
        if( sRetention.equals( "20 Transactions" ) ) {
            iMaxNumTransactions = 20;
        }
        else
        if( sRetention.equals( "50 Transactions" ) ) {
            iMaxNumTransactions = 50;
        }
        else {
            iMaxNumTransactions = 10;
        }

        if (iHoursTransactions > 0) {
            // remove older than X
            int i = 0;
            // The index advances only when nothing was removed, because a removal shifts the next
            // row into position i.
            while (i < m_oTransactions.size()) {
                Transaction oTempTransaction = m_oTransactions.get(i);

                // find difference in hours for captured date
                long lDiffInMs = new Date().getTime() - oTempTransaction.getDTCaptured().getTime();
                long lDiffInHours = TimeUnit.MILLISECONDS.toHours(lDiffInMs);
                // Hours are counted whole, rounded down: a row 11 h 59 min old stays, one 12 h old
                // is removed.
                if (lDiffInHours >= iHoursTransactions) {
                    m_oDataSrc.Delete(oTempTransaction);
                    m_oTransactions.remove(i);
                    m_bListChanged = true;
                } else {
                    i++;
                }
            }
        } else {
            // delete oldest to meet max number of transactions
            while (m_oTransactions.size() > iMaxNumTransactions) {
                // Removes from the tail, where the oldest rows are. For example, 23 rows under a
                // cap of 20 lose the last three from both the database and the list.
                m_oDataSrc.Delete(m_oTransactions.get(m_oTransactions.size() - 1));
                m_oTransactions.remove(m_oTransactions.size() - 1);
                m_bListChanged = true;
            }
        }
        return 0;
    }

    private int copyFile(String sSourceFileName, String sDestinationFileName) {
        // Replaces the destination with a channel copy of the whole source. Returns 0, or 1 with
        // both paths in m_sLastError.
        int iResult;
        try {
            File oSourceFile = new File(sSourceFileName);
            File oDestinationFile = new File(sDestinationFileName);

            if (oDestinationFile.exists()) {
                oDestinationFile.delete();
            }
            oDestinationFile.createNewFile();

            try (FileChannel oSource = new FileInputStream(oSourceFile).getChannel();
                 FileChannel oDestination = new FileOutputStream(oDestinationFile).getChannel()) {
                // transferFrom copies up to size() bytes starting at position 0;
                // try-with-resources closes both channels.
                oDestination.transferFrom(oSource, 0, oSource.size());
            }
            iResult = 0;
        } catch (Exception e) {
            e.printStackTrace();
            m_sLastError = "Error (copyFile(" + sSourceFileName + " -> " + sDestinationFileName + ")): " + e.getMessage();
            iResult = 1;
        }
        return iResult;
    }

    private void doVibrate(long lMilliseconds) {
        // Vibrates for the given number of milliseconds; the timer asks for 500.
        Vibrator vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);

        // vibrate
        vibrator.vibrate(lMilliseconds);
    }

    private void doNotificationSound() {
        try {
            // Plays the default notification sound; any failure is only printed.
            Uri notification = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            Ringtone r = RingtoneManager.getRingtone(getApplicationContext(), notification);
            r.play();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Overload taking a path string.
     */
    private static byte[] readFile(String file) throws IOException  {
        return readFile(new File(file));
    }

    /**
     * Reads a whole file into memory. DoOneSubmission uses it for the WSQ images sent with a
     * search.
     */
    private static byte[] readFile(File file) throws IOException {
        // Open file
        RandomAccessFile raf = new RandomAccessFile(file, "r");
        try {
            // Get and check length
            long longlength = raf.length();
            // A file of 3,000,000,000 bytes does not survive the cast to int unchanged, so the
            // check throws rather than allocating an array of the wrong size.
            int length = (int) longlength;
            if (length != longlength)
                throw new IOException("File size >= 2 GB");
            // Read file and return data
            byte[] data = new byte[length];
            // readFully throws if the file ends before the array is full.
            raf.readFully(data);
            return data;
        } finally {
            raf.close();
        }
    }
    //endregion data source methods

    //region tasks
    public class InitTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {

            // A search pass is stopped before init runs, so it does not poll while settings,
            // registration and the database are being reset.
            if (m_oSearchTask != null) {
                m_oSearchTask.cancel(true);
            }

            if (m_bReInitForRegistration) {
                // Views may only be changed on the UI thread, hence runOnUiThread for every status
                // text set from this task.
                runOnUiThread(new Runnable() {
                    public void run() {
                        // display initializing
                        m_txtStatusMessage.setText("Reinitializing ...");
                    }
                });
            } else {
                runOnUiThread(new Runnable() {
                    public void run() {
                        // display initializing
                        m_txtStatusMessage.setText("Initializing ...");
                    }
                });
            }
            // doInit's code becomes the success flag for onPostExecute.
            if (doInit() != 0) {
                return false;
            } else {
                return true;
            }
        }

        /**
         * Looks up the device's registration, registers the device if the lookup fails, then looks
         * again. Returns 0 only when registered and not pending; otherwise the registration call's
         * own code, or 1 with a message naming the machine and device ID.
         */
        private int doDeviceRegistration() {
            int iResult = 1;

            try {
                boolean bRegistered = false;
                FPS oFPS = new FPS(m_sURL);

                FPSDeviceRegistrationResultsExObj oDeviceRegistrationResultsExObj = new FPSDeviceRegistrationResultsExObj();
                FPSDeviceRegistrationResultsObj oDeviceRegistrationResultsObj = new FPSDeviceRegistrationResultsObj();
                int iRet;

                // Machine-only mode uses the extended lookup, which also sends the machine name.
                // Both lookups count as registered when they return 0.
                if (m_bRegisterMachineOnly) {
                    oDeviceRegistrationResultsExObj.setDeviceId(m_oAppPreferences.getDeviceId());
                    oDeviceRegistrationResultsExObj.setMachine(m_oAppPreferences.getMachine());
                    iRet = oFPS.DeviceRegistrationResultsEx(oDeviceRegistrationResultsExObj);
                } else {
                    oDeviceRegistrationResultsObj.setDeviceId(m_oAppPreferences.getDeviceId());
                    iRet = oFPS.DeviceRegistrationResults(oDeviceRegistrationResultsObj);
                }
                if (iRet == 0) {
                    bRegistered = true;
                }

                // Registration is attempted only after a failed lookup. The username is the
                // current m_sUsername, which is empty during the first init.
                if (bRegistered == false) {
                    FPSDeviceRegistrationObj oDeviceRegistrationObj = new FPSDeviceRegistrationObj();
                    oDeviceRegistrationObj.setMachine( m_oAppPreferences.getMachine() );
                    oDeviceRegistrationObj.setMachineType( m_oAppPreferences.getMachineType() );
                    oDeviceRegistrationObj.setUserName( m_sUsername );
                    oDeviceRegistrationObj.setDeviceId( m_oAppPreferences.getDeviceId() );
                    oDeviceRegistrationObj.setDeviceType( m_oAppPreferences.getDeviceType() );

                    iRet = oFPS.DeviceRegistration(oDeviceRegistrationObj);
                    if (iRet != 0) {
                        m_sLastError = "DeviceReg Error: " + oFPS.LastError();
                        return iRet;
                    } else {
                        if (m_bRegisterMachineOnly) {
                            iRet = oFPS.DeviceRegistrationResultsEx(oDeviceRegistrationResultsExObj);
                        } else {
                            iRet = oFPS.DeviceRegistrationResults(oDeviceRegistrationResultsObj);
                        }
                        if (iRet == 0) {
                            bRegistered = true;
                        }
                    }
                }

                // The pending flag is read from whichever results object the mode used.
                boolean bRegistrationPending;
                if( m_bRegisterMachineOnly ) {
                    bRegistrationPending = oDeviceRegistrationResultsExObj.getRegistrationPending();
                }
                else {
                    bRegistrationPending = oDeviceRegistrationResultsObj.getRegistrationPending();
                }

                if (bRegistered == false) {
                    m_sLastError = "Device Registration is not complete.  An unknown error has occurred." + System.getProperty("line.separator");
                    m_sLastError = m_sLastError + "Machine: " + m_oAppPreferences.getMachine() + System.getProperty("line.separator");
                    m_sLastError = m_sLastError + "DeviceId: " + m_oAppPreferences.getDeviceId() + System.getProperty("line.separator");
                } else if (bRegistrationPending == true) {
                    m_sLastError = "Device Registration is pending.  This device cannot be used until the registration is approved." + System.getProperty("line.separator");
                    m_sLastError = m_sLastError + "Machine: " + m_oAppPreferences.getMachine() + System.getProperty("line.separator");
                    m_sLastError = m_sLastError + "DeviceId: " + m_oAppPreferences.getDeviceId() + System.getProperty("line.separator");
                } else {
                    iResult = 0;
                }
            } catch (Exception e) {
                e.printStackTrace();
                m_sLastError = "Error (doDeviceRegistration): " + e.getMessage();
            }

            return iResult;
        }

        /**
         * Runs on the background thread in a fixed order: Bluetooth, registration if not yet
         * checked, server settings, the possible-hit cross-check, result types, review statuses,
         * opening the local database, loading it and applying retention. The first failure stops
         * the chain with a nonzero result and m_sLastError set.
         */
        private int doInit() {
            int iResult = 0;

            try {
                // First check to make sure that Bluetooth is available and enabled, requesting it to be enabled if needed
                m_sLastError = "";
                if (isBluetoothEnabled() == false) {
                    // an error from the Bluetooth library fails the init; without one, the enable request is pending
                    if (m_sLastError.isEmpty()) {
                        m_bEnableBluetooth = true;
                    } else {
                        iResult = 1;
                    }

                } else {
                    int iRet;
                    // check for device registration?
                    if (!m_oAppPreferences.getRegistrationChecked()) {

                        runOnUiThread(new Runnable() {
                            public void run() {
                                // display status
                                m_txtStatusMessage.setText("Checking device registration ...");
                            }
                        });

                        // Registration is checked once per device ID and URL, because the flag is
                        // cleared whenever either changes.
                        iRet = doDeviceRegistration();
                        if (iRet != 0) {
                            return iRet;
                        }

                        // store registration pref for the new DeviceId
                        m_oAppPreferences.putRegistrationChecked(true);
                    }

                    runOnUiThread(new Runnable() {
                        public void run() {
                            // display status
                            m_txtStatusMessage.setText("Checking server configuration ...");
                        }
                    });

                    // Settings parsed here drive everything after, including whether review
                    // statuses come from the server.
                    iRet = doInitServerSettingsFile();
                    if (iRet != 0) {
                        m_sLastError = "Error reading settings file from server: " + System.getProperty("line.separator") + m_sLastError;
                        iResult = iRet;
                    } else {
                        // cross validation in case possible hit prompts/values are both not blank and not the same number of elements
                        if (m_bPossibleHitPrompts && m_bPossibleHitValues) {
                            if (m_sPossibleHitPrompts.length != m_sPossibleHitValues.length) {
                                m_sLastError = "Server configuration error for 'Possible Hit' Prompts/Values.";
                                iResult = 1;
                            }
                        }

                        if (iResult == 0) {
                            // retrieve search types
                            iRet = readServerSearchTypes();
                            if (iRet != 0) {
                                m_sLastError = "Error reading search types from server: " + System.getProperty("line.separator") + m_sLastError;
                                iResult = iRet;
                            } else {
                                // retrieve status settings
                                iRet = readServerReviewStatusValues();
                                if (iRet != 0) {
                                    iResult = iRet;
                                } else {
                                    runOnUiThread(new Runnable() {
                                        public void run() {
                                            // display status
                                            m_txtStatusMessage.setText("Initializing local db ...");
                                        }
                                    });

                                    // The data source survives a reinit; only its result-type
                                    // count is refreshed before opening.
                                    if (m_oDataSrc == null) {
                                        m_oDataSrc = new TransactionDataSrc(m_oCurrentContext);
                                    }
                                    m_oDataSrc.setNumResultTypes(m_iNumResultTypes);

                                    // open the datasource
                                    iRet = m_oDataSrc.Open();
                                    if (iRet != 0) {
                                        m_sLastError = "Error opening local db: " + m_oDataSrc.getLastError();
                                        iResult = iRet;
                                    } else {
                                        // read the saved transactions
                                        iRet = m_oDataSrc.RetrieveAll(m_oTransactions);
                                        if (iRet != 0) {
                                            m_sLastError = "Error reading local db: " + m_oDataSrc.getLastError();
                                            iResult = iRet;
                                        } else {
                                            // remove older than X
                                            iRet = applyTransactionRetention();
                                            if (iRet != 0) {
                                                iResult = iRet;
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();

                // toString keeps the exception class in the message.
                m_sLastError = "Error (doInit): " + e.toString();
                iResult = 1;
            }

            return iResult;
        }

        private int doInitServerSettingsFile() {
            // Returns 0 when the general settings file is missing, or when it and, if present, the
            // device file were read and parsed. A service error, a write exception or a parse
            // failure returns 1.
            int iResult = 1;
            String sFileName;
            String sLocalFileName;

            // The file-service URL is the search URL lowercased, with fps/fps.asmx replaced by
            // fio/fio.asmx. For example, .../FPS/FPS.asmx becomes .../fps/fps.asmx and then
            // .../fio/fio.asmx.
            String sFIOURL = m_sURL.toLowerCase(Locale.getDefault()).replace( "fps/fps.asmx", "fio/fio.asmx" );

            try {
                // bring down MobileIDServerSettings.ini first so it can be overwritten by settings file that is device specific if it exists
                FIO oFIO = new FIO(sFIOURL );
                sFileName = "MobileIDServerSettings.ini";
                sLocalFileName = new File(m_oFilesDir, sFileName).getAbsolutePath();

                FIOFileExistsObj oFileExistsObj = new FIOFileExistsObj();
                oFileExistsObj.setFileName(sFileName);

                // A missing general file means the compiled defaults stand, and the device file is
                // not looked for.
                if (oFIO.FileExists(true, oFileExistsObj) != 0) {
                    m_sLastError = "Error reading server settings file (x): " + oFIO.LastError();
                } else {
                    if (oFileExistsObj.getFound() == false) {
                        // ok to just use the defaults in this case
                        iResult = 0;
                    } else {
                        FIOFileReadObj oFileReadObj = new FIOFileReadObj();
                        oFileReadObj.setFileName(sFileName);

                        if (oFIO.FileRead(true, oFileReadObj) != 0) {
                            m_sLastError = "Error reading server settings file: " + oFIO.LastError();
                        } else {
                            // This resolves to InitTask's own writeFile, which throws on failure;
                            // that lands in the catch and returns 1.
                            writeFile(oFileReadObj.getData(), sLocalFileName);

                            // parse the file (text)
                            if (parseSettingsFile(sLocalFileName) != 0) {
                                m_sLastError = "Error parsing server settings file: " + m_sLastError;
                            } else {
                                // now try the device specific name
                                sFileName = "MobileIDServerSettings.ini." + m_oAppPreferences.getDeviceId();
                                // The device file, named with a dot and the device ID, is parsed
                                // second, so its lines override the general ones.
                                sLocalFileName = new File(m_oFilesDir, sFileName).getAbsolutePath();

                                FIOFileExistsObj oFileExistsObj1 = new FIOFileExistsObj();
                                oFileExistsObj1.setFileName(sFileName);

                                if (oFIO.FileExists(true, oFileExistsObj1) != 0) {
                                    m_sLastError = "Error reading device server settings file (x): " + oFIO.LastError();
                                } else {
                                    if (oFileExistsObj1.getFound() == false) {
                                        // ok to just use the general settings in this case
                                        iResult = 0;
                                    } else {
                                        FIOFileReadObj oFileReadObj1 = new FIOFileReadObj();
                                        oFileReadObj1.setFileName(sFileName);

                                        if (oFIO.FileRead(true, oFileReadObj1) != 0) {
                                            m_sLastError = "Error reading device server settings file: " + oFIO.LastError();
                                        } else {
                                            writeFile(oFileReadObj1.getData(), sLocalFileName);

                                            // parse the file (text)
                                            if (parseSettingsFile(sLocalFileName) != 0) {
                                                m_sLastError = "Error parsing device server settings file: " + m_sLastError;
                                            } else {
                                                iResult = 0;
                                            }
                                        }
                                    }

                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                m_sLastError = "Error (doInitServerSettingsFile): " + e.getMessage();
                iResult = 1;
            }

            return iResult;
        }

        private int parseSettingsFile(String sFileName) {
            // Feeds each line to parseSettingsLine. A bad line's error is stored but its return
            // value is not checked, so parsing continues and the method returns 0 once the scanner
            // finishes.
            int iResult;

            try {
                File oFile = new File(sFileName);

                Scanner oScanner;
                String sLine;

                oScanner = new Scanner(oFile);
                // Lines are split on the platform line separator. A trailing carriage return from
                // CRLF files stays on the line, but the trim in parseSettingsLine removes it.
                oScanner.useDelimiter(System.getProperty("line.separator"));
                while (oScanner.hasNext()) {
                    sLine = oScanner.next();
                    parseSettingsLine(sLine);
                }
                oScanner.close();
                iResult = 0;
            } catch (Exception e) {
                e.printStackTrace();
                m_sLastError = "Error (parseSettingsFile): " + e.getMessage();
                iResult = 1;
            }

            return iResult;
        }

        private int parseSettingsLine(String sLine) {
            String sParameter;
            String sValue;
            String sDelimiter = ":";
            Scanner oScannerLine;

            try {

                // Lines without a colon are skipped, and the method returns 0 for them.
                if (sLine.contains(sDelimiter)) {
                    oScannerLine = new Scanner(sLine);
                    oScannerLine.useDelimiter(sDelimiter);
                    // Only the first two colon-separated tokens are used, both trimmed and
                    // uppercased: Auto Logoff Minutes: 15 gives AUTO LOGOFF MINUTES and 15. Text
                    // after a second colon is dropped, and a key with nothing after its colon
                    // throws and returns 1.
                    sParameter = oScannerLine.next().trim().toUpperCase(Locale.getDefault());
                    sValue = oScannerLine.next().trim().toUpperCase(Locale.getDefault()); // force to upper so preference logic is simpler

                    if (sParameter.equalsIgnoreCase("Require User Finger")) {
                        // Boolean settings accept ON, YES or TRUE. Anything else, including a
                        // blank value, sets false.
                        m_bRequireUserFinger = sValue.equalsIgnoreCase("ON") || sValue.equalsIgnoreCase("YES") || sValue.equalsIgnoreCase("TRUE");
                    } else {
                        if (sParameter.equalsIgnoreCase("Allow User Finger Enroll")) {
                            m_bAllowUserFingerEnroll = sValue.equalsIgnoreCase("ON") || sValue.equalsIgnoreCase("YES") || sValue.equalsIgnoreCase("TRUE");
                        } else {
                            if (sParameter.equalsIgnoreCase("User Allowed Fingers")) {
                                m_sUserAllowedFingers = sValue;
                            } else {
                                if (sParameter.equalsIgnoreCase("Allowed Fingers")) {
                                    m_sAllowedFingers = sValue;
                                } else {
                                    if (sParameter.equalsIgnoreCase("Fingers")) {
                                        // Store the preference
                                        String[] aFingers = sValue.split(",");
                                        String sFingers;

                                        sFingers = sValue;

                                        String sFinger;
                                        // The uppercased list is stored as the preference.
                                        // Position 0 then becomes finger 1 and every later
                                        // position overwrites finger 2, so RI,LI,RT ends with
                                        // finger 2 taken from RT.
                                        m_oAppPreferences.putFingers(sFingers);
                                        aFingers = sFingers.split(",");

                                        for (int iFinger = 0; iFinger < aFingers.length; iFinger++) {
                                            sFinger = aFingers[iFinger].trim();

                                            if (iFinger == 0) {
                                                // finger 1
                                                m_iFinger1 = Common.getFingerNumberByLabelTwoCharacter(sFinger);
                                            } else {
                                                // finger 2
                                                m_iFinger2 = Common.getFingerNumberByLabelTwoCharacter(sFinger);
                                            }
                                        }
                                    } else {
                                        if (sParameter.equalsIgnoreCase("Capture Multi Minutes")) {
                                            // Integer.valueOf throws on non-numeric text; the
                                            // catch returns 1 and the field keeps its old value.
                                            m_iCaptureMultiMinutes = Integer.valueOf(sValue);
                                        } else {
                                            if (sParameter.equalsIgnoreCase("Capture Multi On Login")) {
                                                m_bCaptureMultiOnLogin = sValue.equalsIgnoreCase("ON") || sValue.equalsIgnoreCase("YES") || sValue.equalsIgnoreCase("TRUE");
                                            } else {
                                                if (sParameter.equalsIgnoreCase("Hide Capture Multi")) {
                                                    m_bHideCaptureMulti = sValue.equalsIgnoreCase("ON") || sValue.equalsIgnoreCase("YES") || sValue.equalsIgnoreCase("TRUE");
                                                } else {
                                                    if (sParameter.equalsIgnoreCase("Hide Capture One")) {
                                                        m_bHideCaptureOne = sValue.equalsIgnoreCase("ON") || sValue.equalsIgnoreCase("YES") || sValue.equalsIgnoreCase("TRUE");
                                                    } else {
                                                        if (sParameter.equalsIgnoreCase("Register Machine Only")) {
                                                            m_bRegisterMachineOnly = sValue.equalsIgnoreCase("ON") || sValue.equalsIgnoreCase("YES") || sValue.equalsIgnoreCase("TRUE");
                                                        } else {
                                                            if (sParameter.equalsIgnoreCase("Android Hide Name Column")) {
                                                                m_bHideNameColumn = sValue.equalsIgnoreCase("ON") || sValue.equalsIgnoreCase("YES") || sValue.equalsIgnoreCase("TRUE");
                                                            } else {
                                                                if (sParameter.equalsIgnoreCase("Android Show Date Column")) {
                                                                    m_bShowDateColumn = sValue.equalsIgnoreCase("ON") || sValue.equalsIgnoreCase("YES") || sValue.equalsIgnoreCase("TRUE");
                                                                } else {
                                                                    if (sParameter.equalsIgnoreCase("Auto Logoff Minutes")) {
                                                                        m_iAutoLogoffMinutes = Integer.valueOf(sValue);
                                                                    } else {
                                                                        if (sParameter.equalsIgnoreCase("Review Status")) {
                                                                            m_bReviewStatus = sValue.equalsIgnoreCase("ON") || sValue.equalsIgnoreCase("YES") || sValue.equalsIgnoreCase("TRUE");
                                                                        } else {
                                                                            if (sParameter.equalsIgnoreCase("Review Status Active Mode")) {
                                                                                m_bReviewStatusActiveMode = sValue.equalsIgnoreCase("ON") || sValue.equalsIgnoreCase("YES") || sValue.equalsIgnoreCase("TRUE");
                                                                            } else {
                                                                                // Singular and plural keys are both accepted.
                                                                                // Entries are trimmed so prompt i and value i can be
                                                                                // compared by index later.
                                                                                if (sParameter.equalsIgnoreCase("Possible Hit Prompt") || sParameter.equalsIgnoreCase("Possible Hit Prompts")) {
                                                                                    m_bPossibleHitPrompts = true;

                                                                                    m_sPossibleHitPrompts = sValue.split(",");
                                                                                    for (int iPrompt = 0; iPrompt < m_sPossibleHitPrompts.length; iPrompt++) {
                                                                                        m_sPossibleHitPrompts[iPrompt] = m_sPossibleHitPrompts[iPrompt].trim();
                                                                                    }
                                                                                } else {
                                                                                    if (sParameter.equalsIgnoreCase("Possible Hit Value") || sParameter.equalsIgnoreCase("Possible Hit Values")) {
                                                                                        m_bPossibleHitValues = true;

                                                                                        m_sPossibleHitValues = sValue.split(",");
                                                                                        for (int iValue = 0; iValue < m_sPossibleHitValues.length; iValue++) {
                                                                                            m_sPossibleHitValues[iValue] = m_sPossibleHitValues[iValue].trim();
                                                                                        }
                                                                                    } else {
                                                                                        if (sParameter.equalsIgnoreCase("Skip Login")) {
                                                                                            m_bSkipLogin = sValue.equalsIgnoreCase("ON") || sValue.equalsIgnoreCase("YES") || sValue.equalsIgnoreCase("TRUE");
                                                                                        } else {
                                                                                            if (sParameter.equalsIgnoreCase("Skip Login Username")) {
                                                                                                m_sSkipLoginUsername = sValue;
                                                                                            } else {
                                                                                                if (sParameter.equalsIgnoreCase("No CJIS Data")) {
                                                                                                    m_bNoCJISData = sValue.equalsIgnoreCase("ON") || sValue.equalsIgnoreCase("YES") || sValue.equalsIgnoreCase("TRUE");
                                                                                                } else {
                                                                                                    if (sParameter.equalsIgnoreCase("Remember Last Username")) {
                                                                                                        m_bRememberLastUsername = sValue.equalsIgnoreCase("ON") || sValue.equalsIgnoreCase("YES") || sValue.equalsIgnoreCase("TRUE");
                                                                                                    } else {
                                                                                                        if (sParameter.equalsIgnoreCase("No Password")) {
                                                                                                            m_bNoPassword = sValue.equalsIgnoreCase("ON") || sValue.equalsIgnoreCase("YES") || sValue.equalsIgnoreCase("TRUE");
                                                                                                        } else {
                                                                                                            if (sParameter.equalsIgnoreCase("Search Queue")) {
                                                                                                                m_bSearchQueue = sValue.equalsIgnoreCase("ON") || sValue.equalsIgnoreCase("YES") || sValue.equalsIgnoreCase("TRUE");
                                                                                                            }
                                                                                                        }
                                                                                                    }
                                                                                                }
                                                                                            }
                                                                                        }
                                                                                    }
                                                                                }
                                                                            }
                                                                        }
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                    oScannerLine.close();
                }
                return 0;
            } catch (Exception e) {
                e.printStackTrace();
                m_sLastError = "Error (parseSettingsLine): " + e.getMessage();
                return 1;
            }
        }

        private int readServerSearchTypes()
        {
            // Returns the service call's code when the call fails, 1 when the server reports no
            // success, and 0 after storing the count and the names.
            int iResult = 1;

            try {
                FPS oFPS = new FPS(m_sURL);

                FPSSearchResultTypesObj oSearchResultTypesObj = new FPSSearchResultTypesObj();

                int iRet = oFPS.SearchResultTypes(oSearchResultTypesObj);
                if (iRet != 0) {
                    m_sLastError = oFPS.LastError();
                    iResult = iRet;
                } else {
                    if (!oSearchResultTypesObj.getSuccess()) {
                        m_sLastError = "Server Search Result Types Error: " + oSearchResultTypesObj.getErrorStr();
                    } else {
                        // The count comes from the server separately from the array; later code
                        // indexes m_sResultTypes up to this count.
                        m_iNumResultTypes = oSearchResultTypesObj.getResultTypeNum();
                        m_sResultTypes = oSearchResultTypesObj.getResultType();

                        iResult = 0;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                m_sLastError = "Error (readServerSearchTypes): " + e.getMessage();
            }

            return iResult;
        }

        private int readServerReviewStatusValues() {
            int iResult;

            try {
                // Server values are fetched only when review status is on. Otherwise a fixed list
                // of three values and descriptions is used, so the review screen always has
                // entries.
                if (m_bReviewStatus) {
                    FPS oFPS = new FPS(m_sURL);

                    FPSReviewStatusListObj oReviewStatusListObj = new FPSReviewStatusListObj();

                    int iRet = oFPS.ReviewStatusList(oReviewStatusListObj);
                    if (iRet != 0) {
                        m_sLastError = oFPS.LastError();
                        iResult = iRet;
                    } else {
                        if (!oReviewStatusListObj.getSuccess()) {
                            m_sLastError = "Server Search Retrieve Review Status List Error: " + oReviewStatusListObj.getErrorStr();
                            iResult = 1;
                        } else {
                            m_iReviewStatusVals = oReviewStatusListObj.getVals();
                            m_sReviewStatusDescriptions = oReviewStatusListObj.getDescriptions();
                            // The count is taken from the length of the values array.
                            m_iNumReviewStatusValues = m_iReviewStatusVals.length;
                            iResult = 0;
                        }
                    }
                } else {
                    // Values 1, 2 and 0 pair in order with the three descriptions below.
                    int aTemp[] = {1, 2, 0};

                    m_iReviewStatusVals = Arrays.copyOf(aTemp, aTemp.length);

                    ArrayList<String> oArrString = new ArrayList<String>();
                    oArrString.add("Arrested YES");
                    oArrString.add("Arrested NO");
                    oArrString.add("Unknown");

                    m_sReviewStatusDescriptions = oArrString.toArray(new String[oArrString.size()]);

                    m_iNumReviewStatusValues = 3;

                    iResult = 0;
                }
            } catch (Exception e) {
                e.printStackTrace();
                m_sLastError = "Error (readServerReviewStatusValues): " + e.getMessage();
                iResult = 1;
            }

            return iResult;
        }

        /**
         * Inside InitTask this version hides the activity's writeFile. It throws IOException
         * instead of returning a code.
         */
        private void writeFile(byte[] data, String fileName) throws IOException {
            try (FileOutputStream out = new FileOutputStream(fileName)) {
                out.write(data);
            }
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Clearing the reference first re-enables the fingers menu and marks init as finished.
            m_oInitTask = null;

            // A pending Bluetooth request means init only started the enable screen. Setup waits
            // for its result, which starts a fresh InitTask, and the progress bar stays visible
            // meanwhile.
            if (m_bEnableBluetooth) {
                m_bEnableBluetooth = false;
            } else {
                showProgress(false);

                if (success) {
                    // The adapter is created only after success, because it needs the result-type
                    // count and names read during init.
                    m_oAdapter = new TransactionAdapter(m_oCurrentContext, m_oTransactions);
                    m_oAdapter.setNumResultTypes(m_iNumResultTypes);
                    m_oAdapter.setResultTypes(m_sResultTypes);

                    m_oAdapter.setHideNameColumn(m_bHideNameColumn);
                    m_oAdapter.setShowDateColumn(m_bShowDateColumn);

                    m_lvTransactions.setAdapter(m_oAdapter);

                    if (m_bHideCaptureMulti) {
                        m_btnCaptureMulti.setVisibility(View.GONE);
                    }
                    if (m_bHideCaptureOne) {
                        m_btnCaptureOne.setVisibility(View.GONE);
                    }

                    // Rebuilds the options menu so onCreateOptionsMenu can hide change password.
                    if (m_bNoPassword) {
                        invalidateOptionsMenu();
                    }

                    // initialize
                    m_txtStatusMessage.setText("Initialization complete");

                    m_bInited = true;

                    // A reinit skips login: the grid is rebuilt, the scanner closed, and the new
                    // settings trigger a pattern check on the next connection.
                    if (m_bReInitForRegistration) {
                        m_bReInitForRegistration = false;

                        m_txtStatusMessage.setText("");

                        // prepare the grid
                        if (doScreenSetup() != 0) {
                            m_txtStatusMessage.setText(m_sLastError);
                        } else {
                            StopCapture();
                            // has different capture settings now
                            m_bChangeScannerConfig = true;

                            // enable the screen and resume timer if that is how the user exited
                            m_btnCaptureOne.setEnabled(true);
                            m_btnCaptureMulti.setEnabled(true);

                            // start auto-update timer
                            if (!m_bTimerRunning) {
                                StartStopTimer();
                            }

                            // check if capture multi on login
                            if (m_bCaptureMultiOnLogin) {
                                btnCaptureMulti_Click(null);
                            }
                        }
                    } else if (doLogin() != 0) {
                        m_txtStatusMessage.setText(m_sLastError);
                    }
                } else {
                    // initialize
                    m_txtStatusMessage.setText("");
                    // Failure shows the device ID in the title and the URL with the error, and
                    // leaves the screen without an adapter.
                    Alert.showInfo(m_oCurrentContext, getResources().getString(R.string.app_name) + ": DID - " + m_oAppPreferences.getDeviceId(), m_sLastError + "\r\n \r\nURL:\r\n" + m_sURL);
                }
            }
        }

        @Override
        protected void onCancelled() {
            // Clears the same state as onPostExecute. The alert is skipped when a menu cancelled
            // init on purpose.
            m_oInitTask = null;
            showProgress(false);
            m_txtStatusMessage.setText("");

            if (!m_bCheckInit) {
                Alert.showInfo(m_oCurrentContext, getResources().getString(R.string.app_name), "Init Cancelled");
            }
        }
    }

    public class SearchTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected Boolean doInBackground(Void... params) {

            // Reset at the start of each pass. A failing stage sets it so onPostExecute shows
            // m_sLastError.
            m_bError = false;
            boolean bResult;

            // Nothing is polled until a device ID exists and a user is logged in or login is
            // skipped. Such a pass still counts as success.
            if (m_oAppPreferences.getDeviceId().isEmpty() || (m_sUsername.isEmpty() && !m_bSkipLogin)) {
                bResult = true;
            } else {
                // retrieve any results from the service
                if (PollForResults() != 0) {
                    m_bError = true;
                    bResult = false;
                } else {
                    // poll any transactions need submission to FP service
                    if (PollForSubmissions() != 0) {
                        // Stages run in order: results, submissions, reviews. A failure skips the
                        // later stages until the next pass.
                        m_bError = true;
                        bResult = false;
                    } else {
                        // check for any reviews to send
                        if (PollForReviewsToSend() != 0) {
                            m_bError = true;
                            bResult = false;
                        } else {
                            bResult = true;
                        }
                    }
                }
            }

            return bResult;
        }

        private int PollForResults() {
            // Walks every transaction and asks for results on those that are sent but not
            // complete. The pending counts before and after each request decide completion,
            // notifications and timestamps.
            int iPendingBefore;
            int iPendingAfter = 0;

            int iResult;

            try {

                for (int i = 0; i < m_oTransactions.size(); i++) {

                    Transaction oTransaction = m_oTransactions.get(i);
                    iPendingBefore = oTransaction.getCountPending();

                    // complete?
                    if (oTransaction.getSent() && !oTransaction.getResponseComplete()) {
                        iResult = DoOneResponse(oTransaction);
                        iPendingAfter = oTransaction.getCountPending();
                        if (iResult == 0) {
                            // check completion
                            if (oTransaction.areAnyNotPending() && iPendingAfter == 0) {
                                // Complete once at least one type has answered and none is still
                                // pending. For example, 3 types going from 1 pending to 0 marks
                                // completion and records the time.
                                oTransaction.setResponseComplete(true);
                                oTransaction.setDTResponseComplete(new Date());
                            }
                        } else {
                            // A failed response marks the transaction in error, but it stays sent
                            // and incomplete, so later passes ask again.
                            oTransaction.setErrorMsg(m_sLastError);
                            oTransaction.setError(true);
                        }

                        // update the first response timer
                        if( oTransaction.getSent() && ( iPendingBefore != iPendingAfter ) ) {
                            // A change in the pending count means new results: the row is marked
                            // as a new hit and saved. When the count before equalled the number of
                            // result types, e.g. 3 pending of 3, this was the first response and
                            // its time is recorded.
                            oTransaction.setNewHit(true);
                            if (m_iNumResultTypes - iPendingBefore == 0) {
                                oTransaction.setDTResponse(new Date());
                            }
                            if (TransactionUpdate(oTransaction) != 0) {
                                iResult = 1;
                                return iResult;
                            }
                            m_bNewResponse = true; // trigger the response notification
                        }
                    }
                }
                iResult = 0;
            } catch (Exception e) {
                e.printStackTrace();
                m_sLastError = "Error (PollForResults): " + e.getMessage();
                iResult = 1;
            }

            return iResult;
        }

        private int DoOneResponse(Transaction oTransaction) {
            int iRet;
            int iResult;

            try {
                // Each call builds its own FPS instance and sets a retry count of 10 and a timeout
                // of 9000 on it.
                FPS oFPS = new FPS(m_sURL);
                oFPS.setRetryOnTimeoutCount(10);
                oFPS.setTimeout(9000);
                // get multi-response from FP service
                FPSSearchResultsMultiObj oSearchResultsMultiObj = new FPSSearchResultsMultiObj();
                oSearchResultsMultiObj.setReferenceId(oTransaction.getSearchKey());

                iRet = oFPS.SearchResultsMulti(oSearchResultsMultiObj);
                // A failed request is not treated as an error. The method returns 0 and the
                // transaction is asked again on a later pass.
                if (iRet != 0) {
                    iResult = 0; // try again later, but no exception
                } else {
                    if (!oSearchResultsMultiObj.getSuccess()) {
                        m_sLastError = "Server Search Error (2): " + oSearchResultsMultiObj.getErrorStr();
                        iResult = 1;
                    } else {
                        // Pending flags, hit counts and per-type success and error text are
                        // replaced with the latest answer.
                        oTransaction.setPending(oSearchResultsMultiObj.getSearchPending());
                        oTransaction.setNumHits(oSearchResultsMultiObj.getNumberOfHits());
                        oTransaction.setResultTypeSuccess(oSearchResultsMultiObj.getResultTypeSuccess());
                        oTransaction.setResultTypeErrorStr(oSearchResultsMultiObj.getResultTypeErrorStr());

                        // possible hit feature
                        int iHitId;
                        int iPossibleHitCount;
                        // Possible-hit counts are reset to zero for every result type before each
                        // recount.
                        int iNumPossibleHits[] = new int[m_iNumResultTypes];
                        Arrays.fill(iNumPossibleHits, 0);
                        oTransaction.setNumPossibleHits(iNumPossibleHits);

                        // Hit data is fetched only when there is at least one hit; hit 1 supplies
                        // the row's name.
                        if (oTransaction.getTotalHitCount() > 0) {
                            FPSSearchResultDataReturnObj oSearchResultDataReturnObj = new FPSSearchResultDataReturnObj();
                            oSearchResultDataReturnObj.setReferenceId(oTransaction.getSearchKey());
                            oSearchResultDataReturnObj.setHitId(1); // first one

                            // retrieve the demographic data
                            iRet = oFPS.SearchResultDataReturn(oSearchResultDataReturnObj);
                            if (iRet != 0) {
                                m_sLastError = "Search Result Data Return Error: " + oFPS.LastError();
                                iResult = iRet;
                                return iResult;
                            }

                            // With m_bNoCJISData set, no name is stored. Otherwise the first
                            // prompt reading Name or Name: supplies it.
                            if (!m_bNoCJISData) {
                                for (int i = 0; i < oSearchResultDataReturnObj.getNumDataItems(); i++) {
                                    if (oSearchResultDataReturnObj.getDataPrompts()[i].equalsIgnoreCase("Name") || oSearchResultDataReturnObj.getDataPrompts()[i].equalsIgnoreCase("Name:")) {
                                        oTransaction.setName(oSearchResultDataReturnObj.getDataVals()[i]);
                                        break;
                                    }
                                }
                            }

                            // possible hit feature
                            iHitId = 1;
                            // Hit IDs run across result types in order. With hits {2, 1}, type 0
                            // checks IDs 1 and 2, and type 1 checks ID 3.
                            if (m_bPossibleHitPrompts && m_bPossibleHitValues) {
                                for (int i = 0; i < m_iNumResultTypes; i++) {
                                    iPossibleHitCount = 0;

                                    for (int j = 0; j < oTransaction.getNumHits()[i]; j++) {

                                        FPSSearchResultDataReturnObj oSearchResultDataReturnObj1 = new FPSSearchResultDataReturnObj();
                                        oSearchResultDataReturnObj1.setReferenceId(oTransaction.getSearchKey());
                                        oSearchResultDataReturnObj1.setHitId(iHitId);
                                        iRet = oFPS.SearchResultDataReturn(oSearchResultDataReturnObj1);
                                        if (iRet != 0) {
                                            m_sLastError = "Search Result Data Return Error (ph): " + oFPS.LastError();
                                            iResult = iRet;
                                            return iResult;
                                        }

                                        // Each data item whose prompt (colons removed, case
                                        // ignored) and value match a configured pair adds one, so
                                        // a single hit with two matching items adds two.
                                        for (int k = 0; k < oSearchResultDataReturnObj1.getNumDataItems(); k++) {
                                            for (int l = 0; l < m_sPossibleHitPrompts.length; l++) {
                                                if (oSearchResultDataReturnObj1.getDataPrompts()[k].replaceAll(":", "").equalsIgnoreCase(m_sPossibleHitPrompts[l].replaceAll(":", ""))) {
                                                    if (oSearchResultDataReturnObj1.getDataVals()[k].equalsIgnoreCase(m_sPossibleHitValues[l])) {
                                                        iPossibleHitCount++;
                                                        break;
                                                    }
                                                }
                                            }
                                        }

                                        iHitId++;
                                    }

                                    iNumPossibleHits[i] = iPossibleHitCount;
                                }
                            }
                            oTransaction.setNumPossibleHits(iNumPossibleHits);
                        }
                        iResult = 0;
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
                m_sLastError = "Error (DoOneResponse): " + e.getMessage();
                iResult = 1;
            }

            return iResult;
        }

        private int PollForSubmissions() {
            int iRet;
            int iResult;
            // One pending flag per result type, all set true after a successful submission.
            boolean[] bPending = new boolean[m_iNumResultTypes];

            try {
                int i = 0;
                // Submits at most one transaction per pass: the first unsent row, which is the
                // newest unsent one because the list is newest first.
                while (i < m_oTransactions.size()) {
                    Transaction oTransaction = m_oTransactions.get(i);
                    if( !oTransaction.getSent() ) {
                        // set start time
                        oTransaction.setDTSendStart( new Date() );

                        iRet = DoOneSubmission(oTransaction);
                        if (iRet == 0) {
                            // Success marks the row sent, every type pending and the response
                            // incomplete, which hands it to PollForResults.
                            oTransaction.setSent(true);
                            Arrays.fill(bPending, true);
                            oTransaction.setPending(bPending);
                            oTransaction.setResponseComplete(false);
                            // set finished time
                            oTransaction.setDTSendComplete(new Date());
                        }
                        else
                        {
                            // A failed submission is marked as an error but stays unsent, so the
                            // next pass tries it again.
                            oTransaction.setErrorMsg(m_sLastError);
                            oTransaction.setError(true);
                        }

                        // The row is saved on both outcomes; a database failure ends the pass with
                        // an error.
                        iRet = TransactionUpdate(oTransaction);
                        if (iRet != 0) {
                            iResult = 1;
                            return iResult;
                        }
                        break; // one at a time
                    } else {
                        i++;
                    }
                }
                iResult = 0;
            } catch (Exception e) {
                e.printStackTrace();
                m_sLastError = "Error (PollForSubmissions): " + e.getMessage();
                iResult = 1;
            }

            return iResult;
        }

        private int DoOneSubmission(Transaction oTransaction) {
            int iRet;
            // Sends both WSQ files with their finger positions, the user, the machine and the
            // device. The reference ID that the service call leaves in oSearchObj becomes the
            // transaction's search key.
            int iResult = 0;

            try {
                FPS oFPS = new FPS(m_sURL);
                FPSSearchObj oSearchObj = new FPSSearchObj();

                // readFile throws for a missing or unreadable image, and the catch turns that into
                // 1.
                oSearchObj.setFinger1(readFile(oTransaction.getFinger1FileNameWSQ()));
                oSearchObj.setFinger2(readFile(oTransaction.getFinger2FileNameWSQ()));
                oSearchObj.setFinger1Position(oTransaction.getFinger1());
                oSearchObj.setFinger2Position(oTransaction.getFinger2());

                oSearchObj.setUserName(m_sUsername);
                oSearchObj.setMachine(m_oAppPreferences.getMachine());
                oSearchObj.setDevice(m_oAppPreferences.getDeviceId());

                // send to the FP service
                if (m_bSearchQueue) {
                    // Queue mode needs two calls: queue, then activate with the returned reference
                    // ID. Either failing returns its code.
                    iRet = oFPS.SearchQueueWSQ(oSearchObj);
                    if (iRet != 0) {
                        m_sLastError = "Search Queue Error: " + oFPS.LastError();
                        iResult = iRet;
                        return iResult;
                    } else {
                        // activate the search ID
                        FPSActivateObj oActivateObj = new FPSActivateObj();
                        oActivateObj.setReferenceId(oSearchObj.getReferenceId());
                        iRet = oFPS.SearchActivate(oActivateObj);
                        if (iRet != 0) {
                            m_sLastError = "Search Activate Error: " + oFPS.LastError();
                            iResult = iRet;
                            return iResult;
                        }
                    }
                } else {
                    iRet = oFPS.SearchWSQ(oSearchObj);
                    if (iRet != 0) {
                        m_sLastError = "Search Error: " + oFPS.LastError();
                        iResult = iRet;
                        return iResult;
                    }
                }

                // update the search key in the transaction object
                oTransaction.setSearchKey(oSearchObj.getReferenceId());

                iResult = 0;
            } catch (Exception e) {
                e.printStackTrace();
                m_sLastError = "Error (DoOneSubmission): " + e.getMessage();
                iResult = 1;
            }

            return iResult;
        }

        private int PollForReviewsToSend() {
            // Sends each flagged review and clears its flag only after both the status and the
            // comment were accepted. The first failure ends the pass, and the flag stays set for
            // the next one.
            int iRet;
            int iResult;

            try {
                // send any reviews that are flagged to go to the server
                for (int i = 0; i < m_oTransactions.size(); i++) {
                    Transaction oTransaction = m_oTransactions.get(i);
                    if (oTransaction.getSendReviewToServer()) {
                        iResult = SendReviewToServer(oTransaction);
                        if (iResult != 0) {
                            return iResult;
                        } else {
                            // reset flag
                            oTransaction.setSendReviewToServer(false);
                            // Saving the cleared flag keeps a reloaded list from sending the
                            // review again.
                            iRet = TransactionUpdate(oTransaction);
                            if (iRet != 0) {
                                iResult = 1;
                                return iResult;
                            }
                        }
                    }
                }
                iResult = 0;
            } catch (Exception e) {
                e.printStackTrace();
                m_sLastError = "Error (PollForReviewsToSend): " + e.getMessage();
                iResult = 1;
            }

            return iResult;
        }

        private int SendReviewToServer(Transaction oTransaction) {
            int iRet;
            // Makes two calls against the transaction's search key: the status value, then the
            // comment. The comment is not sent when the status call fails.
            int iResult = 0;

            try {
                FPS oFPS = new FPS(m_sURL);

                // review status set
                FPSReviewStatusSetObj oReviewStatusSetObj = new FPSReviewStatusSetObj();
                oReviewStatusSetObj.setReferenceId(oTransaction.getSearchKey());
                oReviewStatusSetObj.setVal(oTransaction.getReviewStatusVal());
                iRet = oFPS.ReviewStatusSet(oReviewStatusSetObj);
                if (iRet != 0) {
                    m_sLastError = "Review Error: " + oFPS.LastError();
                    iResult = iRet;
                    return iResult;
                }

                // review comment
                FPSReviewCommentSetObj oReviewCommentSetObj = new FPSReviewCommentSetObj();
                oReviewCommentSetObj.setReferenceId(oTransaction.getSearchKey());
                oReviewCommentSetObj.setComment(oTransaction.getReviewComment());
                iRet = oFPS.ReviewCommentSet(oReviewCommentSetObj);
                if (iRet != 0) {
                    m_sLastError = "Review Comment Error: " + oFPS.LastError();
                    iResult = iRet;
                    return iResult;
                }

                iResult = 0;
            } catch (Exception e) {
                e.printStackTrace();
                m_sLastError = "Error (SendReviewToServer): " + e.getMessage();
                iResult = 1;
            }

            return iResult;
        }

        @Override
        protected void onPostExecute(final Boolean success) {
            // Clearing the reference lets the timer's next tick start another pass; the progress
            // bar is hidden at the end of every pass.
            m_oSearchTask = null;
            showProgress(false);

            if (m_bError) {
                m_txtStatusMessage.setText(m_sLastError);
                m_bError = false;
            }
        }

        @Override
        protected void onCancelled() {
            // A cancelled pass only clears the reference so the timer can start a new one; no
            // error is shown.
            m_oSearchTask = null;
        }
    }
    //endregion tasks

}
