/*
 * Lazily builds one shared object that holds this layer's fixed version fields and the version and
 * module list reported by the native common engine. singleton() creates it with double-checked
 * locking on a volatile field. The constructor queries the native engine twice through one reused
 * 2048-byte buffer, and parses only the first reply as JSON.
 */
package com.lanvatia.aiengine;

import androidx.annotation.NonNull;

import com.lanvatia.AIEngine;
import com.lanvatia.aiengine.inner.FUN;

import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

public class SdkInfo {

    public final int versionMajor = 2;
    public final int versionMinor = 0;
    public final int versionPatch = 9;
    public final int versionTweak = 0;
    public final String versionBuild = "dev";
    /**
     * Joins major, minor and patch with dots and appends "-" plus versionBuild when it is
     * non-empty, giving "2.0.9-dev" here; versionTweak is not part of the text.
     */
    public final String version = versionMajor + "." + versionMinor + "." + versionPatch
            + (null!=versionBuild && !versionBuild.isEmpty() ? "-" + versionBuild : "");

    /**
     * 被各个引擎所使用的通用模块SDK的版本。
     */
    public String commonSdkVersion = "";

    /**
     * 被各个引擎所使用的通用模块SDK的模块列表。
     */
    public String commonSdkModules;

    private static volatile SdkInfo instance = null;

    /**
     * The volatile field makes the fully constructed object visible to threads that skip the lock.
     * Only the first call runs the constructor and its native queries.
     */
    public static SdkInfo singleton() {
        if (instance == null) {
            synchronized (SdkInfo.class) {
                if (instance == null) {
                    instance = new SdkInfo();
                }
            }
        }
        return instance;
    }

    protected SdkInfo() {

        final byte[] buff = new byte[2048];

        // The buffer is zeroed before each query so that no bytes from an earlier reply remain in
        // it.
        Arrays.fill(buff, (byte)0);
        int buffLen = AIEngine.aiengine_opt(0, AIEngine.AIENGINE_OPT_GET_VERSION, buff, buff.length);
        final String versionText = FUN.bytesToUTF8String(buff, buffLen);
        try {
            final JSONObject j = new JSONObject(versionText);
            // If the reply is not valid JSON or has no "version" key, commonSdkVersion stays the
            // empty string and the exception is only printed.
            if (j.has("version")) {
                commonSdkVersion  = j.getString("version");
            }
        } catch (JSONException je) {
            je.printStackTrace();
        }

        Arrays.fill(buff, (byte)0);
        buffLen = AIEngine.aiengine_opt(0, AIEngine.AIENGINE_OPT_GET_MODULES, buff, buff.length);
        // The module list is stored as the raw returned text, without parsing.
        commonSdkModules = FUN.bytesToUTF8String(buff, buffLen);
    }

    @Override
    @NonNull
    public String toString() {
        return "SdkInfo{" +
                "versionMajor=" + versionMajor +
                ", versionMinor=" + versionMinor +
                ", versionPatch=" + versionPatch +
                ", versionTweak=" + versionTweak +
                ", versionBuild='" + versionBuild + '\'' +
                ", version='" + version + '\'' +
                ", commonSdkVersion='" + commonSdkVersion + '\'' +
                ", commonSdkModules='" + commonSdkModules + '\'' +
                '}';
    }
}
