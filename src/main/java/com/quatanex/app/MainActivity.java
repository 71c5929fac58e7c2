/*
 * Runs the VPN client's main screen. It loads saved account and region settings and lets the user
 * pick a region or type a manual IPv4 gateway. On Connect, it either pings several regional
 * gateways in parallel and logs in through the first one that answers, or logs in directly to the
 * chosen region; it then starts LaunchVPN with the returned token. A Runnable re-posted every 100
 * ms reads the shared connState field and redraws the status, traffic counters and timer,
 * revalidates the session and starts logout on disconnect. VpnStatus callbacks write connection
 * level and byte counts into the same fields, and ServerTask runs each HTTP request off the UI
 * thread. A live connection survives activity recreation through the static VpnStatus.saved*
 * fields.
 */
package com.quatanex.app;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.quatanex.app.activities.DisconnectVPN;
import com.quatanex.app.core.VpnStatus;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;
import java.util.Random;
import java.util.Scanner;
import java.util.concurrent.atomic.AtomicInteger;

public class MainActivity extends Activity implements VpnStatus.LogListener, VpnStatus.ByteCountListener, VpnStatus.StateListener {

    /**
     * Intent that launched this activity; it is kept so the account dialog can restart the
     * activity with the same intent after trial mode is switched on.
     */
    Intent startIntent;

    private String user;
    private String password;
    /**
     * When true, every request sends the fixed trial credentials instead of user and password, and
     * region is forced back to autoRegion; it defaults to true when nothing has been saved yet.
     */
    private boolean trialMode;
    private boolean accountValid;
    /**
     * Spinner position of the selected location. The same index is used into
     * R.array.gateway_array, so the spinner entries and the gateway array must stay in the same
     * order.
     */
    private int region;
    /**
     * autoRegion 0 means the gateway is picked by pinging. The group entries northAmericaRegion,
     * europeRegion and asiaPacificRegion are followed by their sub-regions, which are chosen as
     * group+1+random. For example, europeRegion 5 with nextInt(4) gives indexes 6 to 9, so
     * ukRegion 6 is also one of Europe's sub-regions.
     */
    private int autoRegion = 0;
    private int northAmericaRegion = 1;
    private int usRegion = 2;
    private int europeRegion = 5;
    private int ukRegion = 6;
    private int asiaPacificRegion = 10;
    /**
     * Spinner position whose gateway is taken from manualIp instead of the gateway array.
     */
    private int manualRegion = 14;
    /**
     * Empty means no manual gateway has been set yet, which makes choosing the manual position
     * open the entry dialog; a non-empty value has passed the dialog's IPv4 check.
     */
    String manualIp;
    private String trialUser = "trial@acme-net.example";
    private String trialPassword = "trial";
    /**
     * Incremented once per onCreate and persisted by saveSettings, so each activity creation
     * counts as one more session; it is sent inside the login hwid field.
     */
    private int sessionCount;
    private String purchaseToken;
    private String control;
    /**
     * Name of the first account of type com.google on the device, or "na" when there is none; it
     * is sent with the login request.
     */
    private String googleAccount = "na";
    /**
     * Location text from the login reply. Null means no login has succeeded yet; the CONNECTING
     * render only shows the location once this is non-null, and the DISCONNECTED render resets it
     * to null.
     */
    private String city = null;

    /**
     * Central connection state. Button handlers, ServerTask.onPostExecute, onStateChanged and
     * stateUpdater all write it. stateUpdater reads it every 100 ms and redraws the screen only
     * when it differs from the last state it rendered.
     */
    private ConnectionState connState;
    /**
     * True when onCreate adopted a VPN connection left running by an earlier instance; the first
     * CONNECTED render then restores the spinner, IP and location from the saved values.
     */
    private boolean restored = false;
    /**
     * Epoch seconds at which the connection was first rendered as CONNECTED; 0 means not yet. It
     * drives the elapsed-time display and is saved in onDestroy so a recreated activity continues
     * the same timer.
     */
    private long startSec = 0;
    private VpnStatus.ConnectionLevel vpnLevel = VpnStatus.ConnectionLevel.UNKNOWN_LEVEL;
    /**
     * Numeric ErrorCode value of the latest failure, sent as the ec parameter of the logout
     * request. ServerTask declares its own errorCode field with the same name, so code inside the
     * task writes this one as MainActivity.this.errorCode.
     */
    int errorCode = ErrorCode.ERROR_NONE.getCode();
    /**
     * Shown in the status line while CONNECTING after the first render; onStateChanged updates it
     * from the VPN state name.
     */
    String statusText = "Connecting...";
    private int versionCode;
    private String versionName;
    /**
     * Default locale string, with "/en" appended when the UI was switched to English, so the
     * server sees both the device locale and the locale actually used.
     */
    private String localeTag;
    /**
     * Gateway host for the current attempt. The winning ping sets it for the auto region, and
     * LOGIN, PW_CHANGE and PW_FORGOT set it themselves; LOGIN resolves it and passes it to
     * LaunchVPN.
     */
    private String gatewayHost;
    /**
     * Count of failed pings in the current auto-connect round; the Connect handler resets it
     * before the five pings start, and the round is abandoned when it reaches exactly 3.
     */
    private AtomicInteger pingFailures = new AtomicInteger(0);
    /**
     * gatewayIp is the resolved address used in the LOGIN, VALIDATE and LOGOUT URLs, in brackets
     * when it is IPv6; gatewayIpv4 is the dotted form that is displayed and handed to LaunchVPN.
     */
    private String gatewayIp = "";
    private String gatewayIpv4 = "";
    private String loginToken = "";
    /**
     * Random id created for each login and sent with login, validate and logout requests so that
     * they refer to the same session; it is carried across recreation through
     * VpnStatus.savedLoginId.
     */
    private int loginId;
    /**
     * Byte totals and peak rates come from onByteCountUpdated; the peaks are in bits per second
     * and are reported in the logout request.
     */
    private long bytesOut = 0;
    private long bytesIn = 0;
    private long peakOutRate = 0;
    private long peakInRate = 0;
    /**
     * Spinner position whose location text contains the first location part returned by the
     * server; it shows the region actually used, which can differ from region in auto mode.
     */
    private int regionIndex;

    /**
     * Created while the activity is constructed on the main thread, so the Runnables it posts run
     * on the UI thread and may touch views.
     */
    private Handler handler = new Handler();
    private Runnable stateUpdater;

    /**
     * Holds the most recent periodic VALIDATE task started by stateUpdater.
     */
    AsyncTask validateTask = null;

    /**
     * States of the connection flow, advanced by user actions, server replies and VPN callbacks.
     */
    private enum ConnectionState {
        PINGING, CONNECTING, CONNECTED, PAUSING, RECONNECTING, DISCONNECTING, DISCONNECTED
    }

    /**
     * Request type. It selects the URL that request builds and the branch of onPostExecute that
     * applies the reply.
     */
    private enum Command {
        PING, LOGIN, VALIDATE, LOGOUT, PW_FORGOT, PW_CHANGE
    }

    /**
     * Fixed numeric codes reported to the server in the logout ec parameter, so the numbers must
     * not be changed.
     */
    private enum ErrorCode {
        ERROR_NONE(0),
        ERROR_USER_ABORT(1),
        ERROR_GW_SOCKET(3),
        ERROR_GW_AUTO_PING(4),
        ERROR_GW_AUTO_RESOLVE(5),
        ERROR_GW_INVALID_HOSTNAME(6),
        ERROR_GW_INVALID_IP(7),
        ERROR_AUTH_CONNECT(8),
        ERROR_AUTH_USER(9),
        ERROR_AUTH_PASSWORD(10),
        ERROR_AUTH_EXP(11),
        ERROR_AUTH_DB(12),
        ERROR_AUTH_COUNTRY(13),
        ERROR_AUTH_UNKNOWN(14),
        ERROR_PROXY_SETTINGS(15),
        ERROR_NO_DEFAULT_GW(16),
        ERROR_NO_TUN(17),
        ERROR_ALL_TUN_IN_USE(18),
        ERROR_TUN_CONFIG(19),
        ERROR_TUN_DRIVER_VERSION(20),
        ERROR_TUN_STATIC_CONFIG(21),
        ERROR_SET_SSL_V3(22),
        ERROR_CONNECT(23),
        ERROR_OS_UNSUPPORTED(26),
        ERROR_DUPLICATE_SESSION(27),
        ERROR_TRIAL_LIMIT_USERS(28),
        ERROR_TRIAL_LIMIT_TIME(29),
        ERROR_USER_EXIT(30),
        ERROR_CONNECT_TIMEOUT(31),
        ERROR_OPEN_VPN(32),
        ERROR_VERSION(33);

        private final int code;

        ErrorCode(int code) {
            this.code = code;
        }

        public int getCode() {
            return this.code;
        }
    }

    /**
     * Loads persisted settings and device details, wires all widgets, builds the stateUpdater
     * render loop, registers for VpnStatus events and finally either adopts a VPN connection still
     * marked as connected or clears any stale notification.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        startIntent = getIntent();

        // The "ip-shield" preferences file is the one saveSettings and onResume use as well; the
        // LOGIN handler also writes "control" into it.
        SharedPreferences prefs = getSharedPreferences("ip-shield", Context.MODE_PRIVATE);
        user = prefs.getString("user", "");
        password = prefs.getString("password", "");
        trialMode = prefs.getBoolean("trial_mode", true);
        accountValid = prefs.getBoolean("account_valid", false);
        region = prefs.getInt("region", 0);
        manualIp = prefs.getString("manual_ip", "");
        // Adding 1 here and only here makes each onCreate one new session; the value is written
        // back by saveSettings.
        sessionCount = prefs.getInt("sessions", 0) + 1;
        purchaseToken = prefs.getString("purchase_token", "na");
        control = prefs.getString("control", "");

        // Stops at the first Google account; if no account matches, googleAccount keeps "na".
        final AccountManager manager = (AccountManager) getSystemService(ACCOUNT_SERVICE);
        for (Account account : manager.getAccounts()) {
            if(account.type.equalsIgnoreCase("com.google")) {
                googleAccount = account.name;
                break;
            }
        }

        connState = ConnectionState.DISCONNECTED;

        // When the package lookup fails, the login request reports version -1 and the About box
        // shows "na".
        try {
            versionCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
            versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            versionCode = -1;
            versionName = "na";
        }

        localeTag = Locale.getDefault().toString();

        // For example, a default locale of "ar_EG" matches "ar", so the resources are switched to
        // English and localeTag becomes "ar_EG/en".
        if(localeTag.startsWith("ar") || localeTag.startsWith("fa")) {

            // switch Arabic and Farsi locales to English
            Locale locale = new Locale("en");
            Locale.setDefault(locale);
            Configuration config = new Configuration();
            config.locale = locale;
            getBaseContext().getResources().updateConfiguration(config, getBaseContext().getResources().getDisplayMetrics());

            localeTag = localeTag.concat("/en");
        }

        // Must be requested before setContentView. It enables the title-bar progress spinner that
        // ServerTask toggles with setProgressBarIndeterminateVisibility.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
        setContentView(R.layout.activity_main);

        // The fragment is only added on a fresh start; after recreation the FragmentManager
        // restores it, and adding it again would stack a second copy.
        if (savedInstanceState == null) {
            getFragmentManager().beginTransaction().add(R.id.container1, new MainFragment()).commit();
        }

        TextView textUser = (TextView) findViewById(R.id.textView10);

        // Trial mode overrides the saved region with the automatic one before the spinner is set,
        // so trial users always start on automatic selection.
        if (trialMode == true) {
            textUser.setText(trialUser);
            region = autoRegion;
        }
        else
            textUser.setText(user);

        final Spinner spinner = (Spinner) findViewById(R.id.spinner);
        spinner.setSelection(region);
        spinner.setOnItemSelectedListener(
            new Spinner.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                    ImageView imageFlag = (ImageView)findViewById(R.id.imageView);
                    TextView textManualIp = (TextView) findViewById(R.id.textView14);

                    // While connected, this label shows the server's location, so it is cleared
                    // only when disconnected and the manual position is not selected.
                    if (position != manualRegion && connState == ConnectionState.DISCONNECTED)
                        textManualIp.setText("");

                    if (position == 0)
                        imageFlag.setImageResource(R.drawable.world);
                    else if (position == 1)
                        imageFlag.setImageResource(R.drawable.na);
                    else if (position == 2)
                        imageFlag.setImageResource(R.drawable.us);
                    else if (position == 3)
                        imageFlag.setImageResource(R.drawable.ca);
                    else if (position == 4)
                        imageFlag.setImageResource(R.drawable.br);
                    else if (position == 5)
                        imageFlag.setImageResource(R.drawable.eu);
                    else if (position == 6)
                        imageFlag.setImageResource(R.drawable.gb);
                    else if (position == 7)
                        imageFlag.setImageResource(R.drawable.de);
                    else if (position == 8)
                        imageFlag.setImageResource(R.drawable.fr);
                    else if (position == 9)
                        imageFlag.setImageResource(R.drawable.nl);
                    else if (position == 10)
                        imageFlag.setImageResource(R.drawable.ap);
                    else if (position == 11)
                        imageFlag.setImageResource(R.drawable.au);
                    else if (position == 12)
                        imageFlag.setImageResource(R.drawable.jp);
                    else if (position == 13)
                        imageFlag.setImageResource(R.drawable.sg);
                    else if (position == 14) {
                        imageFlag.setImageResource(R.drawable.manual);
                        // The entry dialog opens only when no IP has been saved; otherwise the
                        // saved IP is shown in the label.
                        if (manualIp.length() == 0) {
                            LayoutInflater li = LayoutInflater.from(MainActivity.this);
                            View promptsView = li.inflate(R.layout.manual_ip, null);

                            final TextView textManualIpError = (TextView) promptsView.findViewById(R.id.textViewManualIpError);
                            textManualIpError.setText("");

                            final EditText editManualIp = (EditText) promptsView.findViewById(R.id.editTextManualIp);
                            // The text is set before the watcher is attached, so the watcher does
                            // not run before the dialog is shown, when getButton would still have
                            // nothing to return.
                            editManualIp.setText(manualIp);

                            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                            builder.setIcon(R.drawable.ic_small_blue)
                                    .setTitle("Manual IP")
                                    .setView(promptsView)
                                    .setPositiveButton("Save", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                            // The text is stored as typed; the watcher below keeps
                                            // Save disabled unless it passes the IPv4 check.
                                            manualIp = editManualIp.getText().toString();
                                            TextView textRegion = (TextView) findViewById(R.id.textView14);
                                            textRegion.setText(manualIp);

                                            saveSettings();
                                        }
                                    })
                                    .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int id) {
                                        }
                                    });

                            // The dialog is built before the watcher is added because the watcher
                            // captures it to switch the Save button on and off.
                            final AlertDialog dialog = builder.create();

                            editManualIp.addTextChangedListener(new TextWatcher() {
                                public void afterTextChanged(Editable s) {
                                    if (!s.toString().matches("^([1-9][0-9]{0,2})[.]([0-9]{1,3})[.]([0-9]{1,3})[.]([0-9]{1,3})$") ||
                                            Integer.parseInt(s.toString().substring(0,s.toString().indexOf("."))) > 223) {
                                        textManualIpError.setText("Enter valid IPv4 address");
                                    } else {
                                        textManualIpError.setText("");
                                    }

                                    // The same test again decides whether Save is enabled.
                                    if (s.toString().matches("^([1-9][0-9]{0,2})[.]([0-9]{1,3})[.]([0-9]{1,3})[.]([0-9]{1,3})$") &&
                                            Integer.parseInt(s.toString().substring(0,s.toString().indexOf("."))) <= 223) {
                                        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                                    } else
                                        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                                }

                                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                                }

                                public void onTextChanged(CharSequence s, int start, int before, int count) {
                                }
                            });
                            dialog.show();

                            // Runs after show(), when the buttons exist. An empty starting value
                            // has not triggered the watcher, so Save is disabled here explicitly.
                            if (manualIp.length() == 0) {
                                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                            }
                        }
                        else
                            textManualIp.setText(manualIp);
                    }

                    // In trial mode, picking any position other than automatic while not
                    // connecting or connected resets region at once. After 2.5 s the spinner is
                    // also moved back to automatic unless a connection came up meanwhile; that
                    // setSelection runs this listener again with position 0.
                    if (trialMode==true && position>autoRegion && connState!=ConnectionState.CONNECTING && connState!=ConnectionState.CONNECTED) {
                        region = autoRegion;
                        Toast.makeText(MainActivity.this, "Trial supports automatic mode only", Toast.LENGTH_SHORT).show();
                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (connState != ConnectionState.CONNECTED) {
                                    ImageView imageFlag = (ImageView) findViewById(R.id.imageView);
                                    imageFlag.setImageResource(R.drawable.world);
                                    final Spinner spinner = (Spinner) findViewById(R.id.spinner);
                                    spinner.setSelection(autoRegion);
                                }
                            }

                        }, 2500);
                    }
                    else if (connState == ConnectionState.DISCONNECTED) {
                        region = position;
                        saveSettings();
                    }
                }

                @Override
                public void onNothingSelected(AdapterView<?> parentView) {
                }
            }
        );

        // Opens Signup; the button is only visible in trial mode.
        Button buttonSignup = (Button) findViewById(R.id.button2);

        buttonSignup.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MainActivity.this, Signup.class);
                startActivity(intent);
            }
        });

        if (trialMode == true) {
            buttonSignup.setVisibility(View.VISIBLE);
        } else {
            buttonSignup.setVisibility(View.INVISIBLE);
        }

        final Button buttonConnect = (Button) findViewById(R.id.button);
        buttonConnect.setText("Connect");
        buttonConnect.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Acts only when DISCONNECTED or CONNECTED; stateUpdater disables the button in
                // the other states.
                if (connState == ConnectionState.DISCONNECTED) {
                    // Starts the render loop, which re-posts itself every 100 ms until it has
                    // rendered DISCONNECTED.
                    handler.post(stateUpdater);
                    if (region == autoRegion) {
                        if (trialMode == true) {
                            ImageView imageFlag = (ImageView)findViewById(R.id.imageView);
                            imageFlag.setImageResource(R.drawable.world);
                            spinner.setSelection(autoRegion);
                        }
                        // The automatic region pings five gateways at once on the thread pool: the
                        // US entry, a random North American sub-region (2 to 4), the UK, a random
                        // European sub-region (6 to 9) and a random Asia-Pacific sub-region (11 to
                        // 13). The first successful reply wins in onPostExecute.
                        connState = ConnectionState.PINGING;
                        pingFailures.set(0);
                        Random ran = new Random();
                        new ServerTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Command.PING, usRegion);
                        new ServerTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Command.PING, northAmericaRegion+1+ran.nextInt(3));
                        new ServerTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Command.PING, ukRegion);
                        new ServerTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Command.PING, europeRegion+1+ran.nextInt(4));
                        new ServerTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Command.PING, asiaPacificRegion+1+ran.nextInt(3));
                    } else {
                        connState = ConnectionState.CONNECTING;
                        new ServerTask().execute(Command.LOGIN);
                    }
                } else if (connState == ConnectionState.CONNECTED) {
                    connState = ConnectionState.DISCONNECTING;
                    errorCode = ErrorCode.ERROR_USER_ABORT.getCode();
                }
            }
        });

        ImageView imageLogo = (ImageView) findViewById(R.id.imageView2);

        // Tapping the logo opens the website in a browser.
        imageLogo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_VIEW);
                intent.addCategory(Intent.CATEGORY_BROWSABLE);
                intent.setData(Uri.parse("http://www.acme-net.example"));
                startActivity(intent);
                return;
            }
        });

        final TextView textStatus = (TextView) findViewById(R.id.textView2);
        final TextView textManualIp = (TextView) findViewById(R.id.textView14);

        // Reopens the manual IP dialog, with the same validation as the spinner path, but only
        // while the manual region is selected.
        textManualIp.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {

                if(region == manualRegion) {
                    LayoutInflater li = LayoutInflater.from(MainActivity.this);
                    View promptsView = li.inflate(R.layout.manual_ip, null);

                    final TextView textManualIpError = (TextView) promptsView.findViewById(R.id.textViewManualIpError);
                    textManualIpError.setText("");

                    final EditText editManualIp = (EditText) promptsView.findViewById(R.id.editTextManualIp);
                    editManualIp.setText(manualIp);

                    AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                    builder.setIcon(R.drawable.ic_small_blue)
                            .setTitle("Manual IP")
                            .setView(promptsView)
                            .setPositiveButton("Save", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {
                                    manualIp = editManualIp.getText().toString();
                                    TextView textRegion = (TextView) findViewById(R.id.textView14);
                                    textRegion.setText(manualIp);

                                    saveSettings();
                                }
                            })
                            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int id) {

                                }
                            });

                    final AlertDialog dialog = builder.create();

                    editManualIp.addTextChangedListener(new TextWatcher() {
                        public void afterTextChanged(Editable s) {

                            if(!s.toString().matches("^([1-9][0-9]{0,2})[.]([0-9]{1,3})[.]([0-9]{1,3})[.]([0-9]{1,3})$") ||
                               Integer.parseInt(s.toString().substring(0,s.toString().indexOf("."))) > 223) {
                                textManualIpError.setText("Enter valid IPv4 address");
                            } else {
                                textManualIpError.setText("");
                            }

                            if(s.toString().matches("^([1-9][0-9]{0,2})[.]([0-9]{1,3})[.]([0-9]{1,3})[.]([0-9]{1,3})$") &&
                               Integer.parseInt(s.toString().substring(0,s.toString().indexOf("."))) <= 223) {
                                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                            } else
                                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                        }

                        public void beforeTextChanged(CharSequence s, int start,
                                                      int count, int after) {
                        }

                        public void onTextChanged(CharSequence s, int start,
                                                  int before, int count) {
                        }
                    });
                    dialog.show();

                    if (manualIp.length() == 0) {
                        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                    }
                }
            }
        });

        final TextView textIp = (TextView) findViewById(R.id.textView4);
        final TextView textIn = (TextView) findViewById(R.id.textView6);
        final TextView textOut = (TextView) findViewById(R.id.textView13);
        final TextView textTime = (TextView) findViewById(R.id.textView8);
        final Spinner spinnerLocation = (Spinner) findViewById(R.id.spinner);
        final ImageView imageFlag = (ImageView)findViewById(R.id.imageView3);

        // Render loop. Its own fields persist between runs. lastState makes each screen setup
        // happen once per transition, start is the beginning of the 45 s connect timeout, and
        // nextValidate is the elapsed second of the next session check.
        stateUpdater = new Runnable() {
            long elapsedSec = 0;
            long start = 0;
            // The first VALIDATE is sent 10 s into the connection and the next ones every 120 s
            // after that: at 10, 130, 250 and so on.
            long nextValidate = 10;
            ConnectionState lastState = ConnectionState.DISCONNECTED;
            VpnStatus.ConnectionLevel lastVlevel = VpnStatus.ConnectionLevel.UNKNOWN_LEVEL;

            public void run() {
                String s;
                String d;

                if(vpnLevel!=lastVlevel) {
                    lastVlevel = vpnLevel;
                }

                // Re-posting comes first so the loop keeps running whatever branch follows; only
                // the DISCONNECTED branch and onDestroy remove it.
                handler.postDelayed(this, 100);

                if (connState == ConnectionState.CONNECTED) {
                    // A restored connection already has startSec from VpnStatus, so the timer
                    // continues instead of restarting at zero.
                    if (startSec == 0)
                        startSec = System.currentTimeMillis() / 1000;
                    elapsedSec = System.currentTimeMillis() / 1000 - startSec;

                    if (nextValidate <= elapsedSec) {
                        validateTask = new ServerTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Command.VALIDATE);
                        nextValidate += 120;
                    }

                    // Runs once when the connection is first rendered as connected: green status,
                    // Disconnect enabled and location picking locked.
                    if (lastState != ConnectionState.CONNECTED) {
                        getActionBar().setIcon(R.drawable.ic_green);
                        textStatus.setText("Connected");
                        textStatus.setTextColor(Color.rgb(27,139,51));
                        textStatus.setTypeface(null, Typeface.BOLD);
                        imageFlag.setImageResource(R.drawable.ic_green);
                        spinnerLocation.setEnabled(false);
                        buttonConnect.setText("Disconnect");
                        buttonConnect.setEnabled(true);
                        // For an adopted connection no login ran in this instance, so the region,
                        // IP and location come from the values onCreate restored.
                        if(restored) {
                            spinnerLocation.setSelection(regionIndex);
                            textIp.setText(gatewayIpv4);
                            textManualIp.setText("   " + city);
                            textManualIp.setEnabled(false);
                        }
                        lastState = ConnectionState.CONNECTED;
                    }

                    // Decimal units are used. For example, 2,500,000 bytes shows "2.500 MB" and
                    // 999,999 bytes shows "999.999 KB".
                    if (bytesOut >= 1000000)
                        s = String.format("%.03f MB", ((float) bytesOut) / 1000000);
                    else
                        s = String.format("%.03f KB", ((float) bytesOut) / 1000);

                    textOut.setText(s);

                    if (bytesIn >= 1000000)
                        s = String.format("%.03f MB", ((float) bytesIn) / 1000000);
                    else
                        s = String.format("%.03f KB", ((float) bytesIn) / 1000);
                    textIn.setText(s);

                    // For example, 3725 s shows "01h:02m:05s" and 125 s shows "02m:05s".
                    if (elapsedSec >= 3600)
                        s = String.format("%02dh:%02dm:%02ds", elapsedSec/3600, (elapsedSec%3600)/60, (elapsedSec%60));
                    else
                        s = String.format("%02dm:%02ds", (elapsedSec%3600)/60, (elapsedSec%60));

                    textTime.setText(s);

                    // Trial sessions end after 3600 s of local elapsed time. The state moves to
                    // DISCONNECTING, so the next run takes the disconnect branch and this dialog
                    // appears only once.
                    if (trialMode == true && elapsedSec >= 60 * 60) {
                        connState = ConnectionState.DISCONNECTING;
                        errorCode = ErrorCode.ERROR_TRIAL_LIMIT_TIME.getCode();
                        if (!isFinishing()) {
                            TextView tv = new TextView(getApplicationContext());
                            tv.setText("Time limit in Trial mode exceeded.\n\nYou can try acme-net later again or sign-up for an unlimited account.");
                            tv.setTextSize(16);
                            tv.setPadding(40, 40, 40, 40);
                            tv.setTextColor(Color.BLACK);
                            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);

                            builder.setIcon(R.drawable.ic_small_blue)
                                    .setTitle("Trial mode")
                                    .setView(tv)
                                    .setPositiveButton("Try later", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    })
                                    .setNegativeButton("Sign-up", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            Intent intent = new Intent(MainActivity.this, Signup.class);
                                            startActivity(intent);
                                        }
                                    })
                                    .show();
                        }
                    }
                } else if (connState == ConnectionState.PINGING) {
                    // Runs once on entering PINGING: orange status, all inputs locked and a
                    // connecting notification posted.
                    if (lastState != ConnectionState.PINGING) {
                        getActionBar().setIcon(R.drawable.ic_orange);
                        textStatus.setText("Pinging...");
                        textStatus.setTextColor(Color.rgb(222,86,26));
                        textStatus.setTypeface(null, Typeface.BOLD);
                        imageFlag.setImageResource(R.drawable.ic_orange);
                        textManualIp.setEnabled(false);
                        spinnerLocation.setEnabled(false);

                        buttonConnect.setText("Connect");
                        buttonConnect.setEnabled(false);

                        findViewById(R.layout.activity_main);
                        updateNotification(ConnectionState.CONNECTING);
                        lastState = ConnectionState.PINGING;
                    }
                } else if (connState == ConnectionState.CONNECTING) {
                    // Entering CONNECTING records start, so the timeout below counts from this
                    // moment; later runs only refresh the status text from onStateChanged.
                    if (lastState != ConnectionState.CONNECTING) {
                        start = System.currentTimeMillis() / 1000;
                        getActionBar().setIcon(R.drawable.ic_orange);
                        textStatus.setText("Connecting...");
                        textStatus.setTextColor(Color.rgb(222,86,26));
                        textStatus.setTypeface(null, Typeface.BOLD);
                        imageFlag.setImageResource(R.drawable.ic_orange);
                        textManualIp.setEnabled(false);
                        spinnerLocation.setEnabled(false);

                        buttonConnect.setText("Connect");
                        buttonConnect.setEnabled(false);

                        findViewById(R.layout.activity_main);
                        updateNotification(ConnectionState.CONNECTING);
                        lastState = ConnectionState.CONNECTING;
                    } else {
                        textStatus.setText(statusText);
                    }

                    // city is set by a successful LOGIN, so the real region and location appear
                    // while the VPN is still coming up.
                    if(city!=null) {
                        spinnerLocation.setSelection(regionIndex);
                        textIp.setText(gatewayIpv4);
                        textManualIp.setText("   " + city);
                        textManualIp.setEnabled(false);
                    }

                    // While the VPN waits for user input, start keeps moving forward, so the time
                    // spent on a prompt never counts toward the timeout.
                    if(vpnLevel==VpnStatus.ConnectionLevel.LEVEL_WAITING_FOR_USER_INPUT) {
                        start = System.currentTimeMillis() / 1000;
                    }

                    // Gives up after more than 45 s. For example, start 1000 and now 1046 gives 46
                    // > 45, which moves to DISCONNECTING with the timeout code.
                    if ((System.currentTimeMillis() / 1000) - start > 45) {
                        Toast.makeText(MainActivity.this, "Connection problem", Toast.LENGTH_LONG).show();
                        connState = ConnectionState.DISCONNECTING;
                        errorCode = ErrorCode.ERROR_CONNECT_TIMEOUT.getCode();
                    }
                } else if (connState == ConnectionState.DISCONNECTING) {
                    // Runs once on entering DISCONNECTING. It clears notification 0, stops the VPN
                    // through DisconnectVPN unless it already reports not connected, and schedules
                    // LOGOUT 1.75 s later; the LOGOUT reply always sets DISCONNECTED, which ends
                    // the loop.
                    if (lastState != ConnectionState.DISCONNECTING) {

                        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
                        notificationManager.cancel(0);

                        getActionBar().setIcon(R.drawable.ic_blue);
                        textStatus.setText("Disconnecting...");
                        textStatus.setTextColor(Color.rgb(53,103,154));
                        textStatus.setTypeface(null, Typeface.BOLD);
                        imageFlag.setImageResource(R.drawable.ic_blue);
                        buttonConnect.setEnabled(false);

                        // onStateChanged sets this code when the VPN drops while still CONNECTING.
                        if(errorCode==ErrorCode.ERROR_OPEN_VPN.getCode())
                            Toast.makeText(MainActivity.this, "VPN disconnected", Toast.LENGTH_LONG).show();

                        if(vpnLevel!=VpnStatus.ConnectionLevel.LEVEL_NOTCONNECTED) {
                            Intent disconnectVPN = new Intent(MainActivity.this, DisconnectVPN.class);
                            disconnectVPN.setAction("com.quatanex.app.DISCONNECT_VPN");
                            disconnectVPN.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            PendingIntent cancelConnection = PendingIntent.getActivity(MainActivity.this, 0, disconnectVPN, 0);
                            try {
                                cancelConnection.send();
                            } catch (PendingIntent.CanceledException ce) {
                            }
                        }

                        Handler handler = new Handler();
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {

                                new ServerTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, Command.LOGOUT);

                            }
                        }, 1750);

                        lastState = ConnectionState.DISCONNECTING;
                    }
                    // The connection time keeps counting on screen until logout completes.
                    if (startSec > 0) {
                        elapsedSec = System.currentTimeMillis() / 1000 - startSec;

                        if (elapsedSec >= 3600)
                            d = String.format("%02dh:%02dm:%02ds", elapsedSec/3600, (elapsedSec%3600)/60, (elapsedSec%60));
                        else
                            d = String.format("%02dm:%02ds", (elapsedSec%3600)/60, (elapsedSec%60));

                        textTime.setText(d);
                    }
                } else if (connState == ConnectionState.DISCONNECTED) {
                    // Runs once on entering DISCONNECTED. It unlocks the inputs, shows the saved
                    // region, zeroes the counters and clears all per-connection fields and the
                    // loop's own counters, so the next Connect starts fresh.
                    if (lastState != ConnectionState.DISCONNECTED) {
                        getActionBar().setIcon(R.drawable.ic_blue);
                        textStatus.setText("Disconnected");
                        textStatus.setTextColor(Color.rgb(53,103,154));
                        textStatus.setTypeface(null, Typeface.BOLD);
                        imageFlag.setImageResource(R.drawable.ic_blue);
                        textManualIp.setEnabled(true);

                        buttonConnect.setText("Connect");
                        buttonConnect.setEnabled(true);
                        spinnerLocation.setEnabled(true);
                        spinnerLocation.setSelection(region);

                        // The label shows the manual IP only when that region is selected and an
                        // IP exists; otherwise it is cleared.
                        if(region == manualRegion && manualIp.length()>0) {
                            if(!textManualIp.getText().equals(manualIp))
                                textManualIp.setText(manualIp);
                        } else {
                            if(!textManualIp.getText().equals(""))
                                textManualIp.setText("");
                        }

                        textIp.setText("0.0.0.0");
                        textOut.setText("0.000 KB");
                        textIn.setText("0.000 KB");
                        textTime.setText("00m:00s");

                        gatewayIp = "";
                        gatewayIpv4 = "";
                        city = null;
                        elapsedSec = 0;
                        nextValidate = 10;
                        startSec = 0;
                        bytesOut = 0;
                        bytesIn = 0;
                        peakOutRate = 0;
                        peakInRate = 0;
                        statusText = "Connecting...";
                        vpnLevel = VpnStatus.ConnectionLevel.UNKNOWN_LEVEL;

                        findViewById(R.layout.activity_main);
                        updateNotification(ConnectionState.DISCONNECTED);

                        lastState = ConnectionState.DISCONNECTED;

                        // Removes the post made at the start of this run, which ends the loop
                        // until Connect posts it again.
                        handler.removeCallbacks(this);
                    }
                }
            }
        };

        // State and log listeners stay registered until onDestroy; the byte count listener is also
        // added in onResume and removed in onStop.
        VpnStatus.addStateListener(this);
        VpnStatus.addLogListener(this);
        VpnStatus.addByteCountListener(this);

        // A VPN still reported as connected is adopted only if an earlier instance saved its
        // session in onDestroy, which is what a non-zero savedStartSec shows. Without that, the
        // VPN is stopped and the screen starts disconnected.
        if (VpnStatus.getLastState().equals("CONNECTED")) {

            if(VpnStatus.savedStartSec==0) {
                Intent disconnectVPN = new Intent(MainActivity.this, DisconnectVPN.class);
                disconnectVPN.setAction("com.quatanex.app.DISCONNECT_VPN");
                disconnectVPN.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                PendingIntent cancelConnection = PendingIntent.getActivity(this, 0, disconnectVPN, 0);
                try {
                    cancelConnection.send();
                } catch (PendingIntent.CanceledException ce) {}

                connState = ConnectionState.DISCONNECTED;
            } else {
                // Restores the per-connection fields and starts the loop already CONNECTED, so no
                // new login is made.
                gatewayIp = VpnStatus.savedGatewayIp;
                gatewayIpv4 = VpnStatus.savedGatewayIpv4;
                city = VpnStatus.savedCity;
                loginId = VpnStatus.savedLoginId;
                startSec = VpnStatus.savedStartSec;
                regionIndex = VpnStatus.savedRegionIndex;
                restored = true;

                connState = ConnectionState.CONNECTED;
                handler.post(stateUpdater);
            }
        } else {
            // Nothing is connected, so any notification left by an earlier instance is removed.
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(0);
        }
    }

    /**
     * Posts notification id 0 for DISCONNECTED, DISCONNECTING and CONNECTING; any other state
     * returns without touching it. Tapping it brings back the existing activity because of
     * SINGLE_TOP, and id 0 is also what the disconnect paths cancel.
     */
    public void updateNotification(ConnectionState state) {

        Notification notification;

        Intent editIntent = new Intent(this, MainActivity.class);
        editIntent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, editIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        if (state == ConnectionState.DISCONNECTED) {
            notification = new Notification.Builder(this)
                    .setContentTitle("acme-net VPN")
                    .setTicker("Disconnected")
                    .setContentText("Disconnected")
                    .setSmallIcon(R.drawable.ic_small_blue)
                    .setContentIntent(pendingIntent)
                    .build();

        } else if (state == ConnectionState.DISCONNECTING) {
            notification = new Notification.Builder(this)
                    .setContentTitle("acme-net VPN")
                    .setContentText("Disconnecting...")
                    .setSmallIcon(R.drawable.ic_small_blue)
                    .setContentIntent(pendingIntent)
                    .build();

        } else if (state == ConnectionState.CONNECTING) {
            notification = new Notification.Builder(this)
                    .setContentTitle("acme-net VPN")
                    .setContentText("Connecting...")
                    .setSmallIcon(R.drawable.ic_small_orange)
                    .setContentIntent(pendingIntent)
                    .build();
        } else {
            return;
        }

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(0, notification);

    }

    /**
     * A placeholder fragment containing a simple view.
     */
    public static final class MainFragment extends Fragment {

        /**
         * Fragments need a public no-argument constructor so the framework can recreate them.
         */
        public MainFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            // attachToRoot is false because the FragmentManager attaches the returned view to the
            // container itself.
            View rootView = inflater.inflate(R.layout.fragment_main, container, false);
            return rootView;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.main, menu);
        // Returning true makes the menu visible.
        return true;
    }

    /**
     * Handles the menu: the account dialog, the signup screen and the About box. The account case
     * falls through to return true after break.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            case R.id.action_account:
                LayoutInflater li = LayoutInflater.from(this);
                View promptsView = li.inflate(R.layout.account, null);

                final EditText editUser = ( EditText ) promptsView.findViewById(R.id.editTextUser);
                final EditText editPassword = ( EditText ) promptsView.findViewById(R.id.editTextPassword);
                final Button buttonChange = ( Button ) promptsView.findViewById(R.id.buttonChangePassword);
                final Button buttonForgot = ( Button ) promptsView.findViewById(R.id.buttonForgotPassword);
                final CheckBox checkTrial = ( CheckBox ) promptsView.findViewById(R.id.trialCheckBox);

                editUser.setText(user, TextView.BufferType.EDITABLE);
                editPassword.setText(password, TextView.BufferType.EDITABLE);
                checkTrial.setChecked(trialMode);

                if(trialMode) {
                    editUser.setEnabled(false);
                    editPassword.setEnabled(false);
                    buttonChange.setEnabled(false);
                    buttonForgot.setEnabled(false);
                } else if(editUser.getText().toString().contains(" ") || !editUser.getText().toString().matches(".+@.+\\.[a-z]+")) {
                    buttonChange.setEnabled(false);
                    buttonForgot.setEnabled(false);
                } else {
                    buttonChange.setEnabled(true);
                    buttonForgot.setEnabled(true);
                }

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setIcon(R.drawable.ic_small_blue)
                        .setTitle("Account settings")
                        .setCancelable(true)
                        .setView(promptsView)
                        .setPositiveButton("Save", new DialogInterface.OnClickListener() {
                            // Save copies the fields into memory. Switching to trial mode also
                            // resets the spinner and restarts the activity with its original
                            // intent. saveSettings still runs afterwards in the same click,
                            // because finish() does not stop this method.
                            public void onClick(DialogInterface dialog, int id) {
                                user = editUser.getText().toString();
                                password = editPassword.getText().toString();
                                trialMode = checkTrial.isChecked();

                                TextView textUser = (TextView) findViewById(R.id.textView10);
                                if(true==trialMode) {
                                    ImageView imageFlag = (ImageView) findViewById(R.id.imageView);
                                    final Spinner spinner = (Spinner) findViewById(R.id.spinner);

                                    textUser.setText(trialUser);
                                    imageFlag.setImageResource(R.drawable.world);
                                    spinner.setSelection(autoRegion);

                                    Button buttonSignup = (Button) findViewById(R.id.button2);
                                    buttonSignup.setVisibility(View.VISIBLE);

                                    finish();
                                    startActivity(startIntent);

                                } else {
                                    textUser.setText(user);

                                    Button buttonSignup = (Button) findViewById(R.id.button2);
                                    buttonSignup.setVisibility(View.INVISIBLE);
                                }

                                saveSettings();
                            }
                        })
                        .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                            }
                        });

                // The dialog is shown before the watchers are attached, so getButton inside them
                // always finds the Save button.
                final AlertDialog dialog = builder.create();
                dialog.show();

                editUser.addTextChangedListener(new TextWatcher() {
                    public void afterTextChanged(Editable s) {
                        if(s.toString().contains(" ") || !s.toString().matches(".+@.+\\.[a-z]+")) {
                            buttonChange.setEnabled(false);
                            buttonForgot.setEnabled(false);
                        } else {
                            buttonChange.setEnabled(true);
                            buttonForgot.setEnabled(true);
                        }

                        // Save needs a user name of at least three characters; the email check
                        // above only governs Change and Forgot.
                        if(s.toString().length() > 2) {
                            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                        } else
                            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                    }

                    public void beforeTextChanged(CharSequence s, int start,
                                                  int count, int after) {
                    }

                    public void onTextChanged(CharSequence s, int start,
                                              int before, int count) {
                    }
                });


                // Checking trial locks the fields and always allows Save; unchecking re-applies
                // the same email and length rules as the watcher.
                checkTrial.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View view) {
                        if (checkTrial.isChecked()) {
                            editUser.setEnabled(false);
                            editPassword.setEnabled(false);
                            buttonChange.setEnabled(false);
                            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                            buttonForgot.setEnabled(false);
                        } else {
                            editUser.setEnabled(true);
                            editPassword.setEnabled(true);
                            if(editUser.getText().toString().contains(" ") || !editUser.getText().toString().matches(".+@.+\\.[a-z]+")) {
                                buttonChange.setEnabled(false);
                                buttonForgot.setEnabled(false);
                            } else {
                                buttonChange.setEnabled(true);
                                buttonForgot.setEnabled(true);
                            }

                            if(editUser.getText().length() > 2) {
                                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                            } else
                                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                        }
                    }
                });

                // Opening the change dialog first takes the typed credentials and leaves trial
                // mode, in memory only, so the request is sent for this user.
                buttonChange.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        user = editUser.getText().toString();
                        password = editPassword.getText().toString();
                        trialMode = false;

                        TextView textUser = (TextView) findViewById(R.id.textView10);
                        textUser.setText(user);

                        LayoutInflater li = LayoutInflater.from(MainActivity.this);
                        View promptsView = li.inflate(R.layout.password_change, null);

                        final EditText editOldPw = ( EditText ) promptsView.findViewById(R.id.editTextPasswordOld);
                        final EditText editNewPw = ( EditText ) promptsView.findViewById(R.id.editTextPasswordNew);
                        final EditText editConfirmPw = ( EditText ) promptsView.findViewById(R.id.editTextPasswordConfirm);

                        final TextView textPwChangeUser = ( TextView ) promptsView.findViewById(R.id.textView16);
                        final TextView textPwChangeError = ( TextView ) promptsView.findViewById(R.id.textViewChangePwError);

                        textPwChangeUser.setText(user);
                        textPwChangeError.setText("");

                        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                        builder.setIcon(R.drawable.ic_small_blue)
                                .setTitle("Change Password")
                                .setView(promptsView)
                                .setPositiveButton("Save", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialogInterface, int id) {
                                        // The passwords go into activity fields because ServerTask
                                        // reads oldPassword and newPassword when it builds the
                                        // request.
                                        oldPassword = editOldPw.getText().toString();
                                        newPassword = editNewPw.getText().toString();

                                        new ServerTask().execute(Command.PW_CHANGE);

                                        dialog.dismiss();
                                    }
                                })
                                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                    }
                                });


                        final AlertDialog pwChangeDialog = builder.create();

                        editOldPw.addTextChangedListener(new TextWatcher() {
                            public void afterTextChanged(Editable s) {
                                boolean ok = true;
                                String pwOld = editOldPw.getText().toString();
                                String pwNew = editNewPw.getText().toString();
                                String pwConfirm = editConfirmPw.getText().toString();

                                // The change is allowed when old and new are at least 5
                                // characters, new equals confirm, and new uses only [a-zA-Z0-9_-].
                                // Messages appear only once old is non-empty: new and confirm
                                // "abc" give the minimum-length message, "abcdef" against "abcdeg"
                                // gives the mismatch message, and "ab cd!" gives the character
                                // message.
                                if(pwOld.length() < 5 || pwNew.length() < 5 || !pwNew.equals(pwConfirm) || !pwNew.matches("^[a-zA-Z0-9_-]+$"))
                                    ok = false;

                                if(ok) {
                                    textPwChangeError.setText("");
                                } else {
                                    if (pwOld.length() > 0) {
                                        if (pwNew.length() >= 2 && pwNew.length() < 5 && pwNew.length() == pwConfirm.length())
                                            textPwChangeError.setText("Use five characters minimum!");
                                        else if (pwNew.length() >= 5 && pwNew.length() == pwConfirm.length() && !pwNew.equals(pwConfirm))
                                            textPwChangeError.setText("Passwords do not match!");
                                        else if ((pwNew.length() > 0 && !pwNew.matches("^[a-zA-Z0-9_-]+$")) ||
                                                (pwConfirm.length() > 0 && !pwConfirm.matches("^[a-zA-Z0-9_-]+$")))
                                            textPwChangeError.setText("Use [a-zA-Z0-9_-] characters!");
                                        else
                                            textPwChangeError.setText("");
                                    }
                                }

                                if (ok) {
                                    pwChangeDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                                } else
                                    pwChangeDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                            }

                            public void beforeTextChanged(CharSequence s, int start,
                                                          int count, int after) {
                            }

                            public void onTextChanged(CharSequence s, int start,
                                                      int before, int count) {
                            }
                        });

                        // Same rule as the old-password watcher, run when the new password
                        // changes.
                        editNewPw.addTextChangedListener(new TextWatcher() {
                            public void afterTextChanged(Editable s) {
                                boolean ok = true;
                                String pwOld = editOldPw.getText().toString();
                                String pwNew = editNewPw.getText().toString();
                                String pwConfirm = editConfirmPw.getText().toString();

                                if(pwOld.length() < 5 || pwNew.length() < 5 || !pwNew.equals(pwConfirm) || !pwNew.matches("^[a-zA-Z0-9_-]+$"))
                                    ok = false;

                                if(ok) {
                                    textPwChangeError.setText("");
                                } else {
                                    if (pwOld.length() > 0) {
                                        if (pwNew.length() >= 2 && pwNew.length() < 5 && pwNew.length() == pwConfirm.length())
                                            textPwChangeError.setText("Use five characters minimum!");
                                        else if (pwNew.length() >= 5 && pwNew.length() == pwConfirm.length() && !pwNew.equals(pwConfirm))
                                            textPwChangeError.setText("Passwords do not match!");
                                        else if ((pwNew.length() > 0 && !pwNew.matches("^[a-zA-Z0-9_-]+$")) ||
                                                (pwConfirm.length() > 0 && !pwConfirm.matches("^[a-zA-Z0-9_-]+$")))
                                            textPwChangeError.setText("Use [a-zA-Z0-9_-] characters!");
                                        else
                                            textPwChangeError.setText("");
                                    }
                                }

                                if (ok) {
                                    pwChangeDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                                } else
                                    pwChangeDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                            }

                            public void beforeTextChanged(CharSequence s, int start,
                                                          int count, int after) {
                            }

                            public void onTextChanged(CharSequence s, int start,
                                                      int before, int count) {
                            }
                        });

                        // Same rule again, run when the confirmation changes.
                        editConfirmPw.addTextChangedListener(new TextWatcher() {
                            public void afterTextChanged(Editable s) {
                                boolean ok = true;
                                String pwOld = editOldPw.getText().toString();
                                String pwNew = editNewPw.getText().toString();
                                String pwConfirm = editConfirmPw.getText().toString();

                                if(pwOld.length() < 5 || pwNew.length() < 5 || !pwNew.equals(pwConfirm) || !pwNew.matches("^[a-zA-Z0-9_-]+$"))
                                    ok = false;

                                if(ok) {
                                    textPwChangeError.setText("");
                                } else {
                                    if (pwOld.length() > 0) {
                                        if (pwNew.length() >= 2 && pwNew.length() < 5 && pwNew.length() == pwConfirm.length())
                                            textPwChangeError.setText("Use five characters minimum!");
                                        else if (pwNew.length() >= 5 && pwNew.length() == pwConfirm.length() && !pwNew.equals(pwConfirm))
                                            textPwChangeError.setText("Passwords do not match!");
                                        else if ((pwNew.length() > 0 && !pwNew.matches("^[a-zA-Z0-9_-]+$")) ||
                                                (pwConfirm.length() > 0 && !pwConfirm.matches("^[a-zA-Z0-9_-]+$")))
                                            textPwChangeError.setText("Use [a-zA-Z0-9_-] characters!");
                                        else
                                            textPwChangeError.setText("");
                                    }
                                }

                                if (ok) {
                                    pwChangeDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
                                } else
                                    pwChangeDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                            }

                            public void beforeTextChanged(CharSequence s, int start,
                                                          int count, int after) {
                            }

                            public void onTextChanged(CharSequence s, int start,
                                                      int before, int count) {
                            }
                        });


                        pwChangeDialog.show();
                        // Save starts disabled because all three fields are empty until the
                        // watchers approve them.
                        pwChangeDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
                    }
                });


                // Like Change, this first takes the typed credentials and leaves trial mode; after
                // confirmation only the user address is sent by PW_FORGOT.
                buttonForgot.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        user = editUser.getText().toString();
                        password = editPassword.getText().toString();
                        trialMode = false;

                        TextView textUser = (TextView) findViewById(R.id.textView10);
                        textUser.setText(user);

                        AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
                        builder.setIcon(R.drawable.ic_small_blue)
                                .setTitle("Forgot Password")
                                .setMessage("Your password will be emailed to '" + user + "'.")
                                .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                    }
                                })
                                .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int which) {
                                        new ServerTask ().execute(Command.PW_FORGOT);
                                        dialog.dismiss();
                                    }
                                })
                                .show();
                    }
                });

                break;
            case R.id.action_signup:
                Intent i = new Intent(MainActivity.this, Signup.class);
                startActivity(i);
                // The signup case starts Signup and then returns the superclass result.
                return super.onOptionsItemSelected(item);
            case R.id.action_about:
                // Builds the About text from the version name and code read in onCreate.
                TextView tv = new TextView(getApplicationContext());
                tv.setText("Version " + versionName + " (Build " + versionCode + ")\n\n(c) 2016 acme-net LLC\n\nEmail: info@acme-net.example");
                tv.setTextSize(16);
                tv.setPadding(40, 40, 40, 40);
                tv.setTextColor(Color.BLACK);
                AlertDialog.Builder aboutBuilder = new AlertDialog.Builder(this);
                aboutBuilder.setIcon(R.drawable.ic_launcher);
                aboutBuilder.setTitle("acme-net for Android");
                aboutBuilder.setView(tv);
                aboutBuilder.setNeutralButton("Ok", new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
                aboutBuilder.show();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }

        return true;
    }

    /**
     * Account settings can only be opened while disconnected, so credentials cannot change during
     * a session; Signup is shown in trial mode or while the account has not been validated by a
     * successful login.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        MenuItem item = menu.findItem(R.id.action_account);
        if(connState == ConnectionState.DISCONNECTED) {
            item.setEnabled(true);
        } else {
            item.setEnabled(false);
        }

        MenuItem signup = menu.findItem(R.id.action_signup);
        if(trialMode || !accountValid) {
            signup.setEnabled(true);
            signup.setVisible(true);
        } else {
            signup.setEnabled(false);
            signup.setVisible(false);
        }

        return true;
    }


    /**
     * Re-reads the account values from preferences, so changes written there while the activity
     * was hidden take effect; region, manual IP and the session count are not reloaded.
     */
    @Override
    public void onResume() {
        super.onResume();

        SharedPreferences prefs = getSharedPreferences("ip-shield", Context.MODE_PRIVATE);
        user = prefs.getString("user", "");
        password = prefs.getString("password", "");
        trialMode = prefs.getBoolean("trial_mode", true);
        accountValid = prefs.getBoolean("account_valid", false);
        purchaseToken = prefs.getString("purchase_token", "na");

        TextView textUser = (TextView) findViewById(R.id.textView10);
        if (trialMode == true) {
            textUser.setText(trialUser);
            // Trial mode forces automatic region selection again, as in onCreate.
            region = autoRegion;
        } else {
            textUser.setText(user);
        }

        VpnStatus.addByteCountListener(this);
    }

    /**
     * Persists the settings each time the activity leaves the screen and pauses byte count updates
     * until onResume.
     */
    @Override
    protected void onStop() {
        super.onStop();

        saveSettings();

        VpnStatus.removeByteCountListener(this);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

    }

    /**
     * When connected, the session details are stored in the static VpnStatus fields so the next
     * onCreate can adopt the running VPN; otherwise the VPN is stopped. Either way the listeners,
     * the render loop and the notification are removed.
     */
    @Override
    protected void onDestroy() {

        super.onDestroy();

        if(connState == ConnectionState.CONNECTED) {
            VpnStatus.savedGatewayIp = gatewayIp;
            VpnStatus.savedGatewayIpv4 = gatewayIpv4;
            VpnStatus.savedCity = city;
            VpnStatus.savedLoginId = loginId;

            // If the loop never rendered CONNECTED, startSec is still 0, so the current time is
            // saved instead; onCreate treats a saved 0 as no session.
            if(startSec==0)
                VpnStatus.savedStartSec = System.currentTimeMillis() / 1000;
            else
                VpnStatus.savedStartSec = startSec;

            VpnStatus.savedRegionIndex = regionIndex;
        } else {
            Intent disconnectVPN = new Intent(MainActivity.this, DisconnectVPN.class);
            disconnectVPN.setAction("com.quatanex.app.DISCONNECT_VPN");
            disconnectVPN.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            PendingIntent cancelConnection = PendingIntent.getActivity(MainActivity.this, 0, disconnectVPN, 0);
            try {
                cancelConnection.send();
            } catch (PendingIntent.CanceledException ce) {
            }
        }

        VpnStatus.removeStateListener(this);
        VpnStatus.removeLogListener(this);
        handler.removeCallbacks(stateUpdater);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel(0);
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);

    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);

    }

    @Override
    public void onLogItem(VpnStatus.LogItem logItem) {
    }

    /**
     * Keeps the latest totals for display and logout. Deltas are turned into bits and halved for
     * the rate, so diffOut 250,000 gives 1,000,000, and only the highest rate seen is kept.
     */
    @Override
    public void onByteCountUpdated(long in, long out, long diffIn, long diffOut) {

        bytesOut = out;
        bytesIn = in;

        long outrate = diffOut * 8 / 2;
        long inrate = diffIn * 8 / 2;

        if(outrate > peakOutRate)
            peakOutRate = outrate;

        if(inrate > peakInRate)
            peakInRate = inrate;
    }

    /**
     * Maps VPN levels onto connState. LEVEL_CONNECTED always means CONNECTED. LEVEL_NOTCONNECTED
     * starts a disconnect with the user-exit code when connected, or with the OpenVPN code when
     * still connecting.
     */
    @Override
    public void onStateChanged(String state, int logLevel, VpnStatus.ConnectionLevel vlevel) {

        vpnLevel = vlevel;

        if(vlevel == VpnStatus.ConnectionLevel.LEVEL_CONNECTED) {
            connState = ConnectionState.CONNECTED;

        } else if (vlevel == VpnStatus.ConnectionLevel.LEVEL_NOTCONNECTED) {
            // vpn disconnected
            if(connState == ConnectionState.CONNECTED) {
                connState = ConnectionState.DISCONNECTING;
                errorCode = ErrorCode.ERROR_USER_EXIT.getCode();

            } else if (connState == ConnectionState.CONNECTING) {
                connState = ConnectionState.DISCONNECTING;
                errorCode = ErrorCode.ERROR_OPEN_VPN.getCode();
            }
        } else if (vlevel == VpnStatus.ConnectionLevel.LEVEL_NONETWORK) {

        }

        if(state.equals("RECONNECTING")) {
        } else if(state.equals("EXITING")) {
        }
        // During CONNECTING, the VPN state name becomes the status line: RESOLVE shows Connecting,
        // AUTH shows Authenticating, and GET_CONFIG, ASSIGN_IP or ADD_ROUTES show Configuring.
        if(connState == ConnectionState.CONNECTING) {
            if(state.equals("RESOLVE"))
                statusText="Connecting...";
            else if(state.equals("AUTH"))
                statusText="Authenticating...";
            else if(state.equals("GET_CONFIG") || state.equals("ASSIGN_IP") || state.equals("ADD_ROUTES"))
                statusText="Configuring...";
            else
                statusText="Connecting...";
        }


    }

    /**
     * Writes the persisted account and region settings; commit() writes synchronously. The
     * purchase token and "control" are not written here.
     */
    private void saveSettings() {
        SharedPreferences prefs = getSharedPreferences("ip-shield", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        ed.putString("user", user);
        ed.putString("password", password);
        ed.putBoolean("trial_mode", trialMode);
        ed.putBoolean("account_valid", accountValid);
        ed.putInt("region", region);
        ed.putString("manual_ip", manualIp);
        ed.putInt("sessions", sessionCount);
        ed.commit();
    }

    /**
     * Filled in by the change-password dialog just before a PW_CHANGE task starts.
     */
    private String newPassword;
    private String oldPassword;

    /**
     * Runs one request per instance. params[0] is the Command, and for PING params[1] is the
     * Integer region index. The reply body is returned split on NUL characters; null means the
     * request failed, and this task's errorCode then tells whether it timed out.
     */
    private final class ServerTask extends AsyncTask<Object, Void, String[]> {
        private int errorCode;
        private String gateway;
        private Command command;

        /**
         * Read when the task is created on the UI thread and sent as the mac parameter; in trial
         * mode it is also the VPN profile name.
         */
        private final String androidId =
                Settings.Secure.getString(getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);

        @Override
        protected String [] doInBackground(Object ... params) {
            return request(params);
        }

        @Override
        protected void onPostExecute(String [] result) {
            super.onPostExecute(result);

            // The first successful ping while still PINGING moves to CONNECTING and logs in
            // through that ping's gateway; later successes find a different state and are ignored.
            if(command == Command.PING) {
                if (result != null && (result[0].equals("ok") || result[0].equals("ok_dup"))) {
                    if (connState == ConnectionState.PINGING) {
                        connState = ConnectionState.CONNECTING;
                        gatewayHost = gateway;
                        new ServerTask().execute(Command.LOGIN);
                    } else {
                        // another gateway has already been chosen
                    }
                } else if (result != null) {
                    // handle ping failed

                    pingFailures.incrementAndGet();

                    // The exact comparison with 3 makes the abort happen once per round. If a
                    // success came first, the state is no longer PINGING and later failures change
                    // nothing; for example, failure, failure, success leaves the round connecting.
                    if(pingFailures.get() == 3 && connState == ConnectionState.PINGING) {
                        setProgressBarIndeterminateVisibility(false);

                        connState = ConnectionState.DISCONNECTED;

                        MainActivity.this.errorCode = ErrorCode.ERROR_GW_AUTO_PING.getCode();
                        Toast.makeText(MainActivity.this, "Failed to ping: Internal error", Toast.LENGTH_LONG).show();
                    }
                } else {
                    // no response from gateway

                    pingFailures.incrementAndGet();

                    if(pingFailures.get() == 3 && connState == ConnectionState.PINGING) {
                        setProgressBarIndeterminateVisibility(false);

                        connState = ConnectionState.DISCONNECTED;

                        if(this.errorCode == ErrorCode.ERROR_CONNECT_TIMEOUT.getCode())
                            Toast.makeText(MainActivity.this, "Failed to ping: Timeout", Toast.LENGTH_LONG).show();
                        else
                            Toast.makeText(MainActivity.this, "Failed to ping: Connection error", Toast.LENGTH_LONG).show();

                        MainActivity.this.errorCode = ErrorCode.ERROR_GW_AUTO_PING.getCode();
                    }
                }

            } else if (command == Command.LOGIN) {
                setProgressBarIndeterminateVisibility(false);

                // A successful login needs at least status, location and token; an optional fourth
                // field is stored under "control".
                if (result != null && result.length >= 3 && (result[0].equals("ok") || result[0].equals("ok_dup"))) {
                    // no login error

                    accountValid = true;
                    saveSettings();

                    // The location is split on ", ". Three parts "A, B, C" give city "C, B", two
                    // parts "A, B" give "B", and anything else gives "".
                    String[] loc = result[1].split(", ");
                    if (loc.length == 3)
                        city = loc[2] + ", " + loc[1];
                    else if (loc.length == 2)
                        city = loc[1];
                    else
                        city = "";

                    loginToken = result[2];

                    if(result.length==4) {
                        SharedPreferences prefs = getSharedPreferences("ip-shield", Context.MODE_PRIVATE);
                        SharedPreferences.Editor ed = prefs.edit();
                        ed.putString("control", result[3]);
                        ed.commit();
                    }

                    // LaunchVPN gets everything it needs as extras: the profile name (the device
                    // id in trial mode, otherwise the user), the login token, the gateway host,
                    // its IPv4 form and the raw location.
                    Intent startVPN = new Intent(Intent.ACTION_MAIN);
                    startVPN.setClass(MainActivity.this, LaunchVPN.class);

                    if (trialMode)
                        startVPN.putExtra("com.quatanex.app.shortcutProfileName", androidId);
                    else
                        startVPN.putExtra("com.quatanex.app.shortcutProfileName", user);

                    startVPN.putExtra("com.quatanex.app.shortcutToken", loginToken);
                    startVPN.putExtra("com.quatanex.app.shortcutGateway", gatewayHost);
                    startVPN.putExtra("com.quatanex.app.shortcutGatewayIPv4", gatewayIpv4);
                    startVPN.putExtra("com.quatanex.app.shortcutGatewayLocation", result[1]);

                    MainActivity.this.startActivity(startVPN);

                    String[] locations = getResources().getStringArray(R.array.location_array);

                    // Falls back to the chosen region when no location entry contains the first
                    // location part; when several entries contain it, the last one wins.
                    regionIndex = region;

                    for (int index = 0; index < locations.length; ++index) {
                        if(locations[index].contains(loc[0]))
                            regionIndex = index;
                    }
                } else if (result != null) {
                    // login refused by gateway

                    connState = ConnectionState.DISCONNECTED;

                    String error = "Failed to login: ";

                    if (result[0].equals("fail_user")) {
                        error += "Unknown user";
                        MainActivity.this.errorCode = ErrorCode.ERROR_AUTH_USER.getCode();
                    } else if (result[0].equals("fail_password")) {
                        error += "Wrong password";
                        MainActivity.this.errorCode = ErrorCode.ERROR_AUTH_PASSWORD.getCode();
                    } else if (result[0].equals("fail_exp")) {
                        MainActivity.this.errorCode = ErrorCode.ERROR_AUTH_EXP.getCode();

                        if (!isFinishing()) {
                            TextView tv = new TextView(getApplicationContext());
                            tv.setText("Your acme-net account is expired.\n\nPlease renew your acme-net account.");
                            tv.setTextSize(16);
                            tv.setPadding(40, 40, 40, 40);
                            tv.setTextColor(Color.BLACK);
                            accountValid = false;
                            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);

                            builder.setIcon(R.drawable.ic_small_blue)
                                    .setTitle("Account expired")
                                    .setView(tv)
                                    .setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    })
                                    .setNegativeButton("Renew", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            Intent intent = new Intent(MainActivity.this, Signup.class);
                                            startActivity(intent);
                                        }
                                    })
                                    .show();
                        }
                    } else if (result[0].equals("fail_db")) {
                        error += "Internal error";
                        MainActivity.this.errorCode = ErrorCode.ERROR_AUTH_DB.getCode();
                    } else if (result[0].equals("fail_country")) {
                        error += "Country not allowed";
                        MainActivity.this.errorCode = ErrorCode.ERROR_AUTH_COUNTRY.getCode();
                    } else if (result[0].equals("fail_trial_users")) {
                        error += "Too many trial users";
                        MainActivity.this.errorCode = ErrorCode.ERROR_TRIAL_LIMIT_USERS.getCode();
                    } else if (result[0].equals("fail_trial_time")) {
                        MainActivity.this.errorCode = ErrorCode.ERROR_TRIAL_LIMIT_TIME.getCode();

                        if (!isFinishing()) {
                            TextView tv = new TextView(getApplicationContext());
                            tv.setText("Time limit in Trial mode exceeded.\n\nYou can try acme-net later again or sign-up for an unlimited account.");
                            tv.setTextSize(16);
                            tv.setPadding(40, 40, 40, 40);
                            tv.setTextColor(Color.BLACK);
                            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);

                            builder.setIcon(R.drawable.ic_small_blue)
                                    .setTitle("Trial mode")
                                    .setView(tv)
                                    .setPositiveButton("Try later", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    })
                                    .setNegativeButton("Sign-up", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            Intent intent = new Intent(MainActivity.this, Signup.class);
                                            startActivity(intent);
                                        }
                                    })
                                    .show();
                        }
                    } else if (result[0].equals("fail_version")) {
                        MainActivity.this.errorCode = ErrorCode.ERROR_VERSION.getCode();

                        if (!isFinishing()) {
                            TextView tv = new TextView(getApplicationContext());
                            tv.setText("This version of acme-net VPN is expired. Please install the most recent version.");
                            tv.setTextSize(16);
                            tv.setPadding(20, 20, 20, 20);
                            tv.setTextColor(Color.BLACK);
                            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);

                            builder.setIcon(R.drawable.ic_small_blue)
                                    .setTitle("Expired version")
                                    .setView(tv)
                                    .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    })
                                    .show();
                        }
                    } else {
                        error += "No response from gateway";
                        MainActivity.this.errorCode = ErrorCode.ERROR_AUTH_UNKNOWN.getCode();
                    }

                    // these errors are already reported by a dialog
                    if (MainActivity.this.errorCode != ErrorCode.ERROR_TRIAL_LIMIT_TIME.getCode()
                            && MainActivity.this.errorCode != ErrorCode.ERROR_VERSION.getCode()
                            && MainActivity.this.errorCode != ErrorCode.ERROR_AUTH_EXP.getCode())
                        Toast.makeText(MainActivity.this, error, Toast.LENGTH_LONG).show();
                } else {
                    connState = ConnectionState.DISCONNECTED;

                    MainActivity.this.errorCode = this.errorCode;

                    if(this.errorCode == ErrorCode.ERROR_CONNECT_TIMEOUT.getCode())
                        Toast.makeText(MainActivity.this, "Failed to login: Timeout", Toast.LENGTH_LONG).show();
                    else
                        Toast.makeText(MainActivity.this, "Failed to login: Connection error", Toast.LENGTH_LONG).show();

                }
            } else if (command == Command.VALIDATE) {

                // Only two validation failures end the session: a duplicate session or the trial
                // time limit. Any other reply, including null, leaves the connection running.
                if (result != null && !(result[0].equals("ok") || result[0].equals("ok_dup"))) {
                    if (result[0].equals("fail_session")) {
                        connState = ConnectionState.DISCONNECTING;
                        MainActivity.this.errorCode = ErrorCode.ERROR_DUPLICATE_SESSION.getCode();

                        if (!isFinishing()) {
                            TextView tv = new TextView(getApplicationContext());
                            tv.setText("Session was disconnected because this user has started another session.");
                            tv.setTextSize(16);
                            tv.setPadding(20, 20, 20, 20);
                            tv.setTextColor(Color.BLACK);
                            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);

                            builder.setIcon(R.drawable.ic_small_blue)
                                    .setTitle("Duplicate session")
                                    .setView(tv)
                                    .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    })
                                    .show();
                        }
                    } else if (result[0].equals("fail_trial_time")) {
                        connState = ConnectionState.DISCONNECTING;
                        MainActivity.this.errorCode = ErrorCode.ERROR_TRIAL_LIMIT_TIME.getCode();

                        if (!isFinishing()) {
                            TextView tv = new TextView(getApplicationContext());
                            tv.setText("Time limit in Trial mode exceeded.\n\nYou can try acme-net later again or sign-up for an unlimited account.");
                            tv.setTextSize(16);
                            tv.setPadding(40, 40, 40, 40);
                            tv.setTextColor(Color.BLACK);
                            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);

                            builder.setIcon(R.drawable.ic_small_blue)
                                    .setTitle("Trial mode")
                                    .setView(tv)
                                    .setPositiveButton("Try later", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                        }
                                    })
                                    .setNegativeButton("Sign-up", new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            Intent intent = new Intent(MainActivity.this, Signup.class);
                                            startActivity(intent);
                                        }
                                    })
                                    .show();
                        }
                    }
                }

            } else if (command == Command.LOGOUT) {
                // Logout ends in DISCONNECTED whether or not the server answered, so the render
                // loop always stops.
                setProgressBarIndeterminateVisibility(false);

                if (result != null && (result[0].equals("ok") || result[0].equals("ok_dup"))) {
                    connState = ConnectionState.DISCONNECTED;
                } else {
                    connState = ConnectionState.DISCONNECTED;
                }
            } else if (command == Command.PW_FORGOT) {
                // Reports the outcome of the forgotten-password request; known failure codes get
                // specific messages and a null result reports timeout or connection error.
                setProgressBarIndeterminateVisibility(false);

                if (result != null && (result[0].equals("ok") || result[0].equals("ok_dup"))) {
                    Toast.makeText(MainActivity.this, "Password emailed successfully", Toast.LENGTH_LONG).show();
                } else if (result != null) {
                    String error = "Failed to email password: ";

                    if (result[0].equals("fail_user"))
                        error += "Unknown user";
                    else if (result[0].equals("fail_exp"))
                        error += "Account expired";
                    else if (result[0].equals("fail_db"))
                        error += "Internal error";
                    else
                        error += "No response from gateway";

                    Toast.makeText(MainActivity.this, error, Toast.LENGTH_LONG).show();
                } else {
                    if(this.errorCode == ErrorCode.ERROR_CONNECT_TIMEOUT.getCode())
                        Toast.makeText(MainActivity.this, "Failed to email password: Timeout", Toast.LENGTH_LONG).show();
                    else
                        Toast.makeText(MainActivity.this, "Failed to email password: Connection error", Toast.LENGTH_LONG).show();
                }
            } else if (command == Command.PW_CHANGE) {
                setProgressBarIndeterminateVisibility(false);

                // Only the in-memory password changes here; it reaches preferences the next time
                // saveSettings runs, for example in onStop.
                if (result != null && (result[0].equals("ok") || result[0].equals("ok_dup"))) {
                    password = newPassword;

                    Toast.makeText(MainActivity.this, "Password changed successfully", Toast.LENGTH_LONG).show();

                } else if (result != null) {
                    String error = "Failed to change password: ";

                    if (result[0].equals("fail_user"))
                        error += "Unknown user";
                    else if (result[0].equals("fail_password"))
                        error += "Wrong password";
                    else if (result[0].equals("fail_exp"))
                        error += "Account expired";
                    else if (result[0].equals("fail_db"))
                        error += "Internal error";
                    else
                        error += "No response from gateway";

                    Toast.makeText(MainActivity.this, error, Toast.LENGTH_LONG).show();
                } else {
                    if(this.errorCode == ErrorCode.ERROR_CONNECT_TIMEOUT.getCode())
                        Toast.makeText(MainActivity.this, "Failed to change password: Timeout", Toast.LENGTH_LONG).show();
                    else
                        Toast.makeText(MainActivity.this, "Failed to change password: Connection error", Toast.LENGTH_LONG).show();
                }
            }
        }

        /**
         * The title-bar spinner is shown only when not connected, so the periodic VALIDATE calls
         * during a session do not show it.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            if (connState != ConnectionState.CONNECTED)
                setProgressBarIndeterminateVisibility(true);
        }

        private String [] request(Object ... params) {

            URL url;
            try {
                this.command = (Command)params[0];

                if (this.command == Command.PING) {
                    Integer reg = (Integer) params[1];

                    String[] gws = getResources().getStringArray(R.array.gateway_array);
                    Random ran = new Random();
                    String[] gwHosts = gws[reg].split(",");
                    // Each gateway_array entry is a comma-separated host list and one host is
                    // picked at random; for example, "a,b,c" yields a, b or c.
                    this.gateway = gwHosts[ran.nextInt(gwHosts.length)];
                    url = new URL("https://" + gateway + "/ping.htm");

                } else if (this.command == Command.LOGIN) {
                    String[] gws = getResources().getStringArray(R.array.gateway_array);
                    Random ran = new Random();

                    // nextInt(0xffff) gives an id from 0 to 65534.
                    loginId = ran.nextInt(0xffff);

                    // After the credentials, the hwid value is a pipe-separated list: Google
                    // account, manufacturer-model, "and_" plus OS release, sessions/0/0, locale,
                    // region, version code.
                    String reqLogin = String.format(
                            "?email=%s&pwd=%s&mac=%s", Uri.encode(trialMode ? trialUser : user), Uri.encode(trialMode ? trialPassword : password), androidId);
                    reqLogin += "&lid=" + loginId;
                    reqLogin += String.format("&tok=%s&hwid=%s|%s|and_%s|", purchaseToken, googleAccount, Build.MANUFACTURER + "-" + Build.MODEL, Build.VERSION.RELEASE);
                    reqLogin += sessionCount + "/0/0|";
                    reqLogin += String.format("%s|", localeTag);
                    reqLogin += region + "|";
                    reqLogin += versionCode;

                    // The characters listed are left as they are, keeping query separators intact
                    // while '|' and spaces are escaped; '%' is in the list, so the parts
                    // Uri.encode already escaped are not escaped twice.
                    String urlLogin = Uri.encode(reqLogin, "@#&=*+-_.,:!?()/~'%");

                    // For the manual region the typed IP is used; group regions pick a random
                    // sub-region first, for example region 1 gives index 2 to 4; other fixed
                    // regions use their own entry. In automatic mode gatewayHost keeps the value
                    // set by the winning ping.
                    if(region == manualRegion)
                        gatewayHost = manualIp;
                    else if (region == northAmericaRegion) {
                        String[] gwHosts = gws[northAmericaRegion+1 + ran.nextInt(3)].split(",");
                        gatewayHost = gwHosts[ran.nextInt(gwHosts.length)];
                    } else if (region == europeRegion) {
                        String[] gwHosts = gws[europeRegion+1 + ran.nextInt(4)].split(",");
                        gatewayHost = gwHosts[ran.nextInt(gwHosts.length)];
                    } else if (region == asiaPacificRegion) {
                        String[] gwHosts = gws[asiaPacificRegion+1 + ran.nextInt(3)].split(",");
                        gatewayHost = gwHosts[ran.nextInt(gwHosts.length)];
                    } else if (region != autoRegion) {
                        String[] gwHosts = gws[region].split(",");
                        gatewayHost = gwHosts[ran.nextInt(gwHosts.length)];
                    }

                    // The host is resolved here so later requests address the same IP. An IPv6
                    // address is wrapped in brackets for use in URLs, and its dotted form is built
                    // from the last four of its sixteen bytes.
                    InetAddress address = InetAddress.getByName(gatewayHost);
                    if(address instanceof Inet6Address) {
                        gatewayIp = "[" + address.getHostAddress() + "]";

                        byte[] ipv4Data = address.getAddress();
                        gatewayIpv4 = String.format("%d.%d.%d.%d", ipv4Data[12] & 0xff, ipv4Data[13] & 0xff, ipv4Data[14] & 0xff, ipv4Data[15] & 0xff);
                    } else {
                        gatewayIp = gatewayIpv4 = address.getHostAddress();
                    }

                    url = new URL("https://" + gatewayIp + "/login.php" + urlLogin);

                } else if (this.command == Command.VALIDATE) {
                    int oldIp = 0x0a1d1d02;  //10.29.29.2
                    // Sends the same credentials and login id as the login request, so the server
                    // can check that this session is still current.
                    String valLogin = String.format("?ip=0x%08x&email=%s&pwd=%s&mac=%s", oldIp, Uri.encode(trialMode ? trialUser : user), Uri.encode(trialMode ? trialPassword : password), androidId + "&lid=" + loginId);
                    String valUrl = Uri.encode(valLogin, "@#&=*+-_.,:!?()/~'%");
                    url = new URL("https://" + gatewayIp + "/stream.php" + valUrl);

                } else if (this.command == Command.LOGOUT) {
                    // Usage is reported as megabytes and peak kbps, for example 2,500,000 bytes
                    // with a 1,200,000 bit/s peak gives "2.5MB|1200kbps"; the error code tells the
                    // server why the session ended.
                    String inusage = (bytesIn / 1000000.0) +  "MB|" + (peakInRate / 1000) + "kbps";
                    String outusage = (bytesOut / 1000000.0) + "MB|" + (peakOutRate / 1000) + "kbps";
                    String reqLogout = String.format("?email=%s&pwd=%s&mac=%s", Uri.encode(trialMode ? trialUser : user), Uri.encode(trialMode ? trialPassword : password), androidId);
                    reqLogout += "&lid=" + loginId;
                    reqLogout += "&ec=" + MainActivity.this.errorCode;
                    reqLogout += String.format("|%s|%s", inusage, outusage);

                    String urlLogout = Uri.encode(reqLogout, "@#&=*+-_.,:!?()/~'%");

                    url = new URL("https://" + gatewayIp + "/logout.php" + urlLogout);

                } else if (this.command == Command.PW_CHANGE) {
                    // Password changes always go to a random host of the entry right after
                    // northAmericaRegion, whatever region is selected.
                    String[] gws = getResources().getStringArray(R.array.gateway_array);
                    Random ran = new Random();
                    String[] gwHosts = gws[northAmericaRegion+1].split(",");
                    gatewayHost = gwHosts[ran.nextInt(gwHosts.length)];

                    String reqPwChange = String.format("?email=%s&pwd=%s&pwdnew=%s", Uri.encode(user), Uri.encode(oldPassword), Uri.encode(newPassword));
                    String urlPwChange = Uri.encode(reqPwChange, "@#&=*+-_.,:!?()/~'%");

                    url = new URL("https://" + gatewayHost + "/passmod.php" + urlPwChange);

                } else if (this.command == Command.PW_FORGOT) {
                    // Like PW_CHANGE, this uses a random host of the entry after
                    // northAmericaRegion and sends only the address.
                    String[] gws = getResources().getStringArray(R.array.gateway_array);
                    Random ran = new Random();
                    String[] gwHosts = gws[northAmericaRegion+1].split(",");
                    gatewayHost = gwHosts[ran.nextInt(gwHosts.length)];
                    url = new URL("https://" + gatewayHost + "/passreq.php?email=" + Uri.encode(user));

                } else {
                    // An empty URL throws MalformedURLException, so any other command ends with
                    // the socket error code and a null result.
                    url = new URL("");
                }

                HttpURLConnection con = (HttpURLConnection) url.openConnection();
                // TLS setup is applied before any network activity; its checked key and algorithm
                // exceptions are caught below and reported as a connect error.
                TlsConfig.configure(con);

                // Connect and read each allow 20 s; a timeout becomes ERROR_CONNECT_TIMEOUT, which
                // onPostExecute reports as "Timeout".
                con.setConnectTimeout(20000);
                con.setReadTimeout(20000);
                int responseCode = con.getResponseCode();

                // Any status other than 200 falls through to return null without setting
                // errorCode.
                if (responseCode == HttpURLConnection.HTTP_OK) {

                    // receive response as inputStream
                    InputStream inputStream = con.getInputStream();

                    // convert inputStream to string
                    Scanner s = new Scanner(inputStream, "UTF-8").useDelimiter("\\A");
                    String result = s.hasNext() ? s.next() : "";
                    // Reply fields are separated by NUL characters: status first, then any data
                    // fields.
                    String[] split = result.split("\0");

                    inputStream.close();

                    return split;
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
                errorCode = ErrorCode.ERROR_GW_SOCKET.getCode();
            } catch (SocketTimeoutException e) {
                e.printStackTrace();
                errorCode = ErrorCode.ERROR_CONNECT_TIMEOUT.getCode();
            } catch (IOException e) {
                errorCode = ErrorCode.ERROR_GW_SOCKET.getCode();
                e.printStackTrace();
            } catch (KeyManagementException e) {
                errorCode = ErrorCode.ERROR_CONNECT.getCode();
                e.printStackTrace();
            } catch (KeyStoreException e) {
                errorCode = ErrorCode.ERROR_CONNECT.getCode();
                e.printStackTrace();
            } catch (NoSuchAlgorithmException e) {
                errorCode = ErrorCode.ERROR_CONNECT.getCode();
                e.printStackTrace();
            }
            // Reached after any exception or non-200 reply; onPostExecute treats null as a failed
            // connection and reads this task's errorCode.
            return null;
        }
    }

}
