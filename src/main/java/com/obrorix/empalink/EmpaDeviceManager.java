package com.obrorix.empalink;

import android.bluetooth.BluetoothDevice;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.SystemClock;
import android.provider.Settings;
import android.util.Base64;
import android.util.Log;

import com.obrorix.empalink.config.EmpaSensorStatus;
import com.obrorix.empalink.config.EmpaSessionEvent;
import com.obrorix.empalink.config.EmpaStatus;
import com.obrorix.empalink.delegate.EmpaDataDelegate;
import com.obrorix.empalink.delegate.EmpaSessionManagerDelegate;
import com.obrorix.empalink.delegate.EmpaStatusDelegate;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.PersistentCookieStore;
import com.loopj.android.http.RequestParams;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;

import org.apache.http.Header;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.ResponseHandler;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.BasicResponseHandler;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Manages an Obrorix device: authentication, scanning, connection, disconnection and upload of recorded
 * sessions. Results are delivered through the {@link EmpaStatusDelegate}, {@link EmpaDataDelegate} and
 * {@link EmpaSessionManagerDelegate} interfaces.
 */
public class EmpaDeviceManager implements Serializable {

	private final String TAG = "EmpaDeviceManager";
	
	// Used to load the 'empac' library on application startup.
    static {
        System.loadLibrary("empac");
    }

	EmpaSessionManagerDelegate sessionDelegate;

    /**
     * Only assigned here, so every isApiMode branch in this class takes the API path.
     */
    private boolean isApiMode = true;
	
    /* Member variables */
    private Context context;
    EmpaStatusDelegate statusDelegate;
    EmpaDataDelegate dataDelegate;
    EmpaConfiguration configuration;
    private AsyncHttpClient httpClient = new AsyncHttpClient();
    private PersistentCookieStore cookieStore;
    private EmpaLinkBLE bleService;

    private EmpaStatus status;
    private float batteryLevel;

    /* Data acquisition related */
    private float randomFactor;
    private float peakValue;

    /* Server communication (upload) */
    private float initialProgress;
    private int retryCount;
    private boolean pendingFlag;
    private boolean uploadInProgress;
    private boolean zipInProgress;
    private int totalFiles;
    private int uploadedCount;
    private float currentFileProgress;
    private long totalBytes;
    private long uploadedBytes;

    /* API */
    private String apiKey;
    private List<Float> ibiValues;
    private List<Double> ibiTimestamps;
    private List<Integer> validities;

    private EmpaSensorStatus wristStatus;
    private EmpaSensorStatus temperatureStatus;
    private EmpaSensorStatus bvpStatus;
    private EmpaSensorStatus edaStatus;

    /* Session */
    private String sessionId;
    private double sessionStartUnixTime;
    private double sessionStartElapsed;

    private ServiceConnection serviceConnection;

    /* Session max duration timeout handling */
    private Handler timeoutHandler = new Handler() {
        @Override
        public void handleMessage(Message m) {
            if (status == EmpaStatus.CONNECTED) {
                disconnect();
            }
        }
    };

    public EmpaDeviceManager(Context context, EmpaDataDelegate dataDelegate, EmpaStatusDelegate statusDelegate) {
        this(context, dataDelegate, statusDelegate, null);
    }

    public EmpaDeviceManager(Context context, EmpaDataDelegate dataDelegate, EmpaStatusDelegate statusDelegate, EmpaSessionManagerDelegate sessionDelegate) {
        this.context = context;
        this.dataDelegate = dataDelegate;
        this.statusDelegate = statusDelegate;
        this.sessionDelegate = sessionDelegate;
        this.configuration = new EmpaConfiguration(context);

        // Initialize persistent cookie store on disk
        cookieStore = new PersistentCookieStore(context);
        httpClient.setCookieStore(cookieStore);

        // If any exception is thrown here it is only printed, and httpClient keeps its existing
        // socket factory.
        try {
            KeyStore trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
            trustStore.load(null, null);

            TlsSocketFactory socketFactory = new TlsSocketFactory(trustStore);
            socketFactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
            httpClient.setSSLSocketFactory(socketFactory);
        } catch (KeyStoreException e) {
            e.printStackTrace();
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        } catch (CertificateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } catch (KeyManagementException e) {
            e.printStackTrace();
        } catch (UnrecoverableKeyException e) {
            e.printStackTrace();
        }

        setStatus(EmpaStatus.DISCONNECTED);

        // Random factor
        randomFactor = 3 + ((float) (Math.random() * 100) + 1) / 30.0f;

        initialProgress = 0.0f;
        retryCount = 0;
        pendingFlag = false;

        // -1 marks that no session has started yet.
        sessionStartElapsed = -1;

        uploadInProgress = false;
        zipInProgress = false;
        // totalFiles and totalBytes start at 1 so the progress division has non-zero denominators
        // before the first count or zip sets them.
        totalFiles = 1;
        uploadedCount = 0;
        currentFileProgress = 0;
        totalBytes = 1;
        uploadedBytes = 0;

        ibiValues = new ArrayList<Float>();
        ibiTimestamps = new ArrayList<Double>();
        validities = new ArrayList<Integer>();

        wristStatus = EmpaSensorStatus.NOT_ON_WRIST;
        temperatureStatus = EmpaSensorStatus.NOT_ON_WRIST;
        bvpStatus = EmpaSensorStatus.NOT_ON_WRIST;
        edaStatus = EmpaSensorStatus.NOT_ON_WRIST;

        peakValue = Float.NEGATIVE_INFINITY;

        this.createDirectories();

        // Bind the Bluetooth service and hand it this manager once connected
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName componentName) {
                bleService = null;
            }

            @Override
            public void onServiceConnected(ComponentName componentName, IBinder binder) {
                bleService = ((EmpaLinkBLE.LocalBinder) binder).getService();
                if (bleService != null) {
                    bleService.initialize(EmpaDeviceManager.this.context, EmpaDeviceManager.this);
                }
            }
        };
        Intent empaIntent = new Intent(context, EmpaLinkBLE.class);
        context.bindService(empaIntent, serviceConnection, Context.BIND_AUTO_CREATE);
    }

    /**
     * Unbind the service that manages bluetooth connection
     */
    public void cleanUp() {
        // unbindService throws IllegalArgumentException if the connection is not bound, so call
        // this once per manager.
        context.unbindService(serviceConnection);
    }

    private void createDirectories() {
        File sessionDir = new File(this.getSessionsDir());
        if (!sessionDir.exists()) {
                sessionDir.mkdir();
        }

        File memoryDumpDir = new File(this.getLogsDir());

        if (!memoryDumpDir.exists()) {
            memoryDumpDir.mkdir();
        }
    }

    private String getSessionsDir() {
        String docsPath = context.getFilesDir().getAbsolutePath();
        return docsPath + "/Sessions";
    }

    private String getLogsDir() {
        String docsPath = context.getFilesDir().getAbsolutePath();
        return docsPath + "/Logs";
    }

    private void setStatus(EmpaStatus status) {
        this.status = status;
        if (statusDelegate != null) {
            statusDelegate.didUpdateStatus(this.status);
        }
    }

    /**
     * Authenticate the SDK with your API key
     * 
     * @param apiKey your API key
     */
    public void authenticateWithAPIKey(String apiKey) {
        this.apiKey = apiKey;
        this.configuration.setApiKey(apiKey);

        this.loginWithApiKey();
    }

    boolean isApiMode() {
        return this.isApiMode;
    }

    /**
     * Return the active device, or null if the Bluetooth service is not bound
     * 
     * @return BluetoothDevice
     */
    public BluetoothDevice getActiveDevice() {
        if (this.bleService == null) {
            return null;
        }
        return this.bleService.getConnectedDevice();
    }

    /**
     * Start scanning for Obrorix devices in range
     */
    public void startScanning() {
        this.bleService.startScanning();
    }

    /**
     * Stop scanning for Obrorix devices in range
     */
    public void stopScanning() {
        this.bleService.stopScanning();
    }

    /**
     * Connect to the given device
     */
    public void connectDevice(BluetoothDevice bluetoothDevice) throws ConnectionNotAllowedException {
        // Calls in any other state are ignored without notice.
        if (this.status != EmpaStatus.READY && this.status != EmpaStatus.DISCONNECTED) {
            return;
        }

        // CONNECTING is reported before the checks; every failure below reports DISCONNECTED again
        // before returning or throwing.
        this.setStatus(EmpaStatus.CONNECTING);
        if (this.isApiMode && this.apiKey == null) {
            this.setStatus(EmpaStatus.DISCONNECTED);
            throw new RuntimeException("API key not set");
        } else {
            // Requires the service to be bound (onServiceConnected has run), otherwise bleService
            // is null here. Only devices the service already knows can be connected.
            DeviceInfo deviceInfo = this.bleService.getDeviceInfo(bluetoothDevice.getAddress());
            if (deviceInfo == null) {
                this.setStatus(EmpaStatus.DISCONNECTED);
                Log.e(TAG, "Unknown device - can't connect");
                return;
            }
            if (this.isApiMode) {
                HashSet<String> empaconfDevices = this.configuration.getDeviceIds();
                if (empaconfDevices == null) {
                    this.setStatus(EmpaStatus.DISCONNECTED);
                    throw new ConfigurationProfileException("Configuration data missing");
                }
                
                // In API mode the device id must be in the allowed set from the saved
                // configuration; a missing set and a missing id throw different exceptions.
                if (!empaconfDevices.contains(deviceInfo.deviceId)) {
                    this.setStatus(EmpaStatus.DISCONNECTED);
                    throw new ConnectionNotAllowedException("You are not allowed to connect to this device (ID: " + deviceInfo.deviceId +  ")");
                }
            }

            // The native core gets the device info before the BLE connection starts.
            EmpaLinkCWrapper.setDeviceInfo(deviceInfo.deviceId, deviceInfo.hardwareRevision, deviceInfo.hardwareMajor, deviceInfo.hardwareMinor, deviceInfo.firmwareMajor, deviceInfo.firmwareMinor, deviceInfo.firmwareBugfix, deviceInfo.firmwareBuild, deviceInfo.flags);
            this.bleService.connect(bluetoothDevice);
        }
    }

    /**
     * Disconnect the currently active device
     */
    public void disconnect() {
        // Removes the pending session timeout so it cannot fire after this disconnect.
        if (this.timeoutHandler.hasMessages(0)) {
            this.timeoutHandler.removeMessages(0);
        }
        this.bleService.disconnect();
        this.setStatus(EmpaStatus.DISCONNECTED);
    }

    void startSession() {
        String docsDir = context.getFilesDir().getAbsolutePath();
        // beforeStreamingStarts runs before the status change and streaming; afterStreamingStarts
        // runs only after the session directory exists.
        EmpaLinkCWrapper.beforeStreamingStarts(docsDir);

        setStatus(EmpaStatus.CONNECTED);
        this.bleService.startStreaming();

        sessionStartUnixTime = new Date().getTime() / 1000.0;
        sessionStartElapsed = SystemClock.elapsedRealtime() / 1000.0;
        // Whole Unix seconds with Locale.US so the digits and format do not depend on the device
        // locale; 1431600000.7 becomes "1431600000".
        sessionId = String.format(Locale.US, "%.0f", Math.floor(sessionStartUnixTime));

        // check session directory
        String relativeSessionDir = "Sessions/" + sessionId;
        String absoluteSessionDir = getSessionsDir() + "/" + sessionId;
        File f = new File(absoluteSessionDir);

        if (!f.exists()) {
            if (!f.mkdir()) {
                Log.e(TAG, "Create new session dir failed");
            }
        }
        EmpaLinkCWrapper.afterStreamingStarts(this.sessionStartUnixTime, relativeSessionDir, this.getLogsDir(), sessionId);

        if (this.isApiMode) {
            long timeout = this.configuration.getSessionLength();
            if (timeout >= 0) {
                // The maximum length is in seconds; a negative value disables the timeout and 0
                // disconnects as soon as the message is handled.
                this.timeoutHandler.sendEmptyMessageDelayed(0, timeout * 1000);
            }
        }
    }

    private void updateBattery(float batteryLevel) {
        this.batteryLevel = batteryLevel;
    }

    private void closeFiles() {
        EmpaLinkCWrapper.closeFiles();
    }

    void endSession(boolean endOnRequest) {
        // Status goes to DISCONNECTED even when no session was started, so the delegate always
        // hears about the disconnect.
        this.setStatus(EmpaStatus.DISCONNECTED);
        // A link lost on its own leaves the session timeout queued; it must not end the next session.
        this.timeoutHandler.removeMessages(0);

        if (this.sessionId == null) {
            Log.w(TAG, "Device disconnected before starting a session");
            return;
        }

        // The native files are closed before the core is released, and both happen before the dump
        // is counted for upload.
        closeFiles();

        // Cleared before processUploads so isCurrentSession no longer excludes the files of the
        // session that just ended.
        this.sessionId = null;

        EmpaLinkCWrapper.obrorixDeviceManagerCoreDealloc();

        this.processUploads();
    }

    private boolean zipAndChunkFile(String fileToZip, int chunkSize) {
        boolean zipped = true;
        zipInProgress = true;
        currentFileProgress = 0; // this is used to provide a feedback about the entire upload process

        String logsDir = this.getLogsDir();
        String tmpFilePath = logsDir + "/" + fileToZip + "_tmp.zip";
        String zipFilePath = logsDir + "/" + fileToZip + ".zip";

        File f = new File(zipFilePath);
        boolean zipFileExists = f.exists();

        // An existing .zip for this dump skips zipping and chunking entirely; otherwise the data
        // goes to a _tmp.zip that the native code splits into chunk files.
        if (!zipFileExists) {

            int BUFFER = 2048;

            try {
                File logFile = new File(logsDir + "/" + fileToZip);

                if (logFile.exists()) {
                    try (FileOutputStream dest = new FileOutputStream(tmpFilePath);
                            ZipOutputStream out = new ZipOutputStream(new BufferedOutputStream(dest));
                            FileInputStream fi = new FileInputStream(logsDir + "/" + fileToZip);
                            BufferedInputStream origin = new BufferedInputStream(fi, BUFFER)) {
                        byte data[] = new byte[BUFFER];
                        ZipEntry entry = new ZipEntry("E3Memory.dump");
                        out.putNextEntry(entry);
                        int count;
                        while ((count = origin.read(data, 0, BUFFER)) != -1) {
                            out.write(data, 0, count);
                        }
                    }

                    f = new File(tmpFilePath);
                    if (f.exists()) {
                        EmpaLinkCWrapper.chunkZipFile(tmpFilePath, chunkSize, logsDir, fileToZip);
                        // Zip progress reaches 1 only when the temporary zip was written; if the
                        // log file is missing, progress stays 0 and totalBytes is unchanged.
                        currentFileProgress = 1.0f;
                        this.totalBytes = this.getUploadSize(fileToZip);
                    }
                }

            } catch (FileNotFoundException e) {
                e.printStackTrace();
                zipped = false;
            } catch (IOException e) {
                e.printStackTrace();
                zipped = false;
            }
        }
        zipInProgress = false;
        return zipped;
    }

    private void uploadSessionChunk(final String filePath, String apiSessionId, String dump_id, final String memoryDumpSession) {
        String uploadURL;
        // Needs a dump name of at least 17 characters or substring throws; the 10 characters at
        // indices 7 to 16 become the session timestamp.
        String startTime = memoryDumpSession.substring(7, 17);

        final File file = new File(filePath);
        try {
            RequestParams params = new RequestParams();
            if (this.isApiMode) {
                uploadURL = "https://data.device-cloud.example/upload/link_upload_session_chunk.php";
                params.put("session_timestamp", startTime);
                params.put("api_session_id", apiSessionId);
                params.put("dump_id", dump_id);
            } else {
                uploadURL = "https://data.device-cloud.example/upload/upload_session_chunk.php";
                params.put("timestamp", startTime);
                params.put("session", apiSessionId);
                params.put("dump_id", dump_id);
            }
            params.put("file", file);

            this.httpClient.post(uploadURL, params, new AsyncHttpResponseHandler(Looper.getMainLooper()) {

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] response) {

                    // The hash must be taken before the delete below; the server answers with the
                    // MD5 of what it received, and only an exact match counts as stored.
                    String md5 = HashUtils.md5OfFile(filePath);

                    String textResponse = new String(response);
                    if (textResponse.equals(md5)) {
                        if (!file.delete()) {
                            Log.w(TAG, "Unable to delete file " + filePath);
                        }
                        uploadSession(memoryDumpSession);

                    } else if (textResponse.equals("-403")) {
                        uploadInProgress = false;

                        if (isApiMode && apiKey != null) {
                            loginWithApiKey();
                        }

                    } else {
                        uploadInProgress = false;
                    }
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                    uploadInProgress = false;
                    Log.w(TAG, "USMDC failed");
                }
            });

        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends one chunk of this dump; a verified chunk is deleted and this runs again, so the chain
     * ends in postNewSession once no chunk file is left. File.list gives no order, so chunks go in
     * whatever order the directory lists them.
     */
    private void uploadSession(String memoryDumpSession) {

        String sessionId = "";
        String dumpDir = this.getLogsDir();

        // The session cookie value becomes the server session id; without the cookie an empty
        // string is sent.
        Cookie sessionCookie = this.getSessionCookie();
        if (sessionCookie != null) {
            sessionId = sessionCookie.getValue();
        }

        // Find first chunk of this session (if any)
        File dumpDirFile = new File(dumpDir);
        boolean noZipFiles = true;
        if (dumpDirFile.exists()) {
            String[] files = dumpDirFile.list();
            // The ANDROID_ID setting is sent as dump_id with every chunk.
            String android_id = Settings.Secure.getString(this.context.getContentResolver(), Settings.Secure.ANDROID_ID);

            for (String fileInList : files) {
                if (fileInList.contains(".z") && fileInList.contains(memoryDumpSession)) {
                    noZipFiles = false;

                    this.uploadSessionChunk(dumpDir + "/" + fileInList, sessionId, android_id, memoryDumpSession);

                    return;
                }
            }
        }

        if (noZipFiles) {
            this.postNewSession(memoryDumpSession);
        }
    }

    private DeviceInfo readDumpInfo(String memoryDumpSession) {
        String sessionPath = this.getLogsDir() + "/" + memoryDumpSession;
        DeviceInfo deviceInfo = new DeviceInfo();
        File sessionFile = new File(sessionPath);

        if (sessionFile.exists()) {
            try {
                // Read the first packet of the dump
                byte[] fullPacket = new byte[21];
                int readCount;
                try (BufferedInputStream reader = new BufferedInputStream(new FileInputStream(sessionFile))) {
                    readCount = reader.read(fullPacket, 0, 21);
                }
                // The first packet is 21 bytes. Its first byte is dropped, leaving a 20-byte body
                // whose last byte (index 19) is the protocol version. A shorter file leaves
                // deviceInfo unset apart from this log line.
                if (readCount == 21) {
                    byte[] packetBody = new byte[20];
                    System.arraycopy(fullPacket, 1, packetBody, 0, 20);
                    int protocol_version = packetBody[19];

                    if (protocol_version == 7) {
                        deviceInfo.decodeProtocol7Body(packetBody);
                    } else {
                        byte[] device_id_bytes = {packetBody[4], packetBody[5], packetBody[6]};

                        deviceInfo.deviceId = HashUtils.toHexString(device_id_bytes);

                        // Byte 16 equal to 52 gives revision 4 and 51 gives 3; any other value
                        // gives 2.
                        if (packetBody[16] == 52) {
                            deviceInfo.hardwareRevision = 4;
                        } else if (packetBody[16] == 51) {
                            deviceInfo.hardwareRevision = 3;
                        } else {
                            deviceInfo.hardwareRevision = 2;
                        }
                        // Subtracting 48 maps byte values 48..57 to 0..9, so 55 becomes 7.
                        deviceInfo.hardwareMinor = (packetBody[17] - 48);
                        deviceInfo.firmwareMajor = (packetBody[18] - 48);
                    }
                } else {
                    Log.e(TAG, "Error getting info from file");
                }
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Lowercase device id just to be sure
        if (deviceInfo.deviceId != null) {
            deviceInfo.deviceId = deviceInfo.deviceId.toLowerCase();
        }

        return deviceInfo;
    }

    private void postNewSession(String memoryDumpSession) {

        DeviceInfo deviceInfo = this.readDumpInfo(memoryDumpSession);

        String memoryDumpPath = this.getLogsDir() + "/" + memoryDumpSession;

        String session = memoryDumpSession.substring(7, 17);

        String json;
        String appID = "";
        if (this.isApiMode) {
            appID = "APIAND_2.0.20150514";
        } else {
            appID = "RTAND_1.1.20150514";
        }

        JSONObject newSessionJson = new JSONObject();
        try {
            newSessionJson.put("when", session);
            newSessionJson.put("duration", -37);
            newSessionJson.put("session_type", 20);
            newSessionJson.put("device_id", deviceInfo.deviceId);
            newSessionJson.put("device_hardware_version", deviceInfo.hardwareMajor + "." + deviceInfo.hardwareMinor);
            newSessionJson.put("device_firmware_version", deviceInfo.firmwareMajor + "." + deviceInfo.firmwareMinor + "." + deviceInfo.firmwareBugfix + "." + deviceInfo.firmwareBuild);
            newSessionJson.put("uploaded_from", appID);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        json = newSessionJson.toString();

        String uploadURL;
        if (this.isApiMode) {
            uploadURL = "https://www.device-cloud.example/connect/link/api_new_session.php";
        } else {
            uploadURL = "https://www.device-cloud.example/moodtracker/new_signal_session.php";
        }

        new CloseSessionTask().execute(uploadURL, json, memoryDumpPath);
    }

    private String postJson(String url, String json) {

        String responseString = null;

        try {
            HttpPost postRequest = new HttpPost(url);
            StringEntity input = new StringEntity(json);
            postRequest.setEntity(input);
            postRequest.setHeader("Accept", "application/json");
            postRequest.setHeader("Content-type", "application/json");

            ResponseHandler<String> responseHandler = new BasicResponseHandler();
            DefaultHttpClient client = new DefaultHttpClient();
            // Shares the persistent cookie store with the async client, so the login session
            // cookie is sent by both clients.
            client.getParams().setParameter("http.protocol.cookie-policy", "compatibility");
            client.setCookieStore(cookieStore);
            // BasicResponseHandler throws for status codes of 300 and above, so any non-2xx
            // answer, like any I/O error, makes this return null.
            responseString = client.execute(postRequest, responseHandler);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return responseString;
    }

    private String parseStatus(String response) {

        String status = "";
        // A null or malformed response yields "", so callers comparing with "ok" see a failure
        // instead of an exception.
        if (response != null) {

            try {
                JSONObject jobject = new JSONObject(response);
                if (this.isApiMode) {
                    status = jobject.getString("status");
                } else {
                    JSONObject header = jobject.getJSONObject("header");
                    status = header.getString("status");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return status;
    }

    private void processUploads() {
        if (!uploadInProgress && !zipInProgress) {

            this.resetUploadCounters();

            // Uploads start only when countPendingFiles finds at least one dump.
            if (totalFiles == 0) {
                Log.d(TAG, "HnU - 0");
            } else {
                Log.d(TAG, "HnU - " + totalFiles);
                if (this.isApiMode) {
                    this.uploadPendingSessions();
                } else {
                    this.checkAuthentication();
                }
            }
        } else {
            Log.d(TAG, "HnU already on");
        }
    }

    private void saveConfiguration(String response) {
        try {
            JSONObject jobject = new JSONObject(response);

            // Configuration is saved only when both values are present; each is Base64-decoded
            // before saving.
            if (jobject.has("empaconf") && jobject.has("empasign")) {
                Log.d(TAG, "Empaconf & Empasign ok");
                String empaconf = jobject.getString("empaconf");
                String empasign = jobject.getString("empasign");

                byte[] confBytes = Base64.decode(empaconf, Base64.DEFAULT);
                byte[] signBytes = Base64.decode(empasign, Base64.DEFAULT);

                this.configuration.saveProfile(confBytes);
                this.configuration.saveSignature(signBytes);
            } else {
                Log.w(TAG, "Empaconf & Empasign missing");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private Cookie getSessionCookie() {
        String cookiePathSubString;
        String cookieName;

        if (this.isApiMode) {
            cookieName = "api_session_id";
            cookiePathSubString = "empalink";
        } else {
            cookieName = "session_id";
            cookiePathSubString = "obrorix_moodtracker";
        }

        List<Cookie> cookies = cookieStore.getCookies();

        for (Cookie cookie : cookies) {
            // The first cookie whose name matches and whose path contains the mode's substring
            // wins.
            if (cookie.getName().equals(cookieName) && cookie.getPath().contains(cookiePathSubString)) {
                return cookie;
            }
        }
        return null;
    }

    /**
     * If in API Mode uses API Key to login into API system
     */
    private void loginWithApiKey() {

        // Throws before any request when no key is set; the login itself runs asynchronously.
        if (this.apiKey == null) {
            throw new RuntimeException("API key not set");
        }

        new LoginTask().execute();
    }

    private void onLoginResult(boolean success) {

        if (this.configuration.hasValidProfile()) {
            // READY goes straight to the delegate; the status field is not changed, so
            // connectDevice still checks the previous state.
            this.statusDelegate.didUpdateStatus(EmpaStatus.READY);

            if (success) {
                this.processUploads();
            }
        } else {
            // Both branches throw when the local configuration is invalid, whether or not login
            // succeeded.
            if (success) {
                throw new ConfigurationProfileException("Configuration profile not valid");
            }
            // Not Valid and not logged in
            throw new ConfigurationProfileException("Login failed and you don't have a valid local configuration profile");
        }
    }

    private void resetUploadCounters() {
        this.uploadedBytes = 0;
        this.currentFileProgress = 0;
        this.uploadedCount = 0;
        this.totalFiles = this.countPendingFiles();
    }

    private void checkAuthentication() {
        this.httpClient.post("https://www.device-cloud.example/moodtracker/check_authentication.php",
                new AsyncHttpResponseHandler(Looper.getMainLooper()) {

                    @Override
                    public void onSuccess(int statusCode, Header[] headers, byte[] response) {
                        try {
                            String textResponse = new String(response);
                            JSONObject jobject = new JSONObject(textResponse);
                            JSONObject header = jobject.getJSONObject("header");
                            String status = header.getString("status");
                            if ("authenticated".equals(status)) {
                                uploadPendingSessions();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable e) {
                        Log.w(TAG, "Check authentication failed");
                    }

                });
    }

    private int countPendingFiles() {
        String dumpDir = this.getLogsDir();

        String[] files = new File(dumpDir).list();
        int pending = files.length;

        if (files.length > 0) {
            for (String filename : files) {
                String fullFilePath = dumpDir + "/" + filename;
                File file = new File(fullFilePath);

                long dumpSize = file.length();
                // The count starts from every file in the directory and subtracts each one that is
                // empty, not a ".log", a chunk, or the current session. For "a.log" (100 bytes),
                // "a.log.z1" and an empty "b.log", 3 - 2 = 1.
                if (dumpSize == 0 || !filename.contains(".log") || filename.contains(".z") || this.isCurrentSession(filename)) {
                    pending--;
                }
            }
        }

        return pending;
    }

    private boolean isCurrentSession(String filename) {
        // A plain substring match on the session id, so any file name containing that id counts as
        // the current session.
        if (this.sessionId != null && filename.contains(this.sessionId)) {
            return true;
        }
        return false;
    }

    private long getUploadSize(String memoryDumpSession) {
        long bytesToUpload = 0;

        String dumpDir = this.getLogsDir();

        if (new File(dumpDir).exists()) {
            File[] files = new File(dumpDir).listFiles();

            for (File f : files) {
                if (f.getName().contains(memoryDumpSession + ".z")) {
                    bytesToUpload += f.length();
                    // Each chunk counts its length plus a fixed 550 bytes. Chunks of 524288 and
                    // 1000 bytes give 524838 + 1550 = 526388.
                    bytesToUpload += 550;
                }
            }
        }

        return bytesToUpload;
    }

    private float getUploadProgress() {
        // Each file counts as one unit: 10% for zipping and 90% for bytes sent, divided by
        // totalFiles and capped at 1. With totalFiles 2, uploadedCount 1, zipping done and no
        // bytes sent, that is (1 + 0.1 + 0) / 2 = 0.55.
        float progress = (float) ((uploadedCount + currentFileProgress * 0.1 + uploadedBytes * 1.0 / totalBytes * 0.9) / totalFiles);
        if (progress > 1.0f) {
            progress = 1.0f;
        }
        return progress;
    }

    private void uploadPendingSessions() {

        if (uploadInProgress || zipInProgress) {
            Log.i(TAG, "UBMDS: already in progress");
            return;
        }

        String dumpPath = this.getLogsDir();

        String[] files = new File(dumpPath).list();

        // Get a file and zip it
        ArrayList<String> filesToUpload = new ArrayList<String>();

        ArrayList<String> badSessions = new ArrayList<String>();

        for (String memoryDumpSession : files) {
            // A pending dump contains ".log", is not a chunk (no ".z") and does not belong to the
            // running session.
            if (memoryDumpSession.contains(".log") && !memoryDumpSession.contains(".z") && !this.isCurrentSession(memoryDumpSession)) {
                filesToUpload.add(memoryDumpSession);
            }
        }

        // Remove empty session files
        for (String filePathToCheck : filesToUpload) {
            File f = new File(this.getLogsDir() + "/" + filePathToCheck);
            if (f.length() == 0) {
                Log.w(TAG, "Bad session removed");
                f.delete();
                badSessions.add(filePathToCheck);
            }
        }
        filesToUpload.removeAll(badSessions);

        Log.d(TAG, "Good Sessions: " + filesToUpload.size());
        if (filesToUpload.size() > 0) {

            if (this.sessionDelegate != null) {
                this.sessionDelegate.didUpdateSessionStatus(EmpaSessionEvent.UPLOAD_PROGRESS_UPDATE, this.getUploadProgress());
            }

            // Only the first pending dump is zipped and sent per call; the next one is started by
            // CloseSessionTask after the server accepts this one. Chunks are 512 * 1024 = 524288
            // bytes. A dump that could not be zipped is kept and not uploaded.
            if (!this.zipAndChunkFile(filesToUpload.get(0), 512 * 1024)) {
                return;
            }

            // Set after zipping and before the chunk chain starts, so a second call returns at the
            // guard above until CloseSessionTask or a failed chunk clears it.
            uploadInProgress = true;
            uploadedBytes = 0;

            this.uploadSession(filesToUpload.get(0));
            filesToUpload.remove(0);
        } else {
            if (this.sessionDelegate != null) {
                this.sessionDelegate.didUpdateSessionStatus(EmpaSessionEvent.UPLOAD_PROGRESS_UPDATE, 1);
            }
        }
    }

    private void didReceiveIBI(float IBI, double timestamp, int validity, double sessionStartTime) {
        // Stores 60 / IBI, so an IBI of 0.8 is stored as 75.0; the delegate still receives the raw
        // IBI and relative timestamp.
        this.ibiValues.add((float) (60.0 / IBI));
        // Stored timestamps are absolute: session start plus the relative timestamp.
        this.ibiTimestamps.add(sessionStartTime + timestamp);
        this.validities.add(validity);
        if (this.dataDelegate != null) {
            this.dataDelegate.didReceiveIBI(IBI, timestamp);
        }
    }

    private void didReceiveStep(int nofSteps, double timestamp) {
        if (this.dataDelegate != null) {
        }
    }

    private void didReceiveMET(float met, int activity, float confidence, float mets_wrist, double timestamp) {
        if (this.dataDelegate != null) {
        }
    }

    // Also called from native library!
    private void logErrorPacketFromDevice(String message) {
        Log.e(TAG, "Error from device");
    }

    private class LoginTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... params) {
            JSONObject p = new JSONObject();
            try {
                p.put("api_key", apiKey);
                p.put("api_version", "2.0");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            String json = p.toString();
            String response = postJson("https://www.device-cloud.example/connect/link/api_login.php", json);
            String status = parseStatus(response);

            if (status.equals("ok")) {
                Log.i(TAG, "Login ok");
                // Save configuration
                saveConfiguration(response);
                return true;
            } else {
                return false;
            }

        }

        @Override
        protected void onPostExecute(Boolean result) {
            // onLoginResult may throw, which skips the call below. After a success processUploads
            // may already have started an upload, and then the guard in uploadPendingSessions
            // makes this second call return early.
            onLoginResult(result);
            if (result) {
                uploadPendingSessions();
            }
        }
    }

    private class CloseSessionTask extends AsyncTask<String, Void, String> {
        private String sessionPath;

        @Override
        protected String doInBackground(String... params) {

            // Expects exactly URL, JSON body and dump path, in that order.
            if (params.length != 3) {
                return null;
            }

            String closeSessionURL = params[0];
            String json = params[1];
            sessionPath = params[2];

            // Runs on the AsyncTask background thread because postJson blocks. The answer is
            // handled in onPostExecute, on the main thread like the rest of the upload.
            return postJson(closeSessionURL, json);
        }

        @Override
        protected void onPostExecute(String response) {
            // Cleared before the status check so that any outcome, including a null response, lets
            // the next upload start.
            uploadInProgress = false;

            String status;

            if (response == null) {
                if (sessionDelegate != null) {
                    sessionDelegate.didUpdateSessionStatus(EmpaSessionEvent.UPLOAD_ERROR, 1);
                }
                return;
            }

            status = parseStatus(response);

            // "duplicate" is treated like "ok": the server already has the session, so the local
            // dump is deleted and the next one starts.
            if ("ok".equals(status) || "duplicate".equals(status)) {
                // File uploaded successfully!

                File f = new File(sessionPath);
                f.delete();

                uploadedBytes = 0;
                currentFileProgress = 0;
                uploadedCount++;
                if (sessionDelegate != null) {
                    sessionDelegate.didUpdateSessionStatus(EmpaSessionEvent.UPLOAD_PROGRESS_UPDATE, 1);
                }
                uploadPendingSessions();
            } else if ("unauthorized".equals(status)) {
                if (sessionDelegate != null) {
                    sessionDelegate.didUpdateSessionStatus(EmpaSessionEvent.UNAUTHORIZED_USER_ERROR, 1);
                }
                if (isApiMode && apiKey != null) {
                    loginWithApiKey();
                }
            }
        }
    }

    // TLS socket factory using the platform's default trust managers
    public class TlsSocketFactory extends SSLSocketFactory {

        SSLContext sslContext = SSLContext.getInstance("TLS");

        public TlsSocketFactory(KeyStore truststore) throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException {
            super(truststore);

            // Null managers select the platform defaults, so the layered socket below is validated
            // by the default trust managers, not by the keystore passed to super.
            sslContext.init(null, null, null);
        }

        @Override
        public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException, UnknownHostException {
            SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
            // The hostname check runs on the created socket, so a mismatch throws IOException
            // before the socket is returned.
            getHostnameVerifier().verify(host, sslSocket);
            return sslSocket;
        }

        @Override
        public Socket createSocket() throws IOException {
            return sslContext.getSocketFactory().createSocket();
        }
    }

}
