/*
 * Stand-in for libaiengine, the vendor's native speech engine, which cannot be had here.
 * It is not the real engine: it implements every native method of com.quavador.AIEngine over JNI
 * and answers the way the Java callers read, with results computed from the input it is given.
 *  - aiengine_new fails (0) when a netBinPath or resBinPath of the config is not a readable file.
 *  - aiengine_new/start/feed/stop/cancel/delete: one session at a time per engine; start writes a
 *    record id; feed measures the 16-bit PCM it is given and, while the config has VAD on, reports
 *    {"volume":dB,"vad_status":0|1|2} (a 20 ms frame is speech above the level in dB that the VAD
 *    resource holds as text, 50 without one; speech ends after pauseTime ms of quiet); stop reports
 *    the last result (eof 1) with what it measured: audio length, speech span, mean and peak
 *    loudness, and a confidence (how far the speech stands above the speech level, 1 at 20 dB);
 *    no words are recognised: the text ("rec") names the length of the speech, "speech:800ms";
 *    a recognition with a net bin also names, as its domain, the first line of that file; a request
 *    whose env asks for "nbest=" gets a one-entry n-best list (nbest, nbestconf, post.nbestsem).
 *  - cn.gram (grammar compile): stop writes the request's "ebnf", or else the text of the config's
 *    cn.gram resource, to the request's outputPath, one rule a line, and answers result.outputPath;
 *    a grammar without rules answers errId 70300.
 *  - cn.wakeup and cn.wakeup.rec: the first utterance fed is the wake-up word, named by the first line
 *    of the wake-up net bin (vadState 1 as it begins; wakeupValue 3 with the word, then vadState 2
 *    with wakeupValue 4 as it ends); with cn.wakeup.rec the next utterance ends in the last result,
 *    with its span.
 *  - cn.gram.usr (cloud grammar upload) answers result 0 with the count of rules of its EBNF, -1 for
 *    none; sv and sv.cloud (voiceprint) train on the pitch of the speech, keep it as the model (a
 *    file for sv, by user id for sv.cloud) and detect by the closeness of the speech's pitch to it.
 *  - dialog: a text request to cn.dlg.ita, a request to cn.sds (recognition result, message or reset)
 *    and an address book to cn.dlgres are answered at stop with the input they were given, the
 *    last in binary pieces; a request without input answers errId 70301.
 *  - cn.sent.syn and en.syn: stop answers 100 ms for each character of refText in binary pieces
 *    ending with an empty one: a WAV file of tone, or for the cloud mp3 frames of silence.
 *  - aiengine_opt: 1 version, 2 module list, 3 the device IMEI, 6 a new record id, 7 an upload
 *    (appended to upload.json in the config's upload tmpdir), 9 a text for the running session, 10
 *    and 11 the authorisation status and the authorisation itself, both refused: the stand-in holds
 *    no certificate and reaches no activation server.
 *  - aiengine_get_device_id: a hex id derived from this machine's id.
 *  - circle (mic array, 8 interleaved 16-bit channels): the config's lua, wake-up resource and
 *    beamforming files must be readable; each buffer fed is handed back beamformed (the mean of the
 *    channels); an utterance louder than the speech level that ends with 300 ms of quiet gives a
 *    direction (the loudest channel, 45 degrees apart) and a wake-up naming the first word of the
 *    config's env.
 *  - mic functions answer plainly (handles and zero).
 */
#include <jni.h>
#include <math.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#define LOUD_DB 50.0 /* used when the VAD resource names no level */
#define DEFAULT_PAUSE_MS 300
#define MSG_JSON 1
#define MSG_BIN 2
#define ERR_NO_GRAMMAR 70300 /* this stand-in's own error ids */
#define ERR_NO_DIALOG_INPUT 70301

typedef struct {
    int vad_enabled;
    double loud_db;
    int pause_ms;
    int sample_rate;
    /* session */
    jobject callback;
    char record_id[64];
    char core_type[64];
    int muted;
    long long samples;
    double sum_squares;
    double peak_db;
    long long speech_begin;   /* sample index, -1 before speech */
    long long speech_end;     /* sample index, -1 while speaking or before speech */
    long long quiet_since;    /* sample index of the first quiet frame after speech, -1 otherwise */
    int vad_status;
    char *grammar_res;        /* cn.gram: the grammar resource of the config */
    char *ebnf;               /* cn.gram: the grammar text of the request */
    char *request;            /* the start parameters */
    char output_path[1024];
    char wakeup_word[256];    /* the first line of the wake-up net bin */
    int wakeup_mode;          /* 1 cn.wakeup, 2 cn.wakeup.rec, 0 otherwise */
    int wakeup_phase;         /* 0 waiting for the word, 1 recognising what follows, 2 done */
    char upload_dir[1024];    /* where uploads are kept, when the config turns upload on */
    char domain[128];         /* cn.asr.rec: the first line of the net bin, the domain of its results */
    double speech_squares;    /* of the frames louder than the speech level */
    long long speech_samples;
    long long crossings;      /* sign changes within the frames louder than the speech level */
    double sv_pitch;          /* sv: the pitch of the last training, 0 before one */
} engine_t;

static unsigned long record_counter = 0;

static void new_record_id(char *out, size_t size)
{
    snprintf(out, size, "%08lx%04x", ++record_counter, (unsigned) (getpid() & 0xffff));
}

/* Where the value of the first "key": in text starts, or NULL. */
static const char *value_of(const char *text, const char *key)
{
    char pattern[80];
    snprintf(pattern, sizeof pattern, "\"%s\":", key);
    const char *at = text ? strstr(text, pattern) : NULL;
    return at ? at + strlen(pattern) : NULL;
}

static int json_int(const char *text, const char *key, int fallback)
{
    const char *at = value_of(text, key);
    return at ? atoi(at) : fallback;
}

/* The string after "key": in text, unescaped, in a new buffer; NULL when the key is absent. */
static char *json_dup(const char *text, const char *key)
{
    const char *at = value_of(text, key);
    if (!at || *at++ != '"') {
        return NULL;
    }
    char *out = malloc(strlen(at) + 1);
    size_t n = 0;
    for (; *at && *at != '"'; at++) {
        if (*at == '\\' && at[1]) {
            at++;
            if (*at == 'n' || *at == 't' || *at == 'r') {
                out[n++] = *at == 'n' ? '\n' : (*at == 't' ? '\t' : '\r');
                continue;
            }
            if (*at == 'u' && strlen(at) >= 5) { /* JSON writes control characters as \u00XX */
                char hex[5] = {at[1], at[2], at[3], at[4], 0};
                out[n++] = (char) strtol(hex, NULL, 16);
                at += 4;
                continue;
            }
        }
        out[n++] = *at;
    }
    out[n] = 0;
    return out;
}

static void json_string(const char *text, const char *key, char *out, size_t size)
{
    char *value = json_dup(text, key);
    snprintf(out, size, "%s", value ? value : "");
    free(value);
}

/* 0 when the config names a netBinPath or resBinPath that no file holds: the engine cannot load it. */
static int resources_present(const char *text)
{
    static const char *keys[] = {"\"netBinPath\":\"", "\"resBinPath\":\""};
    for (int k = 0; k < 2; k++) {
        for (const char *at = strstr(text, keys[k]); at; at = strstr(at + 1, keys[k])) {
            char path[1024];
            json_string(at, k == 0 ? "netBinPath" : "resBinPath", path, sizeof path);
            if (access(path, R_OK) != 0) {
                return 0;
            }
        }
    }
    return 1;
}

static double level_db(double mean_square)
{
    return mean_square < 1.0 ? 0.0 : 10.0 * log10(mean_square);
}

static void deliver_bytes(JNIEnv *env, engine_t *e, int type, const char *bytes, jsize len)
{
    if (!e->callback) {
        return;
    }
    jclass cls = (*env)->GetObjectClass(env, e->callback);
    jmethodID run = (*env)->GetMethodID(env, cls, "run", "([BI[BI)I");
    jsize id_len = (jsize) strlen(e->record_id);
    jbyteArray id = (*env)->NewByteArray(env, id_len);
    (*env)->SetByteArrayRegion(env, id, 0, id_len, (const jbyte *) e->record_id);
    jbyteArray data = (*env)->NewByteArray(env, len);
    (*env)->SetByteArrayRegion(env, data, 0, len, (const jbyte *) bytes);
    (*env)->CallIntMethod(env, e->callback, run, id, type, data, len);
    (*env)->DeleteLocalRef(env, id);
    (*env)->DeleteLocalRef(env, data);
}

static void deliver(JNIEnv *env, engine_t *e, const char *json)
{
    deliver_bytes(env, e, MSG_JSON, json, (jsize) strlen(json));
}

static void end_session(JNIEnv *env, engine_t *e)
{
    if (e->callback) {
        (*env)->DeleteGlobalRef(env, e->callback);
        e->callback = NULL;
    }
    e->record_id[0] = 0;
}

/* The first line of the net bin that a config section names, into out; out stays as it was
 * without a section or a readable file. */
static void first_line(const char *section, char *out, size_t size)
{
    char *path = section ? json_dup(section, "netBinPath") : NULL;
    FILE *f = path ? fopen(path, "r") : NULL;
    if (f && fgets(out, (int) size, f)) {
        out[strcspn(out, "\r\n\"")] = 0;
    }
    if (f) {
        fclose(f);
    }
    free(path);
}

JNIEXPORT jlong JNICALL Java_com_quavador_AIEngine_aiengine_1new(JNIEnv *env, jclass cls, jstring cfg, jobject context)
{
    if (!cfg) {
        return 0;
    }
    const char *utf = (*env)->GetStringUTFChars(env, cfg, NULL);
    /* Nested configs come as JSON strings; without their escapes their keys read as the outer ones. */
    char *text = malloc(strlen(utf) + 1);
    size_t n = 0;
    for (const char *c = utf; *c; c++) {
        if (*c != '\\') {
            text[n++] = *c;
        }
    }
    text[n] = 0;
    (*env)->ReleaseStringUTFChars(env, cfg, utf);
    if (!resources_present(text)) {
        free(text);
        return 0;
    }
    engine_t *e = calloc(1, sizeof *e);
    e->loud_db = LOUD_DB;
    const char *vad = strstr(text, "\"vad\":{");
    if (vad) {
        e->vad_enabled = json_int(vad, "enable", 0) == 1;
        int pause = json_int(vad, "pauseTime", 0);
        e->pause_ms = pause > 0 ? pause : DEFAULT_PAUSE_MS;
        e->sample_rate = json_int(vad, "sampleRate", 16000);
        char res[1024];
        json_string(vad, "res", res, sizeof res);
        FILE *f = res[0] ? fopen(res, "r") : NULL;
        if (!f || fscanf(f, "%lf", &e->loud_db) != 1) {
            e->loud_db = LOUD_DB;
        }
        if (f) {
            fclose(f);
        }
    } else {
        e->sample_rate = 16000;
    }
    const char *rec = strstr(text, "\"cn.asr.rec\":{");
    first_line(rec, e->domain, sizeof e->domain);
    const char *upload = strstr(text, "\"upload\":{");
    if (upload && json_int(upload, "enable", 0) == 1) {
        json_string(upload, "tmpdir", e->upload_dir, sizeof e->upload_dir);
    }
    const char *gram = strstr(text, "\"cn.gram\":{");
    e->grammar_res = gram ? json_dup(gram, "resBinPath") : NULL;
    const char *wakeup = strstr(text, "\"wakeupCfg\"");
    wakeup = wakeup ? wakeup : strstr(text, "\"cn.wakeup\":{");
    first_line(wakeup, e->wakeup_word, sizeof e->wakeup_word);
    free(text);
    return (jlong) (intptr_t) e;
}

JNIEXPORT jint JNICALL Java_com_quavador_AIEngine_aiengine_1delete(JNIEnv *env, jclass cls, jlong eid)
{
    engine_t *e = (engine_t *) (intptr_t) eid;
    if (!e) {
        return -1;
    }
    end_session(env, e);
    free(e->grammar_res);
    free(e->ebnf);
    free(e->request);
    free(e);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_quavador_AIEngine_aiengine_1start(JNIEnv *env, jclass cls, jlong eid, jstring param,
                                                                  jbyteArray out, jobject callback)
{
    engine_t *e = (engine_t *) (intptr_t) eid;
    if (!e || !param || !out) {
        return -1;
    }
    end_session(env, e);
    const char *text = (*env)->GetStringUTFChars(env, param, NULL);
    json_string(text, "coreType", e->core_type, sizeof e->core_type);
    e->muted = json_int(text, "muted", 0) == 1;
    free(e->ebnf);
    e->ebnf = json_dup(text, "ebnf");
    free(e->request);
    e->request = strdup(text);
    json_string(text, "outputPath", e->output_path, sizeof e->output_path);
    e->wakeup_mode = strcmp(e->core_type, "cn.wakeup") == 0 ? 1 : (strcmp(e->core_type, "cn.wakeup.rec") == 0 ? 2 : 0);
    e->wakeup_phase = 0;
    int rate = json_int(strstr(text, "\"audio\":{"), "sampleRate", 0);
    if (rate > 0) {
        e->sample_rate = rate;
    }
    (*env)->ReleaseStringUTFChars(env, param, text);
    new_record_id(e->record_id, sizeof e->record_id);
    jsize size = (*env)->GetArrayLength(env, out);
    jsize n = (jsize) strlen(e->record_id);
    (*env)->SetByteArrayRegion(env, out, 0, n < size ? n : size, (const jbyte *) e->record_id);
    e->callback = callback ? (*env)->NewGlobalRef(env, callback) : NULL;
    e->samples = 0;
    e->sum_squares = 0;
    e->peak_db = 0;
    e->speech_begin = e->speech_end = e->quiet_since = -1;
    e->vad_status = 0;
    e->speech_squares = 0;
    e->speech_samples = 0;
    e->crossings = 0;
    return 0;
}

/* Wake-up: each utterance is reported as it begins (vadState 1); the first one that ends is the
 * wake-up word (wakeupValue 3, then vadState 2 with 4); with cn.wakeup.rec the next one that ends is
 * recognised, the last result. Then the next utterance is awaited. */
static void wakeup_event(JNIEnv *env, engine_t *e, int ended)
{
    char json[512];
    if (e->wakeup_phase > 1) {
        return;
    }
    if (!ended) {
        snprintf(json, sizeof json, "{\"recordId\":\"%s\",\"result\":{\"vadState\":1}}", e->record_id);
        deliver(env, e, json);
        return;
    }
    if (e->wakeup_phase == 0) {
        snprintf(json, sizeof json, "{\"recordId\":\"%s\",\"result\":{\"wakeupValue\":3,\"wakeupWord\":\"%s\"}}",
                 e->record_id, e->wakeup_word);
        deliver(env, e, json);
        snprintf(json, sizeof json, "{\"recordId\":\"%s\",\"result\":{\"vadState\":2,\"wakeupValue\":4}}", e->record_id);
        deliver(env, e, json);
        e->wakeup_phase = e->wakeup_mode == 2 ? 1 : 0;
    } else {
        long long rate = e->sample_rate;
        snprintf(json, sizeof json, "{\"recordId\":\"%s\",\"eof\":1,\"result\":{\"rec\":\"speech:%lldms\",\"wavtime\":%lld,"
                 "\"speechBegin\":%lld,\"speechEnd\":%lld}}", e->record_id, (e->speech_end - e->speech_begin) * 1000 / rate,
                 (e->speech_end - e->speech_begin) * 1000 / rate, e->speech_begin * 1000 / rate, e->speech_end * 1000 / rate);
        deliver(env, e, json);
        e->wakeup_phase = 2;
    }
    e->speech_begin = e->speech_end = e->quiet_since = -1;
}

JNIEXPORT jint JNICALL Java_com_quavador_AIEngine_aiengine_1feed(JNIEnv *env, jclass cls, jlong eid, jbyteArray data, jint len)
{
    engine_t *e = (engine_t *) (intptr_t) eid;
    if (!e || !e->record_id[0] || !data || len < 0) {
        return -1;
    }
    jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
    int frame = e->sample_rate / 50; /* 20 ms */
    int count = len / 2;
    double chunk_squares = 0;
    for (int start = 0; start < count; start += frame) {
        int end = start + frame < count ? start + frame : count;
        double squares = 0;
        int crossings = 0;
        short last = 0;
        for (int i = start; i < end; i++) {
            short s = (short) ((bytes[2 * i] & 0xff) | (bytes[2 * i + 1] << 8));
            squares += (double) s * s;
            crossings += i > start && (s < 0) != (last < 0);
            last = s;
        }
        chunk_squares += squares;
        double db = level_db(squares / (end - start));
        long long position = e->samples + start;
        if (db > e->peak_db) {
            e->peak_db = db;
        }
        if (db > e->loud_db) {
            e->speech_squares += squares;
            e->speech_samples += end - start;
            e->crossings += crossings;
            if (e->speech_begin < 0) {
                e->speech_begin = position;
                if (e->wakeup_mode) {
                    wakeup_event(env, e, 0);
                }
            }
            e->quiet_since = -1;
        } else if (e->speech_begin >= 0 && e->speech_end < 0) {
            if (e->quiet_since < 0) {
                e->quiet_since = position;
            } else if ((position + (end - start) - e->quiet_since) * 1000 >= (long long) e->pause_ms * e->sample_rate) {
                e->speech_end = e->quiet_since;
                if (e->wakeup_mode) {
                    wakeup_event(env, e, 1);
                }
            }
        }
    }
    (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
    e->samples += count;
    e->sum_squares += chunk_squares;
    if (e->vad_enabled && count > 0) {
        e->vad_status = e->speech_begin < 0 ? 0 : (e->speech_end < 0 ? 1 : 2);
        char json[160];
        if (e->muted) {
            snprintf(json, sizeof json, "{\"recordId\":\"%s\",\"vad_status\":%d}", e->record_id, e->vad_status);
        } else {
            snprintf(json, sizeof json, "{\"recordId\":\"%s\",\"volume\":%.1f,\"vad_status\":%d}", e->record_id,
                     level_db(chunk_squares / count), e->vad_status);
        }
        deliver(env, e, json);
    }
    return 0;
}

/* The JSON value after "key": as written (an object, an array or a string with its quotes). */
static char *json_raw(const char *text, const char *key)
{
    const char *at = value_of(text, key);
    if (!at) {
        return NULL;
    }
    const char *end = at;
    for (int depth = 0, quoted = 0; *end; end++) {
        if (quoted) {
            if (*end == '\\' && end[1]) {
                end++;
            } else if (*end == '"') {
                quoted = 0;
                if (depth == 0) {
                    end++;
                    break;
                }
            }
        } else if (*end == '"') {
            quoted = 1;
        } else if (*end == '{' || *end == '[') {
            depth++;
        } else if (depth == 0 && (*end == '}' || *end == ']' || *end == ',')) {
            break;
        } else if ((*end == '}' || *end == ']') && --depth == 0) {
            end++;
            break;
        }
    }
    return strndup(at, end - at);
}

/* Dialog: cn.dlg.ita answers the text of a text request (dlgType 3), cn.sds the recognition result
 * or message it is given (or a reset), cn.dlgres the address book it is given, in binary pieces
 * that end with an empty one. The answer holds the input it was given. 0 when no dialog is asked. */
static int answer_dialog(JNIEnv *env, engine_t *e)
{
    int text = strcmp(e->core_type, "cn.dlg.ita") == 0 && json_int(e->request, "dlgType", 1) == 3;
    int sds = strcmp(e->core_type, "cn.sds") == 0;
    int dlgres = strcmp(e->core_type, "cn.dlgres") == 0;
    if (!text && !sds && !dlgres) {
        return 0;
    }
    char *input = json_raw(e->request, dlgres ? "addressBook" : "refText");
    if (!input && sds) {
        input = json_raw(e->request, "msgData");
    }
    size_t size = (input ? strlen(input) : 0) + 256;
    char *json = malloc(size);
    if (sds && json_int(e->request, "reset", 0) == 1) {
        snprintf(json, size, "{\"recordId\":\"%s\",\"eof\":1,\"result\":{\"coreType\":\"cn.sds\",\"reset\":1}}", e->record_id);
    } else if (input && strcmp(input, "null") != 0) {
        snprintf(json, size, "{\"recordId\":\"%s\",\"eof\":1,\"result\":{\"coreType\":\"%s\",\"input\":%s}}",
                 e->record_id, e->core_type, input);
    } else {
        dlgres = 0;
        snprintf(json, size, "{\"recordId\":\"%s\",\"eof\":1,\"errId\":%d,\"error\":\"no dialog input\"}",
                 e->record_id, ERR_NO_DIALOG_INPUT);
    }
    if (dlgres) {
        jsize len = (jsize) strlen(json);
        for (jsize at = 0; at < len; at += 64) {
            deliver_bytes(env, e, MSG_BIN, json + at, len - at < 64 ? len - at : 64);
        }
        deliver_bytes(env, e, MSG_BIN, "", 0);
    } else {
        deliver(env, e, json);
    }
    free(input);
    free(json);
    return 1;
}

/* Synthesis (cn.sent.syn, en.syn): 100 ms for each character of refText, in binary pieces that end
 * with an empty one: locally a 16 kHz tone as a WAV header and PCM, from the cloud (device id
 * "cloud") mp3 frames of silence. 0 when not asked. */
static int synthesize(JNIEnv *env, engine_t *e)
{
    if (strcmp(e->core_type, "cn.sent.syn") != 0 && strcmp(e->core_type, "en.syn") != 0) {
        return 0;
    }
    char *text = json_dup(e->request, "refText");
    int chars = 0;
    for (const char *c = text ? text : ""; *c; c++) {
        chars += (*c & 0xc0) != 0x80;
    }
    free(text);
    if (strstr(e->request, "\"deviceId\":\"cloud\"")) {
        /* Cloud: MPEG-2 layer III frames, 16 kHz mono at 32 kbit/s, of silence: 144 bytes and 36 ms each. */
        int frames = (chars * 100 + 35) / 36;
        char *mp3 = calloc(frames, 144);
        for (int f = 0; f < frames; f++) {
            memcpy(mp3 + 144 * f, "\xff\xf3\x48\xc0", 4);
        }
        for (int at = 0; at < frames * 144; at += 576) {
            deliver_bytes(env, e, MSG_BIN, mp3 + at, frames * 144 - at < 576 ? frames * 144 - at : 576);
        }
        deliver_bytes(env, e, MSG_BIN, "", 0);
        free(mp3);
        return 1;
    }
    int pcm_bytes = chars * 3200;
    char *wav = malloc(44 + pcm_bytes);
    int header[] = {0x46464952, 36 + pcm_bytes, 0x45564157, 0x20746d66, 16, 0x00010001, 16000, 32000, 0x00100002,
                    0x61746164, pcm_bytes};
    for (int i = 0; i < 11; i++) {
        for (int b = 0; b < 4; b++) {
            wav[4 * i + b] = (char) (header[i] >> (8 * b));
        }
    }
    for (int i = 0; i < pcm_bytes / 2; i++) {
        short sample = (short) (3000 * sin(2 * M_PI * 300 * i / 16000.0));
        wav[44 + 2 * i] = (char) sample;
        wav[45 + 2 * i] = (char) (sample >> 8);
    }
    for (int at = 0; at < 44 + pcm_bytes; ) {
        int piece = at == 0 ? 44 + 3200 : 3200;
        piece = piece < 44 + pcm_bytes - at ? piece : 44 + pcm_bytes - at;
        deliver_bytes(env, e, MSG_BIN, wav + at, piece);
        at += piece;
    }
    deliver_bytes(env, e, MSG_BIN, "", 0);
    free(wav);
    return 1;
}

static char *read_file(const char *path)
{
    FILE *f = path ? fopen(path, "rb") : NULL;
    if (!f) {
        return NULL;
    }
    fseek(f, 0, SEEK_END);
    long size = ftell(f);
    rewind(f);
    char *text = malloc(size + 1);
    text[fread(text, 1, size, f)] = 0;
    fclose(f);
    return text;
}

/* cn.gram: the request's EBNF, or else the grammar resource, written to outputPath a rule a line with
 * its white space folded; a grammar without rules is an error. */
static void compile_grammar(JNIEnv *env, engine_t *e)
{
    char *grammar = e->ebnf ? strdup(e->ebnf) : read_file(e->grammar_res);
    FILE *out = grammar && e->output_path[0] ? fopen(e->output_path, "w") : NULL;
    int rules = 0;
    char *rest = NULL;
    for (char *rule = out ? strtok_r(grammar, ";", &rest) : NULL; rule; rule = strtok_r(NULL, ";", &rest)) {
        int written = 0;
        for (char *word = strtok_r(rule, " \t\r\n", &rule); word; word = strtok_r(NULL, " \t\r\n", &rule)) {
            fprintf(out, written++ ? " %s" : "%s", word);
        }
        if (written) {
            fputs(";\n", out);
            rules++;
        }
    }
    if (out) {
        fclose(out);
    }
    char json[1400];
    if (rules > 0) {
        snprintf(json, sizeof json, "{\"recordId\":\"%s\",\"eof\":1,\"result\":{\"outputPath\":\"%s\",\"rules\":%d}}",
                 e->record_id, e->output_path, rules);
    } else {
        if (out) {
            remove(e->output_path);
        }
        snprintf(json, sizeof json, "{\"recordId\":\"%s\",\"eof\":1,\"errId\":%d,\"error\":\"no grammar to compile\"}",
                 e->record_id, ERR_NO_GRAMMAR);
    }
    free(grammar);
    deliver(env, e, json);
}

/* cn.gram.usr (cloud grammar upload): result 0 with the count of rules of the request's EBNF, -1 for
 * a grammar without rules. 0 when no upload is asked. */
static int answer_grammar_upload(JNIEnv *env, engine_t *e)
{
    if (strcmp(e->core_type, "cn.gram.usr") != 0) {
        return 0;
    }
    int rules = 0;
    char *rest = NULL;
    char *grammar = e->ebnf ? strdup(e->ebnf) : NULL;
    for (char *rule = grammar ? strtok_r(grammar, ";", &rest) : NULL; rule; rule = strtok_r(NULL, ";", &rest)) {
        rules += strspn(rule, " \t\r\n") < strlen(rule);
    }
    free(grammar);
    char json[256];
    snprintf(json, sizeof json, "{\"recordId\":\"%s\",\"eof\":1,\"result\":{\"result\":%d,\"rules\":%d}}",
             e->record_id, rules > 0 ? 0 : -1, rules);
    deliver(env, e, json);
    return 1;
}

/* Voiceprint (sv local, sv.cloud): a training measures the pitch of the speech (from the zero
 * crossings of its loud frames); generating the model keeps that pitch, in the file the request names
 * as spkrModelPath for sv and under the request's userid for sv.cloud; a detection scores the
 * speech's pitch against each model as 2 * (1 - |difference| / model pitch), at least 0, and the best
 * model scoring at least the request's threshold matches: its index for sv, 0 for sv.cloud, -1 for
 * none. svValue is 0 for a training or model made, -1 when there was no speech or no training. */
static struct {
    char user[128];
    double pitch;
} cloud_models[16];

static double sv_score(double model, double pitch)
{
    double score = model > 0 && pitch > 0 ? 2 * (1 - fabs(pitch - model) / model) : 0;
    return score < 0 ? 0 : score;
}

static int answer_voiceprint(JNIEnv *env, engine_t *e)
{
    int cloud = strcmp(e->core_type, "sv.cloud") == 0;
    if (!cloud && strcmp(e->core_type, "sv") != 0) {
        return 0;
    }
    int mode = json_int(e->request, "svMode", -1);
    double pitch = e->speech_samples ? e->crossings * (double) e->sample_rate / (2.0 * e->speech_samples) : 0;
    char user[128];
    json_string(e->request, "userid", user, sizeof user);
    int value = -1;
    double best = 0;
    if (mode == 0 && pitch > 0) {
        e->sv_pitch = pitch;
        value = 0;
    } else if (mode == 1 && e->sv_pitch > 0 && cloud) {
        int slot = 0;
        while (slot < 15 && cloud_models[slot].user[0] && strcmp(cloud_models[slot].user, user) != 0) {
            slot++;
        }
        snprintf(cloud_models[slot].user, sizeof cloud_models[slot].user, "%s", user);
        cloud_models[slot].pitch = e->sv_pitch;
        value = 0;
    } else if (mode == 1 && e->sv_pitch > 0) {
        char *path = json_dup(e->request, "spkrModelPath");
        FILE *model = path ? fopen(path, "w") : NULL;
        if (model) {
            fprintf(model, "pitch %.1f\n", e->sv_pitch);
            fclose(model);
            value = 0;
        }
        free(path);
    } else if (mode == 2) {
        const char *at = value_of(e->request, "threshold");
        double threshold = at ? atof(at) : 1.0;
        for (int slot = 0; cloud && slot < 16; slot++) {
            double score = strcmp(cloud_models[slot].user, user) == 0 ? sv_score(cloud_models[slot].pitch, pitch) : 0;
            if (score > best) {
                best = score;
                value = score >= threshold ? 0 : -1;
            }
        }
        /* sv: the array of model paths, each read for the pitch it keeps */
        char *paths = cloud ? NULL : json_raw(e->request, "spkrModelPath");
        int index = 0;
        for (char *q = paths ? strchr(paths, '"') : NULL; q; q = strchr(q + 1, '"'), index++) {
            char path[1024];
            size_t n = 0;
            for (q++; *q && *q != '"' && n < sizeof path - 1; q++) {
                if (*q == '\\' && q[1]) {
                    q++;
                }
                path[n++] = *q;
            }
            path[n] = 0;
            double model = 0;
            FILE *f = fopen(path, "r");
            if (f && fscanf(f, "pitch %lf", &model) == 1 && sv_score(model, pitch) > best) {
                best = sv_score(model, pitch);
                value = best >= threshold ? index : -1;
            }
            if (f) {
                fclose(f);
            }
        }
        free(paths);
    }
    char json[256];
    snprintf(json, sizeof json, "{\"recordId\":\"%s\",\"eof\":1,\"result\":{\"svMode\":%d,\"svValue\":%d,\"svThreshold\":%.2f}}",
             e->record_id, mode, value, best);
    deliver(env, e, json);
    return 1;
}

JNIEXPORT jint JNICALL Java_com_quavador_AIEngine_aiengine_1stop(JNIEnv *env, jclass cls, jlong eid)
{
    engine_t *e = (engine_t *) (intptr_t) eid;
    if (!e || !e->record_id[0]) {
        return -1;
    }
    if (strcmp(e->core_type, "cn.gram") == 0) {
        compile_grammar(env, e);
        end_session(env, e);
        return 0;
    }
    if (answer_dialog(env, e) || synthesize(env, e) || answer_grammar_upload(env, e) || answer_voiceprint(env, e)) {
        end_session(env, e);
        return 0;
    }
    long long rate = e->sample_rate;
    long long speech_end = e->speech_end >= 0 ? e->speech_end : (e->speech_begin >= 0 ? e->samples : -1);
    /* The confidence is how far the speech stands above the speech level: 20 dB or more is 1. */
    double conf = e->speech_samples ? (level_db(e->speech_squares / e->speech_samples) - e->loud_db) / 20 : 0;
    conf = conf < 0 ? 0 : (conf > 1 ? 1 : conf);
    /* No words are recognised: the text names the length of the speech heard, empty for none. */
    char rec[64] = "";
    if (e->speech_begin >= 0) {
        snprintf(rec, sizeof rec, "speech:%lldms", (speech_end - e->speech_begin) * 1000 / rate);
    }
    /* A request whose env asks for an n-best list gets one entry: the one text there is, with its
     * confidence and semantics. The semantics name the net bin's domain, where there is one. */
    int listed = strstr(e->request, "nbest=") != NULL;
    char nbest[200] = "";
    if (listed) {
        snprintf(nbest, sizeof nbest, ",\"nbest\":[\"%s\"],\"nbestconf\":[%.2f]", rec, conf);
    }
    char sem[200] = "";
    if (e->domain[0]) {
        snprintf(sem, sizeof sem, "{\"domain\":\"%s\"}", e->domain);
    }
    char post[500] = "";
    if (sem[0] && listed) {
        snprintf(post, sizeof post, ",\"post\":{\"sem\":%s,\"nbestsem\":[%s]}", sem, sem);
    } else if (sem[0]) {
        snprintf(post, sizeof post, ",\"post\":{\"sem\":%s}", sem);
    } else if (listed) {
        snprintf(post, sizeof post, ",\"post\":{\"nbestsem\":[{}]}");
    }
    char json[1024];
    snprintf(json, sizeof json,
             "{\"recordId\":\"%s\",\"eof\":1,\"result\":{\"coreType\":\"%s\",\"rec\":\"%s\",\"wavtime\":%lld,"
             "\"speechBegin\":%lld,\"speechEnd\":%lld,\"volume\":%.1f,\"peak\":%.1f,\"conf\":%.2f%s%s}}",
             e->record_id, e->core_type, rec, e->samples * 1000 / rate,
             e->speech_begin < 0 ? -1 : e->speech_begin * 1000 / rate, speech_end < 0 ? -1 : speech_end * 1000 / rate,
             e->samples ? level_db(e->sum_squares / e->samples) : 0.0, e->peak_db, conf, nbest, post);
    deliver(env, e, json);
    end_session(env, e);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_quavador_AIEngine_aiengine_1cancel(JNIEnv *env, jclass cls, jlong eid)
{
    engine_t *e = (engine_t *) (intptr_t) eid;
    if (!e) {
        return -1;
    }
    end_session(env, e);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_quavador_AIEngine_aiengine_1log(JNIEnv *env, jclass cls, jlong eid, jstring log)
{
    return eid ? 0 : -1;
}

static int write_text(JNIEnv *env, jbyteArray out, jint len, const char *text)
{
    jsize n = (jsize) strlen(text);
    if (!out || n > len) {
        return -1;
    }
    (*env)->SetByteArrayRegion(env, out, 0, n, (const jbyte *) text);
    return n;
}

/* A reply written over the request in the same buffer, the rest of which becomes spaces. */
static int reply(JNIEnv *env, jbyteArray buffer, jint len, const char *text)
{
    char *padded = malloc(len);
    memset(padded, ' ', len);
    memcpy(padded, text, strlen(text) < (size_t) len ? strlen(text) : (size_t) len);
    (*env)->SetByteArrayRegion(env, buffer, 0, len, (const jbyte *) padded);
    free(padded);
    return 0;
}

/* Options 10 and 11 (the authorisation status and doing the authorisation): the stand-in holds no
 * certificate and reaches no activation server, so it authorises nothing. */
static int refuse_authorisation(JNIEnv *env, jbyteArray data, jint len, int doing)
{
    char *request = malloc(len + 1);
    (*env)->GetByteArrayRegion(env, data, 0, len, (jbyte *) request);
    request[len] = 0;
    char device[128], server[256], answer[512];
    json_string(request, "deviceId", device, sizeof device);
    json_string(request, "server", server, sizeof server);
    snprintf(answer, sizeof answer, doing ? "{\"deviceId\":\"%s\",\"error\":\"refused by %s\"}"
                                          : "{\"deviceId\":\"%s\",\"error\":\"not authorised\"}", device, server);
    free(request);
    return reply(env, data, len, answer);
}

/* Option 7: the posted data is appended to upload.json in the upload directory of the config. */
static int keep_upload(JNIEnv *env, engine_t *e, jbyteArray data, jint len)
{
    char path[1100];
    snprintf(path, sizeof path, "%s/upload.json", e->upload_dir);
    FILE *f = e->upload_dir[0] ? fopen(path, "ab") : NULL;
    if (!f) {
        return -1;
    }
    jbyte *bytes = (*env)->GetByteArrayElements(env, data, NULL);
    fwrite(bytes, 1, len, f);
    fputc('\n', f);
    fclose(f);
    (*env)->ReleaseByteArrayElements(env, data, bytes, JNI_ABORT);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_quavador_AIEngine_aiengine_1opt(JNIEnv *env, jclass cls, jlong eid, jint option,
                                                                jbyteArray data, jint len)
{
    switch (option) {
    case 1:
        return write_text(env, data, len, "aiengine stand-in 1.0");
    case 2:
        return write_text(env, data, len, "{\"modules\":[\"cn.asr.rec\",\"vad\",\"provision\"]}");
    case 3:
    case 9:
        return eid ? 0 : -1;
    case 6: { /* a new record id, for a result the SDK makes itself */
        char id[32];
        new_record_id(id, sizeof id);
        return write_text(env, data, len, id);
    }
    case 7:
        return eid && data ? keep_upload(env, (engine_t *) (intptr_t) eid, data, len) : -1;
    case 10:
    case 11:
        return data ? refuse_authorisation(env, data, len, option == 11) : -1;
    default:
        return -1;
    }
}

JNIEXPORT jint JNICALL Java_com_quavador_AIEngine_aiengine_1get_1device_1id(JNIEnv *env, jclass cls, jbyteArray id,
                                                                          jobject context)
{
    char machine[128] = "";
    FILE *f = fopen("/etc/machine-id", "r");
    if (!f || !fgets(machine, sizeof machine, f)) {
        gethostname(machine, sizeof machine);
    }
    if (f) {
        fclose(f);
    }
    unsigned long long hash = 1469598103934665603ULL;
    for (const char *c = machine; *c && *c != '\n'; c++) {
        hash = (hash ^ (unsigned char) *c) * 1099511628211ULL;
    }
    char text[32];
    snprintf(text, sizeof text, "%016llx", hash);
    return write_text(env, id, id ? (*env)->GetArrayLength(env, id) : 0, text);
}

JNIEXPORT jint JNICALL Java_com_quavador_AIEngine_aiengine_1echo(JNIEnv *env, jclass cls, jlong eid, jbyteArray mic,
                                                                 jbyteArray ref, jint len, jint rate)
{
    return eid ? 0 : -1;
}

/* The mic-array ("circle") module and the mic device: plain answers. */
#define CIRCLE_CHANNELS 8 /* the mic array: 8 channels of 16-bit samples, interleaved */

typedef struct {
    jobject wakeup_cb, beam_cb, doa_cb;
    char word[256];
    double loud_db;
    long long samples, speech_begin, quiet_since;
    double channel_squares[CIRCLE_CHANNELS];
    int wakeups;
} circle_t;

static int file_named_readable(const char *text, const char *key)
{
    char path[1024];
    json_string(text, key, path, sizeof path);
    return !path[0] || access(path, R_OK) == 0;
}

JNIEXPORT jlong JNICALL Java_com_quavador_AIEngine_core_1circle_1new(JNIEnv *env, jclass cls, jstring cfg, jobject ctx)
{
    if (!cfg) {
        return 0;
    }
    const char *text = (*env)->GetStringUTFChars(env, cfg, NULL);
    circle_t *c = NULL;
    if (file_named_readable(text, "luaPath") && file_named_readable(text, "wakeupResBin")
        && file_named_readable(text, "beamformingCfg")) {
        c = calloc(1, sizeof *c);
        c->loud_db = LOUD_DB;
        char env_text[1024];
        json_string(text, "env", env_text, sizeof env_text);
        const char *words = strstr(env_text, "words=");
        if (words) {
            words += 6;
            size_t n = strcspn(words, ",;");
            snprintf(c->word, sizeof c->word, "%.*s", (int) (n < sizeof c->word ? n : sizeof c->word - 1), words);
        }
    }
    (*env)->ReleaseStringUTFChars(env, cfg, text);
    return (jlong) (intptr_t) c;
}

static jint set_callback(JNIEnv *env, jlong cid, jobject cb, int which)
{
    circle_t *c = (circle_t *) (intptr_t) cid;
    if (!c || !cb) {
        return -1;
    }
    jobject *slot = which == 0 ? &c->wakeup_cb : (which == 1 ? &c->beam_cb : &c->doa_cb);
    if (*slot) {
        (*env)->DeleteGlobalRef(env, *slot);
    }
    *slot = (*env)->NewGlobalRef(env, cb);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_quavador_AIEngine_core_1circle_1setwakeupcb(JNIEnv *env, jclass cls, jlong cid, jobject cb)
{
    return set_callback(env, cid, cb, 0);
}

JNIEXPORT jint JNICALL Java_com_quavador_AIEngine_core_1circle_1setbeamformingcb(JNIEnv *env, jclass cls, jlong cid, jobject cb)
{
    return set_callback(env, cid, cb, 1);
}

JNIEXPORT jint JNICALL Java_com_quavador_AIEngine_core_1circle_1setdoacb(JNIEnv *env, jclass cls, jlong cid, jobject cb)
{
    return set_callback(env, cid, cb, 2);
}

JNIEXPORT jint JNICALL Java_com_quavador_AIEngine_core_1circle_1start(JNIEnv *env, jclass cls, jlong cid, jstring param)
{
    circle_t *c = (circle_t *) (intptr_t) cid;
    if (!c) {
        return -1;
    }
    c->samples = 0;
    c->speech_begin = c->quiet_since = -1;
    memset(c->channel_squares, 0, sizeof c->channel_squares);
    return 0;
}

/* An utterance has ended: the channel that heard it loudest gives the direction (the 8 mics stand
 * 45 degrees apart), and the wake-up names the first word of the config's env. */
static void circle_wakeup(JNIEnv *env, circle_t *c)
{
    int loudest = 0;
    for (int ch = 1; ch < CIRCLE_CHANNELS; ch++) {
        if (c->channel_squares[ch] > c->channel_squares[loudest]) {
            loudest = ch;
        }
    }
    c->wakeups++;
    if (c->doa_cb) {
        jclass k = (*env)->GetObjectClass(env, c->doa_cb);
        (*env)->CallIntMethod(env, c->doa_cb, (*env)->GetMethodID(env, k, "run_circle_doa_cb", "(I)I"), loudest * 45);
    }
    if (c->wakeup_cb) {
        char json[512];
        int n = snprintf(json, sizeof json, "{\"wakeupWord\":\"%s\",\"major\":1,\"wakeupNum\":%d}", c->word, c->wakeups);
        jbyteArray word = (*env)->NewByteArray(env, n);
        (*env)->SetByteArrayRegion(env, word, 0, n, (const jbyte *) json);
        jclass k = (*env)->GetObjectClass(env, c->wakeup_cb);
        (*env)->CallIntMethod(env, c->wakeup_cb, (*env)->GetMethodID(env, k, "run_circle_wakeup_cb", "([BI)I"), word, n);
        (*env)->DeleteLocalRef(env, word);
    }
    memset(c->channel_squares, 0, sizeof c->channel_squares);
}

/* The beamformed audio is the mean of the channels, handed back for each buffer fed; a wake-up
 * follows each utterance louder than the speech level that ends with 300 ms of quiet. */
JNIEXPORT jint JNICALL Java_com_quavador_AIEngine_core_1circle_1feed(JNIEnv *env, jclass cls, jlong cid, jbyteArray d, jint len)
{
    circle_t *c = (circle_t *) (intptr_t) cid;
    if (!c || !d || len < 0) {
        return -1;
    }
    jbyte *in = (*env)->GetByteArrayElements(env, d, NULL);
    int frames = len / (2 * CIRCLE_CHANNELS);
    char *mono = malloc(frames * 2 + 1);
    for (int f = 0; f < frames; f++) {
        int sum = 0;
        for (int ch = 0; ch < CIRCLE_CHANNELS; ch++) {
            int at = 2 * (f * CIRCLE_CHANNELS + ch);
            short s = (short) ((in[at] & 0xff) | (in[at + 1] << 8));
            sum += s;
            c->channel_squares[ch] += (double) s * s;
        }
        short m = (short) (sum / CIRCLE_CHANNELS);
        mono[2 * f] = (char) m;
        mono[2 * f + 1] = (char) (m >> 8);
    }
    (*env)->ReleaseByteArrayElements(env, d, in, JNI_ABORT);
    for (int start = 0; start < frames; start += 320) { /* 20 ms */
        int end = start + 320 < frames ? start + 320 : frames;
        double squares = 0;
        for (int i = start; i < end; i++) {
            short m = (short) ((mono[2 * i] & 0xff) | (mono[2 * i + 1] << 8));
            squares += (double) m * m;
        }
        long long position = c->samples + start;
        if (level_db(squares / (end - start)) > c->loud_db) {
            if (c->speech_begin < 0) {
                c->speech_begin = position;
            }
            c->quiet_since = -1;
        } else if (c->speech_begin >= 0) {
            if (c->quiet_since < 0) {
                c->quiet_since = position;
            } else if ((position + end - start - c->quiet_since) * 1000 >= (long long) DEFAULT_PAUSE_MS * 16000) {
                circle_wakeup(env, c);
                c->speech_begin = c->quiet_since = -1;
            }
        }
    }
    c->samples += frames;
    if (c->beam_cb && frames > 0) {
        jbyteArray out = (*env)->NewByteArray(env, frames * 2);
        (*env)->SetByteArrayRegion(env, out, 0, frames * 2, (const jbyte *) mono);
        jclass k = (*env)->GetObjectClass(env, c->beam_cb);
        (*env)->CallIntMethod(env, c->beam_cb, (*env)->GetMethodID(env, k, "run_circle_beamforming_cb", "([BII)I"),
                              out, frames * 2, c->wakeups);
        (*env)->DeleteLocalRef(env, out);
    }
    free(mono);
    return 0;
}

JNIEXPORT jint JNICALL Java_com_quavador_AIEngine_core_1circle_1stop(JNIEnv *env, jclass cls, jlong cid)
{
    return cid ? 0 : -1;
}

JNIEXPORT jint JNICALL Java_com_quavador_AIEngine_core_1circle_1delete(JNIEnv *env, jclass cls, jlong cid)
{
    circle_t *c = (circle_t *) (intptr_t) cid;
    if (!c) {
        return -1;
    }
    jobject refs[] = {c->wakeup_cb, c->beam_cb, c->doa_cb};
    for (int i = 0; i < 3; i++) {
        if (refs[i]) {
            (*env)->DeleteGlobalRef(env, refs[i]);
        }
    }
    free(c);
    return 0;
}

JNIEXPORT jlong JNICALL Java_com_quavador_AIEngine_ai_1mic_1new(JNIEnv *env, jclass cls, jstring param)
{
    return 1;
}

JNIEXPORT jint JNICALL Java_com_quavador_AIEngine_ai_1mic_1connect(JNIEnv *env, jclass cls, jlong cid)
{
    return 0;
}

JNIEXPORT jint JNICALL Java_com_quavador_AIEngine_ai_1mic_1disconnect(JNIEnv *env, jclass cls, jlong cid)
{
    return 0;
}

JNIEXPORT jint JNICALL Java_com_quavador_AIEngine_ai_1mic_1ctr(JNIEnv *env, jclass cls, jlong cid, jint code)
{
    return 0;
}

JNIEXPORT jint JNICALL Java_com_quavador_AIEngine_ai_1mic_1stop(JNIEnv *env, jclass cls, jlong cid)
{
    return 0;
}

JNIEXPORT jint JNICALL Java_com_quavador_AIEngine_ai_1mic_1start(JNIEnv *env, jclass cls, jlong cid)
{
    return 0;
}

JNIEXPORT jint JNICALL Java_com_quavador_AIEngine_ai_1mic_1read(JNIEnv *env, jclass cls, jlong cid, jbyteArray d, jint len)
{
    return 0;
}

JNIEXPORT jint JNICALL Java_com_quavador_AIEngine_ai_1mic_1delete(JNIEnv *env, jclass cls, jlong cid)
{
    return 0;
}
