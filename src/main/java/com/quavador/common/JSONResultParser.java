/*
 * Parses one recognition result JSON string in the constructor and exposes its fields through
 * getters. Top-level keys are read first. The nested result object and its post object are read
 * only when present, and a missing key keeps the field's default or the org.json opt default. Any
 * exception is printed and swallowed: an unparsable string leaves json null and the getters return
 * defaults, while a failure part-way keeps the fields already set.
 */
package com.quavador.common;

import java.util.LinkedList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSONResultParser {
    private String rec = null;
    private JSONObject json;
    private String variable = null;
    private String version = "";
    private String asrVersion = "";
    private String userId = "";
    private String applicationId = "";
    private String sessionId = "";
    private String recordId = "";
    private String audioUrl = "";
    private String error = "";
    private String info = "";
    private String sex = "";
    private String emotion = "";
    private String[] nbestRec = null;
    private JSONObject sem = null;
    private JSONObject semantics = null;
    private JSONArray nbestSem = null;
    private String input = null;
    private double conf = -1.0D;
    /**
     * Stays -1 only when result is missing; once result is read, optDouble without a default sets
     * NaN if RTF is absent.
     */
    private double rtf = -1.0D;
    private double[] nbestconf = null;
    /**
     * wavtime and systime stay -1 only without result; otherwise optInt gives 0 for a missing key.
     */
    private int wavtime = -1;
    private int systime = -1;
    private int errId = -1;
    /**
     * eof defaults to 1 both here and in optInt, so a missing key reads as 1.
     */
    private int eof = 1;
    private int forceout = 0;

    public JSONResultParser(String resultString) {
        try {
            this.json = new JSONObject(resultString);
            this.version = this.json.optString("version");
            this.applicationId = this.json.optString("applicationId");
            this.userId = this.json.optString("userId");
            this.sessionId = this.json.optString("sessionId");
            this.recordId = this.json.optString("recordId");
            this.audioUrl = this.json.optString("audioUrl");
            this.eof = this.json.optInt("eof", 1);
            // Without result, only the top-level fields above are set and the rest keep their
            // defaults.
            if (!this.json.has("result")) {
                return;
            }

            JSONObject result;
            // getJSONObject throws when result isn't an object, and the catch absorbs that after
            // the top-level fields are set.
            if ((result = this.json.getJSONObject("result")) != null) {
                if (result.has("rec")) {
                    // Every space is removed; for example "ni hao" becomes "nihao".
                    this.rec = result.optString("rec").replaceAll(" ", "");
                }

                if (result.has("var")) {
                    this.variable = result.optString("var").replaceAll(" ", "");
                }

                JSONArray nbest;
                // An empty or missing array leaves nbestRec null, which makes getNBestRec fall
                // back to rec.
                if ((nbest = result.optJSONArray("nbest")) != null && nbest.length() > 0) {
                    this.nbestRec = new String[nbest.length()];

                    for (int i = 0; i < nbest.length(); ++i) {
                        // Entries keep their order and lose their spaces the same way rec does.
                        this.nbestRec[i] = nbest.getString(i).replace(" ", "");
                    }
                }

                JSONArray confs;
                if ((confs = result.optJSONArray("nbestconf")) != null && confs.length() > 0) {
                    this.nbestconf = new double[confs.length()];

                    for (int i = 0; i < confs.length(); ++i) {
                        // getDouble throws for a non-numeric entry, which ends parsing through the
                        // catch and leaves the later fields unset.
                        this.nbestconf[i] = confs.getDouble(i);
                    }
                }

                this.conf = result.optDouble("conf", -1.0D);
                // The cloud's semantics, whose request names the domain.
                this.semantics = result.optJSONObject("semantics");
                // The text the cloud took as its input; a plain recognition names it rec.
                this.input = result.optString("input", this.rec);
                this.asrVersion = result.optString("version");
                this.systime = result.optInt("systime");
                this.wavtime = result.optInt("wavtime");
                this.forceout = result.optInt("forceout");
                this.rtf = result.optDouble("RTF");
                JSONObject post;
                // sem, nbestSem, emotion and sex come only from post; without it sem and nbestSem
                // stay null and the two strings stay empty.
                if ((post = result.optJSONObject("post")) != null) {
                    this.sem = post.optJSONObject("sem");
                    // The semantics of each n-best entry, beside the best one's.
                    this.nbestSem = post.optJSONArray("nbestsem");
                    this.emotion = post.optString("emotion");
                    this.sex = post.optString("sex");
                }

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public JSONObject getJSON() {
        return this.json;
    }

    public String getRec() {
        return this.rec;
    }

    public String getVar() {
        return this.variable;
    }

    public String[] getNBestRec() {
        // Duplicates are dropped and first-seen order is kept, e.g. ["ab","ab","cd"] gives
        // ["ab","cd"]; calling contains on the list makes this quadratic in the n-best size.
        if (this.nbestRec != null && this.nbestRec.length > 0) {
            String[] nBestRec = this.nbestRec;
            List<String> resultList = new LinkedList<>();

            for (int i = 0; i < nBestRec.length; ++i) {
                if (!resultList.contains(nBestRec[i])) {
                    resultList.add(nBestRec[i]);
                }
            }

            return resultList.toArray(new String[resultList.size()]);
        } else {
            // With no n-best, a one-element array holding rec is returned, which is {null} when
            // rec was absent.
            return new String[]{this.rec};
        }
    }

    public double getConf() {
        return this.conf;
    }

    public double[] getNbestconf() {
        return this.nbestconf;
    }

    public String getVersion() {
        return this.version;
    }

    public String getAsr_version() {
        return this.asrVersion;
    }

    public int getEof() {
        return this.eof;
    }

    public String getUserId() {
        return this.userId;
    }

    public String getApplicationId() {
        return this.applicationId;
    }

    public String getSessionId() {
        return this.sessionId;
    }

    public String getRecordId() {
        return this.recordId;
    }

    public int getWavtime() {
        return this.wavtime;
    }

    public int getSystime() {
        return this.systime;
    }

    public double getRtf() {
        return this.rtf;
    }

    public String getAudioUrl() {
        return this.audioUrl;
    }

    public int getErrId() {
        return this.errId;
    }

    public String getError() {
        return this.error;
    }

    public String getInfo() {
        return this.info;
    }

    public String getSex() {
        return this.sex;
    }

    public String getEmotion() {
        return this.emotion;
    }

    public JSONObject getSemantics() {
        return this.semantics;
    }

    public JSONObject getSem() {
        return this.sem;
    }

    public JSONArray getNbestSem() {
        return this.nbestSem;
    }

    public String getInput() {
        return this.input;
    }

    public int getForceout() {
        return this.forceout;
    }

    @Override
    public String toString() {
        // Joins fourteen values with newlines; a null field prints as "null".
        return this.getRec() + "\n" + this.getVersion() + "\n" + this.getAsr_version() + "\n" + this.getUserId() + "\n" + this.getApplicationId() + "\n" + this.getSessionId() + "\n" + this.getRecordId() + "\n" + this.getWavtime() + "\n" + this.getSystime() + "\n" + this.getRtf() + "\n" + this.getAudioUrl() + "\n" + this.getErrId() + "\n" + this.getError() + "\n" + this.getInfo();
    }
}
