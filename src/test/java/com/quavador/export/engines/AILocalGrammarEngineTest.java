/*
 * Tests AILocalGrammarEngine with an app listener in the one-argument onUpdateCompleted form. The
 * listener puts init statuses, errors and the output file on Recording's outcomes, which next()
 * reads in order. init sets the grammar asset name and checks the status. update() runs an update,
 * requires the file to be at getOutPutFilePath and returns its UTF-8 text.
 */
package com.quavador.export.engines;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import com.quavador.AIError;
import com.quavador.Offline;
import com.quavador.export.listeners.AILocalGrammarListener;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class AILocalGrammarEngineTest {
    private final Context context = Offline.app();
    private final Recording recording = new Recording();
    private final AILocalGrammarEngine engine = AILocalGrammarEngine.createInstance();

    /** An app's listener in the one-argument form. */
    private final AILocalGrammarListener listener = new AILocalGrammarListener() {
        @Override
        public void onInit(int status) {
            recording.outcomes.add(status);
        }

        @Override
        public void onError(AIError error) {
            recording.outcomes.add(error);
        }

        @Override
        public void onUpdateCompleted(String outputPath) {
            // Wrapped in a File so that update() can tell it apart from statuses and errors by
            // type, and read it.
            recording.outcomes.add(new File(outputPath));
        }
    };

    @After
    public void tearDown() {
        engine.destroy();
    }

    private Object next() throws InterruptedException {
        return recording.next();
    }

    private void init(AILocalGrammarEngine grammarEngine, String resFileName, int status) throws Exception {
        grammarEngine.setResFileName(resFileName);
        grammarEngine.init(context, listener, "appKey", "secretKey");
        assertEquals(status, next());
    }

    private String update() throws Exception {
        engine.update();
        File output = (File) next();
        assertEquals(engine.getOutPutFilePath(), output.getPath());
        return new String(Files.readAllBytes(output.toPath()), StandardCharsets.UTF_8);
    }

    @Test
    public void compilesTheAppsGrammarIntoTheOutputFile() throws Exception {
        init(engine, "grammar.ebnfc", 0);
        engine.setEbnf("$city = 北京 | 上海;\n$main =\n  ( 去 $city );");

        // Without setOutputPath, the output goes to the app's files directory under OUTPUT_NAME.
        assertEquals(new File(context.getFilesDir(), AILocalGrammarEngine.OUTPUT_NAME).getPath(), engine.getOutPutFilePath());
        // Runs of whitespace are collapsed, the rule broken over two lines comes out on one, and
        // every rule ends with ; and a newline.
        assertEquals("$city = 北京 | 上海;\n$main = ( 去 $city );\n", update());
    }

    @Test
    public void anEmptyTextLeavesTheGrammarAsset() throws Exception {
        // Set before init; update() then checks that the file landed at getOutPutFilePath.
        engine.setOutputPath(new File(context.getCacheDir(), "home.net.bin").getPath());
        init(engine, "grammar.ebnfc", 0);
        engine.setEbnf("");

        // With an empty text, the expected output is the compiled grammar.ebnfc asset.
        assertEquals("$action = 打开 | 关闭;\n$device = 灯 | 空调;\n$main = ( $action $device );\n", update());
    }

    @Test
    public void aGrammarWithoutRulesOrAssetFails() throws Exception {
        init(engine, "grammar.ebnfc", 0);
        // Only separators and blanks, so there is no rule. update fails with 70300 and writes no
        // file.
        engine.setEbnf(" ;\n ;");
        engine.update();
        assertEquals(70300, ((AIError) next()).getErrId());
        assertFalse(new File(engine.getOutPutFilePath()).exists());

        AILocalGrammarEngine missing = AILocalGrammarEngine.createInstance();
        // A missing grammar asset gives init status -1.
        init(missing, "missing.ebnfc", -1);
        missing.destroy();
    }
}
