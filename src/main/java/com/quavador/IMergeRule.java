/*
 * Lets an app supply its own fusion of a local and a cloud result.
 */
package com.quavador;

/**
 * An app's own rule for fusing a local and a cloud recognition result into one.
 */
public interface IMergeRule {
    AIResult mergeResult(AIResult localResult, AIResult cloudResult);
}
