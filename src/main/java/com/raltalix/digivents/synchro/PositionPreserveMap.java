package com.raltalix.digivents.synchro;

import java.util.LinkedHashMap;

/** A map that keeps its keys in insertion order; putting an existing key keeps its position. */
public class PositionPreserveMap<K, V> extends LinkedHashMap<K, V> {

    private static final long serialVersionUID = 1L;
}
