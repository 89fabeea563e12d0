package com.quavador.common;

/**
 * What Initializer.init makes at each point the recorder and synthesizer pass; nothing reads it.
 */
final class InitRecord {
}
