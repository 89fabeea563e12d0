/*
 * Splits a text into short chunks, has a SpeechEngine2 synthesise them one after another, and
 * sends the audio to a TtsPlayer for playback and, when a save path is set, to a file. start()
 * fills pendingText and starts the first chunk. Each engine result arrives in
 * synthesisListener.onResults, which buffers the chunk's audio in audioBuffer. On the chunk's last
 * result it writes that audio out and calls synthesizeNext, which starts the next chunk. pause(),
 * stop() and release() set exhausted through synthesizeNext(false), which ends that chain after
 * the current chunk, and resume() restarts it. state decides which calls take effect, and results
 * that arrive once it is STOPPED_STATE are dropped.
 */
package com.quavador.tts;

import android.content.Context;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import com.quavador.AIError;
import com.quavador.AIResult;
import com.quavador.EngineConfig;
import com.quavador.common.FileLogger;
import com.quavador.common.Util;
import com.quavador.speech.SpeechEngine2;
import com.quavador.speech.SpeechListener;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * TTSPlayer 播放器
 */
public class TTSPlayer {

    private String tag = TTSPlayer.class.getName();
    /**
     * Text not yet handed to the engine. nextChunk consumes it from the front, and start()
     * replaces it.
     */
    private StringBuilder pendingText = new StringBuilder();
    /**
     * One builder reused by every nextChunk call and returned from it, so its contents are valid
     * only until the next call.
     */
    private StringBuilder chunkText = new StringBuilder();
    private SpeechEngine2 engine;
    private BaseEngine ttsParams;
    /**
     * Set from the params in start(). "native" and "cloud" choose the chunk length and how result
     * audio is handled; any other value skips both audio branches in onResults.
     */
    private String engineType = "native";
    /**
     * Characters removed to test whether a text or chunk has anything left to speak.
     */
    private String punctuationRegex = "[`~!@#$%^&*()+=|{}':;',\\[\\].<>/?~！@#￥%……&*（）——+|{}【】‘；：”“’。，、？\n]";
    /**
     * Chunk break points: full-width or ASCII sentence punctuation, or an ASCII period or comma
     * followed by whitespace.
     */
    private Pattern sentenceEndPattern = Pattern
            .compile("[，。；？！?;!]|(\\.\\s)|(\\,\\s)");
    /**
     * Longest chunk nextChunk cuts when no break point comes early enough. start() sets it to 20
     * for native and 50 for cloud.
     */
    private int maxChunkLength = 20;
    /**
     * True once synthesizeNext(false) has run. The last result of a chunk then starts no further
     * chunk.
     */
    private boolean exhausted = false;
    /**
     * True from start() until the first non-final result of the run. That result triggers
     * ttsEngine.startPlay and, for native, is buffered without header stripping.
     */
    private boolean awaitingFirstChunk = false;
    /**
     * Set by finish() when the text runs out, reset by start(), and read through isFinished().
     */
    private boolean finished = false;

    private TtsPlayer ttsEngine;
    private TTSPlayerListener listener;
    private Handler handler;
    private HandlerThread handlerThread;

    /**
     * Audio of the chunk being synthesised. It is cleared after the chunk's last result has been
     * written out.
     */
    private ByteArrayOutputStream audioBuffer = new ByteArrayOutputStream();
    /**
     * Save-file stream. It is opened at the first chunk end of a run and kept open across chunks
     * until finish(), stop() or release() closes it.
     */
    private FileOutputStream outputStream;
    private String savePath;
    /**
     * Public and mutable: IDLE_STATE while running, pauseState while paused, and STOPPED_STATE
     * before the first start and after stop or release.
     */
    public PlayerState state = STOPPED_STATE;
    public final static PlayerState IDLE_STATE = PlayerState.IDLE,
            STOPPED_STATE = PlayerState.STOPED;

    private static PlayerState pauseState = PlayerState.PAUSE;

    enum PlayerState {
        IDLE, PAUSE, STOPED
    }

    /**
     * Receives the SpeechEngine2 callbacks. Only onInit, onResults and onError do anything; onInit
     * and onError are passed on to the listener.
     */
    private SpeechListener synthesisListener = new SpeechListener() {

        @Override
        public void onBeginningOfSpeech() {

        }

        @Override
        public void onInit(int status) {
            FileLogger.info(tag, "onInint in TTSPlayer before" + status);
            FileLogger.info(tag, "ttsplayer listener is " + listener);
            if (listener != null) {
                listener.onInit(status);
                FileLogger.info(tag, "onInint in TTSPlayer after" + status);
            }
        }

        @Override
        public void onRmsChanged(float volume) {

        }

        @Override
        public void onResults(AIResult result) {
            // Results of a cancelled chunk can still arrive after stop(), and they are ignored
            // here.
            if (state == STOPPED_STATE || pendingText == null) {
                return;
            }
            // The result object is cast to byte[] here and below, so the engine must deliver its
            // audio as a byte array.
            FileLogger.info(tag, "TTSPlayer data length = "
                    + ((byte[]) result.getResultObject()).length);
            // The bytes of a chunk's last result are not appended. That result only triggers
            // writing out everything buffered for the chunk.
            if (result.isLast()) {
                if (ttsEngine != null) {
                    byte[] wavDataArr = audioBuffer.toByteArray();
                    // A buffer that starts with the four bytes checked below loses its first 44
                    // bytes as a header before playback; the first chunk of a native run is such a
                    // buffer, since its first result was buffered whole. A buffer of 1 to 44 bytes
                    // is played as it is, and an empty one is skipped.
                    if(wavDataArr.length>44){
                        if(wavDataArr[0] == 82 && wavDataArr[1] == 73 && wavDataArr[2] == 70 && wavDataArr[3] == 70){
                            byte[] pcmData = new byte[wavDataArr.length-44];
                            System.arraycopy(wavDataArr, 44, pcmData, 0, pcmData.length);
                            ttsEngine.writeAudio(pcmData);
                        }else{
                            ttsEngine.writeAudio(wavDataArr);
                        }
                    }else if(wavDataArr.length>0&&wavDataArr.length<=44){
                        ttsEngine.writeAudio(wavDataArr);
                    }
                }
                if (!TextUtils.isEmpty(savePath)) {
                    // The file is opened once per run. The first chunk end deletes any old file
                    // and creates missing parent folders, and later chunk ends append to the same
                    // stream.
                    if (!TextUtils.isEmpty(savePath) && outputStream == null) {
                        File outPutFile = new File(savePath);
                        try {
                            if (outPutFile.exists())
                                outPutFile.delete();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        File parent = outPutFile.getParentFile();
                        if (parent != null) {
                            if (parent.exists()) {
                                // A plain file standing where the parent folder should be is
                                // deleted so the folder can be created.
                                if (parent.isFile()) {
                                    parent.delete();
                                    parent.mkdirs();
                                }
                            } else {
                                parent.mkdirs();
                            }
                        }
                        try {
                            // If opening fails, the stream stays null, this chunk is not saved,
                            // and the next chunk end tries again.
                            outputStream = new FileOutputStream(outPutFile,true);
                        } catch (FileNotFoundException e) {
                            e.printStackTrace();
                        }
                    }
                    if (outputStream != null) {
                        try {
                            // The buffer is written unstripped. In a native run, the one header
                            // kept from the run's first result therefore heads the file, and later
                            // chunks add only samples; updateWavHeader fixes the sizes at the end.
                            outputStream.write(audioBuffer.toByteArray());
                            outputStream.flush();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
                try {
                    // Cleared before the next chunk starts, so its audio is not mixed with this
                    // chunk's.
                    audioBuffer.reset();
                    audioBuffer.flush();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                // Starts the next chunk unless pause, stop or release has set exhausted in the
                // meantime.
                synthesizeNext(!exhausted);
                return;
            }

            if ("native".equals(engineType)) {
                // The first result of a run is kept whole, header included, so that the save file
                // gets exactly one header.
                if (awaitingFirstChunk) {
                    byte[] outBuf = (byte[]) result.getResultObject();
                    if (outBuf.length > 0) {
                        appendAudio(outBuf);
                    }
                } else {
                    byte[] wavDataArr = (byte[]) result.getResultObject();
                    // A later native result loses a leading 44-byte header when it starts with the
                    // checked bytes. A shorter non-empty result is kept as it is.
                    if(wavDataArr.length>44){
                        if(wavDataArr[0] == 82 && wavDataArr[1] == 73 && wavDataArr[2] == 70 && wavDataArr[3] == 70){
                            byte[] pcmData = new byte[wavDataArr.length-44];
                            System.arraycopy(wavDataArr, 44, pcmData, 0, pcmData.length);
                            appendAudio(pcmData);
                        }else{
                            appendAudio(wavDataArr);
                        }
                    }else if(wavDataArr.length>0){
                        appendAudio(wavDataArr);
                    }
                }
            } else if ("cloud".equals(engineType)) {
                // Cloud audio is buffered as received, with no header check.
                byte[] outBuf = (byte[]) result.getResultObject();
                if (outBuf.length > 0) {
                    appendAudio(outBuf);
                }
            }
            // Playback starts at the first non-final result, at the params' volume. Audio itself
            // reaches ttsEngine only at chunk ends.
            if (awaitingFirstChunk) {
                awaitingFirstChunk = false;
                if (ttsEngine != null) {
                    ttsEngine.startPlay(ttsParams.getVolume());
                }
            }

        }

        @Override
        public void onReadyForSpeech() {
        }

        @Override
        public void onEndOfSpeech() {
        }

        @Override
        public void onError(AIError error) {
            if (listener != null) {
                listener.onError(error);
            }
        }

        @Override
        public void onBufferReceived(byte[] audioData) {

        }

        @Override
        public void onRecordReleased() {

        }
    };

    /**
     * Under unit tests, callbacks run on a private HandlerThread; otherwise they run on the main
     * looper of the config's context. The TtsPlayer gets that handler and the listener, and the
     * engine is initialised with synthesisListener.
     */
    public TTSPlayer(Context context, TTSPlayerListener listener, EngineConfig config) {
        boolean unitTesting = Util.isUnitTesting();
        if (unitTesting) {
            handlerThread = new HandlerThread("handlerThread-TTSPlayer");
            handlerThread.start();
        }
        handler = new Handler(unitTesting?handlerThread.getLooper():config.getContext().getMainLooper());
        ttsEngine = new TtsPlayer(context, this,handler);
        this.listener = listener;
        if (ttsEngine != null)
            ttsEngine.setCallback(this.listener);
        FileLogger.info(tag, "set tts playerlistener over");
        if (engine == null) {
            engine = new SpeechEngine2();
            engine.init(synthesisListener,config);
        }
    }

    /**
     * Cuts the next chunk from the front of pendingText. If the first break character lies within
     * maxChunkLength, the chunk runs up to and including it; otherwise it is the first
     * maxChunkLength characters. If no break remains and the rest is shorter than maxChunkLength,
     * the chunk is all the rest. With 20, "你好，世界。" gives "你好，" then "世界。", and a break at index 30
     * gives the first 20 characters instead. An empty result means pendingText is used up.
     */
    private StringBuilder nextChunk() {
        chunkText.delete(0, chunkText.length());
        if (pendingText.length() > 0) {
            Matcher match = sentenceEndPattern.matcher(pendingText);
            if (match.find()) {
                int index = pendingText.indexOf(match.group());
                FileLogger.debug(tag, "match.group = " + match.group()
                        + " index = " + index);
                String chunk = "";
                if (index <= maxChunkLength) {
                    // index + 1 keeps the break character. For a two-character match such as ". ",
                    // only the period is taken, and the whitespace starts the next chunk.
                    chunk = pendingText.substring(0, index + 1);
                } else {
                    chunk = pendingText.substring(0, maxChunkLength);
                }
                chunkText.append(chunk);
                pendingText.delete(0, chunk.length());
            } else if (pendingText.length() < maxChunkLength) {
                String chunk = pendingText.toString();
                pendingText.delete(0, chunk.length());
                chunkText.append(chunk);
            } else {
                String chunk = pendingText.substring(0, maxChunkLength);
                pendingText.delete(0, chunk.length());
                chunkText.append(chunk);
            }
        }
        // 只剩标点的片段跳过，继续取下一段
        if (chunkText.length() > 0) {
            // The recursive call clears and refills this same builder. Each consecutive
            // punctuation-only chunk adds one level of recursion.
            if (TextUtils.isEmpty(chunkText.toString()
                    .replaceAll(punctuationRegex, "")))
                chunkText = nextChunk();
        }
        return chunkText;
    }

    public final PlayerState getState() {
        return state;
    }

    /**
     * With hasNext, sends the next chunk to the engine, or calls finish() when no text is left or
     * the engine has been released. With false, it only marks the chain exhausted. The chunk text
     * reaches the engine through ttsParams.setEngineType before start4.
     */
    private void synthesizeNext(boolean hasNext) {
        if (hasNext) {
            // 根据条件分割语音合成文本
            StringBuilder tempRaw = nextChunk();
            String tempString = tempRaw.toString();
            if (TextUtils.isEmpty(tempString)) {
                finish();
            } else {
                if (engine == null) {
                    finish();
                    return;
                }
                ttsParams.setEngineType(tempString);
                engine.start4(ttsParams);
                FileLogger.info(tag, "" + tempString);
            }
        }
        exhausted = !hasNext;
    }

    /**
     * params supply the text through getEngineType and the engine type through getDeviceId.
     * Carriage returns are removed from the text before chunking.
     */
    public final void start(BaseEngine params) {
        ttsParams = params;
        engineType = params.getDeviceId();
        pendingText = new StringBuilder(params.getEngineType().replaceAll("\r",
                ""));

        // Text with nothing but punctuation to synthesize is rejected.
        if (TextUtils.isEmpty(pendingText.toString().replaceAll(punctuationRegex, ""))) {
            if (listener != null) {
                // The run is not started, and state, the buffers and the chunk length are left as
                // they were.
                listener.onError(new AIError(72203, "无效的合成文本"));
            }
            return;
        }
        if (ttsEngine != null)
            ttsEngine.setEngineType(engineType);
        // Any other engine type keeps the chunk length of the previous run.
        if ("native".equals(engineType)) {
            maxChunkLength = 20;
        } else if ("cloud".equals(engineType)) {
            maxChunkLength = 50;
        }
        // Set before the first chunk is started, so that its results, which may arrive before
        // start() returns, are taken.
        awaitingFirstChunk = true;
        finished = false;
        state = IDLE_STATE;
        // Audio buffered for a chunk that a stop() cut off is not part of this run.
        audioBuffer.reset();
        synthesizeNext(true);

    }

    /**
     * Acts only when paused. It restarts the chunk chain that pause() ended and resumes playback;
     * for native, both happen only when ttsEngine.getState() is not 1.
     */
    public final void resume() {
        if (state != pauseState)
            return;
        state = IDLE_STATE;
        if (ttsEngine != null) {
            if ("native".equals(engineType)) {
                if (ttsEngine.getState() != 1) {
                    synthesizeNext(true);
                    ttsEngine.resume();
                }
            } else if ("cloud".equals(engineType)) {
                synthesizeNext(true);
                ttsEngine.resume();
            }
        } else {
            synthesizeNext(true);
        }
    }

    /**
     * Acts only while running. The chunk already in the engine still completes and is written out,
     * but no further chunk starts until resume().
     */
    public final void pause() {
        if (state != IDLE_STATE)
            return;
        synthesizeNext(false);
        state = pauseState;
        if (ttsEngine != null) {
            ttsEngine.pause();
        }
    }

    /**
     * Cancels the engine, ends the chain, stops playback and closes the save file. pendingText is
     * kept, but the next start() replaces it.
     */
    public final void stop() {
        if (state == STOPPED_STATE)
            return;
        state = STOPPED_STATE;
        if (engine != null) {
            engine.cancel();
        }
        synthesizeNext(false);
        if (ttsEngine != null) {
            ttsEngine.stop();
        }
        closeSaveFile();
    }

    /**
     * Closes a save file that a stopped or released run left open, with its header fixed, so
     * the next run writes a fresh file.
     */
    private void closeSaveFile() {
        if (outputStream == null)
            return;
        // Only native save files get their header sizes rewritten before closing.
        if ("native".equals(engineType))
            updateWavHeader();
        try {
            outputStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        outputStream = null;
    }

    /**
     * Runs when the text is used up. It clears pendingText, marks the chain exhausted and the run
     * finished, and, if a save path is set, fixes a native header and closes the file. Unlike
     * stop(), it leaves state at IDLE_STATE.
     */
    private void finish() {
        if (this.pendingText != null) {
            this.pendingText.delete(0, this.pendingText.length());
        }
        this.synthesizeNext(false);
        this.finished = true;
        if (!TextUtils.isEmpty(savePath)) {
            try {
                if ("native".equals(engineType)) {
                    updateWavHeader();
                } else if ("cloud".equals(engineType)) {

                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (outputStream != null) {
                        outputStream.close();
                        outputStream = null;
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public final boolean isFinished() {
        return this.finished;
    }

    /**
     * Stops the run like stop() but without cancelling the engine, then releases and drops the
     * TtsPlayer and the engine. After this, any start() reaches finish() at once, because engine
     * is null.
     */
    public final void release() {
        state = STOPPED_STATE;

        if (pendingText != null)
            pendingText.delete(0, pendingText.length());
        synthesizeNext(false);
        closeSaveFile();

        exhausted = false;
        if (ttsEngine != null) {
            ttsEngine.release();
            ttsEngine = null;
        }
        if (engine != null) {
            FileLogger.info(tag,"engine release in TTSPlayer");
            engine.release();
            engine = null;
        }
    }

    /**
     * The gain of the left and right channels of the played audio.
     */
    public final void setVolume(float left, float right) {
        if (ttsEngine != null) {
            ttsEngine.setVolume(left, right);
        }
    }

    /**
     * Null or empty turns saving off. A new path takes effect only when no save file is open, at
     * the next chunk end.
     */
    public final void setSavePath(String savePath) {
        this.savePath = savePath;
    }

    /**
     * Rewrites the size fields of the file's 44-byte header from its length on disk, in
     * little-endian order via Integer.reverseBytes, since RandomAccessFile writes big-endian. A
     * 32044-byte file gets 32036 at offset 4 and 32000 at offset 40. A file shorter than 44 bytes
     * is deleted instead.
     */
    private synchronized void updateWavHeader() {
        if (TextUtils.isEmpty(savePath))
            return;
        try {
            File outPutFile = new File(savePath);
            int length = (int) outPutFile.length();
            if (length >= 44) {
                RandomAccessFile outFile = new RandomAccessFile(savePath, "rw");
                try {
                    outFile.seek(4); // write size to RIFF header
                    outFile.writeInt(Integer.reverseBytes(length - 8));

                    outFile.seek(40); // write size to subchunk2Size field
                    outFile.writeInt(Integer.reverseBytes(length - 44));
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        outFile.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            } else {
                if (outPutFile.exists())
                    outPutFile.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void appendAudio(byte[] in) {
        if (audioBuffer != null)
            audioBuffer.write(in, 0, in.length);
    }
}
