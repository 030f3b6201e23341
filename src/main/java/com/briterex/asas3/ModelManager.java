/*
 * Keeps a set of on-device model files current: it copies any missing bundled asset files into app
 * storage, then reports each model's version to a server and downloads the replacements the server
 * lists. UpdateModel runs InitModel, builds a form body holding every model's name, its 4-byte
 * version and a random key, and posts it with Volley. The reply is parsed on the main thread, then
 * handed to GetModelResponse on a background thread. That method checks a key-derived checksum,
 * downloads each matching model to a .temp file and swaps it in when the size matches. Each path
 * through the reply handling ends by passing one result code to the callback.
 */
package com.briterex.asas3;

import android.content.Context;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.util.Log;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.briterex.myet8.BuildSetting;
import com.briterex.myet8.http.MyETHTTPLoader;
import com.valbelia.utils.MyETTime;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ThreadLocalRandom;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

//***********************************************************************************************
//  ModelManager is a singleton class which works for check model files update
//***********************************************************************************************
public class ModelManager {
    /**
     * Each constant's value equals its position in gAryModelTypes and so indexes the matching file
     * name in gAryModelFileNames, e.g. ET_SCORE_MATRIX(5) pairs with "ETSM.sm".
     */
    public enum ModelFileType {
        ET_FRAME_CLASSIFIER(0),             // ETFC.mdl
        CT_FRAME_CLASSIFIER(1),
        JT_FRAME_CLASSIFIER(2),
        CT_TONE_CLASSIFIER(3),
        UTT_GOODNESS_CLASSIFIER(4),
        ET_SCORE_MATRIX(5),
        CT_SCORE_MATRIX(6),
        JT_SCORE_MATRIX(7),
        ET_PHON_CLASSIFIER(8),
        CT_PHON_CLASSIFIER(9),
        JT_PHON_CLASSIFIER(10);
        private final int value;
        ModelFileType(final int v) {
            value = v;
        }
        public int getValue() { return value; }
    }

    /**
     * Outcomes passed to ModelManagerCallback; only SUCCESS and ALL_FILES_ARE_UPDATED mean the run
     * finished without an error.
     */
    public enum ModelManagerResultCode {
        SUCCESS,                            // All updated files are downloaded
        ALL_FILES_ARE_UPDATED,              // Server doesn't provide files for updating
        CANNOT_WRITE_TO_STORAGE,
        ACCESS_SERVER_TIME_OUT,
        SERVER_RESPONSE_NULL,
        SERVER_RESPONSE_ERROR,
        SERVER_RESPONSE_MODELS_ERROR,
        CHECKSUM_ERROR,
        DOWNLOAD_TIME_OUT,
        DOWNLOAD_FILE_SIZE_INVALID,
        GENERAL_FAULT
    };

    /**
     * Parallel to gAryModelFileNames: entry i of one array names the model whose file is entry i
     * of the other, so both must keep the same order and length.
     */
    final ModelFileType[] gAryModelTypes = {ModelFileType.ET_FRAME_CLASSIFIER,
            ModelFileType.CT_FRAME_CLASSIFIER,
            ModelFileType.JT_FRAME_CLASSIFIER,
            ModelFileType.CT_TONE_CLASSIFIER,
            ModelFileType.UTT_GOODNESS_CLASSIFIER,
            ModelFileType.ET_SCORE_MATRIX,
            ModelFileType.CT_SCORE_MATRIX,
            ModelFileType.JT_SCORE_MATRIX,
            ModelFileType.ET_PHON_CLASSIFIER,
            ModelFileType.CT_PHON_CLASSIFIER,
            ModelFileType.JT_PHON_CLASSIFIER};

    /**
     * Eleven, the number of entries in gAryModelTypes; loops over the file names use it as their
     * bound, so gAryModelFileNames must have at least as many entries.
     */
    public final int MODEL_FILE_COUNT = gAryModelTypes.length;

    /**
     * Each name has one dot; the part before it ("ETFC" from "ETFC.mdl") is the model name sent to
     * the server and matched against its reply.
     */
    final String[] gAryModelFileNames = {"ETFC.mdl",
            "CTFC.mdl",
            "JTFC.mdl",
            "CTTC.mdl",
            "UGC.mdl",
            "ETSM.sm",
            "CTSM.sm",
            "JTSM.sm",
            "ETPC.mdl",
            "CTPC.mdl",
            "JTPC.mdl"};

    private static ModelManager instance = null;
    /**
     * Internal files directory without a trailing slash; set only by InitModel and joined with "/"
     * and a file name wherever a path is built.
     */
    private String m_strAppDataDirectory;
    private String m_strDataFilesDirectory;

    private ModelManager() {
    }

    /**
     * Created on first call and shared afterwards; InitModel must run on it before any method that
     * builds file paths.
     */
    public static ModelManager GetInstance() {
        if (instance == null) {
            instance = new ModelManager();
        }
        return instance;
    }

    /**
     * Records the files directory and seeds it with bundled asset files that are not yet there; it
     * runs at the start of every UpdateModel, so repeat calls only copy files that have since gone
     * missing.
     */
    public void InitModel(Context context) {
        m_strAppDataDirectory = context.getFilesDir().getPath();
        Log.i("InitModel", "m_strAppDataDir = " + m_strAppDataDirectory);
        checkFundamentalFiles(context, m_strAppDataDirectory + "/");
    }

    //***********************************************************************************************
    //
    // Check model update to server with activity context
    // context: caller context for AAsset and access activity services
    // cb: callback when the process completes for updating
    //***********************************************************************************************
    public void UpdateModel(final Context context, final ModelManagerCallback cb) {
        String strURL;
        InitModel(context);
        // Release builds use the fixed service address, other builds the debug server base with
        // the same endpoint path.
        if (BuildSetting.isRelease) {
            strURL = "https://www.service.example/ElizaWeb/ElizaAgent.asmx/CheckEngineModels";
        } else {
            strURL = BuildSetting.debugServerUrl + "/ElizaWeb/ElizaAgent.asmx/CheckEngineModels";
        }
        // nextInt(0, 32766) gives 0 to 32765, so the key lies in 1 to 32766; the server must echo
        // a checksum computed from this same key.
        int nKey = ThreadLocalRandom.current().nextInt(0, Short.MAX_VALUE - 1) + 1;
        GetModelInfoFromWeb(context, strURL, MakeRequestBody(nKey), nKey, cb);
    }

    /**
     * Copies every asset under MAIN_FILES into the destination, which must end with a slash,
     * skipping names that already exist so downloaded updates are not overwritten by the bundled
     * copies; an exception ends the loop, leaving later files uncopied, and yields false.
     */
    private Boolean checkFundamentalFiles(Context context, String strDestinationDirectory) {
        Boolean boResult = true;
        AssetManager amgr = context.getAssets();
        try {
            String[] sAryFiles = amgr.list("MAIN_FILES");
            for (int i = 0; i < sAryFiles.length; i++) {
                File file = new File(strDestinationDirectory + sAryFiles[i]);
                if (file.exists() == false) {
                    //Copy asset file as app internal storage read/write to folder
                    InputStream istr = amgr.open("MAIN_FILES/" + sAryFiles[i]);
                    FileOutputStream fout = new FileOutputStream(strDestinationDirectory + sAryFiles[i]);
                    // Transfer bytes from in to out
                    byte[] buf = new byte[4096];
                    int len;
                    // read returns -1 at the end of the asset, which ends the copy loop.
                    while ((len = istr.read(buf)) > 0) {
                        fout.write(buf, 0, len);
                    }
                    fout.close();
                    istr.close();
                }
            }
        } catch (Resources.NotFoundException e) {
            boResult = false;
            Log.e("Check folder", "File not found");
        } catch (IOException ie) {
            ie.printStackTrace();
            boResult = false;
            Log.e("Check folder", "IOException ");
        }
        return boResult;
    }

    void GetModelInfoFromWeb(final Context context, String strURL, final String strRequestBody,
                             final int nKey, final ModelManagerCallback cb) {
        // A new queue serves this single request and is stopped in both the success and the error
        // listener.
        final RequestQueue rq = Volley.newRequestQueue(context);
        final StringRequest sr = new StringRequest(Request.Method.POST, strURL, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                // Volley delivers this on the main thread; the parsing here is light, while the
                // downloads are moved off it below.
                rq.stop();
                boolean bSuccess = true;
                JSONObject resJson = null;
                if (response != null) {
                    String strJson;
                    int nBraceStartIndex = response.indexOf("{");
                    int nBraceEndIndex = response.lastIndexOf("}");
                    // Only the text from the first '{' to the last '}' is parsed, so any wrapper
                    // around the JSON object is dropped; e.g. a reply of X{...}Y yields {...}.
                    if (nBraceStartIndex > 0 && nBraceEndIndex > 0) {
                        strJson = response.substring(nBraceStartIndex, nBraceEndIndex + 1);
                        try {
                            resJson = new JSONObject(strJson);
                        } catch (JSONException ej) {
                            Log.i("GetModelInfoFromWeb", "resJson exception");
                        }
                        if (resJson == null) {
                            bSuccess = false;
                        }
                    } else {
                        bSuccess = false;
                    }
                } else {
                    bSuccess = false;
                }
                final boolean finalBSuccess = bSuccess;
                final JSONObject finalResJson = resJson;
                // GetModelResponse waits on each download in a polling loop, so it runs on the
                // AsyncTask thread pool rather than the main thread.
                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        // do work in thread
                        GetModelResponse(finalBSuccess, finalResJson, nKey, cb);
                    }
                });
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Log.d("GetModelInfoFromWeb", "error => " + error.toString());
                rq.stop();
                // Every Volley failure, not only a timeout, is reported with this code.
                cb.ModelFileUpdateResult(ModelManagerResultCode.ACCESS_SERVER_TIME_OUT);
            }
        }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> params = new HashMap<String, String>();
                params.put("Content-Type", "application/x-www-form-urlencoded");
                return params;
            }

            @Override
            public byte[] getBody() throws AuthFailureError {
                // Encoded with the platform default charset; the body is the Versions=... text
                // from MakeRequestBody.
                return strRequestBody.getBytes();
            }
        };
        rq.add(sr);
    }

    /**
     * Checks run in a fixed order (parse failure, missing reply, checksum, models array, empty
     * array) and only then are updates downloaded; each early return reports one code to the
     * callback.
     */
    void GetModelResponse(boolean bSuccess, JSONObject resJson, int nKey, ModelManagerCallback cb) {
        if (bSuccess == false) {
            cb.ModelFileUpdateResult(ModelManagerResultCode.GENERAL_FAULT);
            return;
        }

        if (resJson == null) {
            cb.ModelFileUpdateResult(ModelManagerResultCode.SERVER_RESPONSE_NULL);
            return;
        }

        JSONArray jaModels = null;
        int nChecksum = -1;
        try {
            nChecksum = resJson.getInt("checksum");
        } catch (JSONException echksum) {
            Log.e("GetModelResponse", "get checksum exception");
        }
        // A missing checksum leaves -1, which fails here; e.g. for key 100 the server must return
        // 45652.
        if (nChecksum < 0 || nChecksum != ExpectedChecksum(nKey)) {
            cb.ModelFileUpdateResult(ModelManagerResultCode.CHECKSUM_ERROR);
            return;
        }
        try {
            jaModels = resJson.getJSONArray("models");
        } catch (JSONException em) {
            Log.e("GetModelResponse", "get models exception");
        }
        if (jaModels == null) {
            cb.ModelFileUpdateResult(ModelManagerResultCode.SERVER_RESPONSE_MODELS_ERROR);
            return;
        }
        // An empty list means the server offers nothing newer for any model.
        if (jaModels.length() == 0) {
            cb.ModelFileUpdateResult(ModelManagerResultCode.ALL_FILES_ARE_UPDATED);
            return;
        }

        // Models are handled in array order, one download at a time; a failure returns at once, so
        // models already replaced earlier in this run stay replaced. If no server entry matches
        // any local name, the loop ends and SUCCESS is still reported.
        for (int i = 0; i < MODEL_FILE_COUNT; i++) {
            // Look for this local model among the models offered by the server
            boolean boHaveUpdate = false;
            JSONObject jOneModel;
            String strURL = null;
            String strFileFull = null;
            String strFileTemp;
            int nOnlineFileSize = -1;
            String strModelName;
            int nDotPos = gAryModelFileNames[i].lastIndexOf(".");
            strModelName = gAryModelFileNames[i].substring(0, nDotPos);

            for (int j = 0; j < jaModels.length(); j++) {
                jOneModel = null;
                try {
                    jOneModel = jaModels.getJSONObject(j);
                } catch (JSONException ej) {
                    Log.e("GetModelResponse", "models get model exception");
                }
                if (jOneModel == null) continue;
                // Nothing is kept from the previous entry.
                strFileFull = null;
                strURL = null;
                nOnlineFileSize = -1;
                try {
                    strFileFull = jOneModel.getString("name");
                    strURL = jOneModel.getString("url");
                    nOnlineFileSize = jOneModel.getInt("size");
                } catch (JSONException en) {
                    Log.e("GetModelResponse", "model get name or url exception");
                }
                // Any entry without name or url aborts the whole update, even one that would not
                // match this model.
                if (strFileFull == null || strURL == null) {
                    cb.ModelFileUpdateResult(ModelManagerResultCode.SERVER_RESPONSE_MODELS_ERROR);
                    return;
                }
                if (strFileFull.equals(strModelName)) {
                    boHaveUpdate = true;
                    break;
                }
            }
            if (boHaveUpdate) {
                strFileTemp = gAryModelFileNames[i] + ".temp";
                MyETHTTPLoader loader = new MyETHTTPLoader(strURL, m_strAppDataDirectory + "/",
                        strFileTemp, "application/x-msdownload");
                loader.start();
                Boolean boFinish = false;
                long nStartTime = MyETTime.now();
                // Spins until progress() reports 100 or the loader is no longer alive, bounded by
                // 50000 units of MyETTime.now().
                while (!boFinish && (MyETTime.now() - nStartTime < 50000)) {
                    boFinish = true;
                    if (loader.progress() != 100 && loader.isAlive())
                        boFinish = false;
                }
                if (boFinish == false) {
                    Log.e("GetModelResponse", "Stop by timeout ");
                    loader.stopDownload();
                    cb.ModelFileUpdateResult(ModelManagerResultCode.DOWNLOAD_TIME_OUT);
                    return;
                }
                File fileFull = new File(m_strAppDataDirectory + "/" + gAryModelFileNames[i]);
                File fileTemp = new File(m_strAppDataDirectory + "/" + strFileTemp);
                Log.i("GetModelResponse", "nOnlineFileSize = " + nOnlineFileSize + ", downloaded size = " + fileTemp.length());
                // The temp file replaces the model only when it is nonempty and its length equals
                // the server's size; e.g. size 2048 with 2048 bytes downloaded renames
                // ETFC.mdl.temp to ETFC.mdl, while 2000 bytes deletes the temp file.
                if (fileTemp.length() > 0 && fileTemp.length() == nOnlineFileSize) {
                    fileFull.delete();
                    fileTemp.renameTo(fileFull);
                } else {
                    Log.i("GetModelResponse", "downloaded file size inconsistent!");
                    fileTemp.delete();
                    cb.ModelFileUpdateResult(ModelManagerResultCode.DOWNLOAD_FILE_SIZE_INVALID);
                    return;
                }
            }
        }
        // Reached after all eleven models are checked, whether or not any were downloaded.
        cb.ModelFileUpdateResult(ModelManagerResultCode.SUCCESS);
    }

    /**
     * Builds the form body Versions={"models":[{"name":"ETFC","ver":"..."},...],"key":nKey} with
     * one entry per model in array order.
     */
    String MakeRequestBody(int nKey) {
        String strVer;
        JSONArray jaModelVers = new JSONArray();
        for (int i = 0; i < MODEL_FILE_COUNT; i++) {
            String strFullPath = m_strAppDataDirectory + "/" + gAryModelFileNames[i];
            File modelFile = new File(strFullPath);
            byte[] bAryReadBufferA = new byte[4];
            int nVer = 0;
            try {
                // The model version is stored in the first 4 bytes of the file
                BufferedInputStream is = new BufferedInputStream(new FileInputStream(modelFile));
                // A missing file leaves all four buffer bytes zero, so that model's version is
                // reported as 0.
                is.read(bAryReadBufferA, 0, 4);
                is.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
            ByteBuffer byteBufferA = ByteBuffer.wrap(bAryReadBufferA);
            // Bytes 03 00 00 00 decode to version 3.
            byteBufferA.order(ByteOrder.LITTLE_ENDIAN);

            nVer = byteBufferA.getInt();
            int nDotPos = gAryModelFileNames[i].indexOf(".");
            JSONObject jsonModelInfo = new JSONObject();
            try {
                jsonModelInfo.put("name", gAryModelFileNames[i].substring(0, nDotPos));
                // Sent as a string, while the key is sent as a number.
                strVer = "" + nVer;
                jsonModelInfo.put("ver", strVer);
            } catch (JSONException ej) {

            }
            jaModelVers.put(jsonModelInfo);
        }
        JSONObject jRoot = new JSONObject();
        try {
            jRoot.put("models", jaModelVers);
            jRoot.put("key", nKey);
        } catch (JSONException e) {
            Log.e("MakeRequestBody", "jRoot exception");
        }
        return "Versions=" + jRoot.toString();
    }

    public String GetAppDataDirectory() {
        return m_strAppDataDirectory;
    }

    public ModelFileType[] GetModelFileTypes() {
        return gAryModelTypes;
    }

    /**
     * Builds a fresh map on each call from the current data directory, e.g. ET_FRAME_CLASSIFIER
     * maps to <files dir>/ETFC.mdl.
     */
    public HashMap<ModelFileType, String> GetModelFilePaths() {
        HashMap<ModelFileType, String> hashModelFilePaths = new HashMap<>();
        for (int i = 0; i < gAryModelTypes.length; i++ ) {
            hashModelFilePaths.put(gAryModelTypes[i], m_strAppDataDirectory + "/" + gAryModelFileNames[i]);
        }
        return hashModelFilePaths;
    }

    void LoadAllModels(String strPath) {

    }

    // Expected server checksum for the request key
    private int ExpectedChecksum(int nKey) {
        // Worked for key 100: 100 % 17 = 15 gives 7*3375 = 23625, 100 % 664 = 100 gives 2*10000 =
        // 20000, and 5*100/71 = 7 by integer division, so 23625 + 20000 + 7 + 2020 = 45652; even
        // the largest key keeps the sum well inside int range.
        return 7 * (nKey % 17) * (nKey % 17) * (nKey % 17) + 2 * (nKey % 664) * (nKey % 664) + 5 * nKey / 71 + 2020;
    }
};
