/*
 * Subclass that carries the full nested map type to Gson despite erasure.
 */
package com.callevex.ai.puzzle.database.play;

import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.Map;

class PlayMapTypeToken extends TypeToken<Map<Integer, HashMap<Integer, Integer>>> {
}
